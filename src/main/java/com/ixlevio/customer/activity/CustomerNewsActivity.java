/*
 * Shows one news item in a WebView. onCreate sets the page title from the title extra, sizes the
 * WebView for the screen and calls GetDetailNews with id 0 for the newsId extra. The first row of
 * the answer fills the HTML content, title and time in onWebServiceCallBack.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerNewsActivity extends BaseActivity {
	private WebService mWebService;
	private WebView mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		mWebService = new WebService(this, "NewsManage");
		findViewById(R.id.btn_return).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_page_title)).setText(getIntent().getStringExtra("title"));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mContent = (WebView) findViewById(R.id.wv_message);
		mContent.clearCache(true);
		// The initial scale is a percentage taken from the screen width: a 1080-pixel screen gives
		// (1080 - 40) * 100 / 480 = 216 with integer division.
		mContent.setInitialScale(((dm.widthPixels - 40) * 100 / 480));
		mContent.setVerticalScrollBarEnabled(false);
		search(0);
	}

	private Map<String, String> makeSearchParams() {
		Intent intent = getIntent();
		Map<String, String> param = new HashMap<String, String>();
		param.put("strNewsId", intent.getStringExtra("newsId"));
		return param;
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			JSONArray dataArray = (JSONArray) result;
			// A null or empty answer returns without touching the views.
			if (dataArray == null || dataArray.length() <= 0) {
				return;
			}
			JSONObject data = dataArray.getJSONObject(0);
			switch (id) {
			case 0:
				String contentText = data.getString("NewsContent");
				// The news body is HTML text, loaded with no base URL.
				mContent.loadDataWithBaseURL(null, contentText, "text/html", "UTF-8", null);
				((TextView) findViewById(R.id.txt_title)).setText(data.getString("NewsTitle"));
				((TextView) findViewById(R.id.txt_time)).setText(data.getString("CreateTime"));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	private void search(int id) {
		mWebService.call(id, "GetDetailNews", makeSearchParams());
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_return:
			break;
		}
		// Every click, on the return button or any other view, ends in backward.
		backward();
	}
}
