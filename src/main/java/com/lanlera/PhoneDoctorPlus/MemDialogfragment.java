/*
 * Shows a dialog with total and free memory from Util.getMemInfo, the number of running app
 * processes reported by ActivityManager, and a star image chosen from how much memory is in use.
 * Only the cancel image is wired, and it just dismisses.
 */
package com.lanlera.PhoneDoctorPlus;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.List;

public class MemDialogfragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.overview_mem, container, false);
        TextView memTotalTv = v.findViewById(R.id.memTotalTv);
        TextView memFreeTv = v.findViewById(R.id.memFreeTv);
        // Index 0 is treated as total and 1 as free; when the call returns null, the two texts and
        // the rank image keep their layout defaults.
        long[] memInfo = Util.getMemInfo();

        if (memInfo != null) {
            memTotalTv.setText(memInfo[0] / 1024 + " MB");
            memFreeTv.setText(memInfo[1] / 1024 + " MB");
        }

        TextView processCntTv = v.findViewById(R.id.processCntTv);

        List<ActivityManager.RunningAppProcessInfo> procList;
        ActivityManager activityManager = (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);
        procList = activityManager.getRunningAppProcesses();
        // The count is the size of the list returned by getRunningAppProcesses, concatenated with
        // an empty string to make it text.
        processCntTv.setText(procList.size() + "");

        ImageView memRankIv = v.findViewById(R.id.memRankIv);
        if (memInfo != null) {
            // Integer percent of memory in use: total 4,000,000 with 150,000 free gives 3,850,000
            // * 100 / 4,000,000 = 96, which is not below 95, so three stars.
            if ((memInfo[0] - memInfo[1]) * 100 / memInfo[0] < 95) {
                memRankIv.setImageResource(R.drawable.overview_star_5);
            } else {
                // If free memory is less than 5 % of physical memory, the rank is 3
                memRankIv.setImageResource(R.drawable.overview_star_3);
            }
        }

        ImageView ivCancel = v.findViewById(R.id.ivOverviewDialogCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}
