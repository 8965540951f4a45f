/*
 * Drives the account settings screens against the test server. settings() walks from the account
 * screen into settings, and each test then opens one branch (password, phone or logout) and checks
 * three places: the message on the next screen, which phone and password the server accepts, and
 * the stored preferences. changePass() fills all three password fields and submits, so a test can
 * call it again on the same screen after a refusal.
 */
package com.ixlevio.customer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerNoLoggedActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordPhoneTest extends AccountTestCase {

	/**
	 * Every test starts from here: the account screen's settings button leads to the settings
	 * screen.
	 */
	private static Activity settings() throws Exception {
		Activity mine = mine();
		click(mine, R.id.btn_settings);
		return follow(nextStarted(mine));
	}

	private static void changePass(Activity change, String oldPass, String newPass, String confirm) {
		type(change, R.id.edt_old_pass, oldPass);
		type(change, R.id.edt_new_pass, newPass);
		type(change, R.id.edt_confirm_pass, confirm);
		click(change, R.id.btn_ok);
	}

	@Test
	public void passwordChangedFromSettings() throws Exception {
		Activity settings = settings();
		click(settings, R.id.btn_password);
		Activity change = follow(nextStarted(settings));
		// The new password and its confirmation match, so the change reaches the server and is
		// also written to the "password" preference.
		changePass(change, PASS, "fresh77", "fresh77");
		Activity information = follow(nextStarted(change));
		assertEquals(str(R.string.txt_message_msg_pass), text(information, R.id.txt_msg));
		assertTrue(serverAccepts(PHONE, "fresh77"));
		assertEquals("fresh77", pref("password"));
	}

	@Test
	public void passwordChangeRefusals() throws Exception {
		Activity settings = settings();
		click(settings, R.id.btn_password);
		Activity change = follow(nextStarted(settings));
		changePass(change, "wrong1", "fresh77", "fresh77");
		// A wrong old password is only known after the server answers, so the toast is waited for;
		// the next attempt reuses the same screen.
		waitForToast("原密码错误");
		changePass(change, PASS, "fresh77", "fresh78");
		// A confirmation that differs from the new password is checked without waiting, so its
		// toast is expected to be the latest one already.
		assertEquals(str(R.string.msg_err_confirm), ShadowToast.getTextOfLatestToast());
		// Neither refusal changed the password on the server.
		assertTrue(serverAccepts(PHONE, PASS));
	}

	@Test
	public void phoneChangedFromSettingsAfterBothSmsChecks() throws Exception {
		String phone = "13600136000";
		Activity settings = settings();
		click(settings, R.id.btn_phone);
		Activity oldPhone = follow(nextStarted(settings));
		// The old number's SMS code is checked first and the new number's second, each code read
		// with smsCode for that number.
		type(oldPhone, R.id.edt_security, smsCode(PHONE));
		click(oldPhone, R.id.btn_next);
		Activity input = follow(nextStarted(oldPhone));
		type(input, R.id.edt_phone, phone);
		click(input, R.id.btn_next);
		Activity newPhone = follow(nextStarted(input));
		type(newPhone, R.id.edt_security, smsCode(phone));
		click(newPhone, R.id.btn_next);
		Activity information = follow(nextStarted(newPhone));
		assertEquals(str(R.string.txt_message_msg_binding), text(information, R.id.txt_msg));
		assertEquals(phone, pref("phone"));
		// Once the new phone is bound, the same password logs in with the new number and no longer
		// with the old one.
		assertTrue(serverAccepts(phone, PASS));
		assertFalse(serverAccepts(PHONE, PASS));
	}

	@Test
	public void logoutThenTheAccountTabAsksForALogin() throws Exception {
		Activity settings = settings();
		click(settings, R.id.btn_logout);
		Activity noLogged = follow(nextStarted(settings));
		// Pressing back on the not-logged-in screen must leave it open rather than finish it.
		noLogged.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(noLogged.isFinishing());
		assertEquals("0", pref("login_flg"));
		assertNull(pref("password"));
		assertTrue(accountTab() instanceof CustomerNoLoggedActivity);
	}
}
