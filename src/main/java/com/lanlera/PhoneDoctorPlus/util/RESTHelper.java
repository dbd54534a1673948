package com.lanlera.PhoneDoctorPlus.util;

import android.content.Context;
import android.util.Log;

import com.lanlera.PhoneDoctorPlus.BuildConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The client of the app's web service. Every call blocks (callers run it off the UI thread) and
 * returns the reply body, or null when the call fails (no connection, timeout, an HTTP error
 * status). Nothing here throws. The paths are listed in the README.
 *
 * The service's address is one setting: the system property "pdp.service" (see serviceUrl).
 */
public class RESTHelper {

    private static final String TAG = "RESTHelper";

    /** The system property that points every service URL at another server, e.g. "http://127.0.0.1:18080". */
    public static final String SERVICE_PROPERTY = "pdp.service";

    static final int CONNECT_TIMEOUT_MS = 10000;
    static final int READ_TIMEOUT_MS = 15000;

    static final String PATH_EXAM_CONFIG = "api/pdp_exam/config";
    static final String PATH_ANDROID_INFO = "api/pdp_device/android_info";
    static final String PATH_MARKET_NAME = "api/pdp_device/market_name";
    static final String PATH_BATTERY_HEALTH = "api/pdp_battery/health";
    static final String PATH_BATTERY_CHARGE = "api/pdp_battery/charge";
    static final String PATH_DEVICE_DIFF = "api/pdp_device/diff";
    static final String PATH_DEVICE_DIFF_REPORT = "api/pdp_device/diff_report";
    static final String PATH_THIRD_PARTY_LOGIN = "api/member/third_party_login";
    static final String PATH_LOGIN = "api/member/login";
    static final String PATH_THIRD_LOGIN = "api/member/third_login";
    static final String PATH_REGISTER = "api/member/register";
    static final String PATH_ACTIVATE = "api/member/activate";
    static final String PATH_RESEND_ACTIVATION = "api/member/resend_activation";
    static final String PATH_FORGOT_PW = "api/member/forgot_password";
    static final String PATH_REDIRECT_URL = "api/member/redirect_url";

    private final Context context;

    public RESTHelper(Context context) {
        this.context = context;
    }

    /**
     * With the system property "pdp.service" set, the url's scheme, host and port are replaced by
     * its value, and path and query are kept; otherwise the url is returned unchanged.
     * serviceUrl("https://api.vendor.example/api/pdp_reg?type=android") with pdp.service =
     * "http://127.0.0.1:18080" gives "http://127.0.0.1:18080/api/pdp_reg?type=android".
     */
    public static String serviceUrl(String url) {
        String service = System.getProperty(SERVICE_PROPERTY);
        if (url == null || service == null || service.trim().isEmpty()) return url;
        int scheme = url.indexOf("://");
        if (scheme < 0) return url;
        int end = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, scheme + 3);
            if (i >= 0 && i < end) end = i;
        }
        String base = service.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String rest = url.substring(end);
        if (rest.isEmpty() || rest.charAt(0) != '/') rest = "/" + rest;
        return base + rest;
    }

    private static String reportHost() {
        return serviceUrl(BuildConfig.REPORT_HOST);
    }

    /** The member service; users in Taiwan have their own host. */
    private static String sogigoHost() {
        Locale locale = Locale.getDefault();
        boolean tw = "zh".equalsIgnoreCase(locale.getLanguage()) && "TW".equalsIgnoreCase(locale.getCountry());
        return serviceUrl(tw ? BuildConfig.SOGIGO_TW_HOST : BuildConfig.SOGIGO_HOST);
    }

    private static String join(String base, String path) {
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    // ---- report service ----

    public String examConfig(JSONObject data) {
        return postJson(join(reportHost(), PATH_EXAM_CONFIG), data);
    }

    public String androidInfo(JSONObject deviceInfo) {
        return postJson(join(reportHost(), PATH_ANDROID_INFO), deviceInfo);
    }

    public String getMarketName(String model, String device) {
        JSONObject data = new JSONObject();
        try {
            data.put("MODEL", model);
            data.put("DEVICE", device);
        } catch (Exception e) {
            return null;
        }
        return postJson(join(reportHost(), PATH_MARKET_NAME), data);
    }

    public String getBatteryHealth(JSONObject data) {
        return postJson(join(reportHost(), PATH_BATTERY_HEALTH), data);
    }

    public String recordBatteryCharge(JSONObject data) {
        return postJson(join(reportHost(), PATH_BATTERY_CHARGE), data);
    }

    public String getDeviceDiff(JSONObject deviceInfo) {
        return postJson(join(reportHost(), PATH_DEVICE_DIFF), deviceInfo);
    }

    public String deviceDiffReport(JSONObject deviceInfo) {
        return postJson(join(reportHost(), PATH_DEVICE_DIFF_REPORT), deviceInfo);
    }

    // ---- member service ----

    /** The reply is plain text: the portal's base URL. */
    public String getRedirectUrl(String baseUrl) {
        return request("GET", join(serviceUrl(baseUrl), PATH_REDIRECT_URL), null);
    }

    public String getThirdPartyLoginEnable() {
        return request("GET", join(sogigoHost(), PATH_THIRD_PARTY_LOGIN), null);
    }

    public String sogigoLogin(String email, String password) {
        return postMember(PATH_LOGIN, "email", email, "password", password);
    }

    public String sogigoThirdLogin(String email, String displayName, String type, String photoUrl, String accountId) {
        return postMember(PATH_THIRD_LOGIN, "email", email, "display_name", displayName, "type", type,
                "photo_url", photoUrl, "account_id", accountId);
    }

    public String sogigoRegister(String email, String password, String nickName) {
        return postMember(PATH_REGISTER, "email", email, "password", password, "nickname", nickName);
    }

    public String sogigoUserActivate(String code, String email) {
        return postMember(PATH_ACTIVATE, "code", code, "email", email);
    }

    public String sogigoResendActivationMail(String email) {
        return postMember(PATH_RESEND_ACTIVATION, "email", email);
    }

    public String sogigoForgotPw(String email) {
        return postMember(PATH_FORGOT_PW, "email", email);
    }

    private String postMember(String path, String... keyValues) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                data.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (Exception e) {
            return null;
        }
        return postJson(join(sogigoHost(), path), data);
    }

    // ---- raw ----

    /**
     * Posts a JSON text to a full URL (the test screens' log uploads). The third argument is
     * always false at every call site and changes nothing.
     */
    public String __sendPost(String url, String body, boolean unused) {
        return request("POST", serviceUrl(url), body);
    }

    private String postJson(String url, JSONObject data) {
        return request("POST", url, data == null ? "{}" : data.toString());
    }

    /**
     * Sends one request; body null means none. Returns the reply body on a 2xx status, otherwise
     * null.
     */
    static String request(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.e(TAG, method + " " + url + " -> HTTP " + status);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
