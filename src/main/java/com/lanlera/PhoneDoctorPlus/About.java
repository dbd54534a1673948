/*
 * Shows a two-column grid of GRID_COUNT tiles, each a translucent image button with an image and a
 * caption laid over it, whose caption, image and click action come from AboutGridGenerator by
 * index. onCreateView inflates the layout. The first onStart builds the tiles with drawBtn and
 * registers a layout listener that sizes and places them through setBtnLayout once the view has
 * been measured. The isAlived flag and the cached view make later onCreateView and onStart calls
 * reuse the built tiles instead of adding a second set, and the analytics screen name is reported
 * only on that first build.
 */
package com.lanlera.PhoneDoctorPlus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanlera.PhoneDoctorPlus.util.AboutGridGenerator;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class About extends Fragment {

    private Fragment mFragment;
    private ImageView backgroundImage;
    private View view;
    private RelativeLayout totalLayout;

    /**
     * Set true at the end of the first onStart; together with a non-null view it marks the tiles
     * as built, so onCreateView returns the cached view and onStart returns early.
     */
    private boolean isAlived = false;

    //set total grid count
    private final int GRID_COUNT =7;
    /**
     * Last measured size of the inflated view, not of the display; both start at 0, so the first
     * layout pass with a real size always differs and triggers setBtnLayout.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Indexed 0 to GRID_COUNT-1 and filled by drawBtn, which must run before setBtnLayout reads
     * them.
     */
    private RelativeLayout[] relativeLayout;
    private ImageButton[] aboutImgBtn;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // reuse the view if it was already built
        if (isAlived&&view!=null) {
            Log.d("About","onCreateView: isAlived");
            return view;
        }
        view = inflater.inflate(R.layout.tab_about, container, false);
        totalLayout = view.findViewById(R.id.totalLayout);

        return view;
    }

    /**
     * Adds every tile to totalLayout as an imgWidth square at the top-left corner, so the tiles
     * overlap until setBtnLayout applies their real size and position. The width here comes from
     * the display: 1080 px gives (1080-30)/2 = 525, leaving three 10 px gaps across two columns.
     */
    private void drawBtn(){
        DisplayMetrics displayMetrics=new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth=displayMetrics.widthPixels;
        int imgWidth=(screenWidth-10*3)/2;

        relativeLayout=new RelativeLayout[GRID_COUNT];
        aboutImgBtn=new ImageButton[GRID_COUNT];
        AboutGridGenerator aboutGridGenerator=new AboutGridGenerator(getActivity());
        for(int i=0;i<GRID_COUNT;i++){
            relativeLayout[i]=new RelativeLayout(getActivity());
            aboutImgBtn[i]=new ImageButton(getActivity());
            aboutImgBtn[i].setScaleType(ImageView.ScaleType.FIT_XY);
            aboutImgBtn[i].setBackgroundColor(Color.TRANSPARENT);
            // A fixed id lets the caption's ALIGN_BOTTOM rule refer to this button; it only has to
            // be unique inside each tile's own RelativeLayout.
            aboutImgBtn[i].setId(100000+i);

            Bitmap bitmap=Util.readBitMap(getActivity(), R.drawable.about_box);
            aboutImgBtn[i].setImageBitmap(bitmap);

            aboutImgBtn[i].setPadding(0,0,0,0);
            aboutImgBtn[i].setAlpha(0.5f);

            RelativeLayout.LayoutParams aboutImgBtnParams= new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            aboutImgBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayout[i].addView(aboutImgBtn[i],aboutImgBtnParams);

            ImageView image = new ImageView(getActivity());
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relativeLayout[i].addView(image,imageViewParams);

            TextView textView =new TextView(getActivity());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(displayMetrics, 12));
            textView.setTextColor(0xff446d8c);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams aboutTextViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pins the caption to the button's bottom edge, lifted by a margin from the same
            // font-size helper; the caption is added last, so it draws above the button and the
            // image.
            aboutTextViewParams.addRule(RelativeLayout.ALIGN_BOTTOM,aboutImgBtn[i].getId());
            aboutTextViewParams.bottomMargin= (int) Util.getFontSize(displayMetrics,12*0.3f);
            relativeLayout[i].addView(textView,aboutTextViewParams);

            // Click action, caption and image all come from the grid entry with the same index i,
            // so the generator must supply at least GRID_COUNT entries.
            aboutImgBtn[i].setOnClickListener(aboutGridGenerator.getGrid(i).getOnClickListener());
            textView.setText(aboutGridGenerator.getGrid(i).getString());
            image.setImageBitmap(Util.readBitMap(getActivity(), aboutGridGenerator.getGrid(i).getImageRes()));

            RelativeLayout.LayoutParams pRelativeLayoutParams;
            pRelativeLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
            pRelativeLayoutParams.leftMargin=0;
            pRelativeLayoutParams.topMargin=0;
            totalLayout.addView(relativeLayout[i],pRelativeLayoutParams);
        }
    }

    /**
     * Splits the measured view into two columns and (GRID_COUNT+1)/2 rows, with 10 px around and
     * between cells; 7 tiles give 4 rows, and the last row holds one tile in the left column. For
     * a 1080 x 1650 view, each cell is (1080-30)/2 = 525 wide and (1650-50)/4 = 400 high, and tile
     * 5 (column 1, row 2) gets left (525+10)+10 = 545 and top (400+10)*2+10 = 830.
     */
    private void setBtnLayout(){
        int btnmargin=10;
        int imgWidth=(screenWidth-10*3)/2;
        int imgHeight=(int)((screenHeight-10*((GRID_COUNT+1)/2+1))/((GRID_COUNT+1)/2));
        for(int i=0;i<GRID_COUNT;i++){
            int horizontal=(imgWidth+btnmargin)*(i%2)+btnmargin;
            int vertical=(imgHeight+btnmargin)*(i/2)+btnmargin;
            RelativeLayout.LayoutParams pRelativeLayoutParams;
            pRelativeLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
            pRelativeLayoutParams.leftMargin=horizontal;
            pRelativeLayoutParams.topMargin=vertical;
            // Replacing the params requests another layout pass, but the listener then sees the
            // same size and does not call this method again.
            relativeLayout[i].setLayoutParams(pRelativeLayoutParams);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("About","onDestroy");
        if (mFragment!=null){
            mFragment=null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("About","onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("About","onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("About","onStart");

        // skip if the buttons were already built
        if (isAlived&&view!=null) {
            return ;
        }
        backgroundImage = view.findViewById(R.id.background);
        drawBtn();
        // The view has no size until it is laid out, so positions are set from this listener. It
        // stays registered and reruns setBtnLayout when the width or the height differs from the
        // stored values.
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(screenWidth!= view.getWidth() || screenHeight!=view.getHeight()){
                    screenWidth=view.getWidth();
                    screenHeight=view.getHeight();
                    setBtnLayout();
                }
            }
        });
        // Set only after the tiles and the listener exist, so a later onStart neither rebuilds the
        // tiles nor registers a second listener.
        isAlived=true;

        // The cast requires the application class to be AnalyticsApp; this line runs only on the
        // first build, so the screen is reported once per built view.
        AnalyticsApp application = (AnalyticsApp) getActivity().getApplication();
        FirebaseAnalytics mFirebaseAnalytics = application.getFirebaseAnalytics();
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "About",null);
    }
}
