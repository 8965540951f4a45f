/*
 * Login screen. It checks the phone and password, calls GetUserInfo, and on a non-empty reply
 * stores the session in preferences. It saves the login flag, user id, registered phone, typed
 * password and full user JSON. It then opens the activity ScreenManager recorded as last, or
 * CustomerMineActivity when none is set, and clears that record and the temp list. An empty reply
 * shows a user-not-found toast. Forgot password starts the phone-input flow with status "1".
 */
package com.ixlevio.customer.activity;

import android.app.Activity;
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

/**
 * 登录画面
 */
public class CustomerLoginActivity extends BaseActivity {

	// 用户管理
	private WebService mWebService;

	/**
	 * 初始化.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mScreenManager.addTempActivity(this);
		// 用户管理
		mWebService = new WebService(this, "UserManage");

		// 设置共通监听
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_forget_pass).setOnClickListener(this);
	}

	/**
	 * webApi异步回调.
	 * 
	 * @param result
	 *            : json结果集.
	 * @throws JSONException 
	 */
	@Override
	public void onWebServiceCallBack(int requestCode, Object result) throws JSONException {
		
			// requestCode is not checked, since GetUserInfo with code 0 is this screen's only
			// call.
			JSONArray array = (JSONArray) result;
			if (array.length()>0) {
				putSharedPreferences("login_flg","1");
				putSharedPreferences("user_id", array.getJSONObject(0).getString("UserId"));
				putSharedPreferences("phone", array.getJSONObject(0).getString("RegisterPhone"));
				// The stored password is the one typed in the field, not a value from the server.
				putSharedPreferences("password", ((EditText) findViewById(R.id.edt_pass)).getText().toString());
				putSharedPreferences("user_info", array.getJSONObject(0).toString());
				// The recorded last activity is used only to open its class again.
				Activity activity = mScreenManager.getLastActivity();
				if(activity==null){
					forward(CustomerMineActivity.class);
				}else{
					forward(activity.getClass());
				}
				// The record is reset so a later login does not return to the same screen.
				mScreenManager.setLastActivity(null);
				mScreenManager.clearTempList();
			} else {
				showToast(MessageFormat.format(getString(R.string.msg_err_not_exsist), "用户"));
			}		
	}
		
	/**
	 * 共通的点击事件.
	 * 
	 * @param v
	 *            : 事件View.
	 */
	public void onClick(View v) {
        Intent intent ;
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_forget_pass:
			intent = new Intent();
			// Status "1" selects the forgotten-password branch in the phone and security screens.
			intent.putExtra("status", "1");
			forward(CustomerInputPhoneActivity.class, intent);
			break;
		case R.id.btn_login:
			String phone = ((EditText) findViewById(R.id.edt_phone)).getText().toString();
			String pass = ((EditText) findViewById(R.id.edt_pass)).getText().toString();
			// The checks run in order: empty phone, non-numeric phone, empty password. The
			// password has no format check here, unlike on the new-password screen.
			if(StringUtils.isNull(phone)){
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "手机号"));
			}else if(!StringUtils.isInteger(phone)){
				showToast(MessageFormat.format(getString(R.string.msg_err_not_exsist), "手机号"));
			}else if(StringUtils.isNull(pass)){
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "密码"));
			}else{
				Map<String, String> params = new HashMap<String, String>();
				params.put("strRegisterPhone", phone);
				params.put("strPassword", pass);
				mWebService.call(0, "GetUserInfo", params);
			}
			break;
		default:
			break;
		}
	}
	
}
