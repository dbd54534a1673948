/*
 * Shows a dialog with four CPU facts (model, core count, architecture, frequency) read from Util's
 * cached raw data, and a one-to-five star rating that drops one star for each fact still missing.
 * When a cached value is empty, the matching Util collector is called once and the cache is read
 * again before giving up. Only a cancel image is wired, and it just dismisses the dialog.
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

import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class CpuDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the custom theme without a title before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.overview_cpu, container, false);

        // Starts at the best score; each of the four fields can remove one star, so the value
        // always ends between 1 and 5.
        int rankLevel = 5;  // Star 1~5

        TextView tvModel = v.findViewById(R.id.cpuModelTv);
        String model = Util.getRawData(Constants.KEY_CPU_MODEL);

        // Reload when getRawData() returns empty
        if (model.isEmpty()) {
            // Collects CPU info once more and then rereads the model from the cache; a value still
            // empty after this retry is shown blank after the label.
            Util.getCpuInfo();
            model = Util.getRawData(Constants.KEY_CPU_MODEL);
        }

        // A field empty after its retry costs one star, e.g. model and frequency found but core
        // and architecture missing leaves 3 stars.
        if (model.isEmpty())
            rankLevel--;
        tvModel.setText(getString(R.string.LOCALIZE_CPUTEST_ITEM01) + " : " + model);

        TextView tvCore = v.findViewById(R.id.cpuCoreTv);
        String core = Util.getRawData(Constants.KEY_CPU_CORE);

        // Reload when getRawData() returns empty
        if (core.isEmpty()) {
            Util.getCpuCore();
            core = Util.getRawData(Constants.KEY_CPU_CORE);
        }

        if (core.isEmpty())
            rankLevel--;
        tvCore.setText(getString(R.string.LOCALIZE_CPUTEST_ITEM02) + " : " + core);

        TextView tvArch = v.findViewById(R.id.cpuArchTv);
        String arch = Util.getRawData(Constants.KEY_CPU_ARCH);

        // Reload when getRawData() returns empty
        if (arch.isEmpty()) {
            Util.getCpuInfo();
            arch = Util.getRawData(Constants.KEY_CPU_ARCH);
        }

        if (arch.isEmpty())
            rankLevel--;
        tvArch.setText(getString(R.string.LOCALIZE_CPUTEST_ITEM03) + " : " + arch);

        TextView tvFreq = v.findViewById(R.id.cpuFreqTv);
        String freq = Util.getRawData(Constants.KEY_CPU_FREQ);

        // Reload when getRawData() returns empty
        if (freq.isEmpty()) {
            Util.getCpuFreq();
            freq = Util.getRawData(Constants.KEY_CPU_FREQ);
        }

        if (freq.isEmpty())
            rankLevel--;
        tvFreq.setText(getString(R.string.LOCALIZE_CPUTEST_ITEM04) + " : " + freq);

        ImageView ivRank = v.findViewById(R.id.cpuRankIv);

        // Every reachable value from 1 to 5 has a case, so no default branch is needed.
        switch (rankLevel) {
            case 1:
                ivRank.setImageResource(R.drawable.overview_star_1);
                break;
            case 2:
                ivRank.setImageResource(R.drawable.overview_star_2);
                break;
            case 3:
                ivRank.setImageResource(R.drawable.overview_star_3);
                break;
            case 4:
                ivRank.setImageResource(R.drawable.overview_star_4);
                break;
            case 5:
                ivRank.setImageResource(R.drawable.overview_star_5);
                break;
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
