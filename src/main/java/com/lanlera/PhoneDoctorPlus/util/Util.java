/*
 * Gathers static helpers that screens and tests call for device facts and small tasks: resource
 * and view measures, feature, root and emulator checks, storage, memory and CPU readings,
 * permission requests, a shell runner and byte formatting. Most helpers that take a Context first
 * pass it to remember, which keeps the first application Context in appContext. Helpers without a
 * Context, such as the SD card and raw-data readers, fetch one through context(), which falls back
 * to the running Application by reflection. The CPU readers store their results with saveRawData
 * in one SharedPreferences file, and getRawData reads them back with "" for absent keys.
 */
package com.lanlera.PhoneDoctorPlus.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gun0912.tedpermission.PermissionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared static helpers: resources, storage/memory/CPU readers, shell, permissions and device checks.
 * Members that take no Context use the application Context remembered from the Contexts callers pass
 * (or from Foreground.init).
 */
public class Util {

    private static final String TAG = "Util";

    /** Poll period of checkForeground, in ms. */
    private static final long FOREGROUND_POLL_MS = 200;

    /**
     * Set once, by remember or by context(), and never cleared or replaced afterwards; every
     * helper that takes no Context reads it.
     */
    private static Context appContext;

    /**
     * Callback of checkForeground: waitingInterval on each poll while the app is in the background,
     * waitingEnd once it is in the foreground. Both run off the UI thread.
     */
    public interface IRunCallback {
        void waitingInterval();

        void waitingEnd();
    }

    // ---------------------------------------------------------------- context

    static void remember(Context context) {
        // Only the first non-null Context counts, so later calls change nothing even when they
        // pass another Context. The application context is preferred so that a static field does
        // not keep an Activity; a Context whose application context is null is kept as given.
        if (appContext == null && context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    /**
     * Returns appContext, or on first need the current process's Application through the hidden
     * ActivityThread.currentApplication, reached by reflection. Any failure leaves appContext
     * null, so callers must handle a null return, as getSDCardDir and rawData do.
     */
    private static Context context() {
        if (appContext == null) {
            try {
                // The running process's Application, when no caller has passed a Context yet.
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app instanceof Context)
                    appContext = (Context) app;
            } catch (Exception ignored) {
            }
        }
        return appContext;
    }

    // ---------------------------------------------------------------- resources and views

    /** Decodes a drawable resource; null when the id is 0 or it cannot be decoded. */
    public static Bitmap readBitMap(Context context, int resId) {
        remember(context);
        if (resId == 0)
            return null;
        InputStream is = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // ARGB_8888 takes four bytes per pixel, so a 100 x 100 image needs 40,000 bytes of
            // memory.
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            is = context.getResources().openRawResource(resId);
            // decodeStream returns null instead of throwing for data it cannot decode, so the
            // caller gets null on either path.
            return BitmapFactory.decodeStream(is, null, opt);
        } catch (Exception e) {
            Log.e(TAG, "readBitMap " + resId + ": " + e);
            return null;
        } finally {
            // The stream is closed whether decoding succeeded, returned null or threw; a failing
            // close is ignored so it cannot replace the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The R.string id of the given name, 0 when there is none. */
    public static int getStringIdentifier(Context context, String name) {
        remember(context);
        // The lookup is in the app's own package, so "app_name" gives the id of R.string.app_name.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** Pixels for a font size given in points of a 320-wide design, scaled to the screen's short side. */
    public static float getFontSize(DisplayMetrics metrics, float size) {
        // The short side keeps the size the same in portrait and landscape: on a 1080 x 2340
        // screen, size 16 gives 16 * 1080 / 320 = 54 px.
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (shortSide <= 0)
            return size * metrics.scaledDensity;
        return size * shortSide / 320f;
    }

    /** Measured height in px of the TextView's text laid out at the given width (<= 0: unbounded). */
    public static int getHeight(Context context, TextView textView, int widthPx) {
        remember(context);
        // AT_MOST lets the text wrap inside widthPx; UNSPECIFIED lets one line run as wide as it
        // needs. The height spec is always UNSPECIFIED so that every wrapped line adds to the
        // result.
        int widthSpec = widthPx > 0
                ? View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The measurement replaces the view's earlier one, so a view already laid out reports this
        // height until its next layout pass.
        return textView.getMeasuredHeight();
    }

    public static Locale getCurrentLocale(Context context) {
        remember(context);
        // From API 24 the configuration holds a list of locales, and the first is the primary one;
        // older releases have only the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return context.getResources().getConfiguration().getLocales().get(0);
        return context.getResources().getConfiguration().locale;
    }

    public static String getAppVersion(Context context) {
        remember(context);
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is null when the manifest sets none, and that case returns "" just as an
            // unknown package does.
            return pi.versionName != null ? pi.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getResolution(Activity activity) {
        remember(activity);
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars, so a 1080 x 2400 panel reads "1080x2400" even
        // where the usable height is smaller.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    // ---------------------------------------------------------------- features

    public static boolean hasFeature(Context context, String feature) {
        remember(context);
        return context.getPackageManager().hasSystemFeature(feature);
    }

    public static boolean hasSensor(Context context, int sensorType) {
        remember(context);
        // A missing sensor service counts as no sensor; sensorType is a Sensor.TYPE_ constant.
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(sensorType) != null;
    }

    /** S Pen support: the Samsung pen feature, or a stylus-capable input device. */
    public static boolean hasSpenFeature(Context context) {
        remember(context);
        PackageManager pm = context.getPackageManager();
        // Any one of three vendor feature names gives true; input devices are not queried.
        return pm.hasSystemFeature("com.sec.feature.spen_usp")
                || pm.hasSystemFeature("com.sec.feature.spen")
                || pm.hasSystemFeature("com.sec.feature.s_pen");
    }

    public static boolean isConnected(Context context) {
        remember(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses the older NetworkInfo API: connected means the active network is connected, not
        // that it reaches the internet.
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True on the signs of an emulator (generic/goldfish/ranchu builds, SDK products). */
    public static boolean isEmulator() {
        // Each Build field goes through lower, so a null field reads "" and every match below
        // ignores case.
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String product = lower(Build.PRODUCT);
        String hardware = lower(Build.HARDWARE);
        String brand = lower(Build.BRAND);
        String device = lower(Build.DEVICE);
        String manufacturer = lower(Build.MANUFACTURER);
        // One sign is enough. The last case needs both brand and device to start with "generic",
        // so a brand alone does not count.
        return fingerprint.startsWith("generic")
                || fingerprint.contains("/sdk_gphone")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk")
                || model.contains("emulator")
                || model.contains("android sdk built for")
                || model.startsWith("sdk_gphone")
                || manufacturer.contains("genymotion")
                || hardware.equals("goldfish")
                || hardware.equals("ranchu")
                || hardware.contains("vbox86")
                || product.equals("sdk")
                || product.equals("google_sdk")
                || product.startsWith("sdk_")
                || product.contains("emulator")
                || product.contains("simulator")
                || (brand.startsWith("generic") && device.startsWith("generic"));
    }

    private static String lower(String s) {
        // Locale.US keeps lowering independent of the user's locale; in a Turkish locale "I" would
        // become a dotless i, and "GENERIC" would not match.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    // ---------------------------------------------------------------- root

    private static final String[] BINARY_PATHS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/",
            "/system/app/Superuser.apk/"};

    /** True when the binary exists in one of the usual root locations. */
    public static boolean findBinary(String binaryName) {
        // Each path ends in "/", so "su" is checked as "/system/xbin/su" and so on; the first
        // existing file ends the scan.
        for (String path : BINARY_PATHS) {
            if (new File(path + binaryName).exists())
                return true;
        }
        return false;
    }

    public static boolean isRooted() {
        String tags = Build.TAGS;
        // Any of three signs gives true: a test-keys build that is not an emulator (the emulator
        // check keeps test-keys emulator images out), an su binary in BINARY_PATHS, or the
        // Superuser apk.
        return (tags != null && tags.contains("test-keys") && !isEmulator()) || findBinary("su")
                || new File("/system/app/Superuser.apk").exists();
    }

    public static boolean isDeviceRooted() {
        // Gives the same result as isRooted, because it calls it directly.
        return isRooted();
    }

    /**
     * Knox warranty bit: 1 = intact, 2 = tripped, 0 = no data (the property is absent).
     */
    public static int getWarrentyBitStatus() {
        // The boot property is tried first, then the other name. getSystemProperty returns "" both
        // for an unset property and for a failed reflection call, so both cases read 0.
        String bit = getSystemProperty("ro.boot.warranty_bit");
        if (bit.isEmpty())
            bit = getSystemProperty("ro.warranty_bit");
        if (bit.isEmpty())
            return 0;
        // Only a value of exactly "0" after trimming counts as intact: "0" gives 1, while "1" or
        // any other text gives 2.
        return "0".equals(bit.trim()) ? 1 : 2;
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is a hidden platform class, reached by reflection; its get returns
            // "" for an unset key.
            Object v = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return v == null ? "" : v.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- web and store

    public static void openWebsite(Activity activity, String url) {
        remember(activity);
        try {
            // When no app can open the url, the exception is caught and logged, and nothing is
            // shown to the user.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openWebsite: no browser for " + url);
        }
    }

    /** Opens the package's page in the Play Store app; false when the store app cannot be launched. */
    public static boolean checkPlayStoreAndLaunch(Context context, String pkg) {
        remember(context);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        intent.setPackage("com.android.vending");
        // A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity returns null when the store app is absent or disabled, giving false with
        // no exception; the catch covers a store that disappears between this check and the
        // launch.
        if (intent.resolveActivity(context.getPackageManager()) == null)
            return false;
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- exam config

    /**
     * The exam config object of one test item, from Constants.examConfig (the EXAM_CONFIG reply):
     * either an array of objects carrying "ITEM_ID", or an object keyed by the item id.
     * Throws when the config is missing or has no entry for the item.
     */
    public static JSONObject getExamConfig(int itemId) {
        // Constants.examConfig is read and parsed again on each call; nothing is cached.
        String config = Constants.examConfig;
        if (config == null || config.trim().isEmpty())
            throw new IllegalStateException("no exam config");
        try {
            String text = config.trim();
            // A leading "[" picks the array form. Any other text is parsed as an object, so text
            // that is neither raises JSONException, which is rethrown as IllegalStateException.
            if (text.startsWith("[")) {
                JSONArray items = new JSONArray(text);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // The Integer.MIN_VALUE default keeps an item whose ITEM_ID is not a number
                    // from matching, while a text id such as "7" still matches 7 because optInt
                    // converts strings. When ids repeat, the first match wins.
                    if (item != null && item.has("ITEM_ID") && item.optInt("ITEM_ID", Integer.MIN_VALUE) == itemId)
                        return item;
                }
            } else {
                JSONObject all = new JSONObject(text);
                // In the object form the key is the id in decimal, so item 7 is looked up as "7".
                JSONObject item = all.optJSONObject(Integer.toString(itemId));
                if (item != null)
                    return item;
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad exam config", e);
        }
        // Also reached by the array form when no element matches.
        throw new IllegalArgumentException("no exam config for item " + itemId);
    }

    // ---------------------------------------------------------------- permissions

    /**
     * Reports onPermissionGranted when every permission is held. Otherwise asks for the missing ones
     * (when the context is an Activity) and, once the activity resumes after the request, reports
     * the granted case or the still-denied permissions through onPermissionDenied.
     */
    public static void checkPermissions(Context context, List<String> permissions, final PermissionListener listener) {
        remember(context);
        // missing keeps the order of permissions, and a permission listed twice in the input
        // appears twice.
        final ArrayList<String> missing = deniedOf(context, permissions);
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // Without an Activity no dialog can be shown, so every missing permission is reported as
        // denied at once.
        if (!(context instanceof Activity)) {
            listener.onPermissionDenied(missing);
            return;
        }
        final Activity activity = (Activity) context;
        final Application app = activity.getApplication();
        // With no Application to watch, the request is still made, but the listener hears denied
        // straight away, before the user answers.
        if (app == null) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            listener.onPermissionDenied(missing);
            return;
        }
        // The callback is registered before requestPermissions so that the pause caused by the
        // dialog is seen.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            /** The system's permission dialog pauses the activity; the answer is known when it resumes. */
            private boolean paused;

            @Override
            public void onActivityResumed(Activity a) {
                // Resumes of other activities, and any resume before the pause, are ignored. The
                // answer is read again from the system for each permission rather than taken from
                // the dialog.
                if (a != activity || !paused)
                    return;
                // Unregistering before notifying means the listener hears one answer per request.
                app.unregisterActivityLifecycleCallbacks(this);
                ArrayList<String> denied = deniedOf(activity, missing);
                if (denied.isEmpty())
                    listener.onPermissionGranted();
                else
                    listener.onPermissionDenied(denied);
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // A destroyed activity never resumes, so the callback is dropped and the listener
                // receives no answer at all.
                if (a == activity)
                    app.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
                // Any pause of this activity counts, not only the dialog's, so leaving the app and
                // coming back also ends the wait.
                if (a == activity)
                    paused = true;
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }
        });
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    /**
     * The request code handed to the system with each permission request.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x5D0;

    /**
     * Checks each permission on its own. An empty list gives an empty result, so checkPermissions
     * then reports granted.
     */
    private static ArrayList<String> deniedOf(Context context, List<String> permissions) {
        ArrayList<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
                denied.add(p);
        }
        return denied;
    }

    // ---------------------------------------------------------------- foreground wait

    /**
     * Waits off the UI thread until the app is in the foreground (per Foreground; an app that never
     * initialised Foreground counts as foreground), calling waitingInterval on each poll, then
     * waitingEnd.
     */
    public static void checkForeground(final IRunCallback callback) {
        // Each call starts its own thread. If that thread is interrupted while sleeping, it
        // returns without calling waitingEnd.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a 200 ms poll, an app that reaches the foreground 1 s after the call sees
                // about five waitingInterval calls before waitingEnd.
                while (!Foreground.isAppInForeground()) {
                    callback.waitingInterval();
                    try {
                        Thread.sleep(FOREGROUND_POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                callback.waitingEnd();
            }
        }, "checkForeground").start();
    }

    // ---------------------------------------------------------------- shell and streams

    /** Runs a command and returns its output (its error text when it printed nothing else); "" on failure. */
    public static String runShellCmd(String cmd) {
        Process process = null;
        try {
            // exec splits cmd on whitespace with no shell, so pipes, redirects and quotes are
            // passed on as plain arguments.
            process = Runtime.getRuntime().exec(cmd);
            // Closing stdin gives end of file to a command that reads input, instead of leaving it
            // waiting.
            process.getOutputStream().close();
            final InputStream errStream = process.getErrorStream();
            final String[] errText = {""};
            // stderr is drained on its own thread while stdout is read here, so a command that
            // fills one pipe's buffer cannot stall while the other pipe is being read.
            Thread errReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        errText[0] = readAll(errStream);
                    } catch (IOException ignored) {
                    }
                }
            }, "runShellCmd-err");
            errReader.start();
            String out = readAll(process.getInputStream());
            // join makes sure errText[0] holds the complete error text, and that this thread sees
            // it, before it is used.
            errReader.join();
            String err = errText[0];
            process.waitFor();
            // Output wins: a command that printed both gives only stdout, one that printed only
            // errors gives stderr, and one that printed nothing gives "".
            return out.isEmpty() ? err : out;
        } catch (Exception e) {
            Log.e(TAG, "runShellCmd " + cmd + ": " + e);
            return "";
        } finally {
            // destroy runs on every path, including after an exception or an interrupted wait.
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Reads to the end of the stream, decodes it as UTF-8 and closes the stream.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            bos.write(buf, 0, n);
        in.close();
        return bos.toString("UTF-8");
    }

    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // readLine drops line breaks, so "a\nb" comes back as "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line);
        // The given stream is closed rather than the reader; both wrap the same source.
        inputStream.close();
        return sb.toString();
    }

    public static void print(String msg) {
        // Constants.showLog decides whether anything is logged.
        if (Constants.showLog)
            Log.d("debug", msg);
    }

    // ---------------------------------------------------------------- numbers and sizes

    /** Rounds half up to the given number of decimals. */
    public static float round(float value, int decimals) {
        // NaN and the infinities are returned unchanged, since BigDecimal cannot hold them.
        if (Float.isNaN(value) || Float.isInfinite(value))
            return value;
        // Float.toString gives the shortest decimal for the float, so 2.675f rounds to 2.68 rather
        // than to 2.67 from its binary value 2.67499....
        return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /** Bytes as "512 B", "1.50 KB", "12.34 MB", "1.02 GB" (1024 steps). */
    public static String formatFileSize(long bytes) {
        return formatBytes(bytes);
    }

    /** Traffic in bytes, same units as formatFileSize. */
    public static String formatDataSize(long bytes) {
        return formatBytes(bytes);
    }

    private static String formatBytes(long bytes) {
        // A negative count is shown as "0 B".
        if (bytes < 0)
            bytes = 0;
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Divides until the value is below 1024 or the unit is TB: 1,610,612,736 bytes is divided
        // three times to give "1.50 GB", and anything of 1024 TB or more stays in TB, such as
        // "2048.00 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a "." in every locale.
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /** Bytes in MB, two decimals. */
    public static Float formatFileSizeToMB(long bytes) {
        // 1,572,864 bytes gives 1,572,864 / 1,048,576 = 1.5.
        return round(bytes / 1024f / 1024f, 2);
    }

    // ---------------------------------------------------------------- storage

    private static long totalBytes(File dir) {
        if (dir == null)
            return 0;
        try {
            StatFs stat = new StatFs(dir.getPath());
            // Block count times block size. A null dir, or a path StatFs cannot read, gives 0.
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    private static long freeBytes(File dir) {
        if (dir == null)
            return 0;
        try {
            StatFs stat = new StatFs(dir.getPath());
            // Available blocks are those usable by apps and exclude blocks reserved for the
            // system, so this can be lower than the partition's free blocks.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Internal storage (the data partition) in bytes. */
    public static long getTotalExtSize() {
        return totalBytes(Environment.getDataDirectory());
    }

    public static long getFreeExtSize() {
        return freeBytes(Environment.getDataDirectory());
    }

    /** The removable SD card's root, or null when there is none. */
    private static File getSDCardDir() {
        Context ctx = context();
        if (ctx == null)
            return null;
        // One app-specific directory is returned per storage volume, with null for volumes not
        // available now. The first one that is removable and mounted is taken; StatFs on it
        // reports the whole card.
        File[] dirs = ctx.getExternalFilesDirs(null);
        if (dirs == null)
            return null;
        for (File dir : dirs) {
            if (dir == null)
                continue;
            try {
                if (Environment.isExternalStorageRemovable(dir)
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                    return dir;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Removable SD card size in bytes; 0 when there is none. */
    public static long getTotalSDCardSize() {
        return totalBytes(getSDCardDir());
    }

    public static long getFreeSDCardSize() {
        return freeBytes(getSDCardDir());
    }

    /** Internal storage as the marketed size in GB (the next power of two, at least 1). */
    public static int getCapacity() {
        // Decimal gigabytes, the unit storage is sold in: 110,000,000,000 bytes is 110 GB, and
        // doubling through 1, 2, 4 ... 64 stops at 128. A size of 0 gives 1.
        double gb = getTotalExtSize() / 1000d / 1000d / 1000d;
        int capacity = 1;
        while (capacity < gb)
            capacity *= 2;
        return capacity;
    }

    // ---------------------------------------------------------------- memory

    /** [0] = total kB, [1] = available kB from /proc/meminfo; null when unreadable. */
    public static long[] getMemInfo() {
        // total, free and available start at -1 to tell a missing line from a zero value; cached
        // and buffers start at 0 so that they add nothing when absent.
        long total = -1, free = -1, available = -1, cached = 0, buffers = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // A line looks like "MemTotal:   3834568 kB": parts[0] keeps the colon and
                // parts[1] is the number in kB.
                String[] parts = line.split("\\s+");
                if (parts.length < 2)
                    continue;
                long value;
                try {
                    value = Long.parseLong(parts[1]);
                } catch (NumberFormatException e) {
                    continue;
                }
                switch (parts[0]) {
                    case "MemTotal:":
                        total = value;
                        break;
                    case "MemFree:":
                        free = value;
                        break;
                    case "MemAvailable:":
                        available = value;
                        break;
                    case "Cached:":
                        cached = value;
                        break;
                    case "Buffers:":
                        buffers = value;
                        break;
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (total <= 0 || free < 0)
            return null;
        // MemAvailable is used when the kernel reports it; otherwise free + cached + buffers
        // stands in, for example 200000 + 800000 + 50000 = 1050000 kB.
        return new long[]{total, available >= 0 ? available : free + cached + buffers};
    }

    /** Used memory as a fraction of the total; 0 when unknown. */
    public static float getMEMUtil() {
        long[] mem = getMemInfo();
        if (mem == null || mem[0] <= 0)
            return 0f;
        // With 4,000,000 kB total and 1,000,000 available, (4,000,000 - 1,000,000) / 4,000,000 =
        // 0.75.
        return (float) (mem[0] - mem[1]) / (float) mem[0];
    }

    // ---------------------------------------------------------------- CPU

    private static final Pattern CPU_DIR = Pattern.compile("cpu[0-9]+");

    public static int getNumCores() {
        // Counts the cpu0, cpu1 ... directories; the pattern skips entries such as cpufreq and
        // cpuidle.
        File[] cpus = new File("/sys/devices/system/cpu/").listFiles();
        int n = 0;
        if (cpus != null) {
            for (File f : cpus) {
                if (CPU_DIR.matcher(f.getName()).matches())
                    n++;
            }
        }
        // When sysfs lists no cores, the runtime's processor count is used, and never less than 1.
        return n > 0 ? n : Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * CPU load as fractions 0..1: [0] overall, [i+1] core i. From two /proc/stat samples when the
     * file is readable, otherwise from each core's current/maximum clock. Null when neither works.
     */
    public static float[] getCPUUtil2(int numCores) {
        // The /proc/stat counters grow from boot, so recent load comes only from the difference
        // between two samples taken 300 ms apart.
        long[][] first = readProcStat(numCores);
        if (first != null) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            long[][] second = readProcStat(numCores);
            if (second != null) {
                float[] util = new float[numCores + 1];
                for (int i = 0; i <= numCores; i++) {
                    long total = second[i][0] - first[i][0];
                    long idle = second[i][1] - first[i][1];
                    // For example, 1000 jiffies in total with 750 idle between the samples gives
                    // (1000 - 750) / 1000 = 0.25. A row with no change, such as a core missing
                    // from both samples, gives 0.
                    util[i] = total > 0 ? (float) (total - idle) / total : 0f;
                }
                return util;
            }
        }
        // The clock ratio is not a true load: a core at 1,420,000 of 2,840,000 kHz reads 0.5.
        // Cores without both files keep 0 and are left out of the average in util[0].
        float[] util = new float[numCores + 1];
        float sum = 0;
        int known = 0;
        for (int i = 0; i < numCores; i++) {
            long cur = readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
            long max = readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (cur > 0 && max > 0) {
                util[i + 1] = Math.min(1f, (float) cur / max);
                sum += util[i + 1];
                known++;
            }
        }
        if (known == 0)
            return null;
        util[0] = sum / known;
        return util;
    }

    /** Rows [0] = "cpu", [i+1] = "cpuI": {total jiffies, idle jiffies}; null when unreadable. */
    private static long[][] readProcStat(int numCores) {
        // Rows for cores the file does not list stay at 0.
        long[][] rows = new long[numCores + 1][2];
        boolean any = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("cpu"))
                    continue;
                String[] parts = line.trim().split("\\s+");
                int row;
                if (parts[0].equals("cpu")) {
                    row = 0;
                } else {
                    try {
                        // "cpu3" goes to row 4, because substring(3) of "cpu3" is "3".
                        row = Integer.parseInt(parts[0].substring(3)) + 1;
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
                // Cores beyond numCores are skipped, and a line with fewer than five fields has no
                // idle column.
                if (row > numCores || parts.length < 5)
                    continue;
                long total = 0;
                // The total sums every time column after the name (user, nice, system, idle,
                // iowait, irq, softirq and so on); idle adds iowait in column 5 to idle in column
                // 4.
                for (int i = 1; i < parts.length; i++)
                    total += Long.parseLong(parts[i]);
                long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
                rows[row][0] = total;
                rows[row][1] = idle;
                any = true;
            }
        } catch (Exception e) {
            // Any read error, or a number that does not parse, discards the whole sample.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return any ? rows : null;
    }

    private static long readLong(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            // sysfs files hold one number on the first line; the cpufreq values are in kHz.
            return line == null ? -1 : Long.parseLong(line.trim());
        } catch (Exception e) {
            return -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The value of the first /proc/cpuinfo line whose key is one of the given keys (case-sensitive: "Processor" is ARM's name line, "processor" the core number), "" if none. */
    private static String cpuInfoValue(String... keys) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0)
                    continue;
                String key = line.substring(0, colon).trim();
                for (String k : keys) {
                    if (k.equals(key)) {
                        String value = line.substring(colon + 1).trim();
                        // Values made only of digits are skipped, so "processor : 0" cannot pass
                        // for a model name, and the search goes on to later lines.
                        if (!value.isEmpty() && !value.matches("\\d+"))
                            return value;
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return "";
    }

    /** The chip maker/board: cpuinfo "Hardware", else the SoC or the build's hardware name. */
    public static String getCpuBrand() {
        String brand = cpuInfoValue("Hardware");
        // SOC_MODEL exists only from API 31, so the version check keeps older releases from
        // reading it, and an UNKNOWN model is not used.
        if (brand.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null
                && !Build.UNKNOWN.equals(Build.SOC_MODEL))
            brand = (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim();
        if (brand.isEmpty() && Build.HARDWARE != null)
            brand = Build.HARDWARE;
        return brand;
    }

    /** The processor: cpuinfo "Processor"/"model name", else the primary ABI. */
    public static String getCpuModel() {
        String model = cpuInfoValue("Processor", "model name", "cpu model");
        // The first supported ABI, such as "arm64-v8a", is the one the device prefers.
        if (model.isEmpty() && Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
            model = Build.SUPPORTED_ABIS[0];
        if (model.isEmpty())
            model = System.getProperty("os.arch", "");
        return model;
    }

    /** Stores the CPU brand (KEY_CPU_MODEL) and the processor (KEY_CPU_ARCH). */
    public static void getCpuInfo() {
        saveRawData(Constants.KEY_CPU_MODEL, getCpuBrand());
        saveRawData(Constants.KEY_CPU_ARCH, getCpuModel());
    }

    /** Stores the core count (KEY_CPU_CORE). */
    public static void getCpuCore() {
        saveRawData(Constants.KEY_CPU_CORE, Integer.toString(getNumCores()));
    }

    /** Stores the highest core clock as e.g. "2.84 GHz" (KEY_CPU_FREQ); "" when unknown. */
    public static void getCpuFreq() {
        long maxKHz = -1;
        int cores = getNumCores();
        // Takes the highest cpuinfo_max_freq over all cores, since fast and slow cores differ:
        // 2,840,000 kHz / 1,000,000 gives "2.84 GHz".
        for (int i = 0; i < cores; i++)
            maxKHz = Math.max(maxKHz, readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"));
        String freq = "";
        if (maxKHz > 0) {
            freq = String.format(Locale.US, "%.2f GHz", maxKHz / 1000000d);
        } else {
            // The cpuinfo "cpu MHz" value is in MHz, so 2400.000 gives "2.40 GHz".
            String mhz = cpuInfoValue("cpu MHz");
            if (!mhz.isEmpty()) {
                try {
                    freq = String.format(Locale.US, "%.2f GHz", Double.parseDouble(mhz) / 1000d);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // When no source has a figure, "" is stored, which reads the same as a key never stored.
        saveRawData(Constants.KEY_CPU_FREQ, freq);
    }

    // ---------------------------------------------------------------- raw data

    private static SharedPreferences rawData() {
        Context ctx = context();
        // MODE_PRIVATE keeps the file to this app. With a null context, getRawData returns "" and
        // saveRawData stores nothing.
        return ctx == null ? null : ctx.getSharedPreferences(Constants.SHARED_PREF_NAME_RAWDATA, Context.MODE_PRIVATE);
    }

    /** A stored device reading; "" when there is none. */
    public static String getRawData(String key) {
        SharedPreferences sp = rawData();
        if (sp == null)
            return "";
        String value = sp.getString(key, "");
        return value == null ? "" : value;
    }

    public static void saveRawData(String key, String value) {
        SharedPreferences sp = rawData();
        // apply updates memory at once and writes to disk in the background, so a getRawData call
        // right after sees the new value; null is stored as "".
        if (sp != null)
            sp.edit().putString(key, value == null ? "" : value).apply();
    }
}
