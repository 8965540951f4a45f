package com.ixlevio.customer.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * 带分组标题的适配器：相邻且分组ID相同的项目为一组
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	/** 项目所属分组的ID */
	long getHeaderId(int position);

	/** 项目所属分组的标题视图 */
	View getHeaderView(int position, View convertView, ViewGroup parent);
}
