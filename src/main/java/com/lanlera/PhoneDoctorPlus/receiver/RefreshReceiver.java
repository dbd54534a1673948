/*
 * Forwards two broadcast actions to the MonitorBatteryTemperature service by copying each
 * recognised action onto a service intent and starting the service with it; other actions, and
 * intents without an action, are ignored.
 */
package com.lanlera.PhoneDoctorPlus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlera.PhoneDoctorPlus.Service.MonitorBatteryTemperature;

public class RefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action would make the string switch throw, so it is checked first.
        if (intent.getAction() != null) {
            Intent service = new Intent(context, MonitorBatteryTemperature.class);
            switch (intent.getAction()) {
                case "ACTION_NOTIFY_OVERHEAT_ENABLE":
                    service.setAction("ACTION_NOTIFY_OVERHEAT_ENABLE");
                    context.startService(service);
                    break;
                case "ACTION_MONITOR_DEVICE":
                    service.setAction("ACTION_MONITOR_DEVICE");
                    context.startService(service);
                    break;
            }  //end of switch
        } //end of if
    }//onReceive
}
