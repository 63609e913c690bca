package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * Display a colored circle.<br>
 * 
 * The radius and the color are read from the PointView styleable attributes.
 */
public class PointView extends View {
    /** Radius, in pixels */
    private int mPointRadius = 10;

    /** Color of the point */
    private int mPointColor = Color.BLACK;

    /** Paint used to draw */
    private Paint mPaint = null;

    public PointView(Context context) {
        this(context, null);
    }

    public PointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read before the paint is built because initPaint copies mPointColor; swapping
     * the two calls would always paint with the black default.
     */
    public PointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readStyleParameters(context, attrs);
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(mPointColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    private void readStyleParameters(Context context, AttributeSet attrs) {
        // Missing attributes fall back to 10 px and black.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PointView);
        try {
            mPointRadius = a.getDimensionPixelSize(R.styleable.PointView_pointRadius, 10);
            mPointColor = a.getColor(R.styleable.PointView_pointColor, Color.BLACK);
        } finally {
            // Recycled in finally so the array is released even if a read throws.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is the diameter, e.g. radius 10 gives 20 x 20; an UNSPECIFIED mode
        // keeps it.
        int mWidth = mPointRadius * 2;
        int mHeight = mPointRadius * 2;

        final int mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int mWidthSize = MeasureSpec.getSize(widthMeasureSpec);

        final int mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int mHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        // AT_MOST only shrinks: a 20 px diameter with a 15 px limit measures 15.
        if (mWidthMode == MeasureSpec.EXACTLY) {
            // Parent has told us how big to be. So be it.
            mWidth = mWidthSize;
        } else if (mWidthMode == MeasureSpec.AT_MOST) {
            // Parent has told us view is no bigger than size N.
            mWidth = Math.min(mWidth, mWidthSize);
        }

        if (mHeightMode == MeasureSpec.EXACTLY) {
            // Parent has told us how big to be. So be it.
            mHeight = mHeightSize;
        } else if (mHeightMode == MeasureSpec.AT_MOST) {
            // Parent has told us view is no bigger than size N.
            mHeight = Math.min(mHeight, mHeightSize);
        }

        // Re-measure
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Render the view.
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centred in the actual bounds, e.g. a width of 21 puts the centre at 10.
        // The radius is not reduced, so bounds smaller than the diameter clip the circle.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mPointRadius, mPaint);
    }
}
