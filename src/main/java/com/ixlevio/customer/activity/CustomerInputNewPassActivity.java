/*
 * Last step of the forgotten-password flow. It checks the new and confirmed passwords, then sends
 * ResetCustomerPassword for the phone passed in the "phone" extra. On the reply it saves the
 * password in preferences and opens the information screen with the reset message. It then clears
 * ScreenManager's temp list, which this screen joined in onCreate.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.ScreenManager;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 输入新密码画面
 */
public class CustomerInputNewPassActivity extends BaseActivity {

	// 用户管理
	private WebService mWebService;

	/**
	 * 初始化.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_newpass);
		ScreenManager.getScreenManager().addTempActivity(this);
		// 用户管理
		mWebService = new WebService(this, "UserManage");

		// 设置共通监听
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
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
		switch (requestCode) {
		case 0:
			// The confirm field is read again at reply time. onClick only sends when it equals the
			// new password that was sent.
			putSharedPreferences("password",((EditText) findViewById(R.id.edt_confirm_pass)).getText().toString());
			Intent intent = new Intent();
			intent.putExtra("msg", getString(R.string.txt_message_msg_pass));
			intent.putExtra("msg_info", "");
			intent.putExtra("msg_status", "0");
			forward(CustomerInformationActivity.class, intent);
			// The temp list is cleared after forwarding, once the flow is finished.
			mScreenManager.clearTempList();
			break;
		}
	}
	
	/**
	 * 共通的点击事件.
	 * 
	 * @param v
	 *            : 事件View.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_next:
			String strNewPass =((EditText) findViewById(R.id.edt_new_pass)).getText().toString();
			String strConfirmPass =((EditText) findViewById(R.id.edt_confirm_pass)).getText().toString();
			// The checks run in a fixed order: empty new, invalid new, empty confirm, invalid
			// confirm, then mismatch. Only the first failure is shown, and nothing is sent until
			// all pass.
			if(StringUtils.isNull(strNewPass)){
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "新密码"));
			}else if(StringUtils.isInvalidPass(strNewPass)){
				showToast(MessageFormat.format(getString(R.string.msg_err_invalid), "新密码"));
			}else if(StringUtils.isNull(strConfirmPass)){
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "确认密码"));
			}else if(StringUtils.isInvalidPass(strConfirmPass)){
				showToast(MessageFormat.format(getString(R.string.msg_err_invalid), "确认密码"));
			}else if(!strNewPass.equals(strConfirmPass)){
				showToast(getString(R.string.msg_err_confirm));
			}else{
				Map<String, String> params = new HashMap<String, String>();
				params.put("strPassword", strNewPass);
				// The phone comes from the extra set by the verification screen. A missing extra
				// puts null into the request.
				params.put("strRegisterPhone", getIntent().getStringExtra("phone"));
				params.put("strIpAddress", getIMEI());
				// The operation source is fixed to "3" and labelled with this page's name.
				params.put("strOperationSource", "3");
				params.put("OperationPageAddress","重置密码");
				mWebService.call(0, "ResetCustomerPassword", params);
			}
			break;
		default:
			break;
		}
	}
	
	
}
