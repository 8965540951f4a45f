/*
 * List view that installs its own end-of-list scroll listener at construction and exposes two
 * calls: one sets the listener, and onRefreshComplete allows the next notification.
 */
package com.ixlevio.customer.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 滚动到最后一项时通知监听者（加载更多）的ListView
 * 
 * 通知一次后，onRefreshComplete()之前不再通知。
 */
public class PullToRefreshListView extends ListView {
	private final LastItemScrollListener mScrollListener = new LastItemScrollListener();

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A later setOnScrollListener call would replace this listener and stop the notifications.
		setOnScrollListener(mScrollListener);
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mScrollListener.setListener(listener);
	}

	/**
	 * 加载结束：页脚回到“更多”，允许再次通知
	 */
	public void onRefreshComplete() {
		mScrollListener.rearm();
	}
}
