/*
 * Callbacks for reaching the end of a list and for the end of loading.
 */
package com.ixlevio.customer.pullrefresh;

/**
 * 列表最后一项进入视野的监听（用于加载更多）
 */
public interface OnLastItemVisibleListener {
	void onLastItemVisible();

	/** 加载结束（onRefreshComplete），可再次通知 */
	void onRefreshComplete();
}
