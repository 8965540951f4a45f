/*
 * Calls a web API for a BaseActivity. call posts form-encoded parameters, on a new thread, to a
 * URL built from the server_url manifest metadata, the service name and the method. The response
 * is read on that thread and then handled on the UI thread: an HTTP 200 body is parsed as JSON and
 * passed to onWebServiceCallBack with the caller's id, any other status shows the body as a toast,
 * and exceptions go to showSysErr.
 */
package com.ixlevio.customer.webservice;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixlevio.customer.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebApi调用（POST {server_url}{服务名}/{方法名}，表单参数，JSON结果）.
 * 结果在UI线程回调 onWebServiceCallBack；服务器报错时提示其消息，不回调.
 */
public class WebService {

	private BaseActivity mActivity;

	private String mServiceName;

	public WebService(BaseActivity activity, String serviceName) {
		mActivity = activity;
		mServiceName = serviceName;
	}

	/**
	 * 异步调用.
	 */
	public void call(final int id, final String method, final Map<String, String> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The metadata value is joined directly to the service name, so it must end
					// with its own separator.
					HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + mServiceName + "/" + method).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(encode(params).getBytes("UTF-8"));
					out.close();
					final int code = conn.getResponseCode();
					// Non-200 responses are read from the error stream, which can be null; read
					// turns that into an empty string.
					final String body = read(code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
					conn.disconnect();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (code == HttpURLConnection.HTTP_OK) {
									// The id lets the activity tell which of its calls this result
									// belongs to.
									mActivity.onWebServiceCallBack(id, parse(body));
								} else {
									mActivity.showToast(body);
								}
							} catch (Exception e) {
								mActivity.showSysErr(e);
							}
						}
					});
				} catch (final Exception e) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.showSysErr(e);
						}
					});
				}
			}
		}).start();
	}

	private String getServerUrl() throws PackageManager.NameNotFoundException {
		ApplicationInfo info = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
		return info.metaData.getString("server_url");
	}

	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Pairs follow the map's iteration order, and a null value is sent as an empty value; e.g.
		// {a=1, b=null} gives a=1&b=.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			sb.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws Exception {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// The whole body is buffered before decoding, so multi-byte UTF-8 characters split across
		// reads stay intact.
		return out.toString("UTF-8");
	}

	private static Object parse(String body) throws Exception {
		String text = body.trim();
		if (text.length() == 0) {
			return null;
		}
		// An empty body gives null, and a leading [ makes a JSONArray. Anything else must parse as
		// a JSONObject; if it does not, the exception reaches showSysErr in the UI callback.
		return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
	}
}
