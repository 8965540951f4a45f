/*
 * Holds JSON result rows as the data of a list adapter, while subclasses build each row's view.
 * setRows replaces the whole list and tells attached views to redraw, and the getters index
 * straight into that list.
 */
package com.ixlevio.customer.activity;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以结果集的行（JSON）为数据的列表适配器，行的视图由各画面生成
 */
abstract class JsonListAdapter extends BaseAdapter {

	private List<JSONObject> mRows = new ArrayList<JSONObject>();

	/**
	 * 换成结果集的各行（null时清空）.
	 */
	void setRows(JSONArray rows) throws JSONException {
		mRows.clear();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			mRows.add(rows.getJSONObject(i));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as the item ID.
		return position;
	}
}
