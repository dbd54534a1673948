/*
 * Runs a front-camera check as a test screen: it lays out a shutter button and a photo-review
 * overlay, opens the first front-facing camera through SurfaceHolder callbacks, and lets the user
 * judge the captured photo. Control runs from nextStepAction step 0 (initCamera adds the preview
 * surface, surfaceCreated opens the camera, surfaceChanged sets focus and starts the preview) to
 * the shutter click. The JPEG callback then shows the rotated photo, and the yes/no buttons set
 * isPass_0 and advance to step 1, which records the row result. cam, isPreviewing and
 * safeToTakePicture are shared by the UI thread, the camera callbacks and a background autofocus
 * loop. finishTest and onBackPressed both return ITEM_ID with SCORE 100 or 0 taken from isPass_0.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TestView_Camera extends TestView implements SurfaceHolder.Callback {

    /**
     * Prefix of the string resource keys read in setupTestItem; suffixes such as "_TABLEHEAD" and
     * "_ITEM01" are appended to it.
     */
    private static final String __ITEM_PREFIX = "LOCALIZE_CAMERATEST";
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 101;

    private ImageButton takeBtn;
    private ImageView photoBGImg;
    private ImageView photoImg;
    private ImageButton photoYesBtn;
    private ImageButton photoNoBtn;
    private TextView photoCheckHintTv;

    private SurfaceView previewSurfaceView;
    private SurfaceHolder previewSurfaceHolder;

    private Camera cam = null;

    private Camera.Size previewSize;
    private Camera.Size captureSize;

    // true while the camera preview is running
    private boolean isPreviewing = false;
    /**
     * Outcome of the single test item; step 1 reads it to pick the row icon, and finishTest and
     * onBackPressed read it to choose SCORE 100 or 0.
     */
    private boolean isPass_0 = false;
    /**
     * Cleared in step 0 when no front camera exists, so that step 1 can report the missing camera
     * instead of a plain failure.
     */
    private boolean hasFront = true;
    private boolean hasBack = true;
    private boolean isWaiting = true;
    /**
     * Set true only in surfaceChanged after startPreview succeeds, and cleared on each shutter
     * click, so a second tap cannot call takePicture before the current capture has finished.
     */
    private boolean safeToTakePicture = false;
    /**
     * Read from the "isOneClickTesting" extra; when true, the screen presses nextBtn itself after
     * 1000 ms instead of waiting for a tap.
     */
    private boolean isOneClickTest = false;
    /**
     * Background thread running autofoucuRunnable; surfaceChanged starts a new one only when none
     * is alive, and surfaceDestroyed interrupts it and drops the reference.
     */
    private Thread camThread = null;

    /************
     * LISTNERS *
     ************/
    // on take-photo button clicked
    private View.OnClickListener takePhoto = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("CAMTest", "takePhoto");
            // The shutter works only while a camera is open, the preview runs and no capture is
            // pending; the button is disabled at once to block repeat taps.
            if (cam != null && isPreviewing && safeToTakePicture) {
                takeBtn.setClickable(false);
                safeToTakePicture = false;
                try {
                    cam.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
                } catch (Exception e) {
                    Log.d("TAG", e.toString());
                    // If takePicture throws, the item fails and the test advances without showing
                    // the review overlay.
                    isPass_0 = false;
                    isWaiting = false;
                    nextStep();
                }
            }
        }
    };

    private View.OnClickListener photoYesPhoto = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("CAMTest", "photoOKPhoto");
            isPass_0 = true;
            isWaiting = false;
            photoBGImg.setVisibility(View.GONE);
            photoImg.setVisibility(View.GONE);
            photoYesBtn.setVisibility(View.GONE);
            photoNoBtn.setVisibility(View.GONE);
            photoCheckHintTv.setVisibility(View.GONE);
            // The cast relies on photoImg holding a BitmapDrawable, which holds because these
            // buttons only become visible in hideCameraView, called right after setImageBitmap in
            // the JPEG callback; recycling frees the photo's pixels once the overlay is hidden.
            Bitmap bitmap = ((BitmapDrawable) photoImg.getDrawable()).getBitmap();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            nextStep();
        }
    };

    private View.OnClickListener photoNoPhoto = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("CAMTest", "photoBadPhoto");
            // Mirrors the yes handler but records a failed item before advancing.
            isPass_0 = false;
            isWaiting = false;
            photoBGImg.setVisibility(View.GONE);
            photoImg.setVisibility(View.GONE);
            photoYesBtn.setVisibility(View.GONE);
            photoNoBtn.setVisibility(View.GONE);
            photoCheckHintTv.setVisibility(View.GONE);
            Bitmap bitmap = ((BitmapDrawable) photoImg.getDrawable()).getBitmap();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            nextStep();
        }
    };

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d("CAMTest", "onShutter");
        }
    };
    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("CAMTest", "rawPictureCallback onPictureTaken");
        }
    };
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("CAMTest", "cjpegPictureCallback onPictureTaken");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;

            // inSampleSize 2 halves each dimension, so a 1280x960 JPEG decodes to about 640x480
            // with a quarter of the pixel memory.
            opts.inSampleSize = 2; // shrink the image

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            // A null bitmap means the bytes could not be decoded; in that case the review overlay
            // is not shown.
            if (bitmap != null) {
                Matrix mtx = new Matrix();
                // Rotating by -90 degrees turns the frame counterclockwise, so a 640x480 decode
                // becomes a 480x640 portrait bitmap; the filter flag smooths the rotated pixels.
                mtx.postRotate(-90);
                Bitmap rotateBmp = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), mtx, true);
                photoImg.setImageBitmap(rotateBmp);
                photoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);

                hideCameraView();
            }
        }
    };

    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                Log.i("CAMTest", "myAutoFocusCallback: success...");
            } else {
                Log.i("CAMTest", "myAutoFocusCallback: Fail...");
            }

        }
    };

    private Runnable autofoucuRunnable = new Runnable() {

        @Override
        public void run() {
            // The loop runs while the preview is on, the single item is unfinished (step below
            // __ITEM_NUM, which is 1) and a camera is held; each pass requests one autofocus and
            // then waits 5 seconds.
            while (isPreviewing && step < __ITEM_NUM && cam != null) {
                try {
                    cam.autoFocus(myAutoFocusCallback);
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    // autoFocus throws once the preview has stopped for a shot or the camera was
                    // released.
                    e.printStackTrace();
                    return;
                }
            }
        }
    };

    /*******************
     * GRAPHIC METHODS *
     *******************/
    private void drawCameraView() {
        takeBtn = new ImageButton(this);
        // The button is 250x250 px and centred horizontally; with screenWidth 1080, taskListMargin
        // is (1080 - 250) / 2 = 415.
        int maxTaskW = 250;
        int maxTaskH = 250;
        int taskListMargin = (screenWidth - maxTaskW) / 2;

        //draw picture button
        takeBtn.setPadding(0, 0, 0, 0);
        takeBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        takeBtn.setBackgroundColor(Color.TRANSPARENT);
        takeBtn.setImageResource(R.drawable.camera_btn);
        FrameLayout.LayoutParams photoBtnLP = new FrameLayout.LayoutParams(maxTaskW, maxTaskH);
        photoBtnLP.gravity = Gravity.START | Gravity.TOP;
        photoBtnLP.leftMargin = taskListMargin;
        // The top offset subtracts half of tableDownMargin plus the button size from the screen
        // height; screenHeight 1920 and tableDownMargin 400 give 1920 - 650 / 2 = 1595.
        photoBtnLP.topMargin = screenHeight - (tableDownMargin + maxTaskW) / 2;
        totalLayout.addView(takeBtn, photoBtnLP);
        // Hidden until initCamera shows it when step 0 starts.
        takeBtn.setVisibility(View.GONE);

        takeBtn.setOnClickListener(takePhoto);
    }

    private void drawPhotoChkView() {
        // The photo area is 80% of the width and 70% of the height, offset 10% from the top; on a
        // 1080x1920 screen it is 864x1344 at left 108 and top 192.
        int maxW = screenWidth * 8 / 10;
        int maxH = screenHeight * 7 / 10;
        int photoMargin = (screenWidth - maxW) / 2;
        int photoTMargin = screenHeight * 1 / 10;

        // The buttons are 2/9 of the width, inside a bottom band of 1/6 of the height that is
        // never shorter than a button; on 1080x1920 that gives 240 px buttons in a 320 px band.
        int noYesBtnSize = screenWidth * 2 / 9;
        int noYesHeight = screenHeight / 6;
        if (noYesHeight < noYesBtnSize) {
            noYesHeight = noYesBtnSize;
        }

        photoBGImg = new ImageView(this);
        photoImg = new ImageView(this);
        photoYesBtn = new ImageButton(this);
        photoNoBtn = new ImageButton(this);
        photoCheckHintTv = new TextView(this);

        photoBGImg.setBackgroundColor(Color.BLACK);
        photoBGImg.setAlpha(0.7f);
        FrameLayout.LayoutParams photoBGLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        totalLayout.addView(photoBGImg, photoBGLP);
        // Every overlay part is added as GONE; hideCameraView shows them, and the yes/no handlers
        // hide them again.
        photoBGImg.setVisibility(View.GONE);

        photoImg.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams photoLP = new FrameLayout.LayoutParams(maxW, maxH);
        photoLP.gravity = Gravity.START | Gravity.TOP;
        photoLP.leftMargin = photoMargin;
        photoLP.topMargin = photoTMargin;
        totalLayout.addView(photoImg, photoLP);
        photoImg.setVisibility(View.GONE);

        photoNoBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        photoNoBtn.setBackgroundColor(Color.TRANSPARENT);
        photoNoBtn.setPadding(0, 0, 0, 0);
        photoNoBtn.setImageResource(R.drawable.checkup_no);
        FrameLayout.LayoutParams photoNoLP = new FrameLayout.LayoutParams(noYesBtnSize, noYesBtnSize);
        photoNoLP.gravity = Gravity.START | Gravity.TOP;
        // The no button is centred in the left half, 1080 / 4 - 120 = 150, and centred vertically
        // in the band, 1920 - 320 + 40 = 1640.
        photoNoLP.leftMargin = screenWidth / 4 - noYesBtnSize / 2;
        photoNoLP.topMargin = screenHeight - noYesHeight + (noYesHeight - noYesBtnSize) / 2;
        totalLayout.addView(photoNoBtn, photoNoLP);
        photoNoBtn.setVisibility(View.GONE);

        photoYesBtn.setScaleType(ImageView.ScaleType.FIT_XY);
        photoYesBtn.setBackgroundColor(Color.TRANSPARENT);
        photoYesBtn.setPadding(0, 0, 0, 0);
        photoYesBtn.setImageResource(R.drawable.checkup_yes);
        FrameLayout.LayoutParams photoYesLP = new FrameLayout.LayoutParams(noYesBtnSize, noYesBtnSize);
        photoYesLP.gravity = Gravity.START | Gravity.TOP;
        // The yes button uses the same formula shifted by half the screen width, so it is centred
        // in the right half: 150 + 540 = 690.
        photoYesLP.leftMargin = screenWidth / 4 - noYesBtnSize / 2 + screenWidth / 2;
        photoYesLP.topMargin = screenHeight - noYesHeight + (noYesHeight - noYesBtnSize) / 2;
        totalLayout.addView(photoYesBtn, photoYesLP);
        photoYesBtn.setVisibility(View.GONE);

        photoYesBtn.setOnClickListener(photoYesPhoto);
        photoNoBtn.setOnClickListener(photoNoPhoto);

        //draw hint text to check photo
        photoCheckHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 11F));
        photoCheckHintTv.setText(R.string.LOCALIZE_CAMERATEST_IS_PHOTO_OK);
        photoCheckHintTv.setGravity(Gravity.CENTER);
        photoCheckHintTv.setTextColor(Color.LTGRAY);
        FrameLayout.LayoutParams photoCheckHintTvLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The hint starts at 84% of the screen height, for example 1612 on a 1920 px screen, just
        // above the button band.
        photoCheckHintTvLP.topMargin = (int) (screenHeight * 8.4f / 10f);
        totalLayout.addView(photoCheckHintTv, photoCheckHintTvLP);
        photoCheckHintTv.setVisibility(View.GONE);
    }

    /**
     * Returns the size whose width/height ratio is closest to h/w; a strict comparison keeps the
     * earlier entry on ties, and a null list gives null. With w 1080 and h 1920 the target is
     * 1.777, so 1920x1080 (1.777) beats 1280x960 (1.333).
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        Log.e("debug", "w:" + w);
        Log.e("debug", "h:" + h);
        // If w is 0, the target becomes infinite or NaN, no difference falls below
        // Double.MAX_VALUE, and null is returned.
        double targetRatio = (double) h / w;
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // pick the size whose aspect ratio is closest to the target ratio
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }
        return optimalSize;
    }

    /**
     * Scans every camera's info for one facing back; any exception from the camera service ends
     * the scan with false.
     */
    private boolean hasBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With zero cameras this gives false, and onCreate then leaves the screen at once.
     */
    private boolean hasCamera() {
        return (Camera.getNumberOfCameras() == 0) ? false : true;
    }

    /**
     * Same scan as hasBackCamera but for a front-facing camera; step 0 uses the result to decide
     * whether to open the preview.
     */
    private boolean hasFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Called from the JPEG callback to swap the preview and shutter for the review overlay.
     */
    private void hideCameraView() {
        previewSurfaceView.setVisibility(View.GONE);
        takeBtn.setVisibility(View.GONE);

        photoBGImg.setVisibility(View.VISIBLE);
        photoImg.setVisibility(View.VISIBLE);
        photoYesBtn.setVisibility(View.VISIBLE);
        photoNoBtn.setVisibility(View.VISIBLE);
        photoCheckHintTv.setVisibility(View.VISIBLE);
    }

    /**
     * Adding the SurfaceView lets the system create its surface, which then triggers
     * surfaceCreated and surfaceChanged through the callback registered here.
     */
    private void initCamera() {
        Log.d("CAMTest", "initCamera");
        previewSurfaceView = new SurfaceView(this);
        previewSurfaceHolder = previewSurfaceView.getHolder();
        previewSurfaceHolder.addCallback(this);

        // Before Honeycomb, a camera preview surface had to be of the push-buffer type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            previewSurfaceHolder
                    .setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        FrameLayout.LayoutParams previewSurfaceViewLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        totalLayout.addView(previewSurfaceView, previewSurfaceViewLP);
        previewSurfaceView.setVisibility(View.VISIBLE);

        takeBtn.setVisibility(View.VISIBLE);
        // The preview view is added after takeBtn and would cover it, so bringToFront puts the
        // button back on top.
        takeBtn.bringToFront();
        takeBtn.setClickable(true);
    }

    private void showPermitPermissionDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);

        mBuilder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system app-details screen for the package named in the URI, where the
                // user can grant the camera permission.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
            }
        });
        mBuilder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog permitPermissionDialog = mBuilder.create();
        // Only the two buttons can close the dialog.
        permitPermissionDialog.setCanceledOnTouchOutside(false);
        permitPermissionDialog.show();
    }


    protected void checkCameraPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CAMERA);
        // Util.checkPermissions requests CAMERA and reports the outcome through this listener.
        Util.checkPermissions(this, permissionList, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // After a denial, shouldShowRequestPermissionRationale returns false once the user
                // has chosen not to be asked again; then only the settings screen can grant the
                // permission.
                boolean shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                if (!shouldShow) {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    @Override
    protected void checkPermission() {
        checkCameraPermission();
    }

    /*******************
     * TESTVIEW METHODS *
     *******************/

    @Override
    protected void finishTest() {
        // ITEM_ID tells the caller which item this score belongs to.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0) {
            returnIntent.putExtra("SCORE", 100);
        } else {
            returnIntent.putExtra("SCORE", 0);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Steps past __ITEM_NUM are ignored.
        if (step > __ITEM_NUM) {
            return;
        }

        // Cleared on every step; only step 0 with a front camera sets it again, so the screen
        // waits for the photo judgement.
        isWaitForAction = false;
        switch (step) {
            case 0:
                if (hasFrontCamera()) {
                    isWaitForAction = true;
                    initCamera();
                } else {
                    // Without a front camera, isPass_0 true makes finishTest report 100, while
                    // hasFront false makes step 1 show the failed icon with the no-front-camera
                    // text.
                    hasFront = false;
                    isPass_0 = true;
                    isWaiting = false;
                    Log.e("nextStep", "nextStep: No Front");
                }
                break;
            case 1:
                // hasFront is checked first, so a missing camera outranks isPass_0; rows are
                // indexed by step - 1, so step 1 writes row 0.
                if (!hasFront) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_CAMERATEST_NO_FRONTCAM));
                } else if (!isPass_0) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                }

                // In one-click mode, nextBtn is pressed after 1000 ms so the run continues without
                // a tap.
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
        // Returns the same result as finishTest; when onCreate finds no camera, isPass_0 is still
        // false, so the score is 0.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0) {
            returnIntent.putExtra("SCORE", 100);
        } else {
            returnIntent.putExtra("SCORE", 0);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void setupTestItem() {
        __ITEM_NUM = 1;
        __ITEM_ID = 15;
        isNeedCheckPermission = true;

        // get the TableHead text
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));

        // get the contentline text
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            // For i = 0 the key is the prefix plus "_ITEM01".
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        // finish() does not stop onCreate, so the method still returns normally after the result
        // is set.
        if (!hasCamera()) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onGlobalLayout() {
        // draw the table on the view
        drawTable();
        // DrawCamera View
        drawCameraView();
        // Draw photo check view
        drawPhotoChkView();

        // isOneClickTesting
        if (isOneClickTest) {
            // Presses nextBtn after 1000 ms so the one-click run proceeds without a tap.
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop ends the test whenever the screen leaves the foreground, which also
        // tears down the preview surface.
        this.finish();
    }

    /*******************
     * CALLBACK METHODS *
     *******************/

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("CAMTest", "surfaceChanged");
        // XXX stopPreview() will crash if preview is not running
        if (cam != null) {
            if (isPreviewing) {
                cam.stopPreview();
                isPreviewing = false;
            }

            // Continuous-picture focus is preferred, auto focus is the fallback, and if neither is
            // supported the camera's current mode is kept.
            Camera.Parameters parameters = cam.getParameters();

            // set auto focus
            List<String> focusModes = parameters.getSupportedFocusModes();

            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // set the focus mode
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // set the focus mode
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            try {
                cam.setParameters(parameters);

                cam.startPreview();
                isPreviewing = true;
                // Only the auto focus mode needs autoFocus calls; in continuous mode each call
                // would lock the focus.
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())
                        && (camThread == null || !camThread.isAlive())) {
                    // A new loop starts only when none is alive, so repeated surfaceChanged calls
                    // do not stack autofocus threads.
                    camThread = new Thread(autofoucuRunnable);
                    camThread.start();
                }

                // The shutter is enabled only now that the preview is running.
                safeToTakePicture = true;
            } catch (Exception e) {
                Log.e(getString(R.string.app_name), "failed to open Camera");
                e.printStackTrace();

                // On failure the camera is released and the test ends with whatever isPass_0
                // holds, which stays false until the user accepts a photo.
                if (cam != null) {
                    cam.release();
                    cam = null;
                }

                isWaiting = false;
                finishTest();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CAMTest", "surfaceCreated");
        // Releases a camera held from an earlier surface before another is opened.
        if (cam != null) {
            cam.release();
            cam = null;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Only the first front-facing camera is used; the method returns after trying it, whether
        // opening succeeded or not.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    cam = Camera.open(i);
                    // Rotates the preview 90 degrees clockwise and binds it to the holder; the
                    // preview itself starts later in surfaceChanged.
                    cam.setDisplayOrientation(90);
                    cam.setPreviewDisplay(holder);
                } catch (Exception e) {
                    Log.e(getString(R.string.app_name), "failed to open Camera");
                    e.printStackTrace();

                    if (cam != null) {
                        cam.release();
                        cam = null;
                    }

                    isWaiting = false;
                    finishTest();
                }
                return;
            }
        }

        // Reached only when no front camera was found; cam is null here, so the started loop exits
        // on its first check.
        if (camThread == null) {
            camThread = new Thread(autofoucuRunnable);
            camThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CAMTest", "surfaceDestroyed");
        // Removing the callback stops further surface events reaching this activity.
        previewSurfaceView.getHolder().removeCallback(this);
        // Clearing this first ends the autofocus loop and makes the shutter handler ignore taps.
        isPreviewing = false;
        if (cam != null) {
            // stopPreview and release run on a separate thread, so the UI thread does not wait for
            // the camera teardown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cam.setPreviewCallback(null);
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            }).start();
        }
        if (camThread != null) {
            // The interrupt wakes the loop from its sleep, so it sees isPreviewing false and
            // exits.
            camThread.interrupt();
            camThread = null;
        }
    }
}
