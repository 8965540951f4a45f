/*
 * Lets the user choose a search word and returns it to the caller as the activity result. onCreate
 * shows stored recent searches in a list and asks the ProductManage service for hot words, which
 * the callback puts in a grid. The search icon, the Enter key and taps on a recent or hot word all
 * go through setSearchWord. setSearchWord records a non-empty word, sets the result and closes the
 * screen.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.baidu.mapapi.SDKInitializer;
import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class CustomerSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private GridView mGridHotSearch;
	private List<String> mLatestSearchList;
	private List<String> mHotSearchList;
	private ListView mLstLatestSearch;
	private WebService mWebService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplication());
		setContentView(R.layout.activity_search);

		mWebService = new WebService(this, "ProductManage");

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.iv_search).setOnClickListener(this);

		mLstLatestSearch = (ListView) findViewById(R.id.lst_latest);
		mLstLatestSearch.setOnItemClickListener(this);

		mLatestSearchList = getLatestSearch();
		// The recent list gets an adapter only when stored words exist; otherwise it stays empty
		// and raises no item clicks.
		if (mLatestSearchList != null && !mLatestSearchList.isEmpty()) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_latest_search, mLatestSearchList);
			mLstLatestSearch.setAdapter(adapter);
		}

		mGridHotSearch = (GridView) findViewById(R.id.grd_hot);
		mGridHotSearch.setOnItemClickListener(this);
		mWebService.call(0, "GetSearchWordList", new HashMap<String, String>());
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			JSONArray dataArray = (JSONArray) result;
			// An empty or missing reply leaves mHotSearchList null and the grid without an
			// adapter, so no hot-word click can index into it.
			if (dataArray != null && dataArray.length() > 0) {
				List<String> dataList = new ArrayList<String>();
				for (int i = 0; i < dataArray.length(); i++) {
					dataList.add(dataArray.getJSONObject(i).getString("SearchWord"));
				}
				switch (id) {
				case 0:
					mHotSearchList = dataList;

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_hot_search, mHotSearchList);
					mGridHotSearch.setAdapter(adapter);
					
					break;

				default:
					break;
				}
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * Null or empty words become "" and are not saved to recent searches. The caller still gets
	 * RESULT_OK, so cancel returns an empty word rather than a canceled result.
	 */
	private void setSearchWord(String searchWord) {
		if (!StringUtils.isNull(searchWord)) {
			addLatestSearch(searchWord);
		} else {
			searchWord = "";
		}
		Intent intent = new Intent();
		intent.putExtra("search_word", searchWord);
		setResult(RESULT_OK, intent);
		backward();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_cancel:
			setSearchWord("");
			break;
		case R.id.iv_search:
			String searchWord = ((EditText) findViewById(R.id.edt_search)).getText().toString();

			setSearchWord(searchWord);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lst_latest:
			// position indexes the same list that backs the adapter.
			setSearchWord(mLatestSearchList.get(position));
			break;

		case R.id.grd_hot:
			setSearchWord(mHotSearchList.get(position));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Enter submits and is consumed; the matching key-up and all other
		// keys go on to the default handling.
		if (KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN) {
			String searchWord = ((EditText) findViewById(R.id.edt_search)).getText().toString();

			setSearchWord(searchWord);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
