/*
 * Builds a device-info JSON object from the stored context and, when it is not null, hands it to
 * RESTHelper.androidInfo; any exception is printed and swallowed, so run always returns normally.
 */
package com.lanlera.PhoneDoctorPlus;

import android.content.Context;

import com.lanlera.PhoneDoctorPlus.util.DeviceInfoUtil;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;

import org.json.JSONObject;

public class RecordRunnable implements Runnable {
    private Context context;
    
    public RecordRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            JSONObject jo = DeviceInfoUtil.getDeviceInfo(this.context);
            if (jo != null) {
                RESTHelper rest = new RESTHelper(context);
                rest.androidInfo(jo);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
