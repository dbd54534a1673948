/*
 * Shows a dialog with total and free external storage and a star image graded by the free space.
 * Both sizes come from Util, divided by 1024 twice, and are shown as MB below 1024 MB and as GB
 * with two decimals above that. Only the cancel image is wired, and it just dismisses.
 */
package com.lanlera.PhoneDoctorPlus;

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

public class HddDialogFragment extends DialogFragment {

    /**
     * Returns free space divided by 1024 twice, or 0 when the total size is not positive, so free
     * space is ignored when there is no storage total.
     */
    private long getHDDValue() {
        long totalSize = Util.getTotalExtSize();

        if (totalSize > 0L) {
            return (int) (Util.getFreeExtSize() / 1024 / 1024);
        }

        return 0L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.overview_hdd, container, false);

        long total = Util.getTotalExtSize() / 1024 / 1024;
        String capacity;

        if (total < 1024)
            capacity = Long.toString(total) + " MB";
        else {
            // E.g. 3000 MB becomes 3000 / 1024 = 2.9297, rounded by Util.round to 2 places and
            // shown as 2.93 GB.
            float f = total / 1024f;
            f = Util.round(f, 2);
            capacity = Float.toString(f) + " GB";
        }

        TextView tvTotal = v.findViewById(R.id.hddTotalTv);
        tvTotal.setText(capacity);

        long hddValue = getHDDValue();
        TextView tvFree = v.findViewById(R.id.hddFreeTv);

        if (hddValue < 1024)
            tvFree.setText(hddValue + " MB");
        else
            tvFree.setText(String.format("%.2f GB", (hddValue / 1024.0f)));

        ImageView ivRank = v.findViewById(R.id.hddRankIv);
        // Free space of at least 2048 MB gives five stars, 1024 to 2047 gives three, and less
        // gives one; e.g. 1500 MB free is shown as 1.46 GB with three stars.
        if (hddValue >= 2048)
            ivRank.setImageResource(R.drawable.overview_star_5);
        else
        if (hddValue >= 1024)
            ivRank.setImageResource(R.drawable.overview_star_3);
        else
            ivRank.setImageResource(R.drawable.overview_star_1);

        ImageView ivCancel = v.findViewById(R.id.ivOverviewDialogHddCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}
