/*
 * Checks the vibration motor by vibrating the phone in three rounds while recording motion-sensor
 * samples. The test passes if any round shows much more sample-to-sample change in its later,
 * vibrating part than in its earlier, still part. The pass threshold is read from the exam
 * configuration at creation, and the sensor is chosen from those the device lists. Step 0
 * registers the listener and starts the first round. Each round's worker thread stops recording
 * after two seconds, scores the samples and starts the next round; after the third round it calls
 * nextStep on the UI thread, and step 1 then unregisters the sensor and shows the result row. The
 * sample arrays and count are shared between the sensor callback and the worker, and the
 * synchronized methods share the object lock.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.List;

import org.json.JSONObject;

public class TestView_Vibrator extends TestView implements SensorEventListener {
    private static final String __ITEM_PREFIX="LOCALIZE_VIBRATEST";

    /**
     * Not final: getExamConfig overwrites it with the configured value, or with Float.MAX_VALUE on
     * failure.
     */
    private static float __VIB_PASS_THRESHOLD = 2000.0f;
    /**
     * Samples kept per round; any later samples in that round are dropped.
     */
    private static final int __MAX_ARRAY_SIZE = 1000;
    /**
     * Number of rounds. isPass is only ever set to true, so one passing round is enough.
     */
    private static final int __MAX_VIBRATE_TIMES = 3;
    private static final float __STEP_TIME = 1;
    private Vibrator vibrator;

    private SensorManager sensorManager;
    private Sensor sensor;
    private int sensorType;
    private float[] gravityValueX;
    private float[] gravityValueY;
    private float[] gravityValueZ;
    private int vibrateTimes = 0;
    private boolean isWaiting = true;
    private boolean isVibrating = false;
    private boolean isPass = false;
    private boolean isRegistered = false;
    private Thread vibThread = null;
    private int valueNum = 0;
    private boolean isOneClickTest = false;
    private boolean isGetExamConfig = false;
    private boolean isStopped = false;

    private View.OnClickListener backPressed = new View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Returns the first available type in the order rotation vector, gravity, linear acceleration,
     * accelerometer, and falls back to the gyroscope type when none of these is listed.
     */
    private int getSensorType()
    {
        SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        boolean isAccelerometerExist = false;
        boolean isGravityExist = false;
        boolean isLinearAccelerationExist=false;
        boolean isRotationVectorExist=false;
        List<Sensor> sensorList = sm.getSensorList(Sensor.TYPE_ALL);
        for(int i=0;i<sensorList.size();i++) {
            Log.d("Sensor",  sensorList.get(i).getName()+" (" + sensorList.get(i).getType()+ ", " + sensorList.get(i).getResolution() + ")");
            switch (sensorList.get(i).getType()){
                case Sensor.TYPE_ACCELEROMETER:
                    isAccelerometerExist = true;
                    break;
                case Sensor.TYPE_GRAVITY:
                    isGravityExist = true;
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    isLinearAccelerationExist=true;
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    isRotationVectorExist = true;
                    break;
            }
        }
        if(isRotationVectorExist) {
            return Sensor.TYPE_ROTATION_VECTOR;
        }
        if(isGravityExist) {
            return Sensor.TYPE_GRAVITY;
        }
        if(isLinearAccelerationExist) {
            return Sensor.TYPE_LINEAR_ACCELERATION;
        }
        if(isAccelerometerExist)
        {
            return Sensor.TYPE_ACCELEROMETER;
        }
        else
            return Sensor.TYPE_GYROSCOPE;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        // In one-click mode, the next button is pressed automatically after the table is drawn and
        // again after the result is shown.
        isOneClickTest = startIntent.getBooleanExtra("isOneClickTesting", false);

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        // With no motor, a dialog that an outside touch can't dismiss offers a single button,
        // which leaves through onBackPressed.
        if(!vibrator.hasVibrator()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LOCALIZE_VIBRATEST_NO_VIBRATOR_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_VIBRATEST_NO_VIBRATOR_ALERT);
            builder.setPositiveButton(R.string.LOCALIZE_VIBRATEST_NO_VIBRATOR_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onBackPressed();
                }
            });
            AlertDialog about = builder.create();
            about.setCanceledOnTouchOutside(false);
            about.show();
        }
        getExamConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This uses the same lock as startToVibrate, so once isStopped is set, no new round
        // allocates arrays or starts a worker.
        synchronized (this) {
            isStopped = true;
            if ((sensorManager != null) && (isRegistered))
                sensorManager.unregisterListener(this);
            isRegistered = false;
            if (vibThread != null)
                vibThread.interrupt();
            // Stops a pattern that is still playing when the activity goes away.
            vibrator.cancel();
            gravityValueX = null;
            gravityValueY = null;
            gravityValueZ = null;
        }
    }

    protected void onGlobalLayout()
    {
        drawTable();
        if(isOneClickTest) {
            // The one-second delay puts the table on screen before the automatic press.
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            },1000);

        }
    }

    protected void setupTestItem() {
        // These inherited fields set the item count and the ID reported with the score.
        __ITEM_NUM = 1;
        __ITEM_ID = 17;
        tableHead = getString(Util.getStringIdentifier(this,__ITEM_PREFIX+"_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];

        for(int i=0; i<__ITEM_NUM; i++) {
            int itemIndex = i+1;
            // Resource names are built from the prefix, so item 1 reads the string named
            // LOCALIZE_VIBRATEST_ITEM01.
            contentLine[i] =
                    getString(Util.getStringIdentifier(this,__ITEM_PREFIX+"_ITEM0"+Integer.toString(itemIndex)));
        }
    }
    /**
     * Worker for one round: the pattern waits one second and then vibrates for one second, so
     * after 2000 ms recording stops and the samples are scored. An interrupt skips the rest of the
     * sleep, but the round still counts.
     */
    private Runnable dataProcess = new Runnable() {
        public void run() {
            try {
                Thread.sleep(2000);
                isVibrating = false;
                data_process();
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            vibrateTimes++;
            // Rounds 1 and 2 start the next round from this worker, and startToVibrate returns
            // early once isStopped is set. After round 3, isWaiting is cleared and nextStep runs
            // on the UI thread unless the activity is stopping.
            if(vibrateTimes < __MAX_VIBRATE_TIMES) {
                startToVibrate();
            } else {
                isWaiting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopped)
                            nextStep();
                    }
                });
            }
        }
    };

    /**
     * n is the middle sample, and the loop runs i from 1 to p/2 - 1, summing forward differences
     * after n against backward differences before it, which keeps every index inside the recorded
     * samples. Example with valueNum 100: n = 50 and p = 80, so i runs 1 to 39; the before sums
     * use samples 10 to 49 and the after sums use samples 51 to 90.
     */
    private synchronized void data_process() {

        // Compare the summed absolute differences of consecutive samples
        // after the middle of the recording with those before it.
        int n = valueNum / 2;
        int p = valueNum*8/10;
        int i = 1;
        float sum_x0=0.0f, sum_x1=0.0f;
        float sum_y0=0.0f, sum_y1=0.0f;
        float sum_z0=0.0f, sum_z1=0.0f;

        // The n - i < 0 check exits early for small counts; with zero samples, p/2 is 0 and the
        // loop body never runs.
        for(i=1;i<p/2;i++)
        {
            if(n-i < 0)
                break;
            if(gravityValueX != null)
            {
                sum_x0 += Math.abs(gravityValueX[n-i]-gravityValueX[n-i-1]);
                sum_x1 += Math.abs(gravityValueX[n+i]-gravityValueX[n+i+1]);
            }
            if(gravityValueY != null)
            {
                sum_y0 += Math.abs(gravityValueY[n-i]-gravityValueY[n-i-1]);
                sum_y1 += Math.abs(gravityValueY[n+i]-gravityValueY[n+i+1]);
            }
            if(gravityValueZ != null)
            {
                sum_z0 += Math.abs(gravityValueZ[n-i]-gravityValueZ[n-i-1]);
                sum_z1 += Math.abs(gravityValueZ[n+i]-gravityValueZ[n+i+1]);
            }
        }
        float x_value, y_value, z_value;
        // Each ratio is later change over earlier change, so a still first half and a vibrating
        // second half give a large value. Float division by a zero sum gives Infinity or NaN
        // instead of throwing, and NaN compares false against the threshold.
        x_value = sum_x1/sum_x0;
        y_value = sum_y1/sum_y0;
        z_value = sum_z1/sum_z0;

        Log.d("VIBRATest", "X ("+ sensorType + ") : " + Float.toString(x_value));
        Log.d("VIBRATest", "Y ("+ sensorType + ") : " + Float.toString(y_value));
        Log.d("VIBRATest", "Z ("+ sensorType + ") : " + Float.toString(z_value));
        // Accelerometer and linear-acceleration sensors pass on the Z ratio alone; the other
        // listed types pass on any one axis.
        switch(sensorType)
        {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_LINEAR_ACCELERATION:
                if(z_value > __VIB_PASS_THRESHOLD)
                    isPass = true;
                break;
            case Sensor.TYPE_GRAVITY:
            case Sensor.TYPE_GYROSCOPE:
            case Sensor.TYPE_ROTATION_VECTOR:
                if((x_value>__VIB_PASS_THRESHOLD) || (y_value>__VIB_PASS_THRESHOLD) || (z_value>__VIB_PASS_THRESHOLD))
                    isPass = true;
                break;
            default:
                break;
        }
        // Clearing the arrays means onSensorChanged stores nothing until startToVibrate allocates
        // fresh ones.
        gravityValueX = null;
        gravityValueY = null;
        gravityValueZ = null;
    }

    private void getExamConfig() {
        try {
            JSONObject examConfig = Util.getExamConfig(__ITEM_ID);
            String pass_threshold = examConfig.toString();
            pass_threshold = new JsonHelper().getField(pass_threshold,"VIB_PASS_THRESHOLD");
            __VIB_PASS_THRESHOLD = Float.parseFloat(pass_threshold);
            isGetExamConfig = true;
        } catch (Exception e) {
            // A finite ratio can't exceed this value, and because isGetExamConfig stays false,
            // finishTest and step 1 report failure.
            __VIB_PASS_THRESHOLD = Float.MAX_VALUE;
        }
    }

    private void initSensor() {
        sensorType = getSensorType();
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(sensorType);
        // Register a listener for the sensor.
        isRegistered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private synchronized void startToVibrate() {
        if (isStopped)
            return;
        // Each round starts with a zero count and three new arrays, so data_process sees only this
        // round's samples.
        valueNum = 0;
        gravityValueX = new float[__MAX_ARRAY_SIZE];
        gravityValueY = new float[__MAX_ARRAY_SIZE];
        gravityValueZ = new float[__MAX_ARRAY_SIZE];

        // Pattern of 1000 ms off then 1000 ms on, played once because the repeat index is -1.
        vibrator.vibrate(new long[]{1000,1000},-1);
        vibThread = new Thread(dataProcess);
        vibThread.start();
        // Recording starts during the still first second of the pattern, which supplies the
        // baseline half of the samples.
        isVibrating = true;
    }

    protected void finishTest() {
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID",__ITEM_ID);
        // A pass needs both a passing round and a loaded threshold.
        if(isPass && isGetExamConfig)
            intent.putExtra("SCORE",100);
        else
            intent.putExtra("SCORE",0);
        setResult(RESULT_OK,intent);
        finish();
    }

    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Steps above __ITEM_NUM are ignored.
        if(step > __ITEM_NUM)
            return ;
        isWaitForAction = false;
        switch(step)
        {
            case 0:
                initSensor();
                startToVibrate();
                // Step 0 ends when the third round's worker calls nextStep.
                isWaitForAction = true;
                break;
            case 1:
                // Sampling stops before the result row is shown; step-1 indexes the single item.
                if ((sensorManager != null) && (isRegistered))
                    sensorManager.unregisterListener(this);
                isRegistered = false;
                if(isPass && isGetExamConfig) {
                    setTestItemResult(step-1,R.drawable.checkup_passed_item,contentLine[step-1]);
                }
                else
                    setTestItemResult(step-1,R.drawable.checkup_failed_item,contentLine[step-1]);
                if(isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    },1000);

                }
                break;
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onBackPressed() {
        if ((sensorManager != null) && (isRegistered))
            sensorManager.unregisterListener(this);
        isRegistered = false;
        if (vibrator != null){
            vibrator.cancel();
        }
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID",__ITEM_ID);
        // Back reports from isPass alone, without the configuration check that finishTest applies.
        if(isPass)
            intent.putExtra("SCORE", 100);
        else
            intent.putExtra("SCORE", 0);
        setResult(RESULT_OK,intent);
        finish();
    }

    // SensorEventListener part.

    public synchronized void onSensorChanged(SensorEvent event) {
        // Record the sensor samples while the phone is vibrating.
        if(isVibrating) {
            // Samples past __MAX_ARRAY_SIZE in a round are dropped. The null checks skip events
            // after data_process or onDestroy has released the arrays, and the shared lock keeps
            // them from being released mid-write.
            if(valueNum < __MAX_ARRAY_SIZE) {
                if(event != null) {
                    if( (gravityValueX != null) && (gravityValueY != null) && (gravityValueZ != null) ) {
                        gravityValueX[valueNum] = event.values[0];
                        gravityValueY[valueNum] = event.values[1];
                        gravityValueZ[valueNum] = event.values[2];
                        valueNum++;
                    }
                }
            }
        }
    }
}
