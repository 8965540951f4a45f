/*
 * Orders JSON objects ascending by an integer field, ShowOrder unless another key is given; a
 * missing field counts as 0, and e.g. 3 against 5 yields -2, so 3 comes first.
 */
package com.ixlevio.customer.activity;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * 按显示顺序（整数）升序排序
 */
public class SortShowOrder implements Comparator<JSONObject> {

	private String mKey;

	public SortShowOrder() {
		this("ShowOrder");
	}

	public SortShowOrder(String key) {
		mKey = key;
	}

	@Override
	public int compare(JSONObject lhs, JSONObject rhs) {
		return lhs.optInt(mKey) - rhs.optInt(mKey);
	}
}
