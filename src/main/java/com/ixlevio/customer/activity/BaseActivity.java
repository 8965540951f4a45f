/*
 * Shared base for the app's screens. Each instance registers itself with the ScreenManager in
 * onCreate and removes itself in onDestroy, and the back key is routed to backward(), so a
 * subclass can change back behaviour by overriding one method. It wraps one private preference
 * store that holds the login state, the shop choice and the recent-search list. It also builds the
 * JSON log string sent as strLoginfo, reads the divisions asset, loads images on a worker thread,
 * and wires pull-to-refresh views to a load-more footer. Subclasses must implement onClick and may
 * override the empty hooks onWebServiceCallBack, onImageLoaded and endPositionEvent.
 */
package com.ixlevio.customer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlevio.customer.R;
import com.ixlevio.customer.pullrefresh.OnLastItemVisibleListener;
import com.ixlevio.customer.pullrefresh.PullToRefreshGridView;
import com.ixlevio.customer.pullrefresh.PullToRefreshListView;
import com.ixlevio.customer.util.ScreenManager;
import com.ixlevio.customer.view.BadgeView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画面基类（共通处理：画面跳转、偏好设置、提示、图片加载、加载更多）
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * One tag serves both the system-error log and the image-failure log.
	 */
	private static final String TAG = "ixlevio";

	// 偏好设置文件
	private static final String PREFERENCE_NAME = "ixlevio";

	// 最近搜索的最大件数
	private static final int MAX_LATEST_SEARCH = 10;

	// 画面管理
	protected ScreenManager mScreenManager;

	// 加载更多的页脚
	private TextView mFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy keeps the ScreenManager's stack in line
		// with live activities; the field must be set here before onDestroy uses it.
		mScreenManager = ScreenManager.getScreenManager();
		mScreenManager.pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		mScreenManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key and calling backward() lets a subclass redefine back in one
		// place; returning true stops the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backward();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public abstract void onClick(View v);

	/**
	 * webApi异步回调.
	 */
	public void onWebServiceCallBack(int id, Object result) throws JSONException {
	}

	/**
	 * 返回.
	 */
	public void backward() {
		finish();
	}

	/**
	 * 跳转到画面；该画面已打开时（如要求登录的画面）原样回到前台.
	 */
	protected void forward(Class<?> cls) {
		// With REORDER_TO_FRONT, an instance of cls already in the task is brought forward instead
		// of a second one being stacked.
		forward(cls, new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	protected void forward(Class<?> cls, Intent intent) {
		// setClass replaces any component already on the intent, so callers only supply extras and
		// flags.
		intent.setClass(this, cls);
		startActivity(intent);
	}

	protected void finishCurrent() {
		finish();
	}

	public void showSysErr(Exception e) {
		Log.e(TAG, "system error", e);
		showToast(getString(R.string.msg_err_system));
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Every preference helper reads and writes this one private file named by PREFERENCE_NAME.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	protected String getIxlevioSharedPreference(String key) {
		// A key that was never stored gives null, and the getters below pass that null on.
		return getPreferences().getString(key, null);
	}

	protected void putSharedPreferences(String key, String value) {
		// commit() writes synchronously, so a read right after this call sees the new value.
		getPreferences().edit().putString(key, value).commit();
	}

	protected void removeSharedPreferences(String key) {
		getPreferences().edit().remove(key).commit();
	}

	protected boolean isLogged() {
		// Only the exact string "1" counts as logged in; a missing flag gives false.
		return "1".equals(getIxlevioSharedPreference("login_flg"));
	}

	protected String getLoginUserId() {
		return getIxlevioSharedPreference("user_id");
	}

	protected String getLoginPhone() {
		return getIxlevioSharedPreference("phone");
	}

	protected String getPassword() {
		return getIxlevioSharedPreference("password");
	}

	protected String getBindingShop() {
		return getIxlevioSharedPreference("shop");
	}

	/**
	 * 绑定的店铺，其次最后浏览的店铺，都没有时为"1".
	 */
	protected String getLastMerchantId() {
		String merchantId = getBindingShop();
		// An empty string counts as missing, just like null. For example, shop "" and shop_temp
		// "25" give "25", and both missing give "1".
		if (merchantId == null || merchantId.length() == 0) {
			merchantId = getIxlevioSharedPreference("shop_temp");
		}
		if (merchantId == null || merchantId.length() == 0) {
			merchantId = "1";
		}
		return merchantId;
	}

	/**
	 * 设备标识.
	 */
	protected String getIMEI() {
		// The value comes from the secure ANDROID_ID setting.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * 操作日志（strLoginfo参数）.
	 */
	protected String getLogInfo(String pageName) {
		try {
			JSONObject log = new JSONObject();
			log.put("UserId", getLoginUserId());
			log.put("IpAddress", getIMEI());
			log.put("OperationSource", "3");
			log.put("OperationPageAddress", pageName);
			return log.toString();
		} catch (JSONException e) {
			// On a JSON error a toast is shown and the caller receives an empty string.
			showSysErr(e);
			return "";
		}
	}

	/**
	 * 行政区划数据（assets/divisions.json），出错时为null.
	 */
	protected JSONObject readDivisions() {
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(getAssets().open("divisions.json"));
			char[] dataChars = new char[1024];
			StringBuffer sbJson = new StringBuffer();
			int nLength = 0;
			// Reads in chunks of 1024 chars until read returns no more. Each chunk is turned into
			// a string using the count actually read, so a short final read adds no stale
			// characters.
			while ((nLength = isr.read(dataChars)) > 0) {
				sbJson.append(new String(dataChars, 0, nLength));
			}
			// Any IO or parse failure ends in the catch below, so callers must handle a null
			// result.
			return new JSONObject(sbJson.toString());
		} catch (Exception e) {
			showSysErr(e);
			return null;
		} finally {
			// Closing runs on both the success and failure paths; a failure to close is shown but
			// does not change the returned value.
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {
					showSysErr(e);
				}
			}
		}
	}

	protected BadgeView getBadgeView(int viewId) {
		return new BadgeView(this, findViewById(viewId));
	}

	protected int dipToPixels(float dip) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 7 dip at density 1.5 gives
		// 10.5 + 0.5, which becomes 11.
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}

	protected void setImageFromUrl(String url, int imageViewId) {
		setImageFromUrl(url, (ImageView) findViewById(imageViewId));
	}

	/**
	 * 异步加载图片.
	 */
	protected void setImageFromUrl(final String url, final ImageView iv) {
		// A null or empty URL leaves the view unchanged and starts no thread.
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The download and decode run off the UI thread; the view is then updated
					// through runOnUiThread, because views may only be touched on the UI thread.
					InputStream in = new URL(url).openStream();
					final Bitmap bmp = BitmapFactory.decodeStream(in);
					in.close();
					// BitmapFactory returns null when decoding fails, and that null is still set
					// on the view and passed to onImageLoaded.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iv.setImageBitmap(bmp);
							onImageLoaded(iv, bmp);
						}
					});
				} catch (Exception e) {
					// Failures are only logged, so the view keeps whatever image it already had.
					Log.w(TAG, "image loading failed: " + url, e);
				}
			}
		}).start();
	}

	/**
	 * 图片加载完成.
	 */
	protected void onImageLoaded(ImageView iv, Bitmap bmp) {
	}

	/**
	 * 最近搜索（新的在前）.
	 */
	protected List<String> getLatestSearch() {
		List<String> list = new ArrayList<String>();
		String saved = getIxlevioSharedPreference("latest_search");
		// A missing key gives an empty list. Malformed JSON shows an error and returns only the
		// items read before the failure.
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					list.add(array.getString(i));
				}
			} catch (JSONException e) {
				showSysErr(e);
			}
		}
		return list;
	}

	protected void addLatestSearch(String word) {
		List<String> list = getLatestSearch();
		// Removing the word before inserting it at 0 moves a repeated word to the front instead of
		// storing it twice: [a,b,c] plus b gives [b,a,c].
		list.remove(word);
		list.add(0, word);
		// Drops the oldest entries from the end until at most MAX_LATEST_SEARCH remain, so an
		// eleventh distinct word pushes out the last one.
		while (list.size() > MAX_LATEST_SEARCH) {
			list.remove(list.size() - 1);
		}
		putSharedPreferences("latest_search", new JSONArray(list).toString());
	}

	/**
	 * 列表滚动到底部时加载更多.
	 */
	protected void setRefreshListner(PullToRefreshListView view) {
		// mFooter holds a single footer per activity, and the last list set up here owns it.
		mFooter = (TextView) View.inflate(this, R.layout.list_view_footer, null);
		// The footer is added with no data and as a non-selectable row.
		view.addFooterView(mFooter, null, false);
		setLoadMoreFooterStatus("0");
		view.setOnLastItemVisibleListener(loadMoreListener(view.getId()));
	}

	protected void setRefreshListner(PullToRefreshGridView view) {
		// Grid views get the load-more callback but no footer, so the status updates it triggers
		// return early on the null mFooter.
		view.setOnLastItemVisibleListener(loadMoreListener(view.getId()));
	}

	private OnLastItemVisibleListener loadMoreListener(final int viewId) {
		return new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// The footer switches to its loading text before the subclass's endPositionEvent
				// starts fetching the next page.
				setLoadMoreFooterStatus("1");
				endPositionEvent(viewId);
			}

			@Override
			public void onRefreshComplete() {
				// Resets the footer to the "more" text; a subclass can show "2" for no more rows
				// by calling setLoadMoreFooterStatus itself.
				setLoadMoreFooterStatus("0");
			}
		};
	}

	/**
	 * 加载更多事件.
	 */
	protected void endPositionEvent(int viewId) {
	}

	/**
	 * 页脚状态："0"更多，"1"加载中，"2"没有更多.
	 */
	protected void setLoadMoreFooterStatus(String status) {
		// mFooter stays null until a list view is set up, so calls from grid-only screens are
		// ignored.
		if (mFooter == null) {
			return;
		}
		if ("1".equals(status)) {
			mFooter.setText(R.string.txt_footer_loading);
		} else if ("2".equals(status)) {
			mFooter.setText(R.string.txt_footer_no_more);
		} else {
			// Any status other than "1" or "2", null included, shows the "more" text.
			mFooter.setText(R.string.txt_footer_more);
		}
	}
}
