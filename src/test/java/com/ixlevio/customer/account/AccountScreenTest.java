/*
 * Drives the account screen of seed user 1, reached from the launcher, and checks what its
 * profile, bell and order badges show, that each account button opens the matching screen, and
 * that a gallery picture and a real-name verification reach the in-process server. Every count
 * asserted here, such as five orders or two addresses, is a seed value restored by the base's
 * reset before each test. Web replies come back on other threads, so checks that depend on them
 * poll through waitFor.
 */
package com.ixlevio.customer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerAddressListActivity;
import com.ixlevio.customer.activity.CustomerJoinActivity;
import com.ixlevio.customer.activity.CustomerOrderListActivity;
import com.ixlevio.customer.activity.CustomerRetractListActivity;
import com.ixlevio.customer.activity.CustomerSettingsActivity;
import com.ixlevio.customer.activity.CustomerShopListActivity;
import com.ixlevio.customer.activity.CustomerVerifyActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountScreenTest extends AccountTestCase {

	/**
	 * Reads the resource id the image view's drawable was created from, through Robolectric's
	 * shadow, so a test can tell which bell icon is currently shown.
	 */
	private static int drawableRes(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The badge BadgeView puts over a button. */
	private static View badge(Activity a, int id) {
		// Depends on the badge sitting at index 1 of the button's parent; if the badge view were
		// inserted elsewhere this would return an unrelated view.
		return ((ViewGroup) a.findViewById(id).getParent()).getChildAt(1);
	}

	private static int rows(Activity a, int listId) {
		ListAdapter adapter = ((ListView) a.findViewById(listId)).getAdapter();
		// Returns -1 while no adapter is set yet, so a wait on a row count keeps polling instead
		// of failing with a null pointer before the first reply arrives.
		return adapter == null ? -1 : adapter.getCount();
	}

	/** Opens the picture dialog with the view, takes the gallery path and answers it with a 64x48 PNG. */
	static void pickFromGallery(Activity a, int opener) throws Exception {
		click(a, opener);
		final DialogFragment[] dialog = new DialogFragment[1];
		// The dialog fragment only exists once the click's fragment transaction has run on the
		// main looper, so it is looked up by its "dialog" tag until found.
		waitFor(() -> (dialog[0] = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialog")) != null);
		dialog[0].getView().findViewById(R.id.btn_gallery).performClick();
		Intent pick = nextStarted(a);
		// No picker app runs under Robolectric, so the test checks for a GET_CONTENT intent and
		// answers it by hand below.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File png = new File(a.getCacheDir(), "picked.png");
		// The picture is 64 pixels wide so that, once shown, it can be told apart from the seed
		// portrait, which is 48 wide.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivers the file URI to the activity's result handler with RESULT_OK, as a gallery app
		// would.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	@Test
	public void accountScreenShowsProfileStateBellAndOrderBadges() throws Exception {
		Activity mine = mine();
		assertEquals("小明", text(mine, R.id.txt_user_name));
		assertEquals(str(R.string.txt_mine_unverify), text(mine, R.id.txt_real_name));
		// The portrait, the bell with its point and the badges come from separate web calls, so
		// the wait holds until all three have arrived before the badges are read.
		waitFor(() -> ((ImageView) mine.findViewById(R.id.iv_head_portrait)).getDrawable() != null
				&& drawableRes(mine, R.id.iv_information) == R.drawable.ic_bell_with_point
				&& badge(mine, R.id.btn_unreceiving).getVisibility() == View.VISIBLE);
		for (int id : new int[] { R.id.btn_pending_payment, R.id.btn_unshipping, R.id.btn_unreceiving }) {
			assertEquals(View.VISIBLE, badge(mine, id).getVisibility());
			// The seed holds exactly one order in each of these three states, so each badge reads
			// "1".
			assertEquals("1", ((TextView) badge(mine, id)).getText().toString());
		}
		assertEquals(View.VISIBLE, mine.findViewById(R.id.grp_join).getVisibility());
	}

	@Test
	public void verifiedUserSeesThePlainBellOnceHerMessageIsRead() throws Exception {
		// User 2 is stored with level 1, which the account screen shows as verified with the join
		// group hidden.
		loggedIn("2", "13900139000", "小红", 1);
		Activity mine = accountTab();
		waitFor(() -> str(R.string.txt_mine_verified).equals(text(mine, R.id.txt_real_name))
				&& drawableRes(mine, R.id.iv_information) == R.drawable.ic_bell_with_point
				&& mine.findViewById(R.id.grp_join).getVisibility() == View.GONE);
		// The unpaid badge for this user is asserted to be INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, badge(mine, R.id.btn_pending_payment).getVisibility());

		click(mine, R.id.iv_information);
		Activity messages = follow(nextStarted(mine));
		// The list holds this user's single message plus the footer row, hence 2.
		waitFor(() -> rows(messages, R.id.lst_messages) == 2); // its one message and the footer
		ListView list = messages.findViewById(R.id.lst_messages);
		// Clicking the built message row opens its detail; following that intent is what lets the
		// message be read before the account tab is opened again.
		list.getAdapter().getView(0, null, list).performClick();
		follow(nextStarted(messages));

		// A fresh account tab reloads the bell, which now has no point because nothing unread
		// remains.
		Activity again = accountTab();
		waitFor(() -> str(R.string.txt_mine_verified).equals(text(again, R.id.txt_real_name))
				&& drawableRes(again, R.id.iv_information) == R.drawable.ic_bell);
	}

	@Test
	public void accountButtonsOpenTheirScreens() throws Exception {
		Activity mine = mine();
		// Each row holds the button id, the expected screen class, the list to wait on (0 for
		// none) and its seed row count, e.g. all orders gives 5 rows while each order state gives
		// 1.
		Object[][] buttons = { { R.id.btn_all_order, CustomerOrderListActivity.class, R.id.lst_order, 5 },
				{ R.id.btn_pending_payment, CustomerOrderListActivity.class, R.id.lst_order, 1 },
				{ R.id.btn_unshipping, CustomerOrderListActivity.class, R.id.lst_order, 1 },
				{ R.id.btn_unreceiving, CustomerOrderListActivity.class, R.id.lst_order, 1 },
				{ R.id.btn_aftermarket, CustomerRetractListActivity.class, R.id.lst_retract, 1 },
				{ R.id.btn_shops_nearby, CustomerShopListActivity.class, R.id.lst_shops, 4 },
				{ R.id.btn_shipping_address, CustomerAddressListActivity.class, R.id.lst_address, 2 },
				{ R.id.btn_settings, CustomerSettingsActivity.class, 0, 0 },
				{ R.id.btn_verify, CustomerVerifyActivity.class, 0, 0 },
				{ R.id.btn_join, CustomerJoinActivity.class, 0, 0 } };
		for (Object[] b : buttons) {
			click(mine, (Integer) b[0]);
			// nextStarted consumes the intent each click started, so every pass reads its own
			// button's intent from the same account screen.
			Activity screen = follow(nextStarted(mine));
			assertEquals(b[1], screen.getClass());
			// Screens without a list, such as settings, verify and join, skip the row wait.
			if ((Integer) b[2] != 0) {
				waitFor(() -> rows(screen, (Integer) b[2]) == (Integer) b[3]);
			}
		}
		// the unpaid list opens as its title says
		click(mine, R.id.btn_pending_payment);
		Activity unpaid = follow(nextStarted(mine));
		assertEquals(str(R.string.txt_order_unpaid), text(unpaid, R.id.txt_page_title));
	}

	@Test
	public void headPortraitPickedFromTheGalleryIsUploadedAndShown() throws Exception {
		loggedIn("1", PHONE, "小明", 0);
		Activity categories = categories();
		click(categories, R.id.btn_mine);
		// open keeps the controller so this account screen can later be cycled back through its
		// lifecycle with comeBack.
		ActivityController<Activity> mine = open(nextStarted(categories));
		waitFor(() -> portraitWidth(mine.get()) == 48); // the seed's head1 picture
		click(mine.get(), R.id.btn_settings);
		Activity settings = follow(nextStarted(mine.get()));
		pickFromGallery(settings, R.id.btn_head_portrait);
		waitFor(() -> portraitWidth(settings) == 64);
		// Asks the server directly, with the stored password, that the user's record now names the
		// uploaded portrait.
		assertTrue(post("UserManage/GetUserInfo", "strRegisterPhone=" + PHONE + "&strPassword=" + PASS).contains("portrait_1"));

		// back on the account screen, without a new login
		comeBack(mine);
		// After comeBack the account screen shows the new 64-wide picture and passes its address
		// on in the settings intent, without a new login.
		waitFor(() -> portraitWidth(mine.get()) == 64);
		click(mine.get(), R.id.btn_settings);
		assertTrue(nextStarted(mine.get()).getStringExtra("HeadPortrait").contains("portrait_1"));
	}

	private static int portraitWidth(Activity a) {
		Object drawable = ((ImageView) a.findViewById(R.id.iv_head_portrait)).getDrawable();
		// Returns 0 while no bitmap drawable is set, so waits on a width keep polling.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	@Test
	public void realNameVerificationNeedsEveryFieldThenIsSubmitted() throws Exception {
		loggedIn("1", PHONE, "小明", 0);
		synchronized (server) {
			// before the identity has arrived the button opens nothing
			Activity early = accountTab();
			click(early, R.id.btn_verify);
			// No waitFor runs between the click and this check, so it sees only what the click
			// started at once, which must be nothing.
			assertNull(shadowOf(early).getNextStartedActivity());
		}
		Activity mine = mine();
		click(mine, R.id.btn_verify);
		Activity verify = follow(nextStarted(mine));
		pickFromGallery(verify, R.id.ll_front);
		pickFromGallery(verify, R.id.ll_back);
		// Waiting for the back image to show makes sure both picked pictures have been handled
		// before the form is saved.
		waitFor(() -> verify.findViewById(R.id.iv_back).getVisibility() == View.VISIBLE);
		type(verify, R.id.edt_real_name, "王明");
		click(verify, R.id.btn_save);
		// With the ID card number still empty, save stays on the screen and shows this toast
		// straight away.
		assertEquals("请填写完整的实名信息。", ShadowToast.getTextOfLatestToast());

		type(verify, R.id.edt_id_card, "110101199002023456");
		click(verify, R.id.btn_save);
		// Save opens the next screen at once; the success toast and the verified label only appear
		// after the submission's reply returns.
		Activity verified = follow(nextStarted(verify));
		waitForToast("实名认证成功！");
		waitFor(() -> str(R.string.txt_mine_verified).equals(text(verified, R.id.txt_real_name)));
	}
}
