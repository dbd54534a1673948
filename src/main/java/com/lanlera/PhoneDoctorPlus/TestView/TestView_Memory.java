/*
 * Measures the device's total RAM and its memory-copy speed, then reports a pass or fail score to
 * the calling activity. On step 0 it reads /proc/meminfo and the heap limits. On step 1 it shows
 * the RAM row and starts a benchmark in which worker threads each copy one array row while a
 * main-thread handler collects their reports. That handler either reruns the round with one more
 * thread, retries the same count, or fixes the final MB/s and calls nextStep(). Step 2 shows the
 * speed, and finishTest or onBackPressed turns isPass into a score of 100 or 0.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;

import org.json.JSONObject;

public class TestView_Memory extends TestView {

    /**
     * Prefix for string resource names: the table head is looked up as prefix+"_TABLEHEAD" and the
     * rows as prefix+"_ITEM01" and prefix+"_ITEM02".
     */
    private static final String __ITEM_PREFIX = "LOCALIZE_MEMTEST";
    /**
     * Starts true and is only ever set to false; the result intent maps it to SCORE 100 or 0.
     */
    private boolean isPass = true;
    private boolean isWaiting = false;

    private Thread[] taskThread;

    private static final int __MAX_MEM_TASK = 5;
    private static final int __RETRY_LIMIT = 2;

    private float stepRemainTime = 1;

    private int MEM_SIZE = 0;//unit:KB
    private int MEM_FREE = 0;//unit:KB
    private int MEM_SPEED = 0;//unit:MB/s

    /**
     * Minimum final MEM_SPEED in MB/s needed to pass. A negative configured value becomes
     * Integer.MAX_VALUE, so every run then fails; if reading the config throws, the static keeps
     * its previous value, 0 on first load.
     */
    private static int __SPEED_PASS_THRESHOLD;

    /**
     * Number of worker threads in the current round, from 1 up to taskMaxNum.
     */
    private int taskNum = 1;
    private int taskDoneNum = 0;
    private long taskStartTime = 0;
    private long taskEndTime = 0;
    /**
     * Consecutive rounds at the same thread count that were not faster than MEM_SPEED; reset
     * whenever a round improves.
     */
    private int taskRetry = 0;

    private int taskMaxNum = 5;
    /**
     * Per-thread buffer size in MB, set by performTask to a value from 1 to 10.
     */
    private int taskMemSize = 10;//unit:MB
    /**
     * Heap left for buffers in MB: 80% of the max heap minus what is already in use.
     */
    private int freeHeapSize = 0;//unit:MB
    /**
     * One row per thread; each worker copies its own row from srcData to dstData and then nulls
     * both rows.
     */
    private long[][] srcData;
    private long[][] dstData;

    private static final int __ALLOC_MEM_SIZE_MIN = 5;
    private static final int __ALLOC_MEM_SIZE_MAX = 10;
    private static final float __STEP_TIME = 1;

    private Thread timeThread = null;
    private boolean isOneClickTest = false;

    private long allTaskStartTime = 0;

    /**
     * Reads SPEED_PASS_THRESHOLD from the exam config of __ITEM_ID; any exception is swallowed.
     */
    private void getExamConfig(){

        try {
            JSONObject jsonObj = Util.getExamConfig(__ITEM_ID);
            JsonHelper jh = new JsonHelper();
            __SPEED_PASS_THRESHOLD = jh.getIntField(jsonObj.toString(), "SPEED_PASS_THRESHOLD");

            if(__SPEED_PASS_THRESHOLD<0){
                __SPEED_PASS_THRESHOLD = Integer.MAX_VALUE;
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Each line looks like "MemTotal:   3809012 kB", so splitting on runs of spaces puts the kB
     * value at index 1. startsWith("Cached") does not match "SwapCached". MEM_FREE is added to, so
     * a second call would count it twice.
     */
    private void getMemInfo(){
        try {
            FileReader fileReader = null;
            fileReader = new FileReader("/proc/meminfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);
            String str2 = reader.readLine();

            while (str2 != null) {
                if(str2.startsWith("MemTotal")){
                    MEM_SIZE = Integer.parseInt(str2.split(" +")[1].trim());
                }else if(str2.startsWith("MemFree")){
                    MEM_FREE += Integer.parseInt(str2.split(" +")[1].trim());
                }else if(str2.startsWith("Buffers")){
                    MEM_FREE += Integer.parseInt(str2.split(" +")[1].trim());
                }else if(str2.startsWith("Cached")){
                    MEM_FREE += Integer.parseInt(str2.split(" +")[1].trim());
                }

                str2 = reader.readLine();
            }

            reader.close();
            if(MEM_SIZE>0) {
                // Stores total RAM in MB rounded down to a multiple of 50, e.g. 3809012 KB / 1024
                // = 3719 MB, / 50 = 74, * 50 = 3700.
                FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Integer.toString(MEM_SIZE / 1024 / 50 * 50) + "' WHERE KEY='phone_phyMem'");
            }
            Log.d("MEMTest", "MEM_SIZE:"+Integer.toString(MEM_SIZE));
            Log.d("MEMTest", "MEM_FREE:"+Integer.toString(MEM_FREE));

            // Example: a 256 MB max heap gives 204.8 MB at 80%; with 20 MB in use this yields 184
            // MB.
            freeHeapSize = (int) ((Runtime.getRuntime().maxMemory()*8/10 - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))/1024/1024);

        } catch (IOException e) {
        }
    }

    /**
     * Built during field setup, so it uses the main thread's looper; workers send what=0 on
     * success and what=1 on failure, and they are handled one at a time.
     */
    Handler taskHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {

            // fail when the whole test runs over 15 seconds or a copy task failed
            if(System.currentTimeMillis()-allTaskStartTime>15000 || msg.what==1){
                isPass = false;
                nextStep();
                return true;
            }

            // The speed is only worked out once all taskNum workers of this round have reported.
            taskDoneNum++;

            Log.i("MEMTest","taskHandler Done:"+Integer.toString(taskDoneNum)+"/"+Integer.toString(taskNum));

            if (taskDoneNum==taskNum){
                taskEndTime = System.currentTimeMillis();


                double tmpSpeed = 0;
                float durationImprovement = 0;
                int timeElapsed = (int)(taskEndTime - taskStartTime);

                if(timeElapsed>0){
                    // Each thread reads and writes taskMemSize MB, hence the factor 2: 3 threads *
                    // 10 MB * 2 = 60 MB in 40 ms gives 1500 MB/s.
                    tmpSpeed = (taskNum*taskMemSize*2)/((float)timeElapsed/1000);
                }

                // per-task speed of this round relative to the previous round
                if(taskNum>1){
                    // Compares this round's speed per thread with the previous round's MEM_SPEED
                    // split over taskNum-1 threads: 1350/3 = 450 against 1000/2 = 500 gives 0.9.
                    durationImprovement = ((float)tmpSpeed/(float)taskNum)/(((float)MEM_SPEED)/((float)taskNum-1));
                }

                Log.i("MEMTest","Speed:"+Integer.toString(MEM_SPEED)+"/"+Double.toString(tmpSpeed)+"/"+Float.toString(durationImprovement));

                // The round beat the best speed so far: either add a thread or, at taskMaxNum
                // threads, fix the final value.
                if(MEM_SPEED<tmpSpeed){
                    taskRetry = 0;
                    if(taskNum+1>taskMaxNum){
                        //final result
                        if(durationImprovement>0.90f){
                            // Adds a bonus that grows with how well speed scaled: at 2000 MB/s
                            // with 5 threads, 0.95 gives 2000 + 400*2.5 = 3000; above 0.5 it gives
                            // 2400; above 0.2 it gives 2200.
                            MEM_SPEED = (int)(tmpSpeed + ((tmpSpeed/taskNum)*2.5));
                        }else if(durationImprovement>0.50f){
                            MEM_SPEED = (int)(tmpSpeed + (tmpSpeed/taskNum));
                        }else if(durationImprovement>0.20f){
                            MEM_SPEED = (int)(tmpSpeed + ((tmpSpeed/taskNum)/2));
                        }else{
                            MEM_SPEED = (int)(tmpSpeed);
                        }

                        if(MEM_SPEED<__SPEED_PASS_THRESHOLD){
                            isPass = false;
                        }

                        isWaiting = false;

                        FriendDbHelper.execSQL(getApplicationContext(),"phonedoctor.db","UPDATE PHONE_INFO" +
                                " SET VALUE='"+Integer.toString(MEM_SPEED)+"'" +
                                " WHERE KEY='phone_memSpeed'");

                        nextStep();
                    }else{
                        //continue
                        MEM_SPEED = (int)(tmpSpeed);
                        System.gc();
                        performTask(taskNum+1);
                    }
                }else{
                    // No gain: rerun the same thread count up to __RETRY_LIMIT times, then finish
                    // with the best MEM_SPEED and no bonus.
                    if(taskRetry<__RETRY_LIMIT){
                        taskRetry++;
                        System.gc();
                        performTask(taskNum);
                    }else{
                        //final result
                        if(MEM_SPEED<__SPEED_PASS_THRESHOLD){
                            isPass = false;
                        }

                        taskRetry = 0;

                        isWaiting = false;

                        FriendDbHelper.execSQL(getApplicationContext(),"phonedoctor.db","UPDATE PHONE_INFO" +
                                " SET VALUE='"+Integer.toString(MEM_SPEED)+"'" +
                                " WHERE KEY='phone_memSpeed'");

                        nextStep();
                    }


                }

            }

            return true;
        }
    });

    /**
     * Worker that copies one row; it catches any Exception so that it always sends exactly one
     * message.
     */
    class memRunnable implements Runnable{
        int taskIndex;

        memRunnable(int index){
            taskIndex = index;
        }

        @Override
        public void run() {

            // Takes the shared references once, so nulling below hits this round's arrays even if
            // performTask has already replaced the fields.
            long[][] src = srcData;
            long[][] dst = dstData;
            try{
                System.arraycopy(src[taskIndex],0,dst[taskIndex],0,src[taskIndex].length);

                taskHandler.sendEmptyMessage(0);
            }catch(Exception e){
                taskHandler.sendEmptyMessage(1);
            }
            // Drops both rows after reporting so that a later System.gc() can reclaim them.
            dst[taskIndex] = null;
            src[taskIndex] = null;
        }

    }

    /**
     * Resets the round counters, sizes and fills the buffers on the calling thread, then starts
     * one thread per row.
     */
    private void performTask(int num){
        taskThread = new Thread[num];
        taskNum = num;
        taskDoneNum = 0;
        taskEndTime = 0;
        isWaiting = true;
        System.gc();

        Log.d("MEMTest","maxMemory:"+Long.toString(Runtime.getRuntime().maxMemory()/1024/1024));
        Log.d("MEMTest","freeMemory:"+Long.toString(Runtime.getRuntime().freeMemory()/1024/1024));
        Log.d("MEMTest","totalMemory:"+Long.toString(Runtime.getRuntime().totalMemory()/1024/1024));

        // Halved because each thread needs a source and a destination row. With 184 MB free and 3
        // threads this is 30, capped to 10; 0 becomes 5, while 1 to 4 stay as they are.
        taskMemSize = freeHeapSize/taskNum/2;
        taskMaxNum = 5;

        if(taskMemSize> __ALLOC_MEM_SIZE_MAX){
            taskMemSize = __ALLOC_MEM_SIZE_MAX;
        }else if(taskMemSize<=0){
            taskMemSize = __ALLOC_MEM_SIZE_MIN;
        }

        Random r = new Random();

        // 10 MB per row is 1,310,720 longs.
        srcData = new long[taskNum][taskMemSize*1024*1024/8];
        dstData = new long[taskNum][taskMemSize*1024*1024/8];

        for(int i=0; i<taskNum; i++){
            try{
                for(int j=0; j<taskMemSize*1024*1024/8; j++){
                    srcData[i][j] = r.nextLong();
                }
            }catch(Exception e){
                // A failed fill marks the test failed and leaves through onBackPressed.
                isPass = false;
                onBackPressed();
                break;
            }
        }

        for(int i=0; i<taskNum; i++){
            taskThread[i] = new Thread(new memRunnable(i));
        }


        // Timing starts just before the threads are started, so the random fill above is not counted.
        taskStartTime = System.currentTimeMillis();
        for(int i=0; i<taskNum; i++){
            taskThread[i].start();
        }

        Log.d("MEMTest","maxMemory:"+Long.toString(Runtime.getRuntime().maxMemory()/1024/1024));
        Log.d("MEMTest","freeMemory:"+Long.toString(Runtime.getRuntime().freeMemory()/1024/1024));
        Log.d("MEMTest","totalMemory:"+Long.toString(Runtime.getRuntime().totalMemory()/1024/1024));
        Log.d("MEMTest","taskMemSize:"+Integer.toString(taskMemSize));
    }


    @Override
    protected void setupTestItem(){

        // Row 1 shows total RAM and row 2 shows copy speed; __ITEM_ID 12 selects the exam config
        // and is returned in the result intent.
        __ITEM_NUM = 2;
        __ITEM_ID = 12;
        tableHead = this.getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];

        for (int i = 0; i < __ITEM_NUM; i++) {
            contentLine[i] = this.getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_ITEM0" + Integer.toString(i + 1)));
        }

    }

    @Override
    protected void nextStepAction(){

        Log.e("debug", "nextStepAction:"+step);

        // Steps beyond the two rows are ignored.
        if (step > __ITEM_NUM) {
            return;
        }

        isWaitForAction = false;

        switch (step) {
            case 0:
                getMemInfo();
                break;
            case 1:

                // MEM_SIZE is in KB, so above 1 GB it is shown as GB with two decimals (3809012 KB
                // gives 3.63 GB); otherwise it is shown in MB (786432 KB gives 768 MB).
                if (MEM_SIZE>1024*1024) {
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]+" : " + String.format("%.2f",(float)MEM_SIZE/1024f/1024f)+ " GB");
                } else {
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]+" : " + MEM_SIZE/1024+ " MB");
                }

                // Start of the 15-second budget that the handler checks across all rounds and
                // retries.
                allTaskStartTime = System.currentTimeMillis();
                performTask(1);
                // Set after the benchmark starts; the handler's nextStep() call ends this wait.
                isWaitForAction = true;
                break;
            case 2:
                // isPass may also have been cleared by a timeout, a failed copy or a failed buffer
                // fill, not only by the threshold.
                if (!isPass) {
                    setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1]+" : " + MEM_SPEED+ " MB/s");
                }else{
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]+" : " + MEM_SPEED+ " MB/s");
                }

                // In one-click mode the next button is pressed automatically after 1 second.
                if(isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                }

                break;
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    protected void finishTest(){

        Intent resultintent = new Intent();
        resultintent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass) {
            resultintent.putExtra("SCORE", 100);
        } else {
            resultintent.putExtra("SCORE", 0);
        }
        // -1 is Activity.RESULT_OK; the caller reads ITEM_ID and SCORE.
        setResult(-1, resultintent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The one-click flag comes from the launching intent and defaults to false.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        getExamConfig();
        System.gc();
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();
        // In one-click mode the first step starts automatically 1 second after the table is drawn.
        if(isOneClickTest){
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    (nextBtn).performClick();}
            }, 1000);
        }
    }

    @Override
    public void onBackPressed(){
        if (timeThread != null) {
            timeThread.interrupt();
        }

        // Going back returns the same result as finishTest, so leaving before any failure still
        // reports SCORE 100.
        Intent resultintent = new Intent();
        resultintent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass) {
            resultintent.putExtra("SCORE", 100);
        } else {
            resultintent.putExtra("SCORE", 0);
        }
        setResult(-1, resultintent);
        finish();

    }

}
