// Stand-in for the WeChat SDK's IWXAPI (billing stand-in): the stand-in never pays.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * 微信API（替身）
 */
public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(PayReq req);
}
