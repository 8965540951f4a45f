package com.ixlevio.customer.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixlevio.customer.AppTestCase;
import com.ixlevio.customer.R;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers of the account tests: the account tab reached from the launcher, a stored login, the
 * code an SMS carried.
 */
abstract class AccountTestCase extends AppTestCase {

	static final String PHONE = "13800138000";
	static final String PASS = "abc123";

	static String str(int id, Object... args) {
		return MessageFormat.format(RuntimeEnvironment.getApplication().getString(id), args);
	}

	/** Stores a seed user the way the Login screen does. */
	static void loggedIn(String userId, String phone, String nickName, int level) {
		RuntimeEnvironment.getApplication().getSharedPreferences("ixlevio", 0).edit().putString("login_flg", "1")
				.putString("user_id", userId).putString("phone", phone).putString("password", PASS)
				.putString("user_info", "{\"UserId\":\"" + userId + "\",\"RegisterPhone\":\"" + phone + "\",\"NickName\":\"" + nickName
						+ "\",\"HeadPortrait\":\"" + server.getBaseUrl() + "img/head" + userId + ".png\",\"UserLevel\":" + level + "}")
				.commit();
	}

	static String pref(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ixlevio", 0).getString(key, null);
	}

	/** Launcher -> home -> shops (shop "1" without a location) -> categories. */
	static Activity categories() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity home = follow(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
		click(home, R.id.btn_shops);
		return follow(nextStarted(home));
	}

	/** The account tab from the app's start: the account screen, or the not-logged screen. */
	static Activity accountTab() throws Exception {
		Activity categories = categories();
		click(categories, R.id.btn_mine);
		return follow(nextStarted(categories));
	}

	/** The account screen of seed user 1, once its profile has loaded. */
	static Activity mine() throws Exception {
		loggedIn("1", PHONE, "小明", 0);
		final Activity mine = accountTab();
		waitFor(() -> text(mine, R.id.txt_user_name).length() > 0 && !text(mine, R.id.txt_real_name).equals(str(R.string.txt_mine_verify)));
		return mine;
	}

	/** The not-logged screen's login: types phone and password, returns what the login opens. */
	static Activity logIn(Activity noLogged, String phone, String pass) throws Exception {
		click(noLogged, R.id.btn_login);
		Activity login = follow(nextStarted(noLogged));
		type(login, R.id.edt_phone, phone);
		type(login, R.id.edt_pass, pass);
		click(login, R.id.btn_login);
		return follow(nextStarted(login));
	}

	/** The six-digit code of the latest SMS sent to the phone. */
	static String smsCode(final String phone) {
		final String[] code = new String[1];
		waitFor(() -> {
			for (String[] sms : server.getSentMessages()) {
				Matcher m = Pattern.compile("\\d{6}").matcher(sms[1]);
				if (sms[0].equals(phone) && m.find()) {
					code[0] = m.group();
				}
			}
			return code[0] != null;
		});
		return code[0];
	}

	/** A web call straight to the server (form already encoded); its reply body. */
	static String post(String route, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + route).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Whether the server now accepts this phone and password. */
	static boolean serverAccepts(String phone, String pass) {
		return post("UserManage/GetUserInfo", "strRegisterPhone=" + phone + "&strPassword=" + pass).contains("UserId");
	}

	/** Starts the screen an intent names and keeps its controller, to bring it back later. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	/** The screen shows again once the one above it has finished. */
	static void comeBack(ActivityController<?> screen) {
		screen.pause().stop().restart().resume();
	}
}
