// Stand-in for the Alipay SDK's PayTask (billing stand-in): nothing is paid, every payment
// answers unpaid, as if the user cancelled (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * 支付宝支付（替身，总是未支付）
 */
public class PayTask {
	public PayTask(Activity activity) {
	}

	/**
	 * 返回"用户取消"的支付结果
	 */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
