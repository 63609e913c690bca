/*
 * Paints a band rotated 45 degrees around a point in the upper-right quarter of the canvas clip
 * bounds, with a message centred on the band. Colours, band width and message come from build or
 * the setters. On each draw the clip bounds are read, the text size is obtained from
 * adaptTextSize, a rectangular path is built and the canvas is rotated before the fill and the
 * text are drawn. The text size and its measured bounds are computed on the first draw only and
 * reused afterwards, so later changes to the message or the bounds do not resize the text.
 */
package com.ixlalor.mobile.android.sharebox.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BannerShape extends Drawable {

    private static final String TAG = BannerShape.class.getName();

    private final double SQRT_2 = Math.sqrt(2);

    /**
     * Band thickness in pixels; the default applies when setBannerWidth is never called.
     */
    private int bannerWidth = 45;
    /**
     * Cached text size; 0 means it has not been measured yet.
     */
    private int adaptTextSize;
    private String msg;

    private Paint paintFill;
    private Paint paintText;
    private final Path path;
    private final Paint paintDebug;
    private Rect bounds = new Rect();
    /**
     * Filled only while the size is measured; draw reuses it to centre the text.
     */
    private final Rect textBounds;

    public BannerShape() {
        buildPaintFill();
        buildPaintText();
        this.textBounds = new Rect();
        this.path = new Path();
        this.paintDebug = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintDebug.setStyle(Style.STROKE);
        this.paintDebug.setColor(Color.RED);
    }

    public static BannerShape build(int fillColor, int textColor, int bannerWidth, String msg) {
        final BannerShape instance = new BannerShape();
        instance.setFillColor(fillColor);
        instance.setTextColor(textColor);
        instance.setBannerWidth(bannerWidth);
        instance.setMessage(msg);
        return instance;
    }

    private void buildPaintFill() {
        this.paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintFill.setStyle(Style.FILL);
        this.paintFill.setColor(Color.BLACK);
    }

    private void buildPaintText() {
        this.paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paintText.setStyle(Style.FILL);
        this.paintText.setColor(Color.WHITE);
        this.paintText.setTextSize(20);
        this.paintText.setShadowLayer(4, 2, 2, Color.BLACK);
    }

    public void setFillColor(int color) {
        this.paintFill.setColor(color);
    }

    public void setBannerWidth(int bannerWidth) {
        this.bannerWidth = bannerWidth;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public void setTextColor(int color) {
        this.paintText.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.getClipBounds(bounds);

        // Integer division happens before the float conversion. For 200x200 bounds: hW = 100, hH =
        // 100, y = 50 and x = 150.
        final float hW = bounds.width() / 2;
        final float hH = bounds.height() / 2;

        // With hW = 100 and bannerWidth = 45, the text must fit a 70 x 31 pixel frame.
        adaptTextSize((int) (hW * 0.7), (int) (bannerWidth * 0.7));

        final float y = hH / 2;
        final float x = hW / 2 + hW;
        // 45 / 2 is integer division, so hBW = 22. The band spans y - bannerWidth to y, so its
        // middle is about y - hBW.
        final float hBW = bannerWidth / 2;
        final float diagonal = (float) (bannerWidth * SQRT_2);

        this.path.reset();
        // With the example numbers the rectangle runs from x of about 36.4 to 263.6 and from y = 5
        // to 50. Extending it by the diagonal on each side keeps the rotated band reaching past
        // the corner.
        this.path.moveTo(hW - diagonal, y - bannerWidth);
        this.path.lineTo(hW - diagonal, y);
        this.path.lineTo(hW + hW + diagonal, y);
        this.path.lineTo(hW + hW + diagonal, y - bannerWidth);
        this.path.lineTo(hW - diagonal, y - bannerWidth);

        // Rotates around (x, y), the right end of the band's lower edge before rotation.
        canvas.rotate(45, x, y);
        canvas.drawPath(this.path, this.paintFill);
        // Subtracting the text bounds' centre places the middle of the measured text on (x, y -
        // hBW). The message must be set before the first draw because measurement calls
        // msg.length().
        canvas.drawText(msg, x - textBounds.centerX(), y - hBW - textBounds.centerY(), this.paintText);
    }

    private void adaptTextSize(float frameWidth, int frameHeight) {
        int adjust = 10;

        // Once a size has been cached, measurement is skipped and textBounds keeps the bounds from
        // the first measurement.
        if (this.adaptTextSize > 0) {
            adjust = this.adaptTextSize;
            this.paintText.setTextSize(adjust);
            return;
        }

        int height = 0;
        int width = 0;
        boolean ok = false;
        // Grows the size by 1 from 10 and stops at the first size whose text height reaches
        // frameHeight or whose width reaches frameWidth. That size is kept, so the text can
        // slightly exceed the frame.
        while (!ok) {
            this.adaptTextSize = adjust;
            this.paintText.setTextSize(this.adaptTextSize);
            this.paintText.getTextBounds(msg, 0, msg.length(), textBounds);
            height = textBounds.height();
            width = textBounds.width();

            if (height >= frameHeight || width >= frameWidth) {
                ok = true;
            }
            adjust++;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Nothing to do
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Nothing to do
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever colours are set; alpha and colour filters are ignored.
        return PixelFormat.TRANSLUCENT;
    }

}
