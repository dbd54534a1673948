/*
 * Runs the back camera, front camera and flash screens against Robolectric cameras and feeds them
 * JPEGs built in the test. setUp registers a front camera at id 0 and a back one at id 1 and
 * grants the camera permission, so each screen's choice shows in
 * ShadowCamera.getLastOpenedCameraId. photograph plays the preview, shutter, picture and answer
 * steps in that order, calling the screen's surface and picture callbacks directly. flashRun
 * delivers a flash-on shot and then a flash-off shot. Each shot is a uniform grey level with EXIF
 * exposure time and ISO, and those three values are what the flash cases vary.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Back camera, front camera and flash: the preview, the shots and the user's verdict. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraScreensTest {

    @Before
    public void setUp() {
        // camera 0 faces the front, camera 1 the back
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Registers the id with ShadowCamera; only the facing field of the info is set.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A JPEG of one grey level, with the exposure time and ISO the camera would write. */
    private static byte[] shot(int grey, String exposure, String iso) throws Exception {
        // grey * 0x010101 copies the level into red, green and blue alike, so 160 gives 0xA0A0A0,
        // a mid grey. The 120 by 80 image is written as a JPEG to a temp file.
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 80; y++)
                img.setRGB(x, y, grey * 0x010101);
        File f = File.createTempFile("shot", ".jpg");
        ImageIO.write(img, "jpg", f);
        // The EXIF tags are written into the temp file through ExifInterface. The file's bytes are
        // then read back and the file is deleted, so the returned array holds both the image and
        // the tags.
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposure);
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, iso);
        exif.saveAttributes();
        byte[] data = Files.readAllBytes(f.toPath());
        f.delete();
        return data;
    }

    /** The preview surface comes up, the user presses the shutter, the JPEG arrives and the user answers. */
    private static void photograph(TestView screen, Camera.PictureCallback jpegCallback, boolean clear) throws Exception {
        // Waits 1800 ms through ScreenRun.idle before the surface is handed to the screen.
        idle(1800);
        SurfaceView preview = ReflectionHelpers.getField(screen, "previewSurfaceView");
        // The screen is cast to SurfaceHolder.Callback and receives the holder first as created,
        // then as changed to 320 by 470, the order a surface reports in.
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        ((SurfaceHolder.Callback) screen).surfaceCreated(holder);
        ((SurfaceHolder.Callback) screen).surfaceChanged(holder, 0, 320, 470);
        View shutter = ReflectionHelpers.getField(screen, "takeBtn");
        shutter.performClick();
        // After the shutter click the test calls the JPEG callback itself, with a grey-160 shot at
        // a 0.02 s exposure and ISO 100.
        jpegCallback.onPictureTaken(shot(160, "0.02", "100"), null);
        // The chosen answer button must already be visible once the picture has arrived; pressing
        // Yes or No then decides the pass or fail.
        View answer = ReflectionHelpers.getField(screen, clear ? "photoYesBtn" : "photoNoBtn");
        assertEquals(View.VISIBLE, answer.getVisibility());
        answer.performClick();
    }

    @Test
    public void backCameraOpensTheBackCameraAndPassesOnAClearPhoto() throws Exception {
        TestView_BCamera screen = start(TestView_BCamera.class, 16, true);
        photograph(screen, screen.jpegPictureCallback, true);
        // Id 1 was registered as the back camera in setUp, so this checks that the back camera was
        // opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        untilFinished(screen, 8000);
        assertEquals(100, score(screen, 16));
    }

    @Test
    public void frontCameraFailsWhenThePhotoIsRejected() throws Exception {
        TestView_Camera screen = start(TestView_Camera.class, 15, true);
        photograph(screen, screen.jpegPictureCallback, false);
        // Id 0 is the front camera registered in setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        untilFinished(screen, 8000);
        assertEquals(0, score(screen, 15));
    }

    /**
     * Hands the flash-on picture to the screen after 1800 ms and the flash-off one 1200 ms later,
     * straight into its two callbacks. It then waits up to 8000 ms for the end and returns item
     * 18's score.
     */
    private static int flashRun(byte[] flashOn, byte[] flashOff) {
        TestView_Flash screen = start(TestView_Flash.class, 18, true);
        idle(1800);
        screen.flashOnPictureCallback.onPictureTaken(flashOn, null);
        idle(1200);
        screen.flashOffPictureCallback.onPictureTaken(flashOff, null);
        untilFinished(screen, 8000);
        return score(screen, 18);
    }

    @Test
    public void flashPassesWhenTheFlashLitTheSceneAndFailsWhenItDidNot() throws Exception {
        // FEATURE_CAMERA_FLASH is declared before each flash run in both flash tests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // brighter with the flash
        assertEquals(100, flashRun(shot(200, "0.0333", "400"), shot(60, "0.0333", "400")));
        // no brighter, and metered a longer exposure at a higher ISO: the flash did not fire
        assertEquals(0, flashRun(shot(60, "0.0667", "800"), shot(60, "0.0333", "400")));
    }

    @Test
    public void flashFailsWhenBothShotsAreAlikeInBrightnessExposureAndIso() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // nothing tells the two shots apart: the flash did not fire
        assertEquals(0, flashRun(shot(60, "0.0333", "400"), shot(60, "0.0333", "400")));
    }
}
