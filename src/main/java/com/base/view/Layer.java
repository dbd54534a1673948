package com.base.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children are placed on a 1080 x 1920 design grid,
 * scaled to the size in pixels the Layer is given.
 */
public class Layer extends RelativeLayout {
    public static final int DESIGN_WIDTH = 1080;
    public static final int DESIGN_HEIGHT = 1920;

    private final float scaleW;
    private final float scaleH;

    public Layer(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // A MATCH_PARENT / WRAP_CONTENT size has no pixel value: scale to the screen instead.
        int w = width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
        int h = height > 0 ? height : getResources().getDisplayMetrics().heightPixels;
        scaleW = w / (float) DESIGN_WIDTH;
        scaleH = h / (float) DESIGN_HEIGHT;
    }

    /** Design-grid x (or width) to pixels. */
    public int calW(int designX) {
        return Math.round(designX * scaleW);
    }

    /** Design-grid y (or height) to pixels. */
    public int calH(int designY) {
        return Math.round(designY * scaleH);
    }

    private int sizeW(int w) {
        return isSpecial(w) ? w : calW(w);
    }

    private int sizeH(int h) {
        return isSpecial(h) ? h : calH(h);
    }

    private static boolean isSpecial(int size) {
        return size == ViewGroup.LayoutParams.MATCH_PARENT || size == ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /** Layout params at (x, y) with size w x h; in design units when scaled, else in pixels. */
    public RelativeLayout.LayoutParams generateNewLayout(int x, int y, int w, int h, boolean scaled) {
        RelativeLayout.LayoutParams params;
        if (scaled) {
            params = new RelativeLayout.LayoutParams(sizeW(w), sizeH(h));
            params.setMargins(calW(x), calH(y), 0, 0);
        } else {
            params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
        }
        return params;
    }

    /** Layout params for a square whose side follows the width scale. */
    public RelativeLayout.LayoutParams generateNewSquareLayout(int x, int y, int size, boolean scaled) {
        int side = scaled ? sizeW(size) : size;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(side, side);
        if (scaled) {
            params.setMargins(calW(x), calH(y), 0, 0);
        } else {
            params.setMargins(x, y, 0, 0);
        }
        return params;
    }

    public void addLayer(View view, int x, int y, int w, int h) {
        addView(view, generateNewLayout(x, y, w, h, true));
    }

    public void addSquareLayer(View view, int x, int y, int size) {
        addView(view, generateNewSquareLayout(x, y, size, true));
    }

    public void addLayerByRawPixel(View view, int x, int y, int w, int h) {
        addView(view, generateNewLayout(x, y, w, h, false));
    }
}
