package com.lanlera.PhoneDoctorPlus.shadows;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GIF decoder of gif-drawable is native code built for Android, which the JVM under Robolectric cannot load
 * (loading it throws an Error out of GifImageView.setImageResource). Here a GifImageView takes the path it takes on a
 * phone for an image that is no GIF: it shows the drawable as a plain ImageView does.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
