package com.ixlalor.mobile.android.sharebox.ui;

import com.jess.ui.TwoWayAbsListView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses the image loader while a TwoWay grid is scrolled or flung. Every event is also passed on
 * to an optional listener.
 */
public class PauseTwoWayGridOnScrollListener implements TwoWayAbsListView.OnScrollListener {

	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private final TwoWayAbsListView.OnScrollListener externalListener;
	/**
	 * Must not be null; every scroll state change calls it.
	 */
	private ImageLoader imageLoader;

	/**
	 * Constructor
	 * 
	 * @param imageLoader
	 *            {@linkplain ImageLoader} instance for controlling
	 * @param pauseOnScroll
	 *            Whether {@linkplain ImageLoader#pause() pause ImageLoader} during touch scrolling
	 * @param pauseOnFling
	 *            Whether {@linkplain ImageLoader#pause() pause ImageLoader} during fling
	 */
	public PauseTwoWayGridOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
		this(imageLoader, pauseOnScroll, pauseOnFling, null);
	}

	/**
	 * Constructor
	 * 
	 * @param imageLoader
	 *            {@linkplain ImageLoader} instance for controlling
	 * @param pauseOnScroll
	 *            Whether {@linkplain ImageLoader#pause() pause ImageLoader} during touch scrolling
	 * @param pauseOnFling
	 *            Whether {@linkplain ImageLoader#pause() pause ImageLoader} during fling
	 * @param customListener
	 *            Your custom {@link TwoWayAbsListView.OnScrollListener} for
	 *            {@linkplain TwoWayAbsListView list view} which
	 *            also should listen to scroll events
	 */
	public PauseTwoWayGridOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
			TwoWayAbsListView.OnScrollListener customListener) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
		externalListener = customListener;
	}

	@Override
	public void onScrollStateChanged(TwoWayAbsListView twoWayAbsListView, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			// Idle always resumes, even if neither flag made the loader pause.
			imageLoader.resume();
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll) {
				imageLoader.pause();
			}
			break;
		case SCROLL_STATE_FLING:
			if (pauseOnFling) {
				imageLoader.pause();
			}
			break;
		}
		// Forwarded after the loader has been paused or resumed, for every state, including ones
		// the switch ignores.
		if (externalListener != null) {
			externalListener.onScrollStateChanged(twoWayAbsListView, scrollState);
		}
	}

	@Override
	public void onScroll(TwoWayAbsListView twoWayAbsListView, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Scroll position changes are only forwarded; they never affect the loader.
		if (externalListener != null) {
			externalListener.onScroll(twoWayAbsListView, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
