/*
 * Shrinks the text one pixel at a time, starting from the size a caller last set, until it fits
 * the view's inner box or reaches a 6 sp floor. setTextSize, onTextChanged and onSizeChanged only
 * record the request or raise needsResize. onLayout then runs fitText before the superclass lays
 * the text out. The resizing flag is true only while fitText applies its own result.
 */
package com.base.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A TextView that shrinks its text size until the text fits its bounds. */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 6;

    /**
     * Size in pixels that every fit starts from; the fitted size is never larger than this.
     */
    private float requestedSize;
    private final float minSize;
    private boolean needsResize = true;
    private boolean resizing;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        requestedSize = getTextSize();
        // Converts 6 sp to pixels with the scaled density, so a scaled density of 3 gives 18 px.
        minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // A size applied by fitText is not taken as a new request, so requestedSize keeps the
        // caller's size.
        if (!resizing) {
            requestedSize = getTextSize();
            needsResize = true;
            requestLayout();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real change of dimensions schedules a fit; onLayout also fits whenever its
        // changed flag is set.
        if (w != oldw || h != oldh) needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // The box to fit is the view's bounds less the compound paddings on each side.
            fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    private void fitText(int width, int height) {
        CharSequence text = getText();
        // Returns before clearing needsResize, so a view with no size or no text is tried again on
        // the next layout.
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) return;
        needsResize = false;
        // A copy, so the trial sizes set in fits leave the view's own paint untouched.
        TextPaint paint = new TextPaint(getPaint());
        float size = requestedSize;
        // Example: requested 40 px and a floor of 18 px tries 40, 39, 38 and so on, stopping at 18
        // if nothing larger fits.
        while (size > minSize && !fits(text, paint, size, width, height)) {
            size -= 1;
        }
        // A requested size that is not a whole number can step below the floor; this raises it
        // back, for example 17.5 to 18.
        size = Math.max(size, minSize);
        if (size != getTextSize()) {
            resizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }

    /**
     * Single-line views fit when the text's width and one line's font height fit. Otherwise the
     * text is wrapped at the width with the view's spacing and padding settings. It fits when the
     * total height fits and the line count is within maxLines, where a negative maxLines means no
     * limit.
     */
    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        int maxLines = getMaxLines();
        if (maxLines == 1) {
            return paint.measureText(text, 0, text.length()) <= width
                    && paint.getFontMetricsInt(null) <= height;
        }
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        return layout.getHeight() <= height
                && (maxLines < 0 || layout.getLineCount() <= maxLines);
    }
}
