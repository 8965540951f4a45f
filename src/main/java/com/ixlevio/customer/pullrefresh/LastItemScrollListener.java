/*
 * Watches list scrolling and calls onLastItemVisible once when the last data row comes into view,
 * not counting header and footer views. That call disarms the listener until rearm, which also
 * passes onRefreshComplete on to the listener.
 */
package com.ixlevio.customer.pullrefresh;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 最后一项（不含页脚）进入视野时通知一次监听者，rearm()后可再次通知
 */
class LastItemScrollListener implements AbsListView.OnScrollListener {
	private OnLastItemVisibleListener mListener;
	private boolean mArmed = true;
	private boolean mLastVisible;
	private int mLastCount;

	void setListener(OnLastItemVisibleListener listener) {
		mListener = listener;
	}

	void rearm() {
		mArmed = true;
		if (mListener != null) {
			mListener.onRefreshComplete();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int headers = 0;
		int footers = 0;
		if (view instanceof ListView) {
			headers = ((ListView) view).getHeaderViewsCount();
			footers = ((ListView) view).getFooterViewsCount();
		}
		// Counts data rows only; with 0 data rows nothing counts as visible.
		int count = totalItemCount - headers - footers;
		boolean visible = count > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - footers;
		// 刚进入视野，或行数变化后仍在视野内
		boolean arrived = visible && (!mLastVisible || count != mLastCount);
		// Because visibility and count are remembered, a row that is still showing after more
		// scrolling fires nothing, but a list that grew while its end stayed in view fires again
		// if armed.
		mLastVisible = visible;
		mLastCount = count;
		if (arrived && mArmed && mListener != null) {
			mArmed = false;
			mListener.onLastItemVisible();
		}
	}
}
