/*
 * Verifies the user with a six-digit code texted to the logged-in phone before moving to the phone
 * input screen. onCreate masks the phone number and sends the first code. When the send call
 * returns, a one-second timer counts down from 60 and then swaps the countdown for a resend
 * button. On next, the typed text must equal the last code held in mRandom, after which the screen
 * forwards its own intent with status "2".
 */
package com.ixlevio.customer.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class CustomerSecurityWithPhoneActivity extends BaseActivity {
	private LinearLayout mGrpReciprocal;
	private LinearLayout mGrpResend;
	private WebService mOtherManage;
	private TextView mTxtReciprocal;
	private String mRandom;
	/**
	 * Seconds left in the resend countdown. Ticks lower it, and the end of the countdown resets it
	 * to 60.
	 */
	private int interval = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_with_phone);
		mScreenManager.addTempActivity(this);
		mOtherManage = new WebService(this, "OtherManage");

		mTxtReciprocal = (TextView) findViewById(R.id.txt_reciprocal);

		mGrpReciprocal = (LinearLayout) findViewById(R.id.grp_reciprocal);
		mGrpResend = (LinearLayout) findViewById(R.id.grp_resend);
		mGrpResend.setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		String phone = getLoginPhone();
		((TextView) findViewById(R.id.txt_phone)).setText(phone.substring(0, 3) + "****" + phone.substring(7, 11));
		sendSms();
	}
	
	private void sendSms() {
		DecimalFormat df = new DecimalFormat("000000");
		// nextInt gives 0 to 999999 and the pattern pads with zeros, so 4217 becomes "004217".
		// Each send replaces the previous code, so only the latest one matches.
		mRandom = df.format(new SecureRandom().nextInt(1000000));

		// The code fills the first argument of the message template before it is sent.
		String message = MessageFormat.format(getString(R.string.msg_info_verify), mRandom);
		Map<String, String> params = new HashMap<String, String>();
		params.put("strPhone", getLoginPhone());
		params.put("strMessage", message);
		mOtherManage.call(0, "SendCheckMessage", params);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onWebServiceCallBack(int id, Object result) throws JSONException {
		switch (id) {
		case 0:
			showToast(getString(R.string.msg_info_verify_sended));
			mGrpReciprocal.setVisibility(View.VISIBLE);
			mGrpResend.setVisibility(View.GONE);

			// The handler is created on the thread running this callback and the timer posts to
			// it, so the views are changed only on that thread.
			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
					case 1:
						interval--;
						mTxtReciprocal.setText(interval + "");
						break;

					case 2:
						mGrpReciprocal.setVisibility(View.GONE);
						mGrpResend.setVisibility(View.VISIBLE);
						interval = 60;
						break;
					}
					super.handleMessage(msg);
				}
			};

			// The timer thread only reads interval and posts messages: what 1 while time remains,
			// then what 2 once it reaches zero, after which the task cancels itself.
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					final Message message = new Message();
					if (interval > 0) {
						message.what = 1;
						handler.sendMessage(message);
					} else {
						message.what = 2;
						handler.sendMessage(message);
						cancel();
					}
				}
			};
			// A daemon timer that starts at once and fires every 1000 ms, so the countdown ends
			// after about 60 ticks.
			Timer timer = new Timer(true);
			timer.schedule(task, 0, 1000);

			break;

		case 1:
			Intent intent = new Intent();
			intent.putExtra("msg", getString(R.string.txt_message_msg_binding));
			intent.putExtra("msg_info", "");
			forward(MessageDetailActivity.class, intent);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = getIntent();
		switch (id) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.grp_resend:
			// 重发短信验证码
			sendSms();
			break;
		
		case R.id.btn_next:
			String verify = ((EditText) findViewById(R.id.edt_security)).getText().toString();
			
			if (StringUtils.isNull(mRandom)) {
				showToast(getString(R.string.msg_err_verify_unrequest));
				return;
			} else if (!mRandom.equals(verify)) {
				showToast(getString(R.string.msg_err_verify_wrong));
				return;
			}
			
			// The incoming intent is reused, so its extras travel on to the next screen along with
			// status "2".
			intent.putExtra("status", "2");
			forward(CustomerInputPhoneActivity.class, intent);
			break;

		default:
			break;
		}
	}
}
