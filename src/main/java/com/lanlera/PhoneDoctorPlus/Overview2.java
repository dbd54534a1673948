/*
 * Shows a device-health summary: hardware checkup results from the local database, the last
 * battery test rank from shared preferences, free internal and SD storage, CPU and memory load,
 * and mobile data traffic. onViewCreated binds the views, zeroes the per-group counters and
 * renders once. onResume then renders again at once and every five seconds on the main thread
 * until onPause removes the callback. Each render first runs queryCheckup to fill the group
 * arrays, picks the star rating from them, then refreshes each metric tile. Tapping a tile opens
 * the matching detail dialog.
 */
package com.lanlera.PhoneDoctorPlus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class Overview2 extends Fragment {

    /**
     * Read once when the fragment is constructed and passed to Util.getCPUUtil2 on every refresh.
     */
    private final int numCore = Util.getNumCores();
    private ConstraintLayout conBattery,conHdd,conSd,conCpu,conMem,conNet;
    private ImageView hwRankIv;
    private TextView batteryHealthTv,internalRemainingTv,externalRemainingTv,cpuUsageTv,memUsageTv,
            moblieDataUsageTv,hwCommentTv,tvHardStatusPass,tvHardStatusFail;
    /**
     * The four item arrays are indexed by checkup group id; queryCheckup writes them and
     * updateView sums indices 0 to 3.
     */
    private int[] itemNum;
    private int[] itemDoneNum;
    /**
     * Stays -1 for a group until a query row for it arrives; otherwise it holds the SCORE column:
     * 0 when every done item scored 100, 2 when the lowest score is 0, else 1.
     */
    private int[] itemStat;
    private int[] itemPassNum;
    /**
     * Sum of item_times over every CHECKUP_INFO row, set by the second query in queryCheckup.
     */
    private int itemPlayTimes;
    /**
     * Free internal storage in MB, or -1 when the reported total is zero or negative.
     */
    private int hddVal;
    private long sdVal;
    private float[] cpuUtil;
    private float memVal;
    private float cpuVal;
    private float hddPencent;
    private float sdPencent;
    /**
     * Bound to the main looper, so the refresh runnable touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updateRunnable;
    private long cellularVal;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_overview2, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The runnable reposts itself, so without this removal it would keep refreshing while the
        // fragment is paused.
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new runnable is built on each resume; each run renders and then schedules itself again
        // 5000 ms later.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateView();
                handler.postDelayed(this, 5000L);
            }
        };
        // post gives an immediate refresh on resume rather than waiting for the first delay.
        handler.post(updateRunnable);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initId must run before updateView because updateView writes to the bound views, and
        // initVar must run before queryCheckup writes into the arrays.
        initId();
        initVar();
        updateView();
    }

    /**
     * Calls getLastTestBatteryRank twice, once for the empty check and once for the text.
     */
    private void genBatteryValue() {
// --- Battery
        if (!getLastTestBatteryRank().isEmpty()){
            batteryHealthTv.setText(getBattertRank(getLastTestBatteryRank()));
        }else{
            batteryHealthTv.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_NO_RECORD);
        }
    }

    /**
     * "A" in any case maps to the normal-health text; any other non-empty rank maps to the
     * fast-drain text.
     */
    private String getBattertRank(String battertRank){
        if (battertRank.equalsIgnoreCase("A")){
            return getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_NORMAL);
        }else{
            return getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_FAST);
        }

    }

    /**
     * Reads the first element of the per-core utilisation array, or 0 when the array is null, then
     * clamps it to 0..1 before scaling to a percentage; for example, 1.3 is clamped to 1 and shown
     * from 100.
     */
    private void getCPUValue(){
        // --- CPU
        cpuUtil = Util.getCPUUtil2(numCore);
        if (cpuUtil != null)
            cpuVal = cpuUtil[0];
        else
            cpuVal = 0f;
        // Let's make sure cpu value is between 0-1.
        if (cpuVal < 0){
            cpuVal = 0f;
        }else if (cpuVal >1){
            cpuVal = 1f;
        }
        cpuUsageTv.setText(Float.toString(Util.round(cpuVal *100, 1))+" %");
        Log.d("TAG", "getCPUValue: "+cpuVal);
    }

    private void getCellularValue(){
        // Both counters are byte totals on the mobile network interfaces since boot; kb holds
        // their sum in bytes.
        long txBytes = TrafficStats.getMobileTxBytes();
        long rxBytes = TrafficStats.getMobileRxBytes();
        long kb = (txBytes + rxBytes);
         moblieDataUsageTv.setText(Util.formatDataSize(kb));
    }



    /**
     * Free bytes are turned into MB by two integer divisions, so fractions of a MB are dropped.
     */
    private void getHDDValue(){
        // --- HDD
        long hddTotal = Util.getTotalExtSize();
        if (hddTotal <= 0){
            hddVal = -1;
            hddPencent = 0f;
        }else{
            hddVal = (int) (Util.getFreeExtSize()/1024/1024);
            hddPencent = Util.getFreeExtSize()/((float) hddTotal);
            // Let's make sure hdd value is between 0-1.
            if (hddPencent < 0) {
                hddPencent = 0f;
            } else if (hddPencent > 1) {
                hddPencent = 1f;
            }
        }
        if(hddVal >= 1024){
          // hddVal*100/1024 is integer arithmetic, so the GB value is cut to two decimals; for
          // example, 5000 MB gives 500000/1024 = 488, then 4.88 GB. Values from 0 to 1023 show as
          // MB with no space, and -1 shows "-- GB".
          float hddVarInGb = (float) (hddVal*100/1024);
          float gbValue = hddVarInGb/100;
            internalRemainingTv.setText(Float.toString(gbValue) + " GB");
        }else if(hddVal >= 0){
            internalRemainingTv.setText(Long.toString(hddVal) + "MB");
        }else{
            internalRemainingTv.setText("-- GB");
        }
    }

    /**
     * Returns an empty string when no battery test result has been stored, which genBatteryValue
     * treats as "no record".
     */
    private String getLastTestBatteryRank(){
        SharedPreferences preferences = getActivity().getSharedPreferences("Battery_health", Context.MODE_PRIVATE);
       return preferences.getString("KEY_LAST_CONSUME_RESULT","");
    }

    /**
     * Clamps the memory load to 0..1 in the same way as the CPU value before showing it as a
     * percentage.
     */
    private void getMEMValue(){
        // --- MEM
        memVal = Util.getMEMUtil();
        // Let's make sure mem value is between 0-1.
        if (memVal < 0){
            memVal = 0f;
        }else if (memVal >1){
            memVal = 1f;
        }
       memUsageTv.setText(Float.toString(Util.round(memVal *100, 1))+" %");
    }

    /**
     * Unlike getHDDValue, this uses float division and Util.round to two places for GB; for
     * example, 1536 MB gives 1536/1024 = 1.5 GB. A value of 0 MB falls through to "-- GB" because
     * the MB branch needs sdVal > 0.
     */
    private void getSDValue(){
        // --- SDCard
        long sdTotal = Util.getTotalSDCardSize();
        if (sdTotal <= 0){
            sdVal = -1l;
            sdPencent = 0f;
        }else{
            sdVal = (Util.getFreeSDCardSize() / 1024 / 1024);
            sdPencent = Util.getFreeSDCardSize() / ((float) sdTotal);
            // Let's make sure sd value is between 0-1.
            if (sdPencent < 0) {
                sdPencent = 0f;
            } else if (sdPencent > 1) {
                sdPencent = 1f;
            }
        }
        if (sdVal >= 1024){
            float valueInGB = Util.round((float)sdVal/1024,2);
            externalRemainingTv.setText(Float.toString(valueInGB)+ " GB");
        }else if(sdVal >0 ){
            //value in mb.
            externalRemainingTv.setText(Long.toString(sdVal) + " MB");
        }else{
            externalRemainingTv.setText("-- GB");
        }
    }

    /**
     * Finds every view on the host activity rather than on this fragment's own view, and wires
     * each tile container to open its detail dialog.
     */
    private void initId() {
        hwRankIv =  requireActivity().findViewById(R.id.hwRankIv);
        hwCommentTv = requireActivity().findViewById(R.id.hwCommentTv);
        tvHardStatusPass = requireActivity().findViewById(R.id.tvHardStatusPass);
        tvHardStatusFail = requireActivity().findViewById(R.id.tvHardStatusFail);
        batteryHealthTv = requireActivity().findViewById(R.id.batteryHealthTv);
        internalRemainingTv = requireActivity().findViewById(R.id.internalRemainingTv);
        externalRemainingTv = requireActivity().findViewById(R.id.externalRemainingTv);
        cpuUsageTv = requireActivity().findViewById(R.id.cpuUsageTv);
        memUsageTv = requireActivity().findViewById(R.id.memUsageTv);
        moblieDataUsageTv = requireActivity().findViewById(R.id.moblieDataUsageTv);

        conBattery = requireActivity().findViewById(R.id.conBattery);
        conBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBatteryDialog();
            }
        });
        conHdd = requireActivity().findViewById(R.id.conHdd);
        conHdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHddDialog();
            }
        });
        conSd = requireActivity().findViewById(R.id.conSd);
        conSd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSdDialog();
            }
        });
        conCpu = requireActivity().findViewById(R.id.conCpu);
        conCpu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCpuDialogFragment();
            }
        });
        conMem = requireActivity().findViewById(R.id.conMem);
        conMem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMemDialogFragment();
            }
        });

        conNet = requireActivity().findViewById(R.id.conNet);
        conNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNetDialogFragment();
            }
        });
    }

    /**
     * Zero counts make the sums in updateView 0 when the query returns nothing. The query only
     * returns groups up to 3, so index 4 is never written by queryCheckup.
     */
    private void initVar() {
        itemNum = new int[5];
        itemDoneNum = new int[5];
        itemStat = new int[5];
        itemPassNum = new int[5];

        for(int i=0; i<5; i++) {
            itemNum[i] = 0;
            itemDoneNum[i] = 0;
            itemStat[i] = -1;
            itemPassNum[i] = 0;
        }
    }

    /**
     * t counts enabled, supported items per group. d counts the done items (item_result != -1) and
     * derives SCORE from their lowest item_score. p counts done items that scored 100. The LEFT
     * JOINs keep groups that have items but none done yet. Groups missing from the result keep
     * their earlier array values, because the arrays are not reset between refreshes.
     */
    private void queryCheckup() {
        Cursor cursor = null;

        // Get last checkup result
        String query = "SELECT t.item_group, t.total, d.DONE, d.PASS, d.SCORE FROM " +
                "( SELECT item_group, COUNT(*) AS TOTAL FROM CHECKUP_INFO WHERE " +
                "item_enabled=1 AND item_support=1 GROUP BY item_group ORDER BY " +
                "item_group) t LEFT JOIN " +
                "(SELECT d.item_group, d.DONE, d.SCORE, p.PASS FROM " +
                "(SELECT item_group, COUNT(*) AS DONE, CASE WHEN MIN(item_score)=100 " +
                "THEN 0 WHEN MIN(item_score)=0 THEN 2 ELSE 1 END AS SCORE FROM " +
                "CHECKUP_INFO WHERE item_enabled=1 AND item_result!=-1 AND item_support=1 " +
                "GROUP BY item_group ORDER BY item_group) d LEFT JOIN " +
                "(SELECT item_group, COUNT(*) AS PASS FROM CHECKUP_INFO WHERE " +
                "item_enabled=1 AND item_result!=-1 AND item_score=100 AND " +
                "item_support=1 GROUP BY item_group " +
                "ORDER BY item_group) p " +
                "ON d.item_group = p.item_group) d " +
                "ON t.item_group = d.item_group " +
                "WHERE t.item_group <= 3";

        try {
            // A null cursor or an exception ends the method early, so the arrays and itemPlayTimes
            // keep their previous values.
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", query, null);
            if (cursor == null) {
                return;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return;
        }
        // Reads the first row after moveToFirst, then the remaining rows through moveToNext,
        // storing each at the index given by its item_group.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int groupId = cursor.getInt(0);
            itemNum[groupId] = cursor.getInt(1);
            itemDoneNum[groupId] = cursor.getInt(2);
            itemPassNum[groupId] = cursor.getInt(3);
            itemStat[groupId] = cursor.getInt(4);
            while(cursor.moveToNext()) {
                groupId = cursor.getInt(0);
                itemNum[groupId] = cursor.getInt(1);
                itemDoneNum[groupId] = cursor.getInt(2);
                itemPassNum[groupId] = cursor.getInt(3);
                itemStat[groupId] = cursor.getInt(4);
            }
        }
        // The first cursor is closed here because the variable is reassigned for the second query.
        cursor.close();

        //query sum of item_times in CHECKUP_INFO
        String sql = "SELECT SUM(item_times) as times FROM CHECKUP_INFO";
        try {
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", sql, null);
            if (cursor == null) {
                return;
            }
        } catch (Exception e) {

            e.printStackTrace();
            return;
        }
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            itemPlayTimes = cursor.getInt(0);
        }
        cursor.close();

    }

    private void showBatteryDialog(){
        new BatteryDialogFragment().show(requireActivity().getSupportFragmentManager(),"batteryDialogFragment");
    }

    private void showCpuDialogFragment(){
        new CpuDialogFragment().show(requireActivity().getSupportFragmentManager(),"cpuDialogFragment");
    }

    private void showHddDialog(){
        new HddDialogFragment().show(requireActivity().getSupportFragmentManager(),"hddDialogFragment");
    }

    private void showMemDialogFragment(){
        new MemDialogfragment().show(requireActivity().getSupportFragmentManager(),"memDialogfragment");
    }

    private void showNetDialogFragment(){
        new NetDialogFragment().show(requireActivity().getSupportFragmentManager(),"netDialogFragment");
    }

    private void showSdDialog(){
        new SdDialogFragment().show(requireActivity().getSupportFragmentManager(),"SdDialogFragment");
    }

    /**
     * Skips the refresh when the fragment is not attached, because getString and requireActivity
     * need a host activity.
     */
    private void updateView() {

        if(!isAdded())
            return;

        queryCheckup();

        // sum counts enabled, supported items; itemTotal counts the ones tested; totalFail counts
        // the tested items that did not score 100.
        int sum = itemNum[0] + itemNum[1] + itemNum[2] + itemNum[3];
        int itemTotal = itemDoneNum[0] + itemDoneNum[1] + itemDoneNum[2] + itemDoneNum[3];
        int totalPass = itemPassNum[0] + itemPassNum[1] +itemPassNum[2] + itemPassNum[3];
        int totalFail = itemTotal - totalPass;
        tvHardStatusPass.setText("" + totalPass);
        tvHardStatusFail.setText("" + totalFail);
        // -------------------------------------------------------
        // HARDWARE SECTION
        // -------------------------------------------------------
        if (totalFail != 0) {
            hwRankIv.setImageResource(R.drawable.overview_star_0);
            hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_FAILED_0);
        } else if (itemTotal == 0) {
            hwRankIv.setImageResource(R.drawable.overview_star_1);
            hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_START_2);
        } else if (itemTotal > 20) {
            hwRankIv.setImageResource(R.drawable.overview_star_4);
            hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_PASSED_0);
        } else if (itemTotal == sum) {
            hwRankIv.setImageResource(R.drawable.overview_star_5);
            hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_ALL_PASSED_4);
        } else {
            hwRankIv.setImageResource(R.drawable.overview_star_3);
            hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_PASSED_0);
        }
        // The metric tiles are refreshed after the hardware rating on every cycle.
        genBatteryValue();
        getHDDValue();
        getSDValue();
        getCPUValue();
        getMEMValue();
        getCellularValue();
    }

}
