/*
 * Settings screen for the logged-in user: it shows the head portrait and bound phone, lists
 * support articles, and offers password change, phone change, portrait update and logout. The
 * support list comes from the NewsManage service under call id 0 and is sorted by NewsOrder before
 * rows are built. A new portrait picked in SelectModeFragment is uploaded through UserManage under
 * call id 1 and is drawn only once that call returns. Each article row opens the news screen for
 * its id.
 */
package com.ixlevio.customer.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.fragment.SelectModeFragment;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerSettingsActivity extends BaseActivity implements SelectModeFragment.IOnSelectModeDismissListner {
	private WebService mNewsManage;
	private List<JSONObject> mNewsList;
	private WebService mUserManage;
	/**
	 * Holds the picked portrait between the upload and its reply, since the reply's result is not
	 * used to draw it.
	 */
	private Bitmap mHeadPortraitBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mNewsManage = new WebService(this, "NewsManage");
		mUserManage = new WebService(this, "UserManage");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_head_portrait).setOnClickListener(this);
		findViewById(R.id.btn_password).setOnClickListener(this);
		findViewById(R.id.btn_phone).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		
		String headPortrait = getIntent().getStringExtra("HeadPortrait");
		// Without a URL extra the image view keeps its layout default.
		if(!StringUtils.isNull(headPortrait)){
			setImageFromUrl(headPortrait, R.id.iv_head_portrait);
		}

		String bindingPhone = "";
		// The phone line stays empty when no login phone is stored.
		if (!StringUtils.isNull(getLoginPhone())) {
			bindingPhone = "已绑定" + getLoginPhone();
		}
		((TextView) findViewById(R.id.txt_phone)).setText(bindingPhone);

		search(0);
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			switch (id) {
			case 0:
				JSONArray dataArray = (JSONArray) result;
				// An empty or missing reply leaves mNewsList null and builds no rows.
				if (dataArray != null && dataArray.length() > 0) {
					List<JSONObject> dataList = new ArrayList<JSONObject>();
					for (int i = 0; i < dataArray.length(); i++) {
						dataList.add(dataArray.getJSONObject(i));
					}
					Collections.sort(dataList, new SortShowOrder("NewsOrder"));
					mNewsList = dataList;

					initSupport();
				}
				break;
			case 1:
				((ImageView) findViewById(R.id.iv_head_portrait)).setImageBitmap(mHeadPortraitBitmap);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * The id is passed through as the call id, so search(0) lands in case 0 of the callback.
	 */
	private void search(int id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("strNewsClass", "support");
		mNewsManage.call(id, "GetNewsList", params);
	}

	/**
	 * Each article adds a weighted row followed by a divider, so n articles add n rows and n
	 * dividers, one of them after the last row. Rows are appended to whatever lst_support already
	 * holds.
	 */
	private void initSupport() {
		try {
			LinearLayout lstSupport = (LinearLayout) findViewById(R.id.lst_support);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			for (JSONObject news : mNewsList) {
				// Title and id are copied to final locals so each row's click listener keeps its
				// own pair.
				final String newsTitle = news.getString("NewsTitle");
				final String newsId = news.getString("NewsId");
				LinearLayout newsItem = new LinearLayout(this);
				LinearLayout.inflate(this, R.layout.item_settings, newsItem);
				newsItem.setLayoutParams(layoutParams);
				((TextView) newsItem.findViewById(R.id.txt_support_name)).setText(newsTitle);
				newsItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("title", newsTitle);
						intent.putExtra("newsId", newsId);
						forward(CustomerNewsActivity.class, intent);
					}
				});
				lstSupport.addView(newsItem);
				
				View view = new View(this);
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.divider_line)));
				view.setBackgroundColor(getResources().getColor(R.color.bg_divider_line_minus));
				lstSupport.addView(view);
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	@Override
	public void onSelectModeDismiss(Bitmap bitmap, int flag) {
		// The bitmap is uploaded as Base64 of the bytes from bitmap2Bytes, together with the user
		// id and a log entry from getLogInfo.
		mHeadPortraitBitmap = bitmap;
		Map<String, String> params = new HashMap<String, String>();
		params.put("strUserId", getLoginUserId());
		params.put("strHeadPortrait", Base64.encodeToString(StringUtils.bitmap2Bytes(bitmap), Base64.DEFAULT));
		params.put("strLoginfo", getLogInfo("设置"));
		mUserManage.call(1, "UpdatePortrait", params);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.btn_return:
			backward();
			break;

		case R.id.btn_head_portrait:
			// The fragment reports back through onSelectModeDismiss because this activity passes
			// itself as the listener.
			SelectModeFragment fragment = new SelectModeFragment(getLoginPhone(), 0, "HeadPortrait_", this);
			fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			fragment.show(getFragmentManager(), "dialog");
			break;

		case R.id.btn_password:
			forward(CustomerChangePassActivity.class);
			break;

		case R.id.btn_phone:
			forward(CustomerSecurityWithPhoneActivity.class);
			break;

		case R.id.btn_logout:
			// Logout clears the login flag and drops the stored user info and password before
			// opening the logged-out screen with "pre" set to "1".
			putSharedPreferences("login_flg", "0");
			removeSharedPreferences("user_info");
			removeSharedPreferences("password");
			
            Intent intent = new Intent();
            intent.putExtra("pre", "1");
			forward(CustomerNoLoggedActivity.class, intent);
			break;

		default:
			break;
		}
	}
}
