package com.lanlera.PhoneDoctorPlus;

import android.os.Bundle;
import android.view.View;

/**
 * An in-app web page for one URL, the String extra WebFragment.KEY_URL (the member page's sogigo://?ivis_url= links).
 * A sogigo://?action=finish link on the page closes it.
 */
public class WebViewActivity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.reload).setVisibility(View.GONE);
        String url = getIntent().getStringExtra(WebFragment.KEY_URL);
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }
}
