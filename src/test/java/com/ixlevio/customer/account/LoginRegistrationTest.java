/*
 * Walks the not-logged screen's flows against the in-process server: login with a wrong then right
 * password, going back to the cart that asked for a login, registration by SMS code, password
 * reset, and refused phones and codes. Codes are read from the server's log of sent messages
 * through smsCode, and the stored preferences are checked after each login.
 */
package com.ixlevio.customer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerCartListActivity;
import com.ixlevio.customer.activity.CustomerMineActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginRegistrationTest extends AccountTestCase {

	@Test
	public void loginStoresTheUserAndOpensTheAccountScreen() throws Exception {
		Activity noLogged = accountTab();
		click(noLogged, R.id.btn_login);
		Activity login = follow(nextStarted(noLogged));
		type(login, R.id.edt_phone, PHONE);
		type(login, R.id.edt_pass, "wrong1");
		click(login, R.id.btn_login);
		// The wrong password comes back from the server as a not-exist toast naming the user, so
		// the test waits for it.
		waitForToast(str(R.string.msg_err_not_exsist, "用户"));

		type(login, R.id.edt_pass, PASS);
		click(login, R.id.btn_login);
		Activity mine = follow(nextStarted(login));
		assertTrue(mine instanceof CustomerMineActivity);
		waitFor(() -> "小明".equals(text(mine, R.id.txt_user_name)));
		// Login writes the user id and phone into the shared preferences.
		assertEquals("1", pref("user_id"));
		assertEquals(PHONE, pref("phone"));
	}

	@Test
	public void loginGoesBackToTheScreenThatAskedForIt() throws Exception {
		Activity categories = categories();
		click(categories, R.id.btn_cart);
		Activity cart = follow(nextStarted(categories));
		// Opening the cart without a login starts the not-logged screen at once, so its intent is
		// the cart's next start.
		Activity noLogged = follow(nextStarted(cart));
		Activity asked = logIn(noLogged, PHONE, PASS);
		// After login the app returns to the cart that asked for it, not the account screen.
		assertTrue(asked instanceof CustomerCartListActivity);
		assertEquals("1", pref("login_flg"));
	}

	@Test
	public void registrationThenTheNewUserLogsIn() throws Exception {
		// This phone is not in the seed data, so registration accepts it.
		String phone = "13700137001";
		Activity noLogged = accountTab();
		click(noLogged, R.id.btn_registration);
		Activity registration = follow(nextStarted(noLogged));
		type(registration, R.id.edt_phone, phone);
		click(registration, R.id.btn_next);
		Activity security = follow(nextStarted(registration));
		// smsCode polls until the server has logged a message to this phone and takes its
		// six-digit code.
		type(security, R.id.edt_security, smsCode(phone));
		click(security, R.id.btn_next);
		Activity password = follow(nextStarted(security));
		type(password, R.id.edt_pass, "secret9");
		click(password, R.id.btn_next);
		Activity information = follow(nextStarted(password));
		assertEquals(str(R.string.txt_message_msg_reg), text(information, R.id.txt_msg));

		// Logs in from the same not-logged screen the test began on; the new user gets id 3, after
		// seed users 1 and 2.
		logIn(noLogged, phone, "secret9");
		assertEquals("3", pref("user_id"));
		assertEquals(phone, pref("phone"));
	}

	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
		Activity noLogged = accountTab();
		click(noLogged, R.id.btn_login);
		Activity login = follow(nextStarted(noLogged));
		click(login, R.id.btn_forget_pass);
		Activity inputPhone = follow(nextStarted(login));
		type(inputPhone, R.id.edt_phone, PHONE);
		click(inputPhone, R.id.btn_next);
		Activity security = follow(nextStarted(inputPhone));
		type(security, R.id.edt_security, smsCode(PHONE));
		click(security, R.id.btn_next);
		Activity newPass = follow(nextStarted(security));
		type(newPass, R.id.edt_new_pass, "newpw88");
		// Both password fields must match for the reset to go on.
		type(newPass, R.id.edt_confirm_pass, "newpw88");
		click(newPass, R.id.btn_next);
		Activity information = follow(nextStarted(newPass));
		assertEquals(str(R.string.txt_message_msg_pass), text(information, R.id.txt_msg));

		// The reset password is accepted by the next login.
		Activity mine = logIn(noLogged, PHONE, "newpw88");
		assertTrue(mine instanceof CustomerMineActivity);
	}

	@Test
	public void refusedPhonesAndCodes() throws Exception {
		Activity noLogged = accountTab();
		click(noLogged, R.id.btn_login);
		Activity login = follow(nextStarted(noLogged));
		type(login, R.id.edt_pass, PASS);
		click(login, R.id.btn_login);
		// An empty phone is refused on the spot with a toast, without a web call, so no wait is
		// needed.
		assertEquals(str(R.string.msg_err_empty, "手机号"), ShadowToast.getTextOfLatestToast());

		click(noLogged, R.id.btn_registration);
		Activity registration = follow(nextStarted(noLogged));
		type(registration, R.id.edt_phone, PHONE);
		click(registration, R.id.btn_next);
		// The seed phone is already registered, which the server reports as a toast.
		waitForToast("该手机号已注册");

		type(registration, R.id.edt_phone, "13700137002");
		click(registration, R.id.btn_next);
		Activity security = follow(nextStarted(registration));
		String code = smsCode("13700137002");
		// Enters whichever of two fixed codes differs from the sent one, so the typed code is
		// always wrong.
		type(security, R.id.edt_security, code.equals("000000") ? "000001" : "000000");
		click(security, R.id.btn_next);
		assertEquals(str(R.string.msg_err_verify_wrong), ShadowToast.getTextOfLatestToast());
		// A wrong code leaves the security screen without opening a next step.
		assertNull(shadowOf(security).getNextStartedActivity());
	}
}
