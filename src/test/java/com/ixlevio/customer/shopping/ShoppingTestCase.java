package com.ixlevio.customer.shopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.ixlevio.customer.AppTestCase;
import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerCategoryListActivity;
import com.ixlevio.customer.activity.CustomerHomeActivity;
import com.ixlevio.customer.activity.CustomerShopListActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/**
 * Steps the shopping tests share: the launcher, shop "1" opened from it, a login as the seed's
 * user "1", rows of adapter views, and a look at what the server holds.
 */
public abstract class ShoppingTestCase extends AppTestCase {

	/** The launcher (home) screen, as the app starts. */
	protected static CustomerHomeActivity home() {
		return start(CustomerHomeActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Home -> "shops" without a location: shop "1"'s categories, loaded. */
	protected static CustomerCategoryListActivity shopOne() throws Exception {
		CustomerHomeActivity home = home();
		click(home, R.id.btn_shops);
		CustomerCategoryListActivity categories = follow(nextStarted(home));
		waitFor(() -> screenText(categories.findViewById(R.id.lst_main_category)).contains("母婴"));
		return categories;
	}

	/** Located there, home -> "shops" -> the only shop nearby: its categories. */
	protected static CustomerCategoryListActivity onlyShopNear(double longitude, double latitude) throws Exception {
		locatedAt(longitude, latitude);
		CustomerHomeActivity home = home();
		click(home, R.id.btn_shops);
		Activity shops = follow(nextStarted(home, CustomerShopListActivity.class));
		waitFor(() -> count(shops, R.id.lst_shops) == 1);
		clickRow(shops, R.id.lst_shops, 0);
		return follow(nextStarted(shops, CustomerCategoryListActivity.class));
	}

	/** Android's last known location, as the location stand-in reads it. */
	protected static void locatedAt(double longitude, double latitude) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Logged in as user "1", the preferences the login screen writes. */
	protected static void logIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("ixlevio", 0).edit().putString("login_flg", "1")
				.putString("user_id", "1").putString("phone", "13800138000").putString("password", "abc123")
				.putString("user_info", "{\"UserId\":\"1\",\"RegisterPhone\":\"13800138000\",\"NickName\":\"小明\","
						+ "\"HeadPortrait\":\"" + server.getBaseUrl() + "img/head1.png\",\"UserLevel\":0}")
				.commit();
	}

	protected static String pref(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ixlevio", 0).getString(key, null);
	}

	/** The view an adapter view shows for a position (headers included). */
	protected static View row(AdapterView<?> list, int position) {
		return ((ListAdapter) list.getAdapter()).getView(position, null, list);
	}

	/** An adapter view's own rows, without its header and footer views. */
	private static ListAdapter data(Activity activity, int listId) {
		Adapter adapter = ((AdapterView<?>) activity.findViewById(listId)).getAdapter();
		return (ListAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	protected static int count(Activity activity, int listId) {
		ListAdapter adapter = data(activity, listId);
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Texts of an adapter view's own rows, one row a line, its texts split by "|". */
	protected static String rows(Activity activity, int listId) {
		ViewGroup list = activity.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(activity, listId); i++) {
			sb.append(screenText(data(activity, listId).getView(i, null, list)).trim().replace('\n', '|')).append('\n');
		}
		return sb.toString();
	}

	/** Taps a row of a list with an item click listener. */
	protected static void clickRow(Activity activity, int listId, int position) {
		AdapterView<?> list = activity.findViewById(listId);
		list.performItemClick(row(list, position), position, position);
	}

	/** Waits for the activity's next started screen, and checks which it is. */
	protected static Intent nextStarted(Activity activity, Class<?> cls) {
		Intent intent = nextStarted(activity);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** What the server answers to a call, as the app would ask it (to see what it holds). */
	protected static String ask(String serviceMethod, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + serviceMethod).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
