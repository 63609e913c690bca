package com.ixlalor.mobile.android.sharebox.ui.drawable;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LDrawableTest {

    /** Placed at an offset, the L runs from the top of its bounds to the centre, then to the right edge. */
    @Test
    public void theLStaysInItsBoundsAtAnOffset() {
        final float[] drawn = new float[8];
        final LDrawable drawable = new LDrawable(Color.BLACK, 2);
        drawable.setBounds(10, 20, 50, 60);
        drawable.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, Paint paint) {
                System.arraycopy(points, 0, drawn, 0, drawn.length);
            }
        });
        assertArrayEquals(new float[] { 30, 20, 30, 40, 30, 40, 50, 40 }, drawn, 0f);
    }
}
