/*
 * Red rounded badge with small white centered text. It puts itself over the top end corner of a
 * target view by swapping the target in its parent for a FrameLayout that holds both.
 */
package com.ixlevio.customer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标
 * 
 * 在目标控件右上角显示红底白字的数字。目标控件被放入一个FrameLayout（占用目标原来的位置和布局参数），
 * 角标作为其第二个子控件叠在上面。
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);

		float density = getResources().getDisplayMetrics().density;
		// Sizes are given in dp and converted to pixels; e.g. at density 2 the side padding is 8px
		// and the minimum size is 32px.
		int padding = (int) (4 * density);
		setPadding(padding, 0, padding, 0);
		setMinWidth((int) (16 * density));
		setMinHeight((int) (16 * density));
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setTextColor(Color.WHITE);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(8 * density);
		setBackground(background);

		attach(context, target);
	}

	/**
	 * 用FrameLayout替换目标控件，并把目标和角标放进去
	 */
	private void attach(Context context, View target) {
		// A target that is not in a ViewGroup is left alone, and the badge is not attached
		// anywhere.
		if (!(target.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);

		FrameLayout container = new FrameLayout(context);
		// The target fills the container, so the container takes over the size the target had.
		container.addView(target, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.END));
		// Reinserting at the same index with the target's old layout params keeps the container
		// where the target sat in its parent's layout.
		parent.addView(container, index, params);
	}
}
