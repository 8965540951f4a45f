/*
 * Verifies a phone number with a six-digit code that is made on the device, sent by
 * SendCheckMessage, and compared locally with mRandom. Each successful send starts a 60-second
 * countdown. A Timer posts to a Handler until the resend group shows again. Once the code matches,
 * the status picks the next step. Status 1 opens the new-password screen and 3 the set-password
 * screen. Status 2 runs request 1, UpdateRegisterPhone, then request 2, a notification SMS, then
 * stores the phone and opens the information screen.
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

/**
 * 验证安全码画面
 */
public class CustomerInputSecurityActivity extends BaseActivity {

	// 手机号
	private String mPhone;

	// 状态标识：1-忘记密码;2-更换手机号;3-设置密码
	private String mStatus;
	
	// 验证码
	private String mRandom;
	
	// 间隔时间
	private int interval = 60;

	//重发验证码
	private LinearLayout mGrpResend;
	
	//倒计时
	private LinearLayout mGrpReciprocal;
	
	//倒计时时间
	private TextView mTxtReciprocal;
	
	// 用户管理
	private WebService mUserManage;
	
	// 其他管理
	private WebService mOtherManage;
	
	/**
	 * 初始化.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_security);
		mScreenManager.addTempActivity(this);
		// 用户管理
		mUserManage = new WebService(this, "UserManage");
		// 其他管理
		mOtherManage = new WebService(this, "OtherManage");
		
		// 状态标识
		mStatus = getIntent().getStringExtra("status");
		
		// 手机号
		mPhone = getIntent().getStringExtra("phone");
		
		// 设置
		mTxtReciprocal = (TextView)findViewById(R.id.txt_reciprocal);
		mGrpReciprocal = (LinearLayout)findViewById(R.id.grp_reciprocal);
		mGrpResend = (LinearLayout)findViewById(R.id.grp_resend);
		mGrpResend.setOnClickListener(this);
		
		// 设置共通监听
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		
		// 发送短信
		sendSms();
	}
	
	/** 发送短信
	 * 
	 */
	private void sendSms(){
		// The code is a random number from 0 to 999999, zero-padded to six digits, so 4821 becomes
		// "004821". Each send replaces mRandom, so only the latest code matches.
		DecimalFormat df = new DecimalFormat("000000");
		mRandom = df.format(new SecureRandom().nextInt(1000000));
		String message = MessageFormat.format(getString(R.string.msg_info_verify), mRandom);
		Map<String, String> params = new HashMap<String, String>();
		params.put("strPhone", mPhone);
		params.put("strMessage", message);
		mOtherManage.call(0, "SendCheckMessage", params);
	}

	/** 
	 * webApi异步回调.
	 * 
	 * @param result
	 *            : json结果集.
	 * @throws JSONException 
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onWebServiceCallBack(int requestCode, Object result) throws JSONException {
		Intent intent;
		Map<String, String> params ;
		switch (requestCode) {
		case 0:
			// Case 0 answers both the first send and every resend.
			showToast(getString(R.string.msg_info_verify_sended));
			
			// 重发按钮事件
			mGrpReciprocal.setVisibility(View.VISIBLE);
			mGrpResend.setVisibility(View.GONE);
			// 定义handler
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						// Each tick decrements before showing, so a fresh countdown first displays
						// 59.
						interval--;
						mTxtReciprocal.setText(interval+"");
						break;
						// 时间到，停止计时。
					case 2:
						mGrpReciprocal.setVisibility(View.GONE);
						mGrpResend.setVisibility(View.VISIBLE);
						// Resetting to 60 lets the next send start a full countdown.
						interval=60;
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
			// 定义timerTask
			TimerTask timerTask = new TimerTask() {
				public void run() {
					Message msg = new Message();
					// 每隔1秒发送一个msg给handler
					if (interval > 0) {
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						msg.what = 2;
						handler.sendMessage(msg);
						// 时间停止后，取消TimerTask
						this.cancel();
					}
				}
			};
			Timer timer = new Timer(true);
			timer.schedule(timerTask, 0, 1000);
			break;
		case 1:
			// Case 1 means the server changed the phone. A notice is then texted to the new number
			// as request 2.
			String message = getString(R.string.msg_info_phone_changed);
			params = new HashMap<String, String>();
			params.put("strPhone", mPhone);
			params.put("strMessage", message);
			mOtherManage.call(2, "SendCheckMessage", params);
			break;
		case 2:
			// Only after that notice is the new phone saved locally and the flow's temp screens
			// cleared.
			putSharedPreferences("phone",mPhone);
			intent = new Intent();
			intent.putExtra("msg", getString(R.string.txt_message_msg_binding));
			intent.putExtra("msg_info", "");
			forward(CustomerInformationActivity.class, intent);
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
			Intent intent = new Intent();
			String security = ((EditText)findViewById(R.id.edt_security)).getText().toString();
			// The checks run in order: no code generated, wrong code, then the status branches. A
			// status other than 1, 2 or 3 does nothing after a match.
			if(StringUtils.isNull(mRandom)){
				showToast(getString(R.string.msg_err_verify_unrequest));
			}else if(!mRandom.equals(security)){
				showToast(getString(R.string.msg_err_verify_wrong));
			}else if("1".equals(mStatus)){
				intent.putExtra("phone", mPhone);
				forward(CustomerInputNewPassActivity.class, intent);
			}else if("2".equals(mStatus)){
				Map<String, String> params = new HashMap<String, String>();
				params.put("strUserId", getLoginUserId());
				params.put("strNewRegisterPhone", mPhone);
				// The log entry is labelled as a phone change.
				params.put("strLoginfo",getLogInfo("更换手机号"));
				mUserManage.call(1, "UpdateRegisterPhone", params);
			}else if("3".equals(mStatus)){
				intent.putExtra("phone", mPhone);
				forward(CustomerSetPasswordActivity.class, intent);
			}
			break;
		case R.id.grp_resend:
			// Resending generates a new code, so the earlier one stops matching.
			sendSms();
			break;
		default:
			break;
		}
	}
}
