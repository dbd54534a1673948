package com.lanlera.PhoneDoctorPlus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OvShotTmp {
    static void shot(View root, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/ov_shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void shots() throws Exception {
        Overview2Test.item(RuntimeEnvironment.getApplication(), 1, 0, 1, 100);
        Overview2Test.item(RuntimeEnvironment.getApplication(), 2, 0, -1, 0);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 305).putExtra("present", true).putExtra("technology", "Li-ion").putExtra("voltage", 4100).putExtra("status", 2).putExtra("health", 2).putExtra("plugged", 2));
        MainActivity main = Overview2Test.openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(main.getWindow().getDecorView(), "overview2");
        main.findViewById(R.id.conBattery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("batteryDialogFragment");
        shot(d.getDialog().getWindow().getDecorView(), "dlg_battery");
        d.dismiss();
        main.findViewById(R.id.conHdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("hddDialogFragment");
        shot(d.getDialog().getWindow().getDecorView(), "dlg_hdd");
        d.dismiss();
        main = Overview2Test.openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(main.getWindow().getDecorView(), "overview");
        main = Overview2Test.openPage(R.string.LOCALIZE_PAGETITLE_ABOUT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(main.getWindow().getDecorView(), "about");
    }
}
