// Stand-in for the OneSignal push service SDK (not served): keeps what it is given and sends nothing.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public final class OneSignal {
    private static Context appContext;
    private static String appId;
    private static String email;
    private static JSONObject tags;

    private OneSignal() {
    }

    public static synchronized void initWithContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    public static synchronized void setAppId(String id) {
        appId = id;
    }

    public static synchronized void setEmail(String address) {
        email = address;
    }

    /** Merges the given tags into those already kept, as a later send of the same key replaces it. */
    public static synchronized void sendTags(JSONObject newTags) {
        if (newTags == null) {
            return;
        }
        try {
            JSONObject merged = tags == null ? new JSONObject() : new JSONObject(tags.toString());
            java.util.Iterator<String> keys = newTags.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, newTags.get(key));
            }
            tags = merged;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Forgets what was kept, so each test starts from nothing. */
    public static synchronized void reset() {
        appContext = null;
        appId = null;
        email = null;
        tags = null;
    }

    /** A copy of the tags sent so far, or null when none were. */
    public static synchronized JSONObject getTags() {
        try {
            return tags == null ? null : new JSONObject(tags.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
