/*
 * Covers the join request, from a refused empty contact to the information screen and then the
 * already-applied screen on a second tap, and the after-sales path: the seed return in its list,
 * its detail, a new return request started from a product row, and the list showing that request
 * on return. The after-sales list is kept through its controller so comeBack can reload it.
 */
package com.ixlevio.customer.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerRetractDetailActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class JoinRetractTest extends AccountTestCase {

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Taps a return row; its detail once the order's rows have come (two products and a divider). */
	private static CustomerRetractDetailActivity detail(Activity screen, ListView list, int position) throws Exception {
		// Taps the built row with its position as both position and id, then follows the detail
		// screen it starts.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		CustomerRetractDetailActivity detail = follow(nextStarted(screen));
		// The order's product rows arrive from a separate web call, so the detail is only returned
		// once the container holds both products and the divider between them.
		waitFor(() -> ((LinearLayout) detail.findViewById(R.id.lst_product)).getChildCount() == 3);
		return detail;
	}

	@Test
	public void joinRequestEndsOnTheInformationScreenThenShowsAlreadyApplied() throws Exception {
		Activity mine = mine();
		click(mine, R.id.btn_join);
		Activity join = follow(nextStarted(mine));
		type(join, R.id.edt_mobile, PHONE);
		click(join, R.id.btn_submit);
		// With only the mobile filled in, the submit is refused with a toast naming the contact
		// field, before any screen opens.
		assertEquals(str(R.string.msg_err_empty, "联系人"), ShadowToast.getTextOfLatestToast());

		type(join, R.id.edt_contact, "王明");
		type(join, R.id.edt_mode, "加盟");
		type(join, R.id.edt_shop_count, "1");
		click(join, R.id.btn_submit);
		Activity information = follow(nextStarted(join));
		assertEquals(str(R.string.msg_info_join_req_success), text(information, R.id.txt_msg));

		// A second tap on the same account screen opens the already-applied page with the
		// information icon instead of the form.
		click(mine, R.id.btn_join);
		Activity applied = follow(nextStarted(mine));
		assertEquals(str(R.string.txt_message_msginfo_join), text(applied, R.id.txt_info));
		assertEquals(R.drawable.ic_information,
				shadowOf(((ImageView) applied.findViewById(R.id.icon_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void afterSalesDetailAndAReturnRequestThatShowsInTheList() throws Exception {
		// Logs in through the not-logged screen rather than a stored login, so the account screen
		// used is the one the login opens.
		Activity mine = logIn(accountTab(), PHONE, PASS);
		click(mine, R.id.btn_aftermarket);
		ActivityController<Activity> screen = open(nextStarted(mine));
		ListView list = screen.get().findViewById(R.id.lst_retract);
		// The seed holds a single finished return for this user.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("202403010004", rowText(list, 0, R.id.txt_order_no));
		assertEquals(str(R.string.txt_retract_success), rowText(list, 0, R.id.txt_status));

		CustomerRetractDetailActivity detail = detail(screen.get(), list, 0);
		assertEquals(str(R.string.txt_retract_success), text(detail, R.id.txt_status));
		assertEquals("198.00元", text(detail, R.id.txt_amount));
		assertEquals("2024-03-05 10:00:00", text(detail, R.id.txt_req_time));
		assertEquals("2024-03-08 10:00:00", text(detail, R.id.txt_time));
		assertEquals("包装破损", text(detail, R.id.txt_instruction));
		View row = ((LinearLayout) detail.findViewById(R.id.lst_product)).getChildAt(0);
		assertEquals("爱他美婴儿配方奶粉 1段 800g", ((TextView) row.findViewById(R.id.txt_product_name)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_customer_service).getVisibility());
		row.findViewById(R.id.btn_customer_service).performClick();

		Activity request = follow(nextStarted(detail));
		// Only one unit of this product can be returned, and one tap on add brings the count to
		// that maximum.
		assertEquals("1", text(request, R.id.txt_req_max));
		click(request, R.id.btn_add);
		assertEquals("1", text(request, R.id.txt_product_count));
		type(request, R.id.edt_reason, "不想要了");
		click(request, R.id.btn_submit);
		Activity information = follow(nextStarted(request));
		assertEquals(str(R.string.msg_info_return_req_success), text(information, R.id.txt_msg));

		// comeBack reloads the list: the new request comes first as under review, the seed return
		// moves to position 1.
		comeBack(screen);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(str(R.string.txt_retract_reviewing), rowText(list, 0, R.id.txt_status));
		assertEquals("爱他美婴儿配方奶粉 1段 800g", rowText(list, 0, R.id.txt_product_name));
		assertEquals("198.00元", rowText(list, 0, R.id.txt_amount));

		// the first return again: 爱他美 has nothing left to return, the other product has
		CustomerRetractDetailActivity again = detail(screen.get(), list, 1);
		LinearLayout againProducts = again.findViewById(R.id.lst_product);
		assertEquals(str(R.string.txt_retract_success), text(again, R.id.txt_status));
		assertEquals(View.GONE, againProducts.getChildAt(0).findViewById(R.id.ll_customer_service).getVisibility());
		assertEquals(View.VISIBLE, againProducts.getChildAt(2).findViewById(R.id.ll_customer_service).getVisibility());
	}
}
