package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

/**
 * Image button that can draw a rounded badge, with optional text, from the centre of its drawable
 * towards the lower right. Nothing is drawn without a drawable or before showBadge().
 */
public class BadgeImageButton extends AppCompatImageButton {

	private static final int MIN_TEXT_SIZE = 8;

	private Paint mBadgePaint;
	private Paint mTextPaint;

	private int mBadgeColor = Color.RED;

	private String mBadgeText;

	private boolean mShowBadge;
	private int mBadgePadding;
	private RectF mBadgeBounds = new RectF();
	private Rect mTextBounds = new Rect();
	private float mRadius;
	private int mTextPadding;
	private int mTextSize;

	public BadgeImageButton(final Context context) {
		super(context);
		init(context);
	}

	public BadgeImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BadgeImageButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(final Context context) {
		mBadgePadding = (int) UIUtils.dpToPixel(context, 2);
		mRadius = UIUtils.dpToPixel(context, 3);
		mTextPadding = (int) UIUtils.dpToPixel(context, 10);

		mBadgePaint = new Paint();
		mBadgePaint.setAntiAlias(true);
		mBadgePaint.setColor(mBadgeColor);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
	}

	public void hideBadge() {
		mShowBadge = false;
		invalidate();
	}

	public void showBadge() {
		mShowBadge = true;
		invalidate();
	}

	public void setBadgeText(final String badgeText) {
		mBadgeText = badgeText;
		// -1 clears the cached size so adaptTextSize measures the new text on the next draw.
		mTextSize = -1;
		invalidate();
	}

	public void setBadgeColor(final int color) {
		mBadgeColor = color;
		mBadgePaint.setColor(mBadgeColor);
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (!mShowBadge) {
			return;
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {

			final Rect bounds = drawable.getBounds();
			final int w = bounds.width();
			final int h = bounds.height();
			final int cw = getWidth();
			final int ch = getHeight();
			// Offset of a centred drawable, assuming its bounds start at 0. For example, a 100px
			// view and a 60px drawable give 20.
			final int cpl = (cw - bounds.right) / 2;
			final int cpt = (ch - bounds.bottom) / 2;

			// The badge starts at the drawable's centre and is a full width by 0.55 of a height.
			// With the numbers above, left=50, top=50, right=110 and bottom=83, so right is
			// clamped.
			int left = cpl + (bounds.width() / 2);
			int top = cpt + (bounds.height() / 2);
			int right = left + w;
			int bottom = (int) (top + (h * 0.55));

			if (right >= cw) { // IF out of screen
				right = cw - mBadgePadding;
			}

			if (bottom >= ch) { // IF out of screen
				bottom = ch - mBadgePadding;
			}

			mBadgeBounds.set(left, top, right, bottom);

			canvas.drawRoundRect(mBadgeBounds, mRadius, mRadius, mBadgePaint);

			if (!TextUtils.isEmpty(mBadgeText)) {
				mTextPaint.setTextAlign(Paint.Align.CENTER);

				float availableTextWith = mBadgeBounds.width() - mTextPadding;
				float availableTextHeight = mBadgeBounds.height() - mTextPadding;

				// Change text size if needed to fit on available width & height
				adaptTextSize(availableTextWith, availableTextHeight);

				// The y value is a baseline. mTextBounds.top is negative, so subtracting it and
				// half the height centres the measured text box on the badge.
				canvas.drawText(
					mBadgeText,
					mBadgeBounds.centerX(),
					(mBadgeBounds.centerY()) - mTextBounds.top - (mTextBounds.height() / 2), // Center text vertically from bounds top and height
					mTextPaint);
			} // IF Text not empty
		} // IF Drawable is not null
	}

	/**
	 * Grows the size from MIN_TEXT_SIZE, one step at a time, until the text's height or width
	 * reaches the limit. The size that reaches it is kept, so the text can touch the limit. If
	 * either limit is 0 or less, the size stays 8.
	 */
	private void adaptTextSize(final float maxWidth, final float maxHeight) {

		// Simple cache to avoid computing new font size
		if (mTextSize > 0) {
			// The cached path keeps mTextBounds from the last measurement, which onDraw uses for
			// centring. Only setBadgeText clears the cache, so a resized badge keeps the old size.
			mTextPaint.setTextSize(mTextSize);
			return;
		}

		boolean textInBounds = false;
		int currentTextSize = MIN_TEXT_SIZE;
		int currentTextWith;
		int currentTextHeight;

		// Search the maximum text size fitting on given width
		while (!textInBounds) { // FOR Each text size

			// Keep record of tested text size
			mTextSize = currentTextSize;

			// Update paint size to compute text bounds
			mTextPaint.setTextSize(mTextSize);
			mTextPaint.getTextBounds(mBadgeText, 0, mBadgeText.length(), mTextBounds);

			// Store current bounds
			currentTextHeight = mTextBounds.height();
			currentTextWith = mTextBounds.width();

			// IF We reach max limit
			if (currentTextHeight >= maxHeight || currentTextWith >= maxWidth) {
				textInBounds = true;
			} // IF out of bounds

			currentTextSize++;

		} // FOR each text size
	}
}
