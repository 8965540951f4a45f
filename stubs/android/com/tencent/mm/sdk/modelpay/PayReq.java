// Stand-in for the WeChat SDK's PayReq (billing stand-in): the payment request fields only.
package com.tencent.mm.sdk.modelpay;

/**
 * 微信支付请求（替身）
 */
public class PayReq {
	public String appId;
	public String partnerId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String prepayId;
	public String sign;
}
