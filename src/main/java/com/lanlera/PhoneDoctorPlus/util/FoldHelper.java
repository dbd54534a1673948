package com.lanlera.PhoneDoctorPlus.util;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Book-style foldable phones, whose proximity and light sensors sit by the outer (cover) screen.
 */
public class FoldHelper {

    /** Galaxy Z Fold model codes (SM-F900, SM-F907, SM-F916, SM-F926, SM-F936, SM-F946, SM-F956, ...). */
    private static final Pattern SAMSUNG_FOLD = Pattern.compile("^(SM|SCG|SC)-?F9\\d\\d.*|^SCV44.*|^SC-5[45]\\w*");

    /** Smallest width, in dp, from which a screen counts as the inner (unfolded) one. */
    private static final int INNER_SCREEN_MIN_DP = 600;

    public static boolean isFold(String model) {
        if (model == null)
            return false;
        String m = model.trim().toUpperCase(Locale.US);
        return SAMSUNG_FOLD.matcher(m).matches() || m.contains("FOLD") || m.startsWith("GGX8B") || m.startsWith("G1MNW");
    }

    /** True when the activity is shown on the narrow cover screen rather than the unfolded one. */
    public static boolean isOutsideScreen(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        return config.smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED
                && config.smallestScreenWidthDp < INNER_SCREEN_MIN_DP;
    }
}
