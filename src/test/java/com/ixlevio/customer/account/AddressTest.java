/*
 * Exercises the shipping-address list opened from the account screen: the seed rows and default
 * marker, adding, editing and deleting through the edit screen, a row added straight on the
 * server, and picking an address for an unpaid order. The list screen is kept through its
 * controller and brought back with comeBack after each edit screen finishes, so its rows reload
 * from the server.
 */
package com.ixlevio.customer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlevio.customer.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AddressTest extends AccountTestCase {

	private static View row(ListView list, int position) {
		// getView builds a fresh row without a recycled view, so reads and clicks act on the
		// adapter's current data rather than on laid-out children.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private static int rows(ListView list) {
		// Returns -1 before the adapter is set, so row-count waits keep polling.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** Selects the spinner row that shows the name. */
	private static void choose(Activity a, int spinnerId, String name) {
		Spinner spinner = a.findViewById(spinnerId);
		// Spinner entries come from loaded division data, so this polls until an item equal to the
		// name appears and selects it; it only matches items that equal the given string.
		waitFor(() -> {
			for (int i = 0; i < spinner.getCount(); i++) {
				if (name.equals(spinner.getItemAtPosition(i))) {
					spinner.setSelection(i);
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void addressesListedAddedEditedAndDeleted() throws Exception {
		Activity mine = mine();
		click(mine, R.id.btn_shipping_address);
		ActivityController<Activity> screen = open(nextStarted(mine));
		Activity list = screen.get();
		ListView lst = list.findViewById(R.id.lst_address);
		// The seed holds two addresses for user 1, the first of them the default.
		waitFor(() -> rows(lst) == 2);
		assertEquals("张三", rowText(lst, 0, R.id.txt_name));
		assertEquals("北京市 市辖区 东城区 东华门街道1号", rowText(lst, 0, R.id.txt_address_detail));
		assertEquals(View.VISIBLE, row(lst, 0).findViewById(R.id.iv_default).getVisibility());
		assertEquals(View.GONE, row(lst, 1).findViewById(R.id.iv_default).getVisibility());
		assertEquals(str(R.string.txt_address_add_can, 8), text(list, R.id.txt_can_add));

		click(list, R.id.ll_address_add);
		Activity add = follow(nextStarted(list));
		type(add, R.id.edt_receiver_name, "王五");
		type(add, R.id.edt_mobile, "13500135000");
		type(add, R.id.edt_address, "深南大道5号");
		choose(add, R.id.edt_province, "广东省");
		choose(add, R.id.edt_city, "深圳市");
		choose(add, R.id.edt_district, "福田区");
		click(add, R.id.btn_save);
		// The list is only brought back after the add screen has finished, so its reload sees the
		// saved address.
		waitFor(add::isFinishing);
		comeBack(screen);
		waitFor(() -> rows(lst) == 3);
		// The new address is appended as the third row, its detail built as province, city,
		// district and street.
		assertEquals("广东省 深圳市 福田区 深南大道5号", rowText(lst, 2, R.id.txt_address_detail));

		row(lst, 1).performClick();
		Activity edit = follow(nextStarted(list));
		assertEquals("李四", text(edit, R.id.edt_receiver_name));
		type(edit, R.id.edt_receiver_name, "李思");
		click(edit, R.id.btn_save);
		waitFor(edit::isFinishing);
		comeBack(screen);
		waitFor(() -> "李思".equals(rowText(lst, 1, R.id.txt_name)));
		// Renaming keeps the row's address unchanged.
		assertEquals("广东省 深圳市 南山区 科技园路2号", rowText(lst, 1, R.id.txt_address_detail));

		row(lst, 0).performClick();
		Activity delete = follow(nextStarted(list));
		click(delete, R.id.btn_delete);
		waitFor(delete::isFinishing);
		comeBack(screen);
		waitFor(() -> rows(lst) == 2);
		// Deleting the first, default row leaves the renamed address first.
		assertEquals("李思", rowText(lst, 0, R.id.txt_name));
	}

	@Test
	public void anAddressOutsideTheDivisionDataKeepsItsRow() throws Exception {
		// Adds a fourth address directly through the server with a URL-encoded name and division
		// codes; the list must still show it as its third row.
		post("AddressManage/AddAddress", "strUserId=1&strCargoReceiverName=%E8%B5%B5%E5%85%AD&strMobilePhone=13700137000"
				+ "&strProvince=110000&strCity=110100&strCounty=110108&strDetailAddress=1&strIsDefault=0");
		Activity mine = mine();
		click(mine, R.id.btn_shipping_address);
		Activity list = follow(nextStarted(mine));
		ListView lst = list.findViewById(R.id.lst_address);
		waitFor(() -> rows(lst) == 3);
		assertEquals("赵六", rowText(lst, 2, R.id.txt_name));
	}

	@Test
	public void addressPickedForAnUnpaidOrder() throws Exception {
		Activity mine = mine();
		click(mine, R.id.btn_pending_payment);
		Activity orders = follow(nextStarted(mine));
		ListView lstOrder = orders.findViewById(R.id.lst_order);
		waitFor(() -> rows(lstOrder) == 1);
		// Passes position 0 and id 0 with the built row, as a real tap would.
		lstOrder.performItemClick(row(lstOrder, 0), 0, 0);
		Activity pay = follow(nextStarted(orders));
		waitFor(() -> "张三".equals(text(pay, R.id.txt_name)));

		click(pay, R.id.btn_change_address);
		Intent pick = nextStarted(pay);
		Activity list = follow(pick);
		ListView lst = list.findViewById(R.id.lst_address);
		waitFor(() -> rows(lst) == 2);
		// Opened for a result, the list finishes as soon as a row is clicked instead of opening
		// the edit screen.
		row(lst, 1).performClick();
		assertTrue(list.isFinishing());
		// Robolectric does not deliver the result on finish, so the list's result intent is handed
		// to the pay screen by hand.
		shadowOf(pay).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("李四", text(pay, R.id.txt_name));
		// The pay screen also stores the chosen consignee on order 5001 through a web call,
		// checked here on the server.
		waitFor(() -> post("OrdersManage/GetOrderDetail", "strOrderId=5001").contains("\"Consignee\":\"李四\""));
	}
}
