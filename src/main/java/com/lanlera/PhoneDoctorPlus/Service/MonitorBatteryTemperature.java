/*
 * Watches battery temperature from a started background service and posts an overheat notification
 * when a reading reaches 60 °C. Start intents carrying the enable or disable action start or stop
 * a Handler runnable that re-reads battery state on a fixed interval. A null intent from a sticky
 * restart resumes monitoring if the overheat setting is on. Each reading goes through a single
 * ACTION_BATTERY_CHANGED receiver, which stores the level and power source in fields and then
 * either posts or cancels the overheat notification. onDestroy undoes all of this: the runnable,
 * the receiver and the notification.
 */
package com.lanlera.PhoneDoctorPlus.Service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.LoadActivity;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.app.AppInfo;
import com.lanlera.PhoneDoctorPlus.app.ProcessInfo;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;

import java.util.Map;

public class MonitorBatteryTemperature extends Service {

    private final String TAG = "BatteryTemperature";

    private Handler handler;
    private Map<String, AppInfo> appInfoMap;
    private Map<String, ProcessInfo> processInfoMap;
    private Map<String, Float> networkUsageMap;
    private Map<String, Integer> cpuUsageMap;
    private BroadcastReceiver batInfoReceiver;
    private AlarmManager manager;
    private NotificationManager notificationManager;
    private String powerSource = "";
    /**
     * Holds the last battery level from the broadcast's "level" extra, or 0 when that extra is
     * missing, and is shown in the notification text.
     */
    private int batteryLevel;
    public static final String ACTION_MONITOR_DEVICE = "ACTION_MONITOR_DEVICE";
    public static final String ACTION_NOTIFY_OVERHEAT_ENABLE = "ACTION_NOTIFY_OVERHEAT_ENABLE";
    public static final String ACTION_NOTIFY_OVERHEAT_DISABLE = "ACTION_NOTIFY_OVERHEAT_DISABLE";
    public static final String ACTION_CLEAN_CACHE_CLICK = "ACTION_CLEAN_CACHE_CLICK";
    public static final String ACTION_KILL_PROCESS_CLICK = "ACTION_KILL_PROCESS_CLICK";
    /**
     * Each notification kind has its own ID, so a repeated notify with the overheat ID replaces
     * the earlier overheat notice rather than stacking a new one.
     */
    private static final int NOTIFICATION_ID_OVERHEAT = 1;
    private static final String CHANNEL_ID_OVERHEAT = "overheat";
    private static final int NOTIFICATION_ID_CLEAN_CACHE = 2;
    private static final int NOTIFICATION_ID_KILL_PROCESS = 3;
    private static final int REQUEST_CODE_COLLECTION = 2;
    private RESTHelper restHelper = new RESTHelper(this);

    public MonitorBatteryTemperature() {
    // The no-argument Handler binds to the looper of the thread that constructs the service, so
    // the periodic runnable runs on that thread.
    handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stops the periodic check first, so no pending runnable re-registers the receiver after
        // it has been removed.
        handler.removeCallbacks(tempRunnable);
        if (batInfoReceiver != null) {
            try {
                unregisterReceiver(batInfoReceiver);
            } catch (IllegalStateException ex) {
            }
            batInfoReceiver = null;
        }
        // Clears any overheat notice, so none is left showing once monitoring has stopped.
        getNotificationManager().cancel(NOTIFICATION_ID_OVERHEAT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Only the two overheat actions are acted on; any other action, or a null action, leaves
        // monitoring as it is.
        if(intent!=null)
        {
            if(intent.getAction()!= null)

            {
                String action=intent.getAction();
                switch (action){
                    case ACTION_NOTIFY_OVERHEAT_ENABLE:
                        enableMonitorTemp();
                        break;
                    case ACTION_NOTIFY_OVERHEAT_DISABLE:
                        disableMonitorTemp();
                        break;
                    default:
                        break;
                }

            }

        }
        else if (AnalyticsApp.isNotifyOverHeat(this))
            enableMonitorTemp();
        // START_STICKY restarts the service with a null intent; monitoring then resumes when the
        // overheat setting is on.
        return START_STICKY;
    }

    private void disableMonitorTemp() {
        // Only the periodic runnable is stopped; the battery receiver stays registered and keeps
        // handling battery broadcasts until onDestroy.
        handler.removeCallbacks(tempRunnable);
    }

    // Re-checks the battery temperature every five minutes
    private Runnable tempRunnable =new Runnable() {
        @Override
        public void run() {
            getBatteryTemp();
            // The delay is 300000 ms, and reposting itself keeps a single chain alive until
            // removeCallbacks drops it.
            handler.postDelayed(this,1000*60*5);
        }
    };

    private void enableMonitorTemp() {
        getBatteryTemp();
        // Removing before posting keeps one chain even when enable arrives several times; the
        // immediate post makes the runnable read the battery again at once.
        handler.removeCallbacks(tempRunnable);
        handler.post(tempRunnable);
    }

    /**
     * Forces a fresh reading. ACTION_BATTERY_CHANGED is sticky, so registering for it delivers the
     * current battery intent to onReceive right away. An existing receiver is unregistered and
     * registered again for this, while the first call creates and registers it.
     */
    private void getBatteryTemp() {
        if (batInfoReceiver != null) {
            try {
                unregisterReceiver(batInfoReceiver);
            } catch (IllegalStateException ex) {
            }
            registerReceiver(batInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        if (batInfoReceiver == null) {
            batInfoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context content, Intent intent) {
                     batteryLevel = intent.getIntExtra("level", 0);

                    // Temperature
                    float temp = ((float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10;
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    // The power source is updated only while charging or full, so a discharging
                    // broadcast leaves the previous value in place.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                        switch (plugged) {
                            case BatteryManager.BATTERY_PLUGGED_AC:
                                powerSource = "AC";
                                break;
                            case BatteryManager.BATTERY_PLUGGED_USB:
                                powerSource = "USB";
                                break;
                            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                                powerSource = "Wireless";
                                break;
                            default:
                                powerSource = "";
                                break;
                        }
                    }
                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius. A raw 612 becomes 61.2
                    // and posts the notice, while 598 becomes 59.8 and cancels any notice shown. A
                    // missing extra reads as 0.0.
                    if (temp >= 60)
                        notifyOverheat(temp, batteryLevel);
                    else
                        getNotificationManager().cancel(NOTIFICATION_ID_OVERHEAT);
                }
            };
            registerReceiver(batInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * Builds the overheat notice from the reading and the level, and tapping it opens
     * LoadActivity. Nothing is posted unless the overheat setting is on, even when a reading at or
     * above 60 reached here.
     */
    private void notifyOverheat(float temp, int batteryLevel) {
        // From API 26 a notification shows only in a channel, so the overheat channel is made first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID_OVERHEAT, getString(R.string.LOCALIZE_BATTERY_OVERHEAT_NOTIFY), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_OVERHEAT);
        Intent intent = new Intent(this, LoadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The second setFlags replaces the first, so the final flags are SINGLE_TOP with
        // CLEAR_TOP, which brings an existing LoadActivity to the front instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        String contentText = getResources().getString(R.string.LOCALIZE_PAGETITLE_BATTERY);
        // The resource strings are joined directly, giving for example the battery title, then the
        // temperature tip " : 61.2°C ", then the level " : 85%".
        contentText += getResources().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_TEMP) + " : " + temp + "°C " + getResources().getString(R.string.LOCALIZE_BATTERY_LEVEL) + " : " + batteryLevel + "%";

        StringBuilder longMessage = new StringBuilder();
        // The expanded style shows this summary line, with the cooling suggestion on the next
        // line.
        longMessage.append(contentText + "\n");
        String tips = getResources().getString(R.string.LOCALIZE_BATTERY_OVERHEAT_SUGGEST);
        longMessage.append(tips);

        if(AnalyticsApp.isNotifyOverHeat(MonitorBatteryTemperature.this)) {

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText( longMessage.toString());
            // Auto-cancel dismisses the notice when it is tapped; a later reading at 60 or above
            // posts it again.
            builder.setSmallIcon(R.drawable.icon_notification)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getResources().getString(R.string.LOCALIZE_BATTERY_OVERHEAT_NOTIFY))
                    .setContentText(contentText)
                    .setStyle(bigText)

                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            Notification notification = builder.build();

            getNotificationManager().notify(NOTIFICATION_ID_OVERHEAT, notification);
        }
    }

    /**
     * Lazily fetches the system NotificationManager and caches it, so every caller shares one
     * instance.
     */
    public NotificationManager getNotificationManager(){
        if(notificationManager==null){
            notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }
}
