/*
 * Abstract base for full-screen portrait activities showing the WebView in tab_webview. onCreate
 * sets up the window, finds totalLayout and configures the WebView. Each URL the page navigates to
 * is passed through webViewClient to hasAction, which handles a sogigo-scheme link with an action
 * parameter inside the app instead of loading it.
 */
package com.lanlera.PhoneDoctorPlus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public abstract class BaseWebViewActivity extends Activity {
    protected RelativeLayout totalLayout;
    protected WebView webView;
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // 다른 페이지가 로딩이 끝나고 호출되는 메서드
            super.onPageFinished(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True stops the WebView from loading the URL; false lets it load.
            return hasAction(url);
        }
    };
    private void findView() {
        totalLayout = findViewById(R.id.totalLayout);
    }

    protected boolean hasAction(String url){
        Uri uri = Uri.parse(url);
        Log.e("debug","hasAction:"+url);
        if (uri.getScheme().toLowerCase().startsWith("sogigo")) {
            String action=uri.getQueryParameter("action");
            if(action!=null){
                switch(action){
                    case "finish":
                        this.finish();
                        // Removes the exit animation of the finish.
                        this.overridePendingTransition(0, 0);
                        break;
                }
                return true;
            }
        }
        return false;
    }
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(webViewClient);

        // Together with overview mode and wide viewport, pages open zoomed out to the screen
        // width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Appended straight after the default user agent, without a space.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "AndroidApp");

        // 줌 사용 유무
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.setHorizontalScrollBarEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_webview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Both look up views, so they must follow setContentView.
        findView();
        initWebView();
    }
}
