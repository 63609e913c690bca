/*
 * Shows up to four image files as a tiled mosaic. setImagePaths replaces all child image views,
 * and onLayout splits this view's own width and height among them according to how many there are.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class MosaicView extends ViewGroup {
	private ImageView[] mImageViews;

	public MosaicView(Context context) {
		super(context);
	}

	public MosaicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MosaicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImagePaths(String... paths) {
		removeAllViews();
		// Paths beyond the fourth are ignored; with no paths the array is empty and onLayout
		// places nothing.
		mImageViews = new ImageView[Math.min(4, paths.length)];
		for (int i = 0; i < mImageViews.length; i++) {
			final ImageView iv = new ImageView(getContext());
			mImageViews[i] = iv;
			iv.setImageURI(Uri.fromFile(new File(paths[i])));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			addView(mImageViews[i]);
		}
		invalidate();
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child positions are relative to this view, so only the size matters, not l and t.
		final int w = r - l;
		final int h = b - t;
		if (mImageViews != null) {
			switch (mImageViews.length) {
			case 0:
				break;
			case 1:
				mImageViews[0].layout(0, 0, w, h);
				break;
			case 2:
				mImageViews[0].layout(0, 0, w / 2, h);
				mImageViews[1].layout(w / 2, 0, w, h);
				break;
			case 3:
				mImageViews[0].layout(0, 0, w / 2, h);
				mImageViews[1].layout(w / 2, 0, w, h / 2);
				mImageViews[2].layout(w / 2, h / 2, w, h);
				break;
			// Four images form a 2x2 grid placed top-left, top-right, bottom-right, then
			// bottom-left; for w=200 and h=100 each tile is 100x50.
			default:
				mImageViews[0].layout(0, 0, w / 2, h / 2);
				mImageViews[1].layout(w / 2, 0, w, h / 2);
				mImageViews[2].layout(w / 2, h / 2, w, h);
				mImageViews[3].layout(0, h / 2, w / 2, h);
				break;
			}
		}
	}
}
