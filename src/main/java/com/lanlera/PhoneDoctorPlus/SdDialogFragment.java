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

/**
 * The SD card's twin of HddDialogFragment: total and free space of the removable card, rated by
 * the free space. With no card both figures show "--" and the rank is one star.
 */
public class SdDialogFragment extends DialogFragment {

    /**
     * Free SD card space in MB. Returns 0 when there is no card (total size not positive).
     */
    private long getSDValue() {
        long totalSize = Util.getTotalSDCardSize();

        if (totalSize > 0L) {
            return Util.getFreeSDCardSize() / 1024 / 1024;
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

        View v = inflater.inflate(R.layout.overview_sd, container, false);

        boolean hasCard = Util.getTotalSDCardSize() > 0L;
        // Bytes to MB. Below 1024 MB the total is shown in MB; otherwise in GB rounded to two places.
        long total = Util.getTotalSDCardSize() / 1024 / 1024;
        String capacity;

        if (!hasCard)
            capacity = "--";
        else if (total < 1024)
            capacity = Long.toString(total) + " MB";
        else {
            float f = total / 1024f;
            f = Util.round(f, 2);
            capacity = Float.toString(f) + " GB";
        }

        TextView tvTotal = v.findViewById(R.id.sdTotalTv);
        tvTotal.setText(capacity);

        long sdValue = getSDValue();
        TextView tvFree = v.findViewById(R.id.sdFreeTv);

        if (!hasCard)
            tvFree.setText("--");
        else if (sdValue < 1024)
            tvFree.setText(sdValue + " MB");
        else
            tvFree.setText(String.format("%.2f GB", (sdValue / 1024.0f)));

        ImageView ivRank = v.findViewById(R.id.sdRankIv);
        // The same rule as internal storage: at least 2 GB free gives five stars, at least 1 GB
        // three, and less (or no card) one.
        if (sdValue >= 2048)
            ivRank.setImageResource(R.drawable.overview_star_5);
        else if (sdValue >= 1024)
            ivRank.setImageResource(R.drawable.overview_star_3);
        else
            ivRank.setImageResource(R.drawable.overview_star_1);

        ImageView ivCancel = v.findViewById(R.id.ivOverviewDialogSdCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}
