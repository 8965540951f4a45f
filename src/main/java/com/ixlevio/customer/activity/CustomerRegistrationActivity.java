/*
 * First step of phone registration: btn_next checks that the phone field is filled and numeric,
 * then sends it to CheckRegisterPhone under id 0. That reply opens the security-code screen with
 * status "3" and the phone number. The security-info link fetches the "service" news list under id
 * 1 and opens its first item. The screen is kept on the screen manager's temporary list, which
 * backward clears.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomerRegistrationActivity extends BaseActivity {

	private WebService mWebService;
	private WebService mNewsManage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		// Registered as temporary so backward can close it through clearTempList.
		mScreenManager.addTempActivity(this);
		mWebService = new WebService(this, "UserManage");
		mNewsManage = new WebService(this, "NewsManage");
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.txt_security_info).setOnClickListener(this);
	}


	@Override
	public void onWebServiceCallBack(int id, Object result) throws JSONException {
		switch (id) {
		// Reply to CheckRegisterPhone; the phone is read again from the field when the reply
		// arrives.
		case 0:
			Intent intent = new Intent();
			intent.putExtra("status", "3");
			intent.putExtra("phone", ((EditText) findViewById(R.id.edt_phone))
					.getText().toString());
			forward(CustomerInputSecurityActivity.class, intent);
			break;
		case 1:
			JSONArray newsList = (JSONArray) result;
			// Only the first news item is opened; a null or empty list does nothing. This case
			// then runs into default, which only breaks.
			if (newsList != null && newsList.length() > 0) {
				String newsId = newsList.getJSONObject(0).getString("NewsId");
				String title = newsList.getJSONObject(0).getString("NewsTitle");
				Intent newsIntent = new Intent();
				newsIntent.putExtra("title", title);
				newsIntent.putExtra("newsId", newsId);
				forward(CustomerNewsActivity.class, newsIntent);
			}
		default:
			break;
		}
	}

	@Override
	public void backward() {
		mScreenManager.clearTempList();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_next:
			String phone = ((EditText) findViewById(R.id.edt_phone)).getText()
					.toString();
			// An empty field and a non-numeric one each show their own toast and send no request.
			if (StringUtils.isNull(phone)) {
				showToast(MessageFormat.format(
						getString(R.string.msg_err_empty), "手机号"));
				break;
			}
			if (!StringUtils.isInteger(phone)) {
				showToast(MessageFormat.format(
						getString(R.string.msg_err_not_exsist), "手机号"));
				break;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("strNewRegisterPhone", phone);
			mWebService.call(0, "CheckRegisterPhone", params);
			break;
		case R.id.txt_security_info:
			Map<String, String> newsParams = new HashMap<String, String>();
			newsParams.put("strNewsClass", "service");
			mNewsManage.call(1, "GetNewsList", newsParams);
			break;
		}
	}
}
