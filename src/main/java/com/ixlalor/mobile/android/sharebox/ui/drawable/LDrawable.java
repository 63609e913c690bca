/*
 * Draws an L-shaped stroke: a vertical segment from the top-centre down to the centre of the
 * bounds, and a horizontal segment from the centre to the right edge. The stroke colour and width
 * are fixed by the constructor. Alpha and colour filters are ignored, and the drawable reports
 * itself as translucent.
 */
package com.ixlalor.mobile.android.sharebox.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

/**
 * Draws an L icon.
 */
public class LDrawable extends Drawable {

    private static final boolean DEBUG = false;

    private static final String TAG = LDrawable.class.getName();

    private Paint mPaint;

    /**
     * drawLines reads four floats per segment (x0, y0, x1, y1), so eight floats give the two
     * strokes.
     */
    private float[] mPoints = new float[8];

    public LDrawable(int color, int width) {
        buildPaint(color, width);
    }

    private void buildPaint(int color, int width) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Logs the bounds on every draw.
        ShareBoxLogger.d(this, "LDrawable: " + bounds);
        final int centerX = bounds.centerX();
        final int centerY = bounds.centerY();

        // L
        mPoints[0] = centerX;
        // With bounds 0,0,40,40 this draws (20,0)-(20,20) and (20,20)-(40,20).
        mPoints[1] = bounds.top;

        mPoints[2] = centerX;
        mPoints[3] = centerY;

        // The centre is repeated as the second segment's start because drawLines draws separate
        // segments, not a connected path.
        mPoints[4] = centerX;
        mPoints[5] = centerY;

        // Uses the right edge, so the horizontal stroke ends at the drawable's boundary, and with
        // a thick stroke it can extend past it.
        mPoints[6] = bounds.right;
        mPoints[7] = centerY;

        canvas.drawLines(mPoints, mPaint);
    }

    /*
     * (non-Javadoc)
     * @see android.graphics.drawable.Drawable#setAlpha(int)
     */
    @Override
    public void setAlpha(int alpha) {
        // Nothing to do
    }

    /*
     * (non-Javadoc)
     * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
        // Nothing to do
    }

    /*
     * (non-Javadoc)
     * @see android.graphics.drawable.Drawable#getOpacity()
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
