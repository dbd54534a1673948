/*
 * Runs an interactive back-camera check that the user judges by eye. After the camera permission
 * is granted, onGlobalLayout builds the result table, a shutter button and a hidden photo-review
 * overlay. Step 0 of nextStepAction adds a SurfaceView, and its callbacks open the first
 * back-facing camera and start the preview. The shutter click leads to jpegPictureCallback, which
 * swaps the preview for the review overlay. The yes or no button sets isPass_0, and step 1 writes
 * that verdict into the table. The shared flags isPass_0, isWaiting, isPreviewing and
 * safeToTakePicture carry state between the click handlers, the camera callbacks and finishTest or
 * onBackPressed, which return ITEM_ID and a SCORE of 100 or 0.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TestView_BCamera extends TestView implements SurfaceHolder.Callback{
    private static final String __ITEM_PREFIX = "LOCALIZE_CAMERATEST";
    private ImageView photoBGImg;
    private ImageView photoImg;
    private ImageButton takeBtn;
    private ImageButton photoNoBtn;
    private ImageButton photoYesBtn;
    private TextView photoCheckHintTv;

    /**
     * Opened only in surfaceCreated and released (then nulled) in surfaceDestroyed or in either
     * surface callback's failure path, so a non-null value means this screen owns an open camera.
     */
    private Camera cam = null;
    private SurfaceView previewSurfaceView;
    private SurfaceHolder previewSurfaceHolder;
    private boolean isPreviewing = false;
    private Size previewSize;
    private Size captureSize;

    /**
     * Only the yes button sets this true; step 1 reads it for the table row, and finishTest and
     * onBackPressed turn it into SCORE 100 or 0.
     */
    private boolean isPass_0 = false;
    private boolean hasFront = true;
    private boolean hasBack = true;

    private boolean isWaiting = true;
    /**
     * Becomes true once surfaceChanged has started the preview and false again the moment a shot
     * is requested, so a double tap cannot call takePicture twice on one preview.
     */
    private boolean safeToTakePicture = false;
    private boolean isOneClickTest=false;

    private Thread camThread=null;
    private Thread timerThread=null;
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 101;

    /**
     * Shutter handler; the photo arrives asynchronously in jpegPictureCallback, which switches the
     * screen to the review overlay.
     */
    private View.OnClickListener takePhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CAMTest","takePhoto");
            // All three conditions must hold; a tap before surfaceChanged has run, or after the
            // camera was released, does nothing.
            if (cam != null && isPreviewing && safeToTakePicture) {
                takeBtn.setClickable(false);
                safeToTakePicture = false;
                try {
                    cam.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
                } catch (Exception e) {
                    Log.d("TAG", e.toString());
                    isPass_0 = false;
                    isWaiting = false;
                    nextStep();
                }
            }
        }
    };
    /**
     * Accepts the photo: marks the item passed, hides the overlay and advances to step 1, which
     * records the pass.
     */
    private View.OnClickListener photoYesPhoto =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CAMTest","photoOKPhoto");
            isPass_0 = true;
            score=100;
            isWaiting = false;
            photoBGImg.setVisibility(View.GONE);
            photoImg.setVisibility(View.GONE);
            photoYesBtn.setVisibility(View.GONE);
            photoNoBtn.setVisibility(View.GONE);
            photoCheckHintTv.setVisibility(View.GONE);

            // The bitmap set in jpegPictureCallback is recycled only after its views are hidden,
            // so nothing draws it afterwards.
            Bitmap old_bp=((BitmapDrawable) photoImg.getDrawable()).getBitmap();
            if(!old_bp.isRecycled()) old_bp.recycle();

            nextStep();
        }
    };
    /**
     * Rejects the photo; identical to the yes handler except that isPass_0 stays false and no
     * score is set.
     */
    private View.OnClickListener photoNoPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("CAMTest","photoBadPhoto");
            isPass_0 = false;
            isWaiting = false;
            photoBGImg.setVisibility(View.GONE);
            photoImg.setVisibility(View.GONE);
            photoYesBtn.setVisibility(View.GONE);
            photoNoBtn.setVisibility(View.GONE);
            photoCheckHintTv.setVisibility(View.GONE);

            Bitmap old_bp=((BitmapDrawable) photoImg.getDrawable()).getBitmap();
            if(!old_bp.isRecycled()) old_bp.recycle();

            nextStep();
        }
    };

    /**
     * Creates the shutter button hidden; initCamera later makes it visible, so this must run
     * before step 0.
     */
    private void drawCameraView(){
        takeBtn = new ImageButton(this);
        takeBtn.setPadding(0, 0, 0, 0);
        takeBtn.setScaleType(ScaleType.FIT_XY );
        takeBtn.setBackgroundColor(00);
        takeBtn.setImageResource(R.drawable.camera_btn);
        int btnsize=250;
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(btnsize, btnsize);
        btnLp.gravity = Gravity.START | Gravity.TOP;
        btnLp.leftMargin = (screenWidth-btnsize)/2;
        // Centers the button vertically in the bottom band of height tableDownMargin; e.g.
        // screenHeight 1920, tableDownMargin 400, btnsize 250 gives top 1595 and center 1720,
        // which is 200 above the bottom edge.
        btnLp.topMargin = screenHeight-(tableDownMargin+btnsize)/2;
        totalLayout.addView(takeBtn, btnLp);
        takeBtn.setVisibility(View.GONE);
        takeBtn.setOnClickListener(takePhoto);
    }

    /**
     * Lays out the hidden review overlay: dimmed backdrop, photo, no/yes buttons and hint. For a
     * 1080x1920 screen the photo is 864x1344 at (108,192), the buttons are 240 square at x 150 and
     * 690, and their top is 1600+40=1640.
     */
    private void drawPhotoChkView(){
        int photoWidth = screenWidth*8/10;
        int photoHeight = screenHeight*7/10;
        int photoMarginLeft = (screenWidth-photoWidth)/2;
        int photoMarginTop = (screenHeight*1/10);
        int btnSize = screenWidth*2/9;
        int photoTableHeight=screenHeight/6;
        // The bottom band is at least one button tall, so the buttons always fit vertically inside
        // it.
        if(photoTableHeight<btnSize)
            photoTableHeight=btnSize;
        photoBGImg = new ImageView(this);
        photoImg =new ImageView(this);
        photoYesBtn =new ImageButton(this);
        photoNoBtn = new ImageButton(this);
        photoCheckHintTv = new TextView(this);

        photoBGImg.setBackgroundColor(Color.BLACK);
        photoBGImg.setAlpha(0.7f);
        FrameLayout.LayoutParams photoImgLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        totalLayout.addView(photoBGImg, photoImgLp);
        photoBGImg.setVisibility(View.GONE);

        photoImg.setBackgroundColor(00);
        photoImgLp = new FrameLayout.LayoutParams(photoWidth, photoHeight);
        photoImgLp.gravity = Gravity.START | Gravity.TOP;
        photoImgLp.leftMargin = photoMarginLeft;
        photoImgLp.topMargin = photoMarginTop;
        totalLayout.addView(photoImg, photoImgLp);
        photoImg.setVisibility(View.GONE);

        photoNoBtn.setScaleType(ScaleType.FIT_XY );
        photoNoBtn.setBackgroundColor(00);
        photoNoBtn.setPadding(0, 0, 0, 0);
        photoNoBtn.setImageResource(R.drawable.checkup_no);
        photoImgLp = new FrameLayout.LayoutParams(btnSize,btnSize);
        photoImgLp.gravity = Gravity.START | Gravity.TOP;
        photoImgLp.leftMargin = (screenWidth)/4-btnSize/2;
        photoImgLp.topMargin = (screenHeight-photoTableHeight)+((photoTableHeight-btnSize)/2);
        totalLayout.addView(photoNoBtn, photoImgLp);
        photoNoBtn.setVisibility(View.GONE);

        photoYesBtn.setScaleType(ScaleType.FIT_XY );
        photoYesBtn.setBackgroundColor(00);
        photoYesBtn.setPadding(0, 0, 0, 0);
        photoYesBtn.setImageResource(R.drawable.checkup_yes);
        photoImgLp = new FrameLayout.LayoutParams(btnSize,btnSize);
        photoImgLp.gravity = Gravity.START | Gravity.TOP;
        // The yes button mirrors the no button into the right half: its left margin is the same
        // quarter-width position plus half the screen.
        photoImgLp.leftMargin = (screenWidth)/4-btnSize/2+screenWidth/2;
        photoImgLp.topMargin = (screenHeight-photoTableHeight)+((photoTableHeight-btnSize)/2);
        totalLayout.addView(photoYesBtn, photoImgLp);
        photoYesBtn.setVisibility(View.GONE);
        photoYesBtn.setOnClickListener(photoYesPhoto);
        photoNoBtn.setOnClickListener(photoNoPhoto);

        photoCheckHintTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,Util.getFontSize(metrics,11));
        photoCheckHintTv.setText(R.string.LOCALIZE_CAMERATEST_IS_PHOTO_OK);
        photoCheckHintTv.setGravity(Gravity.CENTER);
        photoCheckHintTv.setTextColor(Color.LTGRAY);
        FrameLayout.LayoutParams textLayout=new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // The hint sits at 84% of the screen height, just above the button band; 1920*8.4/10
        // truncates to 1612.
        textLayout.topMargin=(int) (screenHeight*8.4f/10);
        totalLayout.addView(photoCheckHintTv, textLayout);
        photoCheckHintTv.setVisibility(View.GONE);
    }
    //=========for Camera API=============
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        //shutter callback
        @Override
        public void onShutter() {
            Log.d("CAMTest","onShutter");
        }
    };
    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        // raw picture callback
        @Override
        public void onPictureTaken(byte[] _data, Camera _camera) {
            Log.d("CAMTest","rawPictureCallback onPictureTaken");
        }
    };

    /**
     * Decodes the JPEG, rotates it upright and shows it in the review overlay; if decoding yields
     * null, nothing on screen changes.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("CAMTest","cjpegPictureCallback onPictureTaken");
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true; 
            options.inInputShareable = true;
            // Decodes at half the width and height, a quarter of the pixels, to keep the bitmap
            // small enough for an on-screen check.
            options.inSampleSize = 2;

            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if(bitmap!=null){
                Matrix m = new Matrix();
                // The 90-degree turn matches setDisplayOrientation(90) in surfaceCreated, so the
                // shown photo has the same orientation as the preview.
                m.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                photoImg.setImageBitmap(bitmap);
                photoImg.setScaleType(ScaleType.FIT_CENTER);
                hideCameraView();
            }
        }
    };

    private boolean hasCamera(){
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras ==0) {
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Scans every camera's CameraInfo for a front-facing one; any exception while querying is
     * logged and reported as no front camera.
     */
    private boolean hasFrontCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        try {
            cameraCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same scan as hasFrontCamera but for a back-facing camera; step 0 uses it to choose between
     * opening the camera and failing the item.
     */
    private boolean hasBackCamera() {
        int cameraCount = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        try {
            cameraCount = Camera.getNumberOfCameras();
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success){
                Log.i("CAMTest", "myAutoFocusCallback: success...");
            }
            else{
                Log.i("CAMTest", "myAutoFocusCallback: Fail...");
            }
        }
    };

    /**
     * Background loop that requests an autofocus every 5 seconds while the preview runs, the test
     * is still in step 0 and the camera is open.
     */
    private Runnable autofoucuRunnable=new Runnable(){
        @Override
        public void run(){
           while(isPreviewing && step< __ITEM_NUM && cam!=null) {
                try {
                    cam.autoFocus(myAutoFocusCallback);
                    // The 5-second pause sets the refocus interval; surfaceDestroyed interrupts
                    // it, and because isPreviewing is already false by then, the loop condition
                    // ends the thread.
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (RuntimeException e1) {
                    // autoFocus throws once the preview has stopped for a shot or the camera was
                    // released.
                    e1.printStackTrace();
                    return;
                }
            }
        }
    };

    //--------------------------
    // Implement SurfaceHolder.Callback (BEGIN)
    //--------------------------
    public static Camera.Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        Log.e("debug","w:"+w);
        Log.e("debug","h:"+h);

        double targetRatio = (double)h / w;
        if (sizes == null) return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }
        return optimalSize;
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,int width, int height) {
        Log.d("CAMTest","surfaceChanged");
        // no camera opened, nothing to configure:
        if (cam==null) {
            return;
        }
        // stop preview before making changes
        if (isPreviewing) {
            cam.stopPreview();
            isPreviewing = false;
        }

        // Prefers continuous-picture focus, falls back to auto, and otherwise keeps the camera's
        // current focus mode.
        Camera.Parameters camParams = cam.getParameters();
        List<String> FocusModes = camParams.getSupportedFocusModes();
        if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        else if(FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        try  {
            cam.setParameters(camParams);
            cam.startPreview();
            isPreviewing = true;
            // Only the auto focus mode needs autoFocus calls; in continuous mode each call would
            // lock the focus.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camParams.getFocusMode())
                    && (camThread == null || !camThread.isAlive())) {
                camThread = new Thread(autofoucuRunnable);
                camThread.start();
            }
            safeToTakePicture = true;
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
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CAMTest","surfaceCreated");
        // Releases a camera left from an earlier surface so the device's single camera handle is
        // not held twice.
        if (cam != null) {
            cam.release();
            cam = null;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    cam = Camera.open(camIdx);
                    // Rotates the preview 90 degrees for a portrait screen.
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
                    return;
                }
                // Stops after the first back-facing camera, whether opening it succeeded or not.
                return;
            }
        }
        if(camThread==null) {
            camThread = new Thread(autofoucuRunnable);
            camThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CAMTest","surfaceDestroyed");
        previewSurfaceView.getHolder().removeCallback(TestView_BCamera.this);
        isPreviewing = false;
        if (cam != null) {
            cam.setPreviewCallback(null);
            cam.stopPreview();
            cam.release();
            cam = null;
        }
        if(camThread!=null){
            camThread.interrupt();
            camThread=null;
        }
    }

    //--------------------------
    // Implement SurfaceHolder.Callback (END)
    //--------------------------
    private void initCamera(){
        Log.d("CAMTest","initCamera");

        previewSurfaceView = new SurfaceView(this);
        previewSurfaceHolder = previewSurfaceView.getHolder();

        //SurfaceView callback functions will be called from within this class.
        previewSurfaceHolder.addCallback(TestView_BCamera.this);
        if(android.os.Build.VERSION.SDK_INT < 11)
            previewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        FrameLayout.LayoutParams Lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        totalLayout.addView(previewSurfaceView, Lp);
        previewSurfaceView.setVisibility(View.VISIBLE);
        takeBtn.setVisibility(View.VISIBLE);
        // The SurfaceView is added after the button and would cover it, so the button is raised
        // above it.
        takeBtn.bringToFront();
        takeBtn.setClickable(true);
    }

    /**
     * Swaps the camera screen for the review overlay; the preview is hidden but the camera stays
     * open until its surface is destroyed.
     */
    private void hideCameraView(){
        previewSurfaceView.setVisibility(View.GONE);
        takeBtn.setVisibility(View.GONE);

        photoBGImg.setVisibility(View.VISIBLE);
        photoImg.setVisibility(View.VISIBLE);
        photoYesBtn.setVisibility(View.VISIBLE);
        photoNoBtn.setVisibility(View.VISIBLE);
        photoCheckHintTv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setupTestItem() {
        __ITEM_NUM=1; //取決於有幾個item
        __ITEM_ID= 16; //CAMERA (Back)
        isNeedCheckPermission=true;
        tableHead=getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for(int i=0; i< __ITEM_NUM; i++)
        {
            contentLine[i]= getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_"+"ITEM0"+Integer.toString(i+2)));
        }
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();
        drawCameraView();
        drawPhotoChkView();
        if(isOneClickTest){
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();

                }
            }, 1000);
        }
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug","nextStepAction:"+step);

        // Steps past the last item are ignored.
        if(step> __ITEM_NUM ) return;
        isWaitForAction = false;
        switch(step)
        {
            case 0:
                if(hasBackCamera()){
                    // Tells the surrounding flow to wait for the user's photo verdict rather than
                    // advance on its own.
                    isWaitForAction = true;
                    initCamera();
                }
                else{
                    // Without a back camera the item fails with no user action, and step 1 adds
                    // the no-back-camera note to the row.
                    hasBack=false;
                    isPass_0 = false;
                    isWaiting = false;
                    Log.e("nextStep","nextStep: No Back");
                }
                break;


            case 1:
                // Row choice: no back camera first, then a rejected or failed shot, otherwise
                // passed; the row index is step-1 because step 1 reports item 0.
                if( !hasBack){
                    setTestItemResult(step-1, R.drawable.checkup_failed_item,
                            contentLine[step - 1] + " : "+getString(R.string.LOCALIZE_CAMERATEST_NO_BACKCAM));
                }else if(!isPass_0) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item,
                            contentLine[step - 1]);
                }
                else
                {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item,
                            contentLine[step - 1]);
                }
                if(isOneClickTest){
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
    protected void checkPermission() {
        checkCameraPermission();

    }

    /**
     * Requests the camera permission; when granted it shows the spinner and the next-button
     * animation, so the test can only start after the grant.
     */
    protected void checkCameraPermission() {
        List<String> requestPermissions=new ArrayList<>();
        requestPermissions.add(android.Manifest.permission.CAMERA);
        Util.checkPermissions(this, requestPermissions, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // When the system will not show its own explanation, the user is offered a dialog
                // that opens this app's settings page instead.
                if(!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)){
                    showPermitPermissionDialog();
                }
            }
        });
    }
    private void showPermitPermissionDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + "com.lanlera.PhoneDoctorPlus2"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog=builder.create();
        // Only the buttons close the dialog; a touch outside it is ignored.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    @Override
    protected void finishTest() {
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0) {
            intent.putExtra("SCORE", 100);
        }
        else{
            intent.putExtra("SCORE", 0);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = this.getIntent().getBooleanExtra("isOneClickTesting",false);
        if(!hasCamera())
            onBackPressed();
    }
    @Override
    public void onBackPressed(){
        if(timerThread!=null){
            timerThread.interrupt();
        }
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0) {
            intent.putExtra("SCORE", 100);
        }
        else{
            intent.putExtra("SCORE", 0);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Leaving the screen finishes the activity, so the test restarts from scratch rather than
        // resuming with a released camera.
        super.onStop();
        finish();
    }
}
