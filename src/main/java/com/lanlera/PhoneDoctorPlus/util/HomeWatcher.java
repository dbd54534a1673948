/*
 * Reports Home key presses from ACTION_CLOSE_SYSTEM_DIALOGS broadcasts. setOnHomePressedListener
 * must come before startWatch, since it creates the receiver and startWatch does nothing without
 * one; stopWatch unregisters the receiver and logs instead of throwing when it was not registered.
 * The receiver maps the broadcast's reason extra to the listener: "homekey" to onHomePressed,
 * "recentapps" or "assist" to onHomeLongPressed, and any other reason is ignored.
 */
package com.lanlera.PhoneDoctorPlus.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Watches the Home key through the system-dialogs broadcast: reason "homekey" is a Home press;
 * "recentapps" or "assist" (what a long Home press opens) is a long press.
 */
public class HomeWatcher {

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    static final String SYSTEM_DIALOG_REASON_ASSIST = "assist";

    private static final String TAG = "HomeWatcher";

    private final Context mContext;
    private final IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private InnerReceiver mReceiver;

    public HomeWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
        mReceiver = new InnerReceiver();
    }

    public void startWatch() {
        if (mReceiver == null)
            return;
        // From API 33 a runtime receiver must be declared exported or not; it is exported because
        // the broadcast comes from the system.
        if (Build.VERSION.SDK_INT >= 33)
            mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
        else
            mContext.registerReceiver(mReceiver, mFilter);
    }

    public void stopWatch() {
        if (mReceiver == null)
            return;
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "stopWatch: not watching");
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mListener is read on each broadcast, so setting a null listener silences the
            // receiver without unregistering it.
            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()) || mListener == null)
                return;
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (reason == null)
                return;
            Log.i(TAG, "reason: " + reason);
            if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                mListener.onHomePressed();
            } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS) || reason.equals(SYSTEM_DIALOG_REASON_ASSIST)) {
                mListener.onHomeLongPressed();
            }
        }
    }
}
