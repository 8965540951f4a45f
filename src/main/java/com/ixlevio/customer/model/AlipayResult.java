/*
 * Pulls the resultStatus value out of a raw Alipay result string at construction and keeps only
 * that.
 */
package com.ixlevio.customer.model;

/**
 * 支付宝支付结果
 * 
 * 解析 resultStatus={..};memo={..};result={..} 形式的结果字符串。
 */
public class AlipayResult {
	private final String mResultStatus;

	public AlipayResult(String rawResult) {
		mResultStatus = getValue(rawResult, "resultStatus");
	}

	/**
	 * 结果状态（"9000"成功，"8000"处理中），没有时为null
	 */
	public String getResultStatus() {
		return mResultStatus;
	}

	/**
	 * 取 key={value} 的value
	 */
	private static String getValue(String raw, String key) {
		if (raw == null) {
			return null;
		}
		String prefix = key + "={";
		int start = raw.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		// The value ends at the next "};". The last field has no trailing semicolon, so it ends at
		// the final brace instead; e.g. "resultStatus={9000}" gives 9000.
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end < start ? null : raw.substring(start, end);
	}
}
