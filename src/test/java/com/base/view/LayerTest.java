/*
 * Checks that Layer places children given in design units by scaling them to its laid-out size: at
 * 540 by 960 pixels every design value here comes out halved, while MATCH_PARENT sizes pass
 * through untouched.
 */
package com.base.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayerTest {
    private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    @Test
    public void placesChildrenOnTheDesignGridScaledToItsSize() {
        Layer layer = new Layer(RuntimeEnvironment.getApplication(), 540, 960);
        View box = new View(layer.getContext());
        View full = new View(layer.getContext());
        View drawer = new View(layer.getContext());
        // Design point (540, 960) and size 540 by 960 halve to left 270, top 480, width 270 and
        // height 480.
        layer.addLayer(box, 540, 960, 540, 960);
        layer.addLayer(full, 0, 100, MATCH_PARENT, MATCH_PARENT);
        // Design x -1080 halves to -540, one full layer width off the left edge.
        layer.addLayer(drawer, -1080, 0, 1080, MATCH_PARENT);

        // Both measure and layout must run before child bounds mean anything; EXACTLY pins the
        // layer to 540 by 960, the size the halving is based on.
        layer.measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 540, 960);

        assertEquals(270, box.getLeft());
        assertEquals(480, box.getTop());
        assertEquals(270, box.getWidth());
        assertEquals(480, box.getHeight());
        // MATCH_PARENT is passed through, not scaled.
        assertEquals(MATCH_PARENT, full.getLayoutParams().width);
        assertEquals(MATCH_PARENT, full.getLayoutParams().height);
        assertEquals(540, full.getWidth());
        assertEquals(50, full.getTop());
        // The drawer waits one full width off to the left; calW(1080) is that full width.
        assertEquals(-540, drawer.getLeft());
        assertEquals(540, layer.calW(1080));
    }
}
