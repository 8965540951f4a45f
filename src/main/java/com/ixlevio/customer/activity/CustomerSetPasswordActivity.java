/*
 * Takes a password for a new account and registers it. On next, the password is checked for
 * emptiness and validity, then RegisterUser is called with the phone from the "phone" extra. The
 * reply to that call triggers a success text message to the same phone. The reply to the message
 * forwards to the information screen and clears mScreenManager's temp list.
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

public class CustomerSetPasswordActivity extends BaseActivity {

	private WebService mWebService;
	private WebService mOtherManage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		// Registering here puts this screen in the temp list that the final step clears.
		mScreenManager.addTempActivity(this);

		mWebService = new WebService(this, "UserManage");
		mOtherManage = new WebService(this, "OtherManage");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) throws JSONException {
		switch (id) {
		case 0:
			String message = getString(R.string.msg_info_regist_success);
			Map<String, String> params = new HashMap<String, String>();
			params.put("strPhone", getIntent().getStringExtra("phone"));
			params.put("strMessage", message);
			// Call id 1 routes the SMS reply to the next case, chaining registration, notification
			// and navigation in that order.
			mOtherManage.call(1, "SendCheckMessage", params);
			break;

		case 1:
			Intent intent = new Intent();
			intent.putExtra("msg", getString(R.string.txt_message_msg_reg));
			intent.putExtra("msg_info", getString(R.string.txt_message_msginfo_reg));
			intent.putExtra("msg_status", "0");
			forward(CustomerInformationActivity.class, intent);
			// Runs after forward, so the next screen is started before the temp list is cleared.
			mScreenManager.clearTempList();
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_next:
			String pass = ((EditText) findViewById(R.id.edt_pass)).getText().toString();
			// An empty password and one rejected by isInvalidPass each show a toast naming the
			// field and stop before any call.
			if (StringUtils.isNull(pass)) {
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "密码"));
				return;
			} else if (StringUtils.isInvalidPass(pass)) {
				showToast(MessageFormat.format(getString(R.string.msg_err_invalid), "密码"));
				return;
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("strPassword", pass);
			params.put("strNewRegisterPhone", getIntent().getStringExtra("phone"));
			// The value from getIMEI is sent in the strIpAddress field.
			params.put("strIpAddress", getIMEI());
			params.put("strOperationSource", "3");
			params.put("OperationPageAddress", "注册");
			mWebService.call(0, "RegisterUser", params);
			break;
		}
	}
}
