/*
 * Process-wide singleton that tracks open activities: a stack of every pushed screen, a separate
 * list of screens that can be closed together, and one remembered activity. Only the creation of
 * the instance is synchronized.
 */
package com.ixlevio.customer.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 画面管理（活动栈、临时画面列表、上一个画面）
 */
public class ScreenManager {

	private static ScreenManager instance;

	// 活动栈
	private Stack<Activity> mActivityStack = new Stack<Activity>();

	// 临时画面列表（登录、注册等流程中的画面）
	private List<Activity> mTempList = new ArrayList<Activity>();

	// 要求登录的画面
	private Activity mLastActivity;

	private ScreenManager() {
	}

	public static synchronized ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/**
	 * 画面入栈.
	 */
	public void pushActivity(Activity activity) {
		mActivityStack.push(activity);
	}

	/**
	 * 画面已销毁，从栈和临时列表中移除.
	 */
	public void removeActivity(Activity activity) {
		// Removes the activity from both collections, so one listed in both is not kept after it
		// is destroyed.
		mActivityStack.remove(activity);
		mTempList.remove(activity);
	}

	/**
	 * 关闭一个画面.
	 */
	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			mActivityStack.remove(activity);
		}
	}

	/**
	 * 关闭所有画面.
	 */
	public void popAllActivity() {
		// Ends because popActivity removes each peeked activity from the stack.
		while (!mActivityStack.isEmpty()) {
			popActivity(mActivityStack.peek());
		}
	}

	public void addTempActivity(Activity activity) {
		mTempList.add(activity);
	}

	/**
	 * 关闭临时列表中的画面并清空.
	 */
	public void clearTempList() {
		for (Activity activity : mTempList) {
			// These activities stay on the stack until removeActivity is called for them.
			activity.finish();
		}
		mTempList.clear();
	}

	public void setLastActivity(Activity activity) {
		mLastActivity = activity;
	}

	public Activity getLastActivity() {
		return mLastActivity;
	}
}
