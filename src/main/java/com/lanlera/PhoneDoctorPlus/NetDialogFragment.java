/*
 * Shows a dialog with total bytes sent and received, formatted by Util.formatDataSize, and the
 * date the mobile data counter was last reset, read from the APP_CONFIG table of phonedoctor.db.
 * Only the cancel image is wired, and it just dismisses.
 */
package com.lanlera.PhoneDoctorPlus;

import android.database.Cursor;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class NetDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.overview_net, container, false);
        // TrafficStats totals count all interfaces since the device booted, not since the reset
        // date shown below.
        long totalTx = TrafficStats.getTotalTxBytes();
        long totalRx = TrafficStats.getTotalRxBytes();
        TextView tvTx = v.findViewById(R.id.netUpTv);
        TextView tvRx = v.findViewById(R.id.netDnTv);
        tvTx.setText(Util.formatDataSize(totalTx));
        tvRx.setText(Util.formatDataSize(totalRx));

        TextView tvSince = v.findViewById(R.id.netSinceTv);
        Cursor cursor = null;
        try {
            // strftime keeps only the YYYY-MM-DD part of each stored value; both reset keys are
            // fetched, but only the mobile one is displayed.
            String SQL = "SELECT KEY, strftime('%Y-%m-%d',VALUE) FROM APP_CONFIG WHERE KEY IN ('WIFI_SIZE_RESET_DATE', 'MOBILE_SIZE_RESET_DATE')";

            cursor = FriendDbHelper.rawQuery(getActivity(),
                    "phonedoctor.db", SQL, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor != null && cursor.getCount() != 0) {
            // The first row is checked here because the loop below starts with moveToNext; if more
            // than one mobile row exists, the last one wins.
            cursor.moveToFirst();
            if (cursor.getString(0).equals("MOBILE_SIZE_RESET_DATE")) {
                String sinceDate = cursor.getString(1);
                tvSince.setText(sinceDate);
            }

            while (cursor.moveToNext()) {
                if (cursor.getString(0).equals("MOBILE_SIZE_RESET_DATE")) {
                    String sinceDate = cursor.getString(1);
                    tvSince.setText(sinceDate);
                }
            }
        }
        if (cursor != null)
            cursor.close();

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
