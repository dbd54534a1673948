/*
 * Shows a web portal inside a WebView tab and feeds it a form describing the device and its stored
 * checkup results. A background GetUrlRunnable reads the checkup table through queryCheckup,
 * builds a form body, resolves and caches the portal domain in redirectUrl, then hands the body to
 * urlHandler, which posts it on the main thread. The WebView client and chrome client route page
 * errors to an error layer, reveal the page after loading, intercept sogigo scheme links in
 * hasAction, and forward file-input requests to an image chooser. Results come back through
 * onActivityResult: they either answer the pending upload callback or trigger a reload after login
 * or registration.
 */
package com.lanlera.PhoneDoctorPlus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.base.view.Layer;
import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.sogigo.SogigoLoginActivity;
import com.lanlera.PhoneDoctorPlus.sogigo.SogigoRegisterActivity;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;
import com.lanlera.PhoneDoctorPlus.util.UuidHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.droidsonroids.gif.GifImageView;

import static android.app.Activity.RESULT_OK;

public class WebFragment extends Fragment {
    public static final String KEY_URL = "KEY_URL";
    public static final int REQUEST_CODE_REGISTER = 291;
    public static final int REQUEST_CODE_LOGIN = 4;
    public static final String ACTION_UPDATE_TEST_ITEM = "ACTION_UPDATE_TEST_ITEM";
    /**
     * onActivityResult compares against the literal 10000, which equals this value, so the two
     * must stay in step.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    protected WebView webView;
    /**
     * The `what` code GetUrlRunnable sets on its message and urlHandler checks for.
     */
    private final int MSG_LOAD = 3;
    /**
     * Empty until the first GetUrlRunnable run resolves it. After that it holds the domain with a
     * trailing slash and is reused, so later runs skip the lookup.
     */
    private String redirectUrl = "";
    private View view;
    private RelativeLayout totalLayout;
    private Layer errorLayer;
    private RESTHelper restHelper;
    // Posts the collected device parameters to the web page once the target domain is known
    Handler urlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_LOAD) {
                String postData = (String) msg.obj;
                // If the domain has not been resolved yet, the post falls back to the default
                // service URL. redirectUrl always ends in '/', so the path can be appended
                // directly.
                String domain = redirectUrl != null && !redirectUrl.isEmpty() ? redirectUrl : RESTHelper.serviceUrl("https://portal.example/");
                // postUrl sends the form string as the body of a POST request. getBytes encodes it
                // with the platform default charset, and no value in it is URL-encoded.
                webView.postUrl(domain + "app/phone2/index", postData.getBytes());
            }
        }
    };
    /**
     * Callback used by the older openFileChooser overloads, which return a single Uri.
     * uploadMessageAboveL is its array form, set by onShowFileChooser.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private Layer loadingLayer;
    /**
     * Output target given to the camera intent. It is reused as the result when the chooser
     * returns without data, which is what happens when a photo was taken.
     */
    private Uri mCapturedImageURI = null;
    /**
     * Filled by queryCheckup with item ids: exam holds tested items whose score is not 100, pass
     * holds items scoring 100, and notTest holds items whose result is -1.
     */
    private List<Integer> exam;
    private List<Integer> pass;
    private List<Integer> notTest;
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // On API 23 and above, only main-frame failures swap in the error layer, and
            // cleartext-policy errors are excluded. Below 23 the request details are not read, so
            // every reported error shows the cover.
            if (Build.VERSION.SDK_INT >= 23) {
                if (error.getDescription() != null && error.getDescription().length() > 0) {
                    Log.e("debug", "error.getDescription():" + error.getDescription());
                    Log.e("debug", "error.getErrorCode():" + error.getErrorCode());
                }
                if (request.isForMainFrame() && !error.getDescription().toString().contains("ERR_CLEARTEXT_NOT_PERMITTED")) {
                    blankCover();
                }
            } else {
                blankCover();
            }
        }

        // Loading about:blank clears the WebView's own error page before it is hidden, so only the
        // errorLayer image and retry button remain in view.
        private void blankCover() {
            webView.loadUrl("about:blank");
            webView.setVisibility(View.GONE);
            errorLayer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("TAG", "urltrace onPageFinished: "+url);
            // A progress of 100 means the page has fully loaded. The 500 ms delay keeps the
            // loading animation up briefly before the page is revealed.
            if (view != null && view.getProgress() == 100) {
                loadingLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayer.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                },500);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("TAG", "urltrace shouldOverrideUrlLoading: "+url);
            return hasAction(url);
        }
    };
    /**
     * Registered in onCreate and removed in onDestroy. Each ACTION_UPDATE_TEST_ITEM broadcast
     * re-runs the fetch, so the page receives fresh checkup lists.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(ACTION_UPDATE_TEST_ITEM)) {
                    Log.d("TAG", "onClick:627 ");
                    new Thread(new GetUrlRunnable()).start();
                }

            }
        }
    };

    /**
     * Stores the URL in the fragment arguments under KEY_URL, so it survives fragment recreation.
     */
    public static WebFragment newInstance(String url) {
        WebFragment webFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        webFragment.setArguments(bundle);
        return webFragment;
    }

    /**
     * From Android N the configuration holds a locale list, and its first entry is the primary
     * locale. Older releases expose a single deprecated field instead.
     */
    private Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Asks for camera permission first. If granted, the chooser offers the gallery plus a camera
     * capture that writes to cache/picture.jpg. If denied, only the gallery is offered. Both paths
     * use FILE_CHOOSER_RESULT_CODE, so onActivityResult routes the result to the pending upload
     * callback.
     */
    private void openImageChooserActivity() {
        final List<String> permission = new ArrayList<>();
        permission.add(Manifest.permission.CAMERA);

        Util.checkPermissions(getActivity(), permission, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                try {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String prefix = getActivity().getCacheDir().getAbsolutePath();
                    String file = prefix + "/picture.jpg";
                    if (Build.VERSION.SDK_INT >= 24) {
                        mCapturedImageURI = FileProvider.getUriForFile(getActivity(),
                                "com.lanlera.PhoneDoctorPlus2.fileProvider", new File(file));
                    } else {
                        mCapturedImageURI = Uri.fromFile(new File(file));
                    }
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    getContentIntent.setType("image/*");
                    Intent chooserIntent = Intent.createChooser(getContentIntent, "Image Chooser");
                    // EXTRA_INITIAL_INTENTS adds the camera capture as an extra entry next to the
                    // gallery apps in the same chooser.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
                    startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
                getContentIntent.setType("image/*");
                Intent chooserIntent = Intent.createChooser(getContentIntent, "Image Chooser");
                startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
            }
        });
    }

    /**
     * Handles links whose scheme starts with "sogigo", compared case-insensitively. With an action
     * parameter, it returns true for every action value, even one with no matching case. Without
     * one, it handles only the two prefixed forms below. Every other URL returns false and loads
     * normally.
     */
    private boolean hasAction(String url) {
        Uri uri = Uri.parse(url);
        Log.e("debug", "hasAction:" + url);
        if (uri.getScheme().toLowerCase().startsWith("sogigo")) {
            String action = uri.getQueryParameter("action");
            if (action != null) {
                switch (action) {
                    case "login":
                        startActivityForResult(new Intent(getActivity(), SogigoLoginActivity.class), REQUEST_CODE_LOGIN);
                        break;

                    case "register":
                        startActivityForResult(new Intent(getActivity(), SogigoRegisterActivity.class), REQUEST_CODE_REGISTER);
                        break;

                    case "logout":
                        //清除 Token
                        SogigoLoginActivity.saveSogigoToken(getActivity(), "");
                        //重新載入網頁
                        Log.d("TAG", "onClick:437 ");
                        // The token is now empty, so the reloaded form is built without the token
                        // field.
                        new Thread(new GetUrlRunnable()).start();
                        break;
                    case "browser":
                        // If the url parameter is missing, the switch breaks but the link still
                        // counts as handled, so nothing is opened.
                        String iviAction = uri.getQueryParameter("url");
                        if (iviAction == null) {
                            break;
                        }
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(iviAction));
                        try {
                            startActivity(intent2);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "exam":
                        // The cast requires the host activity to be MainActivity.
                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.moveToTestPage();
                        break;
                    case "repair":
                        startActivity(new Intent(getActivity(), RepairWebViewActivity.class));
                        break;
                }
                return true;
            } else {

                //如果沒有action，就要去反查有沒有可Parsing的URL
                if (url.startsWith("sogigo://?url=")) {
                    String urlString = url.substring(14);
                    if (URLUtil.isValidUrl(urlString)) {

                        Uri website = Uri.parse(urlString);

                        // Opens the link in a Custom Tab with zero-resource animations and instant
                        // apps disabled.
                        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                        intentBuilder.setExitAnimations(getActivity(), 0, 0);
                        intentBuilder.setInstantAppsEnabled(false);
                        intentBuilder.setStartAnimations(getActivity(), 0, 0);

                        CustomTabsIntent customTabsIntent = intentBuilder.build();
                        customTabsIntent.launchUrl(getActivity(), website);
                        return true;

                    }
                } else if (url.startsWith("sogigo://?ivis_url=")) {
                    String urlString = url.substring(19);
                    if (URLUtil.isValidUrl(urlString)) {

                        Uri website = Uri.parse(urlString);

                        Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
                        webIntent.putExtra(KEY_URL, website.toString());
                        getActivity().startActivity(webIntent);
                        getActivity().overridePendingTransition(0, 0);
                        return true;

                    }
                }
            }
        }
        // A sogigo link whose embedded URL fails isValidUrl also reaches this line, so the WebView
        // is left to load it itself.
        return false;
    }

    /**
     * Only cookies are removed here; the long-press handler clears the WebView cache before
     * calling this. createInstance prepares the cookie sync manager that older releases rely on.
     */
    public void clearCookiesAndCache(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removal runs asynchronously. The null callback means no completion notice is
            // received.
            cookieManager.removeAllCookies(null);
        } else {

            cookieManager.removeAllCookie();
        }
    }

    /**
     * The id is applied only when positive, and the listener only when non-null. A null
     * transformation method turns off the default all-caps button text.
     */
    protected Button customizeButton(int id, String text, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        button.setBackgroundResource(R.drawable.button_reinstall);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        if (id > 0) {
            button.setId(id);
        }
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setTransformationMethod(null);
        return button;
    }

    protected TextView customizeTextView(String text, float textSize, int backgroundColor, int gravity, int textColor) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textView.setBackgroundColor(backgroundColor);
        textView.setGravity(gravity);
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * Builds the full-screen error cover, sized from MainActivity's screen dimensions minus 50. It
     * is added hidden and is made visible only by blankCover.
     */
    private void initErrorView() {
        errorLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 50);
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.server_error));
        errorLayer.addLayer(imageView, 0, 400, -1, 400);
        TextView errorText = new TextView(getActivity());
        errorText.setTextColor(Color.BLACK);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        errorText.setText(R.string.LOCALIZE_WEBVIEW_ERROR_TEXT);
        errorText.setGravity(Gravity.CENTER);
        errorLayer.addLayer(errorText, 80, 900, 920, -2);

        Button reTryButton = new Button(getActivity());
        reTryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        reTryButton.setBackgroundResource(R.drawable.button_border);
        reTryButton.setText(R.string.LOCALIZE_COMMON_RETRY);
        reTryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    errorLayer.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    Log.d("TAG", "onClick:233 ");
                    // The fetch runs in the background while the page is blanked and the loading
                    // layer covers it. onPageFinished reveals the WebView again once the posted
                    // page completes.
                    new Thread(new GetUrlRunnable()).start();
                    webView.loadUrl("about:blank");
                    webView.setVisibility(View.GONE);
                    loadingLayer.setVisibility(View.VISIBLE);
                }
            }
        });
        errorLayer.addLayer(reTryButton, 120, 1400, 840, 120);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        totalLayout.addView(errorLayer, layoutParams);
        errorLayer.setVisibility(View.GONE);
    }

    /**
     * The white loading layer with its centred animated image is left visible from the start. It
     * covers the WebView until onPageFinished hides it.
     */
    private void initLoadingView() {
        loadingLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 50);
        loadingLayer.setBackgroundColor(Color.WHITE);
        GifImageView imageView = new GifImageView(getActivity());
        imageView.setImageResource(R.drawable.web_loading);
        RelativeLayout.LayoutParams layoutParams = loadingLayer.generateNewLayout(0, 0, 450, 500, true);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayer.addView(imageView, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Added after the error layer, so it draws above it inside totalLayout.
        totalLayout.addView(loadingLayer, layoutParams);
    }


    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(webViewClient);
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);//縮小內容以適合螢幕寬度
        webView.getSettings().setUseWideViewPort(true);//任意比例縮放
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);//開啟 DOM storage
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // LOAD_NO_CACHE makes every load go to the network, so the page always reflects the
        // freshly posted form.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The marker is appended directly with no separating space, which lets the server detect
        // requests made from the app.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "AndroidApp");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); //隱藏縮放按鈕
        webView.setHorizontalScrollBarEnabled(true);

        webView.setWebChromeClient(new CustomWebChromeClients());
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_REGISTER || requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == RESULT_OK) {
                SogigoLoginActivity.getSogigoToken(getActivity());
                loadingLayer.setVisibility(View.VISIBLE);

                Log.d("TAG", "onClick:554 ");
                new Thread(new GetUrlRunnable()).start();
            }
        } else if (requestCode == 10000) {
            // Nothing to answer if no page file input is waiting, for example after the chooser
            // was already handled.
            if (uploadMessage == null && uploadMessageAboveL == null)
                return;

            if (uploadMessage != null) {
                handleUploadMessage(requestCode, resultCode, intent);

            } else if (uploadMessageAboveL != null) {
                handleUploadMessages(requestCode, resultCode, intent);
            }

        }
    }

    /**
     * A cancelled chooser yields null, a result without an intent yields the camera URI, and
     * otherwise the picked content URI is used. The callback is answered once and then cleared, so
     * a later file input can set a new one.
     */
    private void handleUploadMessage(int requestCode, int resultCode, Intent intent) {
        Uri result = null;
        try {
            if (resultCode != RESULT_OK) {
                result = null;
            } else {
                // retrieve from the private variable if the intent is null
                result = intent == null ? mCapturedImageURI : intent.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadMessage.onReceiveValue(result);
        uploadMessage = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleUploadMessages(int requestCode, int resultCode, Intent intent) {
        Log.e("debug", "handleUploadMessages");
        Uri[] result = null;
        try {
            if (resultCode != RESULT_OK) {
                result = null;
            } else {
                // retrieve from the private variable if the intent is null
                if (intent == null || intent.getDataString() == null) {
                    result = new Uri[]{mCapturedImageURI};
                } else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        result = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            result[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        result = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadMessageAboveL.onReceiveValue(result);
        uploadMessageAboveL = null;

    }

    /**
     * If any step of the normal setup throws, such as when the WebView cannot be created, the
     * fallback builds a warning layout. Its button opens the store listing for the WebView
     * package.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            view = inflater.inflate(R.layout.tab_webview, container, false);
            totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
            restHelper = new RESTHelper(getActivity());
            pass = new ArrayList<>();
            exam = new ArrayList<>();
            notTest = new ArrayList<>();
            initWebView();

            // Reload starts a new fetch and blanks the page behind the loading layer until the new
            // post finishes.
            view.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("TAG", "onClick:133 ");
                    new Thread(new GetUrlRunnable()).start();
                    webView.loadUrl("about:blank");
                    webView.setVisibility(View.GONE);
                    loadingLayer.setVisibility(View.VISIBLE);
                }
            });
            // Clears cache, history and cookies. Returning false leaves the long press unconsumed,
            // so the click listener can still run on release and reload.
            view.findViewById(R.id.reload).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (webView != null) {
                        webView.clearCache(true);
                        webView.clearHistory();
                        CookieSyncManager.createInstance(webView.getContext());
                        CookieManager c = CookieManager.getInstance();
                        c.setAcceptCookie(true);
                        c.removeSessionCookie();
                        c.removeAllCookie();

                        clearCookiesAndCache(getActivity());
                    }
                    return false;
                }
            });

            // Only non-members fetch at creation. Members rely on startCallWeb, the broadcast, or
            // the onResume flags. The posted message runs on the main thread after this method
            // returns, so the error and loading layers created below exist by then.
            if (Constants.is_member == false) {
                Log.d("TAG", "onClick:157 ");
                new Thread(new GetUrlRunnable()).start();
            }
            initErrorView();
            initLoadingView();
        } catch (Exception e) {
            e.printStackTrace();
            view = inflater.inflate(R.layout.tab_overview, container, false);
            totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
            Layer layer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.imt_warning));
            layer.addLayer(imageView, 240, 300, 600, 600);
            TextView _explainTX = customizeTextView(getActivity().getString(R.string.LOCALIZE_WEB_VIEW_INIT_FAILED), 16, Color.TRANSPARENT, Gravity.CENTER, Color.DKGRAY);
            layer.addLayer(_explainTX, 80, 1180, 920, -2);
            // The id lets the reinstall button be placed below this text through
            // RelativeLayout.BELOW.
            _explainTX.setId(123);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            totalLayout.addView(layer, layoutParams);
            Button reinstallButton = customizeButton(1, getString(R.string.LOCALIZE_WEB_VIEW_REINSTALL), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The market scheme is tried first. If no app handles it, the same listing
                        // opens as a web page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
                    }
                }
            });
            layoutParams = layer.generateNewLayout(0, 0, RelativeLayout.LayoutParams.WRAP_CONTENT, 120, true);
            layoutParams.addRule(RelativeLayout.BELOW, 123);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.topMargin = layer.calH(150);
            reinstallButton.setPadding(layer.calW(50), 0, layer.calW(50), 0);
            layer.addView(reinstallButton, layoutParams);
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onCreateView, so broadcasts are received for the
        // fragment's whole life until onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE_TEST_ITEM));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(updateReceiver);
    }

    /**
     * Each static flag is reset as soon as it is read, so it acts once. Returning from the
     * activity tree loads its next URL directly. A login return or the web_loading_on flag
     * rebuilds and reposts the form.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MainActivity.isFromActivityTree) {
            MainActivity.isFromActivityTree = false;
            webView.loadUrl(RESTHelper.serviceUrl("https://portal.example/") + Constants.activityTreeNextUrl);
        }
        if (MainActivity.isFromLoginActivity) {
            MainActivity.isFromLoginActivity = false;
            Log.d("TAG", "onClick:677 ");
            new Thread(new GetUrlRunnable()).start();
        }
        if (Constants.web_loading_on) {
            loadingLayer.setVisibility(View.VISIBLE);
            Constants.web_loading_on = false;
            Log.d("TAG", "onClick:684 ");
            new Thread(new GetUrlRunnable()).start();
        }
    }

    /**
     * Runs on a plain thread because it reads the database and may look up the redirect over the
     * network. Synchronizing on the fragment serialises runs that share redirectUrl and the three
     * lists. The result goes through urlHandler because the WebView must be used on the main
     * thread.
     */
    class GetUrlRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (WebFragment.this) {
            try {
                queryCheckup();
                // Arrays.toString formats the ids in brackets, for example pass [3, 7] becomes
                // "pass=[3, 7]". An empty list becomes "[]".
                Integer[] passId = new Integer[pass.size()];
                passId = pass.toArray(passId);
                Integer[] examId = new Integer[exam.size()];
                examId = exam.toArray(examId);
                Integer[] notTestId = new Integer[notTest.size()];
                notTestId = notTest.toArray(notTestId);

                String url;
                String token2 = SogigoLoginActivity.getSogigoToken(getActivity());
                // With a saved token, the token field is inserted as the ninth argument and later
                // fields shift up by one. Both formats send brand twice.
                if (token2 != null && !token2.isEmpty()) {
                    url = String.format("device=%1$s&model=%2$s&capacity=%3$s&brand=%4$s&package=%5$s&version=%6$s&pass=%7$s&exams=%8$s" +
                                    "&token=%9$s&undone=%10$s&brand=%11$s&uuid=%12$s&is_member=%13$s",
                            Build.DEVICE,
                            Build.MODEL,
                            Util.getCapacity() + "",
                            Build.MANUFACTURER,
                            "com.lanlera.PhoneDoctorPlus2",
                            "2.0.85",
                            Arrays.toString(passId),
                            Arrays.toString(examId),
                            token2,
                            Arrays.toString(notTestId),
                            Build.MANUFACTURER,
                            UuidHelper.getUniqueId(getActivity()),
                            Constants.is_member ? "1" : "0"
                    );
                } else {
                    url = String.format("device=%1$s&model=%2$s&capacity=%3$s&brand=%4$s&package=%5$s&version=%6$s&pass=%7$s&exams=%8$s" +
                                    "&undone=%9$s&brand=%10$s&uuid=%11$s&is_member=%12$s",
                            Build.DEVICE,
                            Build.MODEL,
                            Util.getCapacity() + "",
                            Build.MANUFACTURER,
                            "com.lanlera.PhoneDoctorPlus2",
                            "2.0.85",
                            Arrays.toString(passId),
                            Arrays.toString(examId),
                            Arrays.toString(notTestId),
                            Build.MANUFACTURER,
                            UuidHelper.getUniqueId(getActivity()),
                            Constants.is_member ? "1" : "0"
                    );
                }

                // The domain is resolved only once per fragment instance. Traditional Chinese in
                // Taiwan goes straight to the Taiwan portal, and every other locale asks
                // RESTHelper for a redirect.
                if (redirectUrl == null || redirectUrl.isEmpty()) {
                    Locale currentLocale = getCurrentLocale(getActivity());
                    Log.e("debug", currentLocale.getCountry());
                    Log.e("debug", currentLocale.getLanguage());
                    if (currentLocale != null && currentLocale.getLanguage().equalsIgnoreCase("zh") && currentLocale.getCountry().equalsIgnoreCase("tw")) {
                        redirectUrl = RESTHelper.serviceUrl("https://tw.portal.example/");
                    } else {

                        String result = restHelper.getRedirectUrl("https://portal.example/");
                        // An empty or failed redirect lookup falls back to the default service
                        // URL.
                        if (result == null || result.isEmpty()) {
                            redirectUrl = RESTHelper.serviceUrl("https://portal.example/");
                        } else {
                            redirectUrl = result;
                        }
                    }
                    if (redirectUrl.endsWith("/") == false) {
                        redirectUrl += "/";
                    }
                }
                Message msg = new Message();
                msg.what = MSG_LOAD;
                msg.obj = url;
                urlHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
        }
    }

    /**
     * Reads enabled, supported checkup items ordered by group and id. Column 4 is the result and
     * column 5 the score. For example, a row (id 5, result 1, score 100) goes to pass, (6, 1, 80)
     * to exam, and (7, -1, any) to notTest. If the query fails or returns no rows, the lists from
     * the previous call are kept.
     */
    private void queryCheckup() {
        Cursor cursor;
        try {
            String SQL = "SELECT item_id, item_group, item_name, item_pic, item_result, " +
                    "item_score, strftime('%Y/%m/%d ', item_date)" +
                    " FROM checkup_info WHERE item_enabled=1 AND item_support=1 ORDER BY item_group, item_id ASC";
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", SQL, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } catch (Throwable t) {
            return;
        }
        if (cursor == null) {
            return;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        // Fresh lists on every successful read stop repeated fetches from accumulating duplicate
        // ids.
        exam = new ArrayList<>();
        pass = new ArrayList<>();
        notTest = new ArrayList<>();
        // The first row is classified before the loop because moveToNext would skip it.
        cursor.moveToFirst();
        if (cursor.getInt(4) != -1) {
            if (cursor.getInt(5) == 100)
                pass.add(cursor.getInt(0));
            else
                exam.add(cursor.getInt(0));
        } else {
            notTest.add(cursor.getInt(0));
        }
        while (cursor.moveToNext()) {
            if (cursor.getInt(4) != -1) {
                if (cursor.getInt(5) == 100)
                    pass.add(cursor.getInt(0));
                else
                    exam.add(cursor.getInt(0));
            } else {
                notTest.add(cursor.getInt(0));
            }
        }
        cursor.close();
    }

    /**
     * Public entry that lets the host start a fetch, which members need because onCreateView does
     * not start one for them.
     */
    public void startCallWeb() {
        Log.d("TAG", "onClick:754 ");
        new Thread(new GetUrlRunnable()).start();
    }

    public class CustomWebChromeClients extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            uploadMessageAboveL = filePathCallback;
            openImageChooserActivity();
            // Returning true commits to answering filePathCallback, which handleUploadMessages
            // does once the chooser returns.
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            uploadMessage = uploadMsg;
            openImageChooserActivity();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

            uploadMessage = uploadMsg;
            openImageChooserActivity();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            uploadMessage = uploadMsg;
            openImageChooserActivity();
        }
    }

}
