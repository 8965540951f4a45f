/*
 * Small static checks on strings, plus a conversion of a Bitmap to PNG bytes.
 */
package com.ixlevio.customer.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * null或空字符串.
	 */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 只由数字组成.
	 */
	public static boolean isInteger(String str) {
		// An empty string fails because + needs at least one digit; signs and spaces also fail.
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * 密码不合法时返回true（合法密码：6~16位字母或数字）.
	 */
	public static boolean isInvalidPass(String pass) {
		return pass == null || !pass.matches("[A-Za-z0-9]{6,16}");
	}

	/**
	 * 图片转PNG字节.
	 */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
