/*
 * Decodes a Base64 string to UTF-8 text and returns the input unchanged when either step fails.
 */
package com.ixlevio.customer.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * 二维码内容解码（Base64编码的UTF-8文本）
 */
public class SecurityUtil {

	/**
	 * 解码. 无法解码时返回原字符串.
	 */
	public static String decode(String str) {
		if (str == null) {
			return str;
		}
		try {
			byte[] bytes = Base64.decode(str, Base64.DEFAULT);
			// REPORT makes invalid UTF-8 throw instead of being replaced, so bytes that are not
			// text fall back to the original string.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (Exception e) {
			return str;
		}
	}
}
