/*
 * Collects a phone number for a flow chosen by the "status" extra, then passes it on to code
 * verification. The title is set from the status. Next checks that the number is non-empty and
 * numeric, then forwards both phone and status unchanged to the security screen.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;

import java.text.MessageFormat;

/**
 * 输入手机画面
 */
public class CustomerInputPhoneActivity extends BaseActivity {

	// 状态标识：1-忘记密码;2-更换手机号
	private String mStatus;
	
	
	/**
	 * 初始化.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_phone);
		
		mScreenManager.addTempActivity(this);

		// 状态标识
		mStatus = getIntent().getStringExtra("status");
		
		// 设置页面Title
		setTitle();
		
		// 设置共通监听
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}
	
	 /** 根据页面状态设置页面title
	  *
	  */
	private void setTitle() {
	    // "1" gives the forgotten-password title and "2" the change-phone title. Any other value,
	    // including null, keeps the layout's title.
	    if("1".equals(mStatus)){
	    	((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.txt_title_forget_password));
	    }else if("2".equals(mStatus)){
	    	((TextView)findViewById(R.id.txt_title)).setText(getString(R.string.txt_title_change_phone));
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
		case R.id.btn_next:
			String phone = ((EditText) findViewById(R.id.edt_phone)).getText().toString();
			// Only emptiness and a numeric check are applied here, with no length rule.
			if(StringUtils.isNull(phone)){
				showToast(MessageFormat.format(getString(R.string.msg_err_empty), "手机号"));
			}else if(!StringUtils.isInteger(phone)){
				showToast(MessageFormat.format(getString(R.string.msg_err_not_exsist), "手机号"));
			}else{
				intent = new Intent();
				intent.putExtra("phone", phone);
				// The status is passed on so the security screen can choose the next step after
				// verification.
				intent.putExtra("status", mStatus);
				forward(CustomerInputSecurityActivity.class, intent);
			}
			break;
		default:
			break;
		}
	}
}
