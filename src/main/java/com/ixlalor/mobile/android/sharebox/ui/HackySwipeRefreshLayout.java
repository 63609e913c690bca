/*
 * Tells the pull-to-refresh gesture whether content can still scroll up, using the list given to
 * setView or, when none is set, the SwipeRefreshLayout default.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that checks scroll state on a given list view.
 */
public class HackySwipeRefreshLayout extends SwipeRefreshLayout {
	private AbsListView view;

	public HackySwipeRefreshLayout(final Context context) {
		super(context);
	}

	public HackySwipeRefreshLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setView(final AbsListView view) {
		this.view = view;
	}

	@Override
	public boolean canChildScrollUp() {
		if (view != null) {
			// True only if the list has children and either its first visible item is past
			// position 0 or the first child sits partly above the top edge, so an empty list never
			// blocks the refresh.
			return view.getChildCount() > 0
					&& (view.getFirstVisiblePosition() > 0 || view.getChildAt(0).getTop() < 0);
		} else {
			return super.canChildScrollUp();
		}
	}

}
