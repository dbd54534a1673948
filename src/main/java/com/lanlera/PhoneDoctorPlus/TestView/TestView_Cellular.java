/*
 * Runs a three-row cellular data check inside a TestView screen and returns a score of 100 or 0.
 * While step is -1, a background thread polls once a second and, through wifiHandler, keeps the
 * next button disabled until Wi-Fi is off. A second thread posts 100 ms ticks to handler, which
 * calls nextStep when a countdown runs out. Step 0 records a baseline error-packet count and
 * starts a public-IP lookup in DownloadWebPageTask, whose onPostExecute sets isPass and
 * CellularIP. Steps 1 to 3 fill the rows, and step 3 compares a fresh error count with the
 * baseline. In one-click mode the next button is pressed automatically.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestView_Cellular extends TestView {
    /**
     * Stays true until the IP lookup or the no-connection branch finishes; while it is true,
     * normal timer ticks are ignored.
     */
    private boolean isWaiting = true;
    private boolean isPass = false;
    /**
     * Seconds left before handler advances a step: 1.0 in normal mode, or 10 when wifiHandler
     * starts the one-click Wi-Fi wait.
     */
    private float stepRemainTime = __STEP_TIME;
    private String CellularIP = "-";
    private WifiManager wm;
    /**
     * Error counts from getErrPkts taken at step 0 and at step 3; their difference is the figure
     * shown in the third row.
     */
    private int errPkts_1 = 0;
    private int errPkts_2 = 0;
    private final static float __STEP_TIME = (float)1.0;
    private Thread timeThread = null;
    private Thread wifiThread = null;
    private boolean isOneClickTest = false;
    /**
     * When true, the timer ticks once a second and a timeout jumps to step 3 instead of advancing
     * one step at a time.
     */
    private boolean isWaitWifiOff = false;
    private final static String __ITEM_PREFIX = "LOCALIZE_3GTEST";
    /**
     * More than this many new errors between step 0 and step 3 fails the third row; a difference
     * of exactly 100 still passes.
     */
    private final static int __ERRPKTS_LIMIT = 100;

    //Handles timer stuff
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // In the normal mode each tick takes 0.1 from 1.0, so a step advances about every 10
            // ticks of 100 ms, roughly one second. In the Wi-Fi wait mode 10 is reduced by 1 each
            // second, and after about ten seconds the test jumps straight to step 3. While the
            // public-IP lookup runs (isWaiting) the normal mode holds; onPostExecute moves on.
            if (isWaiting && !isWaitWifiOff)
                return;
            if (stepRemainTime <= 0) {
                if (isWaitWifiOff){
                    nextBtn.setVisibility(View.GONE);
                    warnMsgText.setVisibility( View.GONE);
                    step = 3;
                    nextStep();
                } else {
                    // Resetting to __STEP_TIME restarts the one-second countdown for the following
                    // step.
                    stepRemainTime = __STEP_TIME;
                    nextStep();
                }
            } else {
                if (isWaitWifiOff)
                    stepRemainTime -= 1;
                else
                    stepRemainTime -= 0.1f;
            }
            super.handleMessage(msg);
        }
    };

    //Timer stuff
    private Runnable myRunnable  = new Runnable() {
        public void run() {
            // In the Wi-Fi wait mode the tick length follows isWaitWifiOff, so it drops back to
            // 100 ms once the wait ends. An interrupt ends the thread.
            if (!isWaitWifiOff) {
                // The loop stops once step exceeds __ITEM_NUM, so ticks end after the last row has
                // been handled.
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(isWaitWifiOff ? 1000 : 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    };

    private View.OnClickListener backPressed = new View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Decides the second row's data. Without an active, connected network it fails at once and
     * clears isWaiting so the timer resumes; otherwise the async lookup stores the result and
     * calls nextStep itself.
     */
    private void getCellularInfo() {
        ConnectivityManager conn_man = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = conn_man.getActiveNetworkInfo();
        if (activeInfo == null || !activeInfo.isConnected()) {
            // no connection
            isPass = false;
            CellularIP = "-";
            isWaiting = false;
        } else {
            // The lookup's outcome arrives in onPostExecute on the UI thread.
            new DownloadWebPageTask().execute(RESTHelper.serviceUrl("https://ipinfo.io/ip/"));
        }
    }

    /**
     * Sums the receive and transmit error counters of every /proc/net/dev line starting with
     * "rev_rmnet". Null or empty shell output returns 0, and so does output with no matching line.
     */
    private int getErrPkts() {
        String pktLine = "";
        int cnt = 0;
        pktLine = Util.runShellCmd ("cat /proc/net/dev");
        if (pktLine == null || pktLine.length() == 0) {
            return 0;
        }
        String[] pktLines = pktLine.split("\n");
        for (int x =0; x<pktLines.length ;x++ ) {
            if (pktLines[x].trim().startsWith("rev_rmnet")) {
                // get data
                pktLine = pktLines[x].trim();
                // Adding a space after the colon separates the interface name from the first
                // counter, so in the standard layout index 3 holds receive errors and index 11
                // transmit errors. For example, "rev_rmnet0:100 5 2 0 ..." splits into the name,
                // 100 bytes, 5 packets and 2 errors.
                String[] eles = pktLine.replace(":", ": ").split(" +");
                Log.d("3GTest",("getErrPakt:" + eles[0] + "," + eles[3] + "," + eles[11]));
                cnt += Integer.valueOf(eles[3].trim()).intValue();
                cnt += Integer.valueOf(eles[11].trim()).intValue();
            }
        }
        return cnt;
    }


    /**
     * Logs the hardware address, names, addresses and MTU of every interface that has a hardware
     * address; a SocketException ends the listing without a message.
     */
    private void networkInfo(){
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface nwi = enumeration.nextElement();
                if(nwi!=null && nwi.getHardwareAddress()!=null) {
                    Log.d("3GTest",("networkInfo getHardwareAddress:" + nwi.getHardwareAddress().toString()));
                    Log.d("3GTest",("networkInfo getDisplayName:" + nwi.getDisplayName()));
                    Log.d("3GTest",("networkInfo getName:" + nwi.getName()));
                    Log.d("3GTest",("networkInfo getInetAddresses:" + nwi.getInetAddresses()));
                    Log.d("3GTest",("networkInfo getInterfaceAddresses:" + nwi.getInterfaceAddresses()));
                    Log.d("3GTest",("networkInfo getMTU:" + Integer.toString(nwi.getMTU())));
                }
            }
        } catch (SocketException e) {
        }
    }

    /**
     * Starts the Wi-Fi polling thread at most once; later calls leave the existing thread in
     * place.
     */
    private void startDetecWiFi(){
        if (wifiThread==null){
            Log.d("3GTest","startDetecWiFi");
            wifiThread = new Thread(wifiRunnable);
            wifiThread.start();
        }
    }

    /**
     * The score is 100 only when the IP lookup passed; the error-packet row does not affect it.
     */
    protected void finishTest() {
        Intent intent = new Intent();
        intent.putExtra( "ITEM_ID",  __ITEM_ID);
        if (isPass)
            intent.putExtra("SCORE", 100);
        else
            intent.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Each step n writes result row n-1; steps above __ITEM_NUM do nothing.
     */
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        if (step > __ITEM_NUM)
            return;
        switch (step) {
            case 0:
                // The baseline is read before the lookup starts, so the difference at step 3
                // counts errors that appeared while the test ran.
                errPkts_1 = getErrPkts();
                getCellularInfo();
                isWaitForAction = true;
                break;
            case 1:
               // Row 0 is marked as passed as soon as step 1 is reached.
               setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1] +" : OK");
                break;
            case 2:
                // "-" is the marker stored by both the no-connection path and a failed lookup.
                if (CellularIP == null || CellularIP.length() == 0 || CellularIP.equals("-"))
                    setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1] + " : " + CellularIP);
                else{
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1] + " : " + CellularIP);
                }
                break;
            case 3:
                errPkts_2 = getErrPkts();
                // For example, a baseline of 40 and a step-3 count of 190 give 150, which is above
                // 100, so the row fails and shows ": 150".
                if (errPkts_2 - errPkts_1 > __ERRPKTS_LIMIT)
                    setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1] + " : " + Integer.toString(errPkts_2 - errPkts_1));
                else
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1] +  " : " + Integer.toString(errPkts_2 - errPkts_1));
                // In one-click mode, next is pressed one second after the last row is filled.
                if (isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Interrupting both threads ends their sleep loops before the activity finishes; the score
     * follows the same rule as finishTest.
     */
    public void onBackPressed() {
        if(  timeThread != null )
            timeThread.interrupt();
        if(  wifiThread != null )
            wifiThread.interrupt();

        Intent intent = new Intent();
        intent.putExtra( "ITEM_ID", __ITEM_ID );

        if (isPass)
            intent.putExtra("SCORE", 100);
        else
            intent.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is absent, the test runs in manual mode.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting",false);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // Lines are joined without separators. Any failure leaves only the text read so far,
            // often empty, and that text then fails the address pattern.
            String response = "";
            for (String url : urls) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                BufferedReader buffer = null;
                try {
                    HttpResponse execute = client.execute(httpGet);
                    InputStream content = execute.getEntity().getContent();

                    buffer = new BufferedReader(
                            new InputStreamReader(content));
                    String s = "";
                    while ((s = buffer.readLine()) != null) {
                        response += s;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (buffer != null) {
                        try {
                            buffer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    client.getConnectionManager().shutdown();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Pattern p = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            Matcher m = p.matcher(result);
            if (result == null || !m.matches()) {
                isPass = false;
                CellularIP = "-";
            } else {
                CellularIP = result;
                isPass = true;
            }
            // Clearing isWaiting and calling nextStep here hands control back to the timer after
            // the network round trip.
            isWaiting = false;
            nextStep();
        }
    }

    protected void onGlobalLayout() {
        drawTable();
        warnMsgText.setText(R.string.LOCALIZE_3GTEST_WIFIENABLED);

        // Only devices reporting CDMA or GSM telephony start Wi-Fi polling. Other devices get a
        // dialog that touching outside cannot dismiss; its button leaves with the current score,
        // which is 0 here because isPass is still false.
        if (Util.hasFeature(this, PackageManager.FEATURE_TELEPHONY_CDMA) || Util.hasFeature(this, PackageManager.FEATURE_TELEPHONY_GSM)) {
            startDetecWiFi();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
            builder.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onBackPressed();
                }});
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /**
     * Row labels come from string resources looked up by name: i = 0 gives
     * "LOCALIZE_3GTEST_ITEM01", continuing up to ITEM03. The fixed "0" means this naming scheme
     * works for at most nine rows.
     */
    protected void setupTestItem() {
        __ITEM_NUM = 3;
        __ITEM_ID = 20;

        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for(int i = 0; i < __ITEM_NUM; i++)
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_ITEM0"+Integer.toString(i+1)));
    }

    /**
     * Does nothing if wifiHandler has already created the timer thread for the one-click Wi-Fi
     * wait.
     */
    protected void startTimeThread() {
        if(  timeThread == null ) {
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

    /**
     * Runs once per second while step is -1. With Wi-Fi off it enables the next button and hides
     * the warning; with Wi-Fi on it shows the warning and dims and disables the button.
     */
    private Handler wifiHandler = new Handler() {
        public void handleMessage(Message msg) {
                wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (wm!=null && !wm.isWifiEnabled()) {
                warnMsgText.setVisibility(View.GONE);
                nextBtn.setAlpha(1f);
                nextBtn.setEnabled(true);

                if (isOneClickTest) {
                    // Leaving wait mode with one second left lets the tick length drop back to 100
                    // ms before the automatic click.
                    stepRemainTime = 1f;
                    isWaitWifiOff = false;
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                }
            } else {
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5f);
                nextBtn.setEnabled(false);

                if (isOneClickTest) {
                    if (timeThread == null){
                        // Starts a ten-second wait with one-second ticks; the null check stops
                        // repeated polls from starting a second thread.
                        stepRemainTime = 10f;
                        isWaitWifiOff = true;
                        timeThread = new Thread(myRunnable);
                        timeThread.start();
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    private Runnable wifiRunnable  = new Runnable() {
        public void run() {
            // Polling ends on its own once step leaves -1, or when onBackPressed interrupts the
            // sleep.
            while (step == -1) {
                wifiHandler.sendEmptyMessage(0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    };


}
