/*
 * Tests the account screen's order lists, the pay screen reached from an unpaid order, and the
 * shop list, all against the test server. mine() logs in as user "1" and opens the account screen
 * through shop "1". orders() taps one status button and waits for an exact row count. payUnpaid()
 * builds on it and opens unpaid order 5001, waiting for its consignee, so each test can open it
 * again from the same account screen.
 */
package com.ixlevio.customer.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerCategoryListActivity;
import com.ixlevio.customer.activity.CustomerMineActivity;
import com.ixlevio.customer.activity.CustomerOrderListActivity;
import com.ixlevio.customer.activity.CustomerPayActivity;
import com.ixlevio.customer.activity.CustomerShopListActivity;

import org.junit.Test;

/** Order lists by status from the account screen, paying an unpaid one, and the shop list. */
public class OrdersShopsTest extends ShoppingTestCase {

	/** Logged in as user "1": home -> shop "1" -> account screen. */
	private static CustomerMineActivity mine() throws Exception {
		logIn();
		CustomerCategoryListActivity categories = shopOne();
		click(categories, R.id.btn_mine);
		return follow(nextStarted(categories, CustomerMineActivity.class));
	}

	/**
	 * The wait needs exactly that many rows, so a list that is still loading keeps the test
	 * waiting.
	 */
	private static CustomerOrderListActivity orders(CustomerMineActivity mine, int button, int rows) throws Exception {
		click(mine, button);
		CustomerOrderListActivity orders = follow(nextStarted(mine, CustomerOrderListActivity.class));
		waitFor(() -> count(orders, R.id.lst_order) == rows);
		return orders;
	}

	/** An unpaid order's pay screen, from the account screen's unpaid list. */
	private static CustomerPayActivity payUnpaid(CustomerMineActivity mine) throws Exception {
		CustomerOrderListActivity unpaid = orders(mine, R.id.btn_pending_payment, 1);
		clickRow(unpaid, R.id.lst_order, 0);
		CustomerPayActivity pay = follow(nextStarted(unpaid, CustomerPayActivity.class));
		assertEquals("5001", pay.getIntent().getStringExtra("OrderId"));
		waitFor(() -> text(pay, R.id.txt_name).equals("张三"));
		return pay;
	}

	@Test
	public void orderListsByStatus() throws Exception {
		CustomerMineActivity mine = mine();
		CustomerOrderListActivity all = orders(mine, R.id.btn_all_order, 5);
		// With "订单号：|" removed, each row reads number|status|amount, and each of the five statuses
		// appears once.
		assertEquals("202405010001|待付款|￥177.92\n202404200002|待发货|￥25.00\n202404100003|待收货|￥434.17\n"
				+ "202403010004|已完成|￥520.33\n202402010005|已取消|￥2.00\n", rows(all, R.id.lst_order).replace("订单号：|", ""));
		// Row 1 is the order waiting to ship. Tapping it must start nothing, because only an
		// unpaid order opens the pay screen.
		clickRow(all, R.id.lst_order, 1);
		assertNull("a paid order opens nothing", shadowOf(all).getNextStartedActivity());

		// Each status button gives a list with its own title and the one order in that status.
		CustomerOrderListActivity unpaid = orders(mine, R.id.btn_pending_payment, 1);
		assertEquals("待付款", text(unpaid, R.id.txt_page_title));
		assertTrue(rows(unpaid, R.id.lst_order).startsWith("订单号：|202405010001|"));
		CustomerOrderListActivity unshipped = orders(mine, R.id.btn_unshipping, 1);
		assertEquals("待发货", text(unshipped, R.id.txt_page_title));
		assertTrue(rows(unshipped, R.id.lst_order).startsWith("订单号：|202404200002|"));
		CustomerOrderListActivity unreceived = orders(mine, R.id.btn_unreceiving, 1);
		assertEquals("待收货", text(unreceived, R.id.txt_page_title));
		assertTrue(rows(unreceived, R.id.lst_order).startsWith("订单号：|202404100003|"));
	}

	@Test
	public void anUnpaidOrderOpensPayAndWeChatLeavesItUnpaid() throws Exception {
		CustomerMineActivity mine = mine();
		CustomerPayActivity pay = payUnpaid(mine);
		assertTrue(screenText(pay.findViewById(R.id.lst_product)).startsWith("美素佳儿成人奶粉 900g\n"));
		// Return closes the pay screen without paying, so the order can be opened again.
		click(pay, R.id.btn_return);
		assertTrue(pay.isFinishing());

		CustomerPayActivity again = payUnpaid(mine);
		// Choosing chk_weixinpay and paying makes the pay screen finish, while order 5001 stays in
		// the status "1" list.
		click(again, R.id.chk_weixinpay);
		click(again, R.id.btn_go_pay);
		waitFor(again::isFinishing);
		assertTrue(ask("OrdersManage/GetCustomerOrderList", "strUserId", "1", "strOrderStatus", "1").contains("\"OrderId\":\"5001\""));
	}

	@Test
	public void theShopListOpensAShop() throws Exception {
		CustomerMineActivity mine = mine();
		click(mine, R.id.btn_shops_nearby);
		CustomerShopListActivity shops = follow(nextStarted(mine, CustomerShopListActivity.class));
		// From the account screen the list shows four shops, and row 1 is merchant "2".
		waitFor(() -> count(shops, R.id.lst_shops) == 4);
		clickRow(shops, R.id.lst_shops, 1);
		CustomerCategoryListActivity categories = follow(nextStarted(shops, CustomerCategoryListActivity.class));
		assertEquals("2", categories.getIntent().getStringExtra("MerchantId"));
		waitFor(() -> rows(categories, R.id.lst_main_category).equals("个护\n"));
	}
}
