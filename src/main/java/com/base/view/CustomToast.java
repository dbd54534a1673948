/*
 * Anchors toasts at the bottom centre, raised by an eighth of the screen height, so a 1920-pixel
 * screen gives a 240-pixel offset.
 */
package com.base.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** Toasts shown in the lower middle of the screen. */
public class CustomToast {
    public static Toast makeText(Context context, int resId, int duration) {
        // Resolves the resource id to text, then places the toast the same way.
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0,
                context.getResources().getDisplayMetrics().heightPixels / 8);
        return toast;
    }
}
