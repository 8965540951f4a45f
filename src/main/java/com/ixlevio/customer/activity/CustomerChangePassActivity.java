/*
 * Lets a logged-in user change their password. onClick validates the three input fields and sends
 * ChangePassword with request id 0. onWebServiceCallBack then stores the new password in shared
 * preferences, opens the information screen with a success message and removes this screen through
 * mScreenManager.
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

import org.json.JSONException;

public class CustomerChangePassActivity extends BaseActivity {
	
	private WebService mWebService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pass);
		
		mWebService = new WebService(this, "UserManage");

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
	}

	/* 事件处理 */
	@Override
	public void onClick(View v) {
		// All three fields are read on every click, including the return button, before the view
		// id is checked.
		String oldPass = ((EditText) findViewById(R.id.edt_old_pass)).getText()
				.toString();
		String newPass = ((EditText) findViewById(R.id.edt_new_pass)).getText()
				.toString();
		String confirmPass = ((EditText) findViewById(R.id.edt_confirm_pass))
				.getText().toString();

		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_ok:
			// Checks run in this order and stop at the first failure with one toast: old required,
			// old valid, new required, new valid, confirm required, confirm valid, then new equals
			// confirm.
			if (StringUtils.isNull(oldPass)) {
				showToast(getString(R.string.msg_err_oldpass_required));
			} else if (StringUtils.isInvalidPass(oldPass)) {
				showToast(MessageFormat.format(
						getString(R.string.msg_err_invalid), "旧密码"));
			} else if (StringUtils.isNull(newPass)) {
				showToast(getString(R.string.msg_err_newpass_required));
			} else if (StringUtils.isInvalidPass(newPass)) {
				showToast(MessageFormat.format(
						getString(R.string.msg_err_invalid), "新密码"));
			} else if (StringUtils.isNull(confirmPass)) {
				showToast(getString(R.string.msg_err_confirm_required));
			} else if (StringUtils.isInvalidPass(confirmPass)) {
				showToast(MessageFormat.format(
						getString(R.string.msg_err_invalid), "确认密码"));
			} else if (!newPass.equals(confirmPass)) {
				showToast(getString(R.string.msg_err_confirm));
			} else {
				Map<String, String> param = new HashMap<String, String>();
				param.put("strUserId", getLoginUserId());
				param.put("strOldPassword", oldPass);
				param.put("strNewPassword", newPass);
				param.put("strLoginfo", getLogInfo("修改密码"));
				// Id 0 is matched by case 0 in onWebServiceCallBack.
				mWebService.call(0, "ChangePassword", param);
			}
			break;
		}
	}
	
	/* webservice返回 */
	@Override
	public void onWebServiceCallBack(int id, Object result) throws JSONException {
		switch (id) {
		case 0:
			// 更新SharedPreferences
			putSharedPreferences("password",
					((EditText) findViewById(R.id.edt_confirm_pass)).getText()
							.toString());
			// 返回修改信息画面
			Intent args = new Intent();
			args.putExtra("msg", getString(R.string.txt_message_msg_pass));
			args.putExtra("msg_info", "");
			forward(CustomerInformationActivity.class, args);
			// This screen is popped from mScreenManager after the information screen has been
			// started.
			mScreenManager.popActivity(this);
			break;
		}
	}

}
