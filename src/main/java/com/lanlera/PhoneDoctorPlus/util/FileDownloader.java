/*
 * Downloads a URL into a directory on a new background thread, writing into a name.part file that
 * is renamed onto the final name only after the whole body has arrived, so an interrupted download
 * never replaces an existing file. Progress is posted to the main thread as chunks arrive, and
 * each download call ends with a single onSuccess or onFailed there. The byte count, start and end
 * times and the cancel flag are volatile fields shared with the caller and reset by each download,
 * so overlapping downloads on one instance share them.
 */
package com.lanlera.PhoneDoctorPlus.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a folder on a thread of its own. The saved file is named after the URL's last
 * path segment. Progress (percent, kB/s, the URL), success and failure are reported on the main thread.
 * A cancelled download is reported as failed.
 */
public class FileDownloader {

    public interface OnDownloadListener {
        void onFailed();

        void onProgress(int percent, int kbps, String itemName);

        void onSuccess();
    }

    private static final String TAG = "FileDownloader";
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_INTERVAL_MS = 200;

    /**
     * Fallback total for the percent when the reply has no Content-Length; 0 means unknown and
     * keeps the reported percent at 0.
     */
    private volatile long contentLengthFromApi = 0;
    private volatile long startTime = 0;
    private volatile long endTime = 0;
    private volatile long sum = 0;
    private volatile boolean cancelled = false;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    /** The expected size in bytes, used for the progress when the reply gives none. */
    public void setContentLengthFromApi(long length) {
        contentLengthFromApi = length;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** Bytes received so far. */
    public long getSum() {
        return sum;
    }

    public void cancelDownload() {
        cancelled = true;
    }

    public void download(String url, String destDir, OnDownloadListener listener) {
        download(url, destDir, listener, null);
    }

    /** As download(url, destDir, listener), asking for content in the given language (Accept-Language). */
    public void download(final String url, final String destDir, final OnDownloadListener listener, final String language) {
        // Cleared before the thread starts, so a cancel made before this call does not stop the
        // new download.
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // fetch runs entirely on the worker thread; its result is posted to the main
                // thread after any progress posts already queued, so the listener sees the final
                // call last.
                final boolean done = fetch(url, destDir, listener, language);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done)
                            listener.onSuccess();
                        else
                            listener.onFailed();
                    }
                });
            }
        }, "FileDownloader").start();
    }

    /** The file name a URL is saved under: its last path segment. */
    static String fileNameOf(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            // Without a path segment, the text after the last slash, with any query or fragment
            // cut off, is used instead.
            String path = url.split("[?#]")[0];
            name = path.substring(path.lastIndexOf('/') + 1);
        }
        return name;
    }

    private boolean fetch(String url, String destDir, OnDownloadListener listener, String language) {
        HttpURLConnection conn = null;
        File target = null;
        File part = null;
        try {
            String name = fileNameOf(url);
            if (name.isEmpty())
                return false;
            File dir = new File(destDir);
            if (!dir.isDirectory() && !dir.mkdirs())
                return false;
            target = new File(dir, name);
            part = new File(dir, name + ".part");

            sum = 0;
            endTime = 0;
            startTime = System.currentTimeMillis();
            // The request goes to the address RESTHelper.serviceUrl derives from the URL, while
            // the file name and the progress reports use the URL as given.
            conn = (HttpURLConnection) new URL(RESTHelper.serviceUrl(url)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (language != null && !language.isEmpty())
                conn.setRequestProperty("Accept-Language", language);
            int code = conn.getResponseCode();
            // Any status outside 2xx fails before the .part file is created.
            if (code / 100 != 2) {
                Log.e(TAG, url + " -> HTTP " + code);
                return false;
            }
            // getContentLengthLong gives -1 when the reply has no length, which sends the percent
            // to the API-supplied size.
            long total = conn.getContentLengthLong();
            if (total <= 0)
                total = contentLengthFromApi;

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                int n;
                int lastPercent = -1;
                long lastReport = 0;
                while ((n = in.read(buf)) != -1) {
                    // Checked after each read, so a cancel takes effect with the next chunk;
                    // returning here still runs both finally blocks, which close the streams and
                    // delete the .part file.
                    if (cancelled)
                        return false;
                    out.write(buf, 0, n);
                    sum += n;
                    long now = System.currentTimeMillis();
                    // Example: 3000 of 12000 bytes gives 25; min caps the figure at 100 when the
                    // body is longer than the expected total.
                    int percent = total > 0 ? (int) Math.min(100, sum * 100 / total) : 0;
                    // Reports only when the percent changes or 200 ms have passed since the last
                    // report, which bounds the number of main-thread posts on fast links.
                    if (percent != lastPercent || now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastPercent = percent;
                        lastReport = now;
                        long elapsed = Math.max(1, now - startTime);
                        // Average speed since the start in KiB per second: 512000 bytes after 2000
                        // ms gives 512000 * 1000 / 1024 / 2000 = 250; elapsed is at least 1 ms so
                        // the division never hits zero.
                        int kbps = (int) (sum * 1000 / 1024 / elapsed);
                        mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(percent, kbps, url);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled)
                return false;
            endTime = System.currentTimeMillis();
            // The old file is removed first because renameTo is not guaranteed to replace an
            // existing target.
            if (target.exists() && !target.delete())
                return false;
            return part.renameTo(target);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "download " + url + ": " + e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
            // Runs on every path; after a successful rename the .part file no longer exists, so
            // only failed or cancelled downloads delete it here.
            if (part != null && part.exists())
                part.delete();
        }
    }
}
