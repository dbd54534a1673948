/*
 * Sends the user's email and device details to OneSignal, driven by the action of each start
 * intent. The email action forwards a non-empty KEY_EMAIL extra, and the device action sends the
 * manufacturer and market name as tags. When no market name is stored yet, a new thread looks it
 * up through RESTHelper, saves it through ReportActivity and runs the device update again. Intents
 * without an action are ignored, and the service is not restarted after being killed.
 */
package com.lanlera.PhoneDoctorPlus.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.lanlera.PhoneDoctorPlus.ReportActivity;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNotificationInfoService extends Service {
    public static final String ACTION_NOTIFY_UPDATE_DEVICE = "ACTION_NOTIFY_UPDATE_DEVICE";
    public static final String ACTION_NOTIFY_UPDATE_EMAIL = "ACTION_NOTIFY_UPDATE_EMAIL";
    public static final String KEY_EMAIL= "KEY_EMAIL";


    public UpdateNotificationInfoService() {
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


            String action=null;
            if(intent!=null) {
                if(intent.getAction()!=null)
                    action = intent.getAction();
                else
                    return START_NOT_STICKY;
            }
            else return START_NOT_STICKY;

            // Null intents and null actions return before this point, so action is non-null here.
            switch (action) {
                case ACTION_NOTIFY_UPDATE_EMAIL:
                    final String email = intent.getStringExtra(KEY_EMAIL);
                    if (email != null && !email.isEmpty()) {
                        updateEmail(email);
                    }
                    break;
                case ACTION_NOTIFY_UPDATE_DEVICE:
                    updateDeviceInfo();
                    break;
                default:break;

            }

        return START_NOT_STICKY;
    }

    class GetMarketNameRunnable implements Runnable{
        @Override
        public void run() {

            JsonHelper jsonHelper=new JsonHelper();
            RESTHelper restHelper = new RESTHelper(UpdateNotificationInfoService.this);
            String result = restHelper.getMarketName(Build.MODEL,Build.DEVICE);
            // A missing or empty MARKET_NAME ends the thread without saving anything, so the next
            // device update starts another lookup.
            if (jsonHelper.getField(result, "MARKET_NAME") ==null || jsonHelper.getField(result, "MARKET_NAME").isEmpty())
                return ;
            String marketName = jsonHelper.getField(result, "MARKET_NAME");
            if (marketName != null && !marketName.isEmpty()) {
                ReportActivity.saveDeviceMarketName(UpdateNotificationInfoService.this, marketName);
                // Re-entering with the name now saved takes the tag-sending branch instead of
                // starting another thread.
                updateDeviceInfo();
            }
        }
    }

    private void updateEmail(String email){
        OneSignal.setEmail(email);

    }

    private void updateDeviceInfo() {
        String marketName=ReportActivity.getDeviceMarketName(this);
        if(marketName==null|| marketName.isEmpty()){
            Thread thread =new Thread(new GetMarketNameRunnable());
            thread.start();
        }else{
            JSONObject userInfo=new JSONObject();
            try {
                userInfo.put("Brand", Build.MANUFACTURER);
                userInfo.put("MarketName",marketName);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            OneSignal.sendTags(userInfo);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
