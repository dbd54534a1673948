/*
 * Shows a dialog summarising the battery from the sticky battery-changed broadcast: technology,
 * temperature, status, health, voltage and plug source. A private mapping method turns the status,
 * health and plug codes into localized text, and a star image comes from the last battery test
 * result kept in shared preferences. The view is built entirely in onCreateView from one snapshot,
 * so the values do not refresh while the dialog is open. A button sends the hosting MainActivity
 * to its battery page and closes the dialog; a cancel image only closes it.
 */
package com.lanlera.PhoneDoctorPlus;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class BatteryDialogFragment extends DialogFragment {

    /**
     * Both fields are reassigned on every onCreateView call and are only read there.
     */
    private IntentFilter ifilter;
    private Intent batteryStatus;

    /**
     * Maps an EXTRA_STATUS value to a localized label; the unknown label is set first, so
     * BATTERY_STATUS_UNKNOWN and any value not listed keep it, including the 0 default used when
     * the extra is absent.
     */
    private String getStatusString(int status) {
        String strStatus = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_UNKNOWN);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                strStatus = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_CHARGING);
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                strStatus = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_DISCHARGING);
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                strStatus = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_NOTCHARGING);
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                strStatus = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_FULL);
                break;
        }
        return strStatus;
    }

    /**
     * Same pattern as getStatusString for EXTRA_HEALTH: the unknown label is the fallback for
     * BATTERY_HEALTH_UNKNOWN, for the 0 default and for any unlisted code.
     */
    private String getHealthString(int health) {

        String strHealth = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_UNKNOWN);
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                strHealth = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_GOOD);
                break;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                strHealth = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_OVERHEAT);
                break;

            case BatteryManager.BATTERY_HEALTH_DEAD:
                strHealth = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_DEAD);
                break;

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                strHealth = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_OVERVOLT);
                break;

            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                strHealth = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_FAIL);
                break;

            case BatteryManager.BATTERY_HEALTH_COLD:
                strHealth = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_COLD);
                break;
        }
        return strHealth;
    }

    /**
     * Maps EXTRA_PLUGGED to a label; 0 (running on battery) and any value not matched fall back to
     * the not-plugged label.
     */
    private String getPlugTypeString(int intPlug) {
        String strPlug = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_NOTPLUGGED);
        switch (intPlug) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                strPlug = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_AC);
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                strPlug = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_USB);
                break;

            case 4:
                // wireless charging
                strPlug = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_WIRELESS);
                break;
        }
        return strPlug;
    }

    /**
     * Reads the last battery test result stored under KEY_LAST_CONSUME_RESULT in the
     * Battery_health preferences, opened with mode 0 (private); returns an empty string when no
     * test has saved one.
     */
    private String getLastTestBatteryRank() {
        SharedPreferences settings = getActivity().getSharedPreferences("Battery_health", 0);
        String ans = settings.getString("KEY_LAST_CONSUME_RESULT", "");
        return ans;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so it is done here rather than in
        // onCreateView; the custom theme is applied with no title bar.
        setStyle(STYLE_NO_TITLE, R.style.CustomDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, giving a one-time snapshot of battery state.
        batteryStatus = requireContext().registerReceiver(null, ifilter);
        View v = inflater.inflate(R.layout.overview_battery, container, false);
        TextView tvTech = v.findViewById(R.id.batteryTechTv);
        tvTech.setText(batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));

        TextView tvTemp = v.findViewById(R.id.batteryTempTv);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 is shown as 31.2 °C; 0 is
        // treated as no reading and shown as dashes.
        int n = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        if (n == 0)
            tvTemp.setText("-- °C");
        else
            tvTemp.setText(n / 10.0f + " " + "°C");

        TextView tvStat = v.findViewById(R.id.batteryStatTv);
        int intStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        tvStat.setText(getStatusString(intStatus));
        TextView tvHeal = v.findViewById(R.id.batteryHealTv);
        int intHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        tvHeal.setText(getHealthString(intHealth));
        TextView tvVolt = v.findViewById(R.id.batteryVoltTv);
        int intVolt = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // EXTRA_VOLTAGE is already in millivolts, so it is shown unscaled, e.g. 4012mV.
        tvVolt.setText(intVolt + "mV");
        TextView tvPlug = v.findViewById(R.id.batteryPlugTv);
        int intPlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        tvPlug.setText(getPlugTypeString(intPlug));

        ImageView batterRankIv = v.findViewById(R.id.batterRankIv);
        // Case-insensitive grade: A gives five stars, B four, and anything else, including no
        // saved result, one star.
        String batteryRank = getLastTestBatteryRank();
        if (batteryRank.equalsIgnoreCase("A"))
            batterRankIv.setImageResource(R.drawable.overview_star_5);
        else if (batteryRank.equalsIgnoreCase("B"))
            batterRankIv.setImageResource(R.drawable.overview_star_4);
        else
            batterRankIv.setImageResource(R.drawable.overview_star_1);

        Button btnBTest = v.findViewById(R.id.goBatteryDiagBtn);
        // Casts the host to MainActivity to open its battery page, then dismisses this dialog.
        btnBTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).moveToBatteryPage();
                dismiss();
            }
        });

        ImageView ivCancel = v.findViewById(R.id.ivOverviewDialogBatteryCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }
}
