/*
 * Collects a franchise application and submits it to the UserFranchiseManage service as
 * SubmitFranchiseInfo. Only contact and phone are checked for emptiness; the other fields are sent
 * trimmed and may be empty. When the service callback arrives, the screen opens
 * CustomerInformationActivity with the success message and finishes itself, so back does not
 * return to the form.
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

/**
 * 加盟申请：联系人和联系电话必须填写，提交后显示信息画面。
 */
public class CustomerJoinActivity extends BaseActivity {

	// 服务接口
	private WebService mWebService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join);

		mWebService = new WebService(this, "UserFranchiseManage");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	private String getInput(int id) {
		// Input is trimmed, so a field holding only spaces counts as empty in the checks.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		Intent intent = new Intent();
		intent.putExtra("msg", getString(R.string.msg_info_join_req_success));
		intent.putExtra("msg_info", "");
		// The extras are set before forward, which only adds the target class. finish() afterwards
		// removes the form from the back stack.
		forward(CustomerInformationActivity.class, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_submit:
			String contact = getInput(R.id.edt_contact);
			String phone = getInput(R.id.edt_mobile);
			// Contact is checked before phone, so only the first missing field is reported.
			if (StringUtils.isNull(contact)) {
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "联系人"));
			} else if (StringUtils.isNull(phone)) {
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "联系电话"));
			} else {
				Map<String, String> param = new HashMap<String, String>();
				param.put("strUserId", getLoginUserId());
				param.put("strContact", contact);
				param.put("strPhone", phone);
				param.put("strBusinessMode", getInput(R.id.edt_mode));
				param.put("strMainBusiness", getInput(R.id.edt_business));
				param.put("strStoreCount", getInput(R.id.edt_shop_count));
				param.put("strAnnualTurnover", getInput(R.id.edt_turnover));
				param.put("strLoginfo", getLogInfo("加盟申请"));
				mWebService.call(0, "SubmitFranchiseInfo", param);
			}
			break;
		}
	}
}
