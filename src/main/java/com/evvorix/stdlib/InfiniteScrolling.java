/*
 * Watches a grid's scrolling and fires onLastItemReached when the user scrolls down to within a
 * threshold of the end while the list is moving. Every scroll callback is first forwarded to the
 * optional listener, then the direction is worked out from the grid's first visible position. A
 * loading flag set on each trigger blocks further triggers until stopLoadingAnimation clears it,
 * so the caller must call that after every load or no later load is requested.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class InfiniteScrolling implements AbsListView.OnScrollListener {
	private static final String TAG = "InfiniteScrolling";

	public interface InfiniteScrollingListener {
		public void onLastItemReached();

		public void onScrollStateChanged(AbsListView view, int scrollState);

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount);
	}

	private InfiniteScrollingListener mInfiniteScrollingListener;

	/** Value used to determinate when the loading animation must appear*/
	private int mThreshold = 0;
	/**
	 * Set when a load is requested and cleared only by stopLoadingAnimation; while true,
	 * onLastItemReached is not fired again.
	 */
	private boolean mLoading = false;
	/**
	 * Last state passed to onScrollStateChanged; it starts at 0, the value of SCROLL_STATE_IDLE,
	 * so nothing is triggered before the first state change arrives.
	 */
	private int mScrollState;

	/** Attributes to determine the scrolling direction */
	private boolean mIsScrollingUp = false;
	/**
	 * First visible position seen on the previous onScroll call, compared with the current one to
	 * find the direction.
	 */
	private int mLastFirstVisibleItem = 0;
	private HeaderGridView mGridView;

	protected Context mContext;

	public InfiniteScrolling(HeaderGridView gridView, Context context,
			int threshold) {
		mGridView = gridView;
		mContext = context;
		mThreshold = threshold;

		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		RelativeLayout rl = new RelativeLayout(mContext);
		rl.setLayoutParams(layoutParams);

		rl.setGravity(Gravity.CENTER);

		ProgressBar progressBar = new ProgressBar(mContext);
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		progressBar.setLayoutParams(layoutParams);

		rl.addView(progressBar);
	}

	public void setInfiniteScrollingListener(
			InfiniteScrollingListener eventListener) {
		mInfiniteScrollingListener = eventListener;
	}

	/**
	 * On Scroll State changed
	 * @param view
	 * @param scrollState
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;

		if (mInfiniteScrollingListener != null) {
			mInfiniteScrollingListener.onScrollStateChanged(view, scrollState);
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mInfiniteScrollingListener != null) {
			mInfiniteScrollingListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}

		/* Determinate the scroll direction */
		int currentFirstVisibleItem = mGridView.getFirstVisiblePosition();

		// An unchanged first position counts as scrolling down, so repeated callbacks at the same
		// place can still trigger a load.
		if (currentFirstVisibleItem >= mLastFirstVisibleItem) {
			mIsScrollingUp = false;
		} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
			mIsScrollingUp = true;
		}
		mLastFirstVisibleItem = currentFirstVisibleItem;

		/* check the current state */
		boolean isLastItem = (totalItemCount - visibleItemCount <= firstVisibleItem
				+ mThreshold);
		// isLastItem holds once no more than mThreshold items lie beyond the visible ones; e.g.
		// total 50, visible 10, threshold 5: it turns true when firstVisibleItem reaches 35, since
		// 50 - 10 <= 35 + 5.
		boolean isConditionsToRefresh = (isLastItem && !mLoading
				&& mScrollState != SCROLL_STATE_IDLE && !mIsScrollingUp);

		if (isConditionsToRefresh) {
			/* this is the event, executed if all the conditions are true. */
			mLoading = true;

			if (mInfiniteScrollingListener != null) {
				mInfiniteScrollingListener.onLastItemReached();
			}
		}
	}

	/**
	 * Must be invoked when the loading animation must stop
	 */
	public void stopLoadingAnimation() {

		/* set up the values */
		mLoading = false;
	}
}
