/*
 * Runs a camera flash check as a test screen: it takes one photo with flash on, then one with
 * flash off, and reports a score of 100 or 0 to the caller. Once camera permission is granted,
 * initCam adds a 1x1 off-screen SurfaceView, and its surface callbacks open, configure and release
 * camera 0. Step 0 of nextStepAction shoots the flash-on photo. That callback records brightness
 * and EXIF exposure and ISO, switches isFlashOn off and rebuilds the surface, and surfaceChanged
 * then shoots the flash-off photo by itself. The flash-off callback compares the two shots, sets
 * isPass and advances to step 1, which shows the result row.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so the preview surface's lifecycle drives opening, configuring
 * and releasing the camera. The isFlashOn flag tells each surface which pass it serves.
 */
public class TestView_Flash extends TestView implements SurfaceHolder.Callback {

    private static final int REQUEST_CAMERA_PERMISSION_CODE = 101;
    private static final String __ITEM_PREFIX = "LOCALIZE_FLASHTEST";

    private Camera cam = null;
    private SurfaceView previewSurfaceView;
    private SurfaceHolder previewSurfaceHolder;

    private float flashOnExposure = 0;
    private float flashOffExposure = 0;
    private int flashOnISO = 0;
    private int flashOffISO = 0;

    /**
     * Phase flag: true for the first, flash-on shot and false after its callback, and it is read
     * by surfaceChanged, takePhoto and savePhoto.
     */
    private boolean isFlashOn = true;

    private boolean isPreviewing = false;
    private Bitmap flashOnImg, flashOffImg;
    private float flashOnBrightness;
    private float flashOffBrightness;

    private boolean isPass = false;

    private boolean isWaiting = true;
    private Thread timerThread = null;

    private boolean isOneClickTest = false;

    // Average luminance sampled every 10 pixels in each direction
    private float calcBrightness(Bitmap bmp) {
        // Samples one pixel per 10x10 block and sums Rec. 601 luma (0.299 R + 0.587 G + 0.114 B).
        // A null bitmap gives 0.
        float ret = 0f;
        Log.i("FLASHTest", "calcBrightness");
        if (bmp == null) {
            return ret;
        }
        for (int i = 0; i < bmp.getWidth(); i += 10) {
            for (int j = 0; j < bmp.getHeight(); j += 10) {
                int pixel = bmp.getPixel(i, j);
                // Each OR sets every bit outside one channel to 1, so the shift and mask pull out
                // red, green or blue, which are then weighted.
                ret += ((0xFF00FFFF | pixel) >> 16 & 0xFF) * 0.299 + ((0xFFFF00FF | pixel) >> 8 & 0xFF) * 0.587 + ((0xFFFFFF00 | pixel) >> 0 & 0xFF) * 0.114;
            }
        }
        // Divides by the pixel count over 100 as the sample count. For 100x100 that is 10000/100 =
        // 100, which matches the 10x10 samples exactly, but 105x105 takes 11x11 = 121 samples over
        // a divisor of 110.
        ret = ret / (bmp.getWidth() * bmp.getHeight() / 100);
        return ret;
    }

    private View.OnClickListener backPressed = new View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d("FLASHTest", "onShutter");
        }
    };

    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("FLASHTest", "rawPictureCallback onPictureTaken");
        }
    };

    Camera.PictureCallback flashOnPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("FLASHTest", "jpegPictureCallback_On onPictureTaken");
            // Decodes the JPEG only to measure brightness, and the raw bytes also go to disk
            // below.
            flashOnImg = BitmapFactory.decodeByteArray(data, 0, data.length);
            flashOnBrightness = calcBrightness(flashOnImg);
            // Called while isFlashOn is still true, so the EXIF exposure and ISO from this shot
            // land in the flashOn fields; moving this after the flag flip would store them as
            // flash-off values.
            savePhoto(data, "flash_on");
            Log.i("FLASHTest", "Brightness : " + flashOnBrightness);
            // Removing the view detaches its surface, which fires surfaceDestroyed and releases
            // the camera before the flash-off pass reopens it.
            totalLayout.removeView(previewSurfaceView);
            previewSurfaceView = null;

            isFlashOn = false;
            totalLayout.removeView(previewSurfaceView);
            previewSurfaceView = null;

            // Waits one second, then builds a fresh preview surface; with isFlashOn now false, its
            // surfaceChanged sets flash off and shoots at once.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initCam();
                }
            }, 1000);
        }
    };

    Camera.PictureCallback flashOffPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("FLASHTest", "jpegPictureCallback_Off onPictureTaken");
            flashOffImg = BitmapFactory.decodeByteArray(data, 0, data.length);
            flashOffBrightness = calcBrightness(flashOffImg);
            savePhoto(data, "flash_off");
            Log.i("Flash", "Brightness : " + flashOffBrightness);
            // Dropping the surface view here releases the camera through surfaceDestroyed, since
            // no further shot is needed.
            totalLayout.removeView(previewSurfaceView);
            previewSurfaceView = null;

            // Passes when the flash shot is brighter. Otherwise it still passes if the flash shot
            // used no longer exposure and no higher ISO than the flash-off shot, with at least one
            // of them lower, so a full tie fails.
            // Those four values are filled by savePhoto from each shot's EXIF and start at 0.
            if (flashOnBrightness > flashOffBrightness) {
                isPass = true;
            } else {
                // For example, brightness 80 against 90 still passes with exposure 1/60 against
                // 1/30 and ISO 100 against 200, since both are lower. Equal exposures and equal
                // ISOs fail.
                if (flashOnExposure <= flashOffExposure && flashOnISO <= flashOffISO
                        && (flashOnExposure < flashOffExposure || flashOnISO < flashOffISO)) {
                    isPass = true;
                } else {
                    isPass = false;
                }
            }

            // Moves the test to step 1, where nextStepAction shows the pass or fail row.
            nextStep();
        }
    };

    @SuppressLint("NewApi")
    private void checkCameraPermission() {
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.CAMERA);
        Util.checkPermissions(this, perms, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.e("debug", "onPermissionGranted");
                // The camera work starts only after the grant, so initCam is never reached without
                // the CAMERA permission.
                initCam();
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // Shows the settings dialog only when the system says no rationale should be
                // shown; otherwise a denial just leaves the test waiting.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // First pass: among sizes whose width/height ratio is within 0.1 of w/h, keep the one
        // whose height is closest to h. Ties keep the earlier size because the comparison is
        // strict.
        final double ASPECT_TOLERANCE = 0.1d;
        double targetRatio = ((double) w) / ((double) h);
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / (double) size.height;
            // For example, with w=1080 and h=1920 the target is 0.5625; a 1920x1080 size has ratio
            // 1.78 and is skipped here, but in the fallback it counts with a height gap of 840.
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && ((double) Math.abs(size.height - targetHeight)) < minDiff) {
                optimalSize = size;
                minDiff = (double) Math.abs(size.height - targetHeight);
            }
        }
        if (optimalSize != null) {
            return optimalSize;
        }
        // Fallback when no size matches the ratio: nearest height only. An empty list leaves
        // optimalSize null, which is why the callers check isEmpty first.
        minDiff = Double.MAX_VALUE;
        for (Camera.Size size2 : sizes) {
            if (((double) Math.abs(size2.height - targetHeight)) < minDiff) {
                optimalSize = size2;
                minDiff = (double) Math.abs(size2.height - targetHeight);
            }
        }
        return optimalSize;
    }

    private boolean hasCamera() {
        return Camera.getNumberOfCameras() != 0;
    }

    @Override
    protected void checkPermission() {
        checkCameraPermission();
    }

    @Override
    protected void finishTest() {
        Intent resultIntent = new Intent();
        // Reports the item id with a binary score, RESULT_OK either way, so the caller reads pass
        // or fail from SCORE alone.
        resultIntent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass) {
            resultIntent.putExtra("SCORE", 100);
        } else {
            resultIntent.putExtra("SCORE", 0);
        }

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Only steps 0 and 1 do anything, since __ITEM_NUM is 1.
        if (step > __ITEM_NUM)
            return;
        isWaitForAction = false;

        switch (step) {
            case 0:
                // Step 0 only schedules the flash-on shot, and the move to step 1 comes later from
                // flashOffPictureCallback through nextStep.
                testFlash();
                isWaitForAction = true;
                break;
            case 1:
                if (!isPass) {
                    // Result rows are indexed from 0, so step 1 fills row 0, the single flash
                    // item.
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                }
                // In one-click mode the next button is pressed automatically after a second, so
                // the sequence runs without the user.
                if (isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        // Back returns the same result as finishTest, so leaving early reports whatever isPass
        // holds, which is false until the flash-off shot passes.
        resultIntent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass) {
            resultIntent.putExtra("SCORE", 100);
        } else {
            resultIntent.putExtra("SCORE", 0);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A boolean extra from the launching intent chooses automatic advancing in onGlobalLayout
        // and step 1.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);

        // Devices without a flash feature or without any camera get a dialog whose OK button
        // leaves with the current score, which is 0.
        if (!Util.hasFeature(this, PackageManager.FEATURE_CAMERA_FLASH) || !hasCamera()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.LOCALIZE_FLASHTEST_NO_FLASH_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_FLASHTEST_NO_FLASH_ALERT);
            builder.setPositiveButton(R.string.LOCALIZE_FLASHTEST_NO_FLASH_ALERT_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();
        // In one-click mode this auto-click starts step 0 one second after the table is drawn.
        if (isOneClickTest) {
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
        }
    }

    @Override
    protected void setupTestItem() {
        // Single test item with id 18 and permission checking on, so checkPermission runs and
        // calls checkCameraPermission.
        __ITEM_NUM = 1;
        __ITEM_ID = 18;
        isNeedCheckPermission = true;
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            // Resource names are built from the prefix, e.g. LOCALIZE_FLASHTEST_ITEM01 for the
            // first row.
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d("FLASHTest", "surfaceChanged");
        Camera.Parameters params = null;
        if (cam != null) {
            // Stops an active preview before changing parameters.
            if (isPreviewing) {
                cam.stopPreview();
                isPreviewing = false;
            }
            params = cam.getParameters();
            // Preview and picture sizes both use screen width and height as the target, through
            // getOptimalPreviewSize.
            if (!params.getSupportedPreviewSizes().isEmpty()) {
                Camera.Size previewSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                Log.d("TestView_Flash", "previewSize.width:" + previewSize.width);
                Log.d("TestView_Flash", "previewSize.height:" + previewSize.height);
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            if (!params.getSupportedPictureSizes().isEmpty()) {
                Camera.Size picSize = getOptimalPreviewSize(params.getSupportedPictureSizes(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                Log.d("TestView_Flash", "picSize.width:" + picSize.width);
                Log.d("TestView_Flash", "picSize.height:" + picSize.height);
                params.setPictureSize(picSize.width, picSize.height);
            }
            // The flash mode follows the current phase, so one surface lifecycle serves one shot.
            if (isFlashOn) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            // Keeps auto white balance and auto exposure unlocked, so each shot meters on its own
            // and the EXIF exposure and ISO used in the fallback comparison can differ.
            if (params.isAutoWhiteBalanceLockSupported()) {
                params.setAutoWhiteBalanceLock(false);
            }
            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(false);
            }
        }
        try {
            if (cam != null && params != null) {
                cam.setParameters(params);
                cam.startPreview();
                // Only the flash-off pass shoots from here; the flash-on shot waits for testFlash
                // in step 0.
                if(!isFlashOn){
                    takePhoto();
                }
            }
            isPreviewing = true;
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
            // Any failure while configuring or starting the preview releases the camera and ends
            // the test with the current isPass.
            if (cam != null) {
                cam.release();
                cam = null;
            }
            finishTest();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("FLASHTest", "surfaceCreated");
        try {
            // Opens camera id 0. If this throws, cam stays null and the test ends with the
            // current isPass.
            cam = Camera.open(0);
            if (cam != null) {
                // Portrait display orientation of 90 degrees, applied before binding the preview
                // to this surface's holder.
                cam.setDisplayOrientation(90);
                cam.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cam != null) {
                cam.release();
                cam = null;
            }
            finishTest();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("FLASHTest", "surfaceDestroyed");
        if (cam != null) {
            // Stop and release run on a new thread, and cam is set to null only once that thread
            // finishes.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            cam.stopPreview();
                            cam.release();
                            cam = null;
                        }
                    }
            ).start();
        }
        isPreviewing = false;
    }

    // Adds a 1x1 off-screen preview surface; the camera is opened in surfaceCreated
    private void initCam() {
        Log.d("FLASHTest", "initCam");
        // The camera opens in surfaceCreated and is set up in surfaceChanged, both fired once this
        // view is attached.
        previewSurfaceView = new SurfaceView(this);
        previewSurfaceHolder = previewSurfaceView.getHolder();
        previewSurfaceHolder.addCallback(this);
        if (Build.VERSION.SDK_INT < 11) {
            // Before API 11 a camera preview surface needs the push-buffers type.
            previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // The 1x1 size and -1 left margin keep the preview off screen while still giving the
        // camera a surface for startPreview and takePicture.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.leftMargin = -1;
        totalLayout.addView(previewSurfaceView, params);
        previewSurfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void startTimeThread(){

    }

    private void savePhoto(byte[] array, String fileName) {
        // Photos go to a RDCCameraImages folder under the public Downloads directory, created on
        // first use.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, "RDCCameraImages");
        if (file.exists() || file.mkdirs()) {
            Log.d("FLASHTest", "savePhoto:" + file.getPath());
            FileOutputStream os = null;
            String filePathName = fileName + ".jpg";
            String path = file.getPath() + File.separator + filePathName;
            // A fixed name per phase, so each run overwrites flash_on.jpg and flash_off.jpg.
            File newFile = new File(path);
            try {
                os = new FileOutputStream(newFile);
                os.write(array);
            } catch (Exception e) {
                Log.d("FLASHTest", "File" + fileName + "not saved: " + e.getMessage());
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // EXIF is read back from the saved file; if writing failed, this throws
                // IOException and the exposure and ISO fields keep their earlier values.
                ExifInterface exifInterface = new ExifInterface(path);
                Log.d("FLASHTest", "TAG_WHITE_BALANCE:" + exifInterface.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
                Log.d("FLASHTest", "TAG_EXPOSURE_TIME:" + exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                Log.d("FLASHTest", "TAG_FLASH:" + exifInterface.getAttribute(ExifInterface.TAG_FLASH));
                Log.d("FLASHTest", "TAG_MODEL:" + exifInterface.getAttribute(ExifInterface.TAG_MODEL));
                Log.d("FLASHTest", "TAG_ISO:" + exifInterface.getAttribute(ExifInterface.TAG_ISO));

                float exposure = 0;
                if (exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
                    // Exposure time may be a fraction or a decimal: "1/30" gives 1/30 ≈ 0.0333,
                    // and "0.02" gives 0.02.
                    String[] tmpStr = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME).split("/");
                    if (tmpStr.length == 1) {
                        exposure = Float.valueOf(tmpStr[0]);
                    } else if (tmpStr.length >= 2) {
                        exposure = Float.valueOf(tmpStr[0]) / Float.valueOf(tmpStr[1]);
                    }
                }

                // Which fields are filled depends on isFlashOn at call time, so the callbacks must
                // call this before flipping the flag.
                if (isFlashOn) {
                    flashOnExposure = exposure;
                    if (exifInterface.getAttribute(ExifInterface.TAG_ISO) != null) {
                        // A non-numeric ISO throws here and is caught below, after the exposure
                        // for this phase has already been stored.
                        flashOnISO = Integer.valueOf(exifInterface.getAttribute(ExifInterface.TAG_ISO));
                    }
                } else {
                    flashOffExposure = exposure;
                    if (exifInterface.getAttribute(ExifInterface.TAG_ISO) != null) {
                        flashOffISO = Integer.valueOf(exifInterface.getAttribute(ExifInterface.TAG_ISO));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Log.d("FLASHTest", "File" + fileName + "not saved: " + e.getMessage());
            }
        } else {
            Log.d("FLASHTest", "Can't create directory to save image.");
        }
    }

    private void showPermitPermissionDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system app-details screen for the package named in this URI, where the
                // user can grant the camera permission by hand.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    @SuppressLint("NewApi")
    private void takePhoto() {
        Log.d("FLASHTest", "takePhoto");
        Log.e("debug", "(cam == null):" + (cam == null));
        // With no open camera this returns without a result or step change.
        if (cam == null) {
            return;
        }
        try {
            if (isFlashOn) {
                // Both phases pass the same shutter and raw callbacks, and the JPEG callback is
                // chosen by phase.
                cam.takePicture(shutterCallback, rawPictureCallback, flashOnPictureCallback);
            } else {
                cam.takePicture(shutterCallback, rawPictureCallback, flashOffPictureCallback);
            }
        } catch (Exception e) {
            Log.d("TAG", e.toString());
            // If takePicture throws, the test is marked failed and moves on, so the result row
            // still appears.
            isPass = false;
            nextStep();
        }
    }

    private void testFlash() {
        Log.d("FLASHTest", "testFlash 1");
        final Handler handler = new Handler();
        // Shoots the flash-on photo two seconds after step 0 starts, once the surface set up after
        // the permission grant has had time to start the preview.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                takePhoto();
            }
        }, 2000);
    }

}
