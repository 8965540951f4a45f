// Stand-in for the WeChat SDK's WXAPIFactory (billing stand-in): its IWXAPI sends nothing and
// sendReq always answers false, so nothing is paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * 微信API工厂（替身）
 */
public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(PayReq req) {
				return false;
			}
		};
	}
}
