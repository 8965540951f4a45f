/*
 * Builds an order string for the Alipay mobile payment service from a trade number, subject, body
 * and total. It joins key="value" pairs with & in a fixed order and adds fixed partner, seller,
 * notify address and service settings, with no signature.
 */
package com.ixlevio.customer.model;

/**
 * 支付宝订单信息
 * 
 * 生成 key="value"&... 形式的订单字符串（合作者和卖家为占位符，不含签名）。
 */
public class AlipayRequest {
	private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
	private static final String SELLER = "YOUR_ALIPAY_SELLER";
	private static final String NOTIFY_URL = "YOUR_ALIPAY_NOTIFY_URL";

	private final String mOutTradeNo;
	private final String mSubject;
	private final String mBody;
	private final String mTotalPrice;

	public AlipayRequest(String outTradeNo, String subject, String body, String totalPrice) {
		mOutTradeNo = outTradeNo;
		mSubject = subject;
		mBody = body;
		mTotalPrice = totalPrice;
	}

	/**
	 * 生成订单字符串
	 */
	public String generateAlipayOrderInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(PARTNER).append("\"");
		sb.append("&seller_id=\"").append(SELLER).append("\"");
		sb.append("&out_trade_no=\"").append(mOutTradeNo).append("\"");
		sb.append("&subject=\"").append(mSubject).append("\"");
		sb.append("&body=\"").append(mBody).append("\"");
		sb.append("&total_fee=\"").append(mTotalPrice).append("\"");
		sb.append("&notify_url=\"").append(NOTIFY_URL).append("\"");
		// service, payment_type and _input_charset are the same for every order.
		sb.append("&service=\"mobile.securitypay.pay\"");
		sb.append("&payment_type=\"1\"");
		sb.append("&_input_charset=\"utf-8\"");
		return sb.toString();
	}
}
