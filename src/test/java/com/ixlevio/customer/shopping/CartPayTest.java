/*
 * Tests the cart screen against the test server for user "1". cart() logs in, opens shop "1"'s
 * cart and waits for its two warehouse groups. group() and product() then reach into the list's
 * views. cartOnServer() renders the server's cart as "SKUxQty " so each change on screen can be
 * checked against what the server stored. confirm() answers the delete dialog and idles the main
 * looper so its handlers have run before the next step.
 */
package com.ixlevio.customer.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerAddressListActivity;
import com.ixlevio.customer.activity.CustomerAlipayResultActivity;
import com.ixlevio.customer.activity.CustomerCartListActivity;
import com.ixlevio.customer.activity.CustomerCategoryListActivity;
import com.ixlevio.customer.activity.CustomerPayActivity;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cart (warehouse groups, quantities, edit and delete) and paying one warehouse's order. */
public class CartPayTest extends ShoppingTestCase {

	/** Logged in as user "1": home -> shop "1" -> cart, loaded. */
	private static CustomerCartListActivity cart() throws Exception {
		logIn();
		CustomerCategoryListActivity categories = shopOne();
		click(categories, R.id.btn_cart);
		CustomerCartListActivity cart = follow(nextStarted(categories, CustomerCartListActivity.class));
		// Ready once both warehouse groups are listed: group 0 is the bonded warehouse with SKUs
		// 1001 and 1004, and group 1 is the convenience one with 1008.
		waitFor(() -> count(cart, R.id.lst_cart) == 2);
		return cart;
	}

	/** The warehouse group the cart list shows at a position. */
	private static View group(CustomerCartListActivity cart, int position) {
		// Idling the main looper first lets pending redraws finish, so the child returned reflects
		// the current data and not a stale layout.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) cart.findViewById(R.id.lst_cart)).getChildAt(position);
	}

	/** The product row of a group, by its position among the group's products. */
	private static View product(View group, int position) {
		// Each product is taken as every second child of the group's product container, so product
		// 1 is child 2.
		return ((android.view.ViewGroup) group.findViewById(R.id.lst_product)).getChildAt(position * 2);
	}

	private static void confirm(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Checking the message makes sure the dialog being answered is the delete question.
		assertEquals("确定从购物车删除该商品？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The server's cart of user "1": SKU x quantity, each followed by a space. */
	private static String cartOnServer() throws Exception {
		JSONArray rows = new JSONArray(ask("ShoppingCartManage/GetShoppingCartInfo", "strUserId", "1"));
		StringBuilder sb = new StringBuilder();
		// Only the reply's first element is read; an empty reply array yields "".
		for (int i = 0; rows.length() > 0 && i < rows.getJSONObject(0).getJSONArray("ShoppingCart").length(); i++) {
			JSONObject row = rows.getJSONObject(0).getJSONArray("ShoppingCart").getJSONObject(i);
			sb.append(row.getString("ProductSKUId")).append('x').append(row.getInt("Quantity")).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void groupsByWarehouseWithTotalsAndQuantities() throws Exception {
		CustomerCartListActivity cart = cart();
		View bonded = group(cart, 0);
		// The goods are 198.00x2 + 69.00x1 = 465.0, the group tax is the sum of the row taxes,
		// 47.12 + 8.21 = 55.33, and shipping is 0.
		assertEquals("天津保税仓|共3件商品|爱他美婴儿配方奶粉 1段 800g|税费：￥47.12|￥198.00|￥268.00|-|2|+|巴拉巴拉儿童T恤 红色 110|税费：￥8.21|"
				+ "￥69.00|￥99.00|-|1|+|商品：|￥465.0|税费：|￥55.33|运费：|￥0|合计：|￥465.0|去结算|", screenText(bonded).replace('\n', '|'));
		assertTrue(screenText(group(cart, 1)).startsWith("北京便利仓\n共3件商品\n农夫山泉饮用天然水 550ml\n"));

		// Adding one T-shirt changes the row at once, but the group header only after the server
		// answers: 4 items, and 198x2 + 69x2 = 534.0.
		product(bonded, 1).findViewById(R.id.btn_add).performClick();
		assertEquals("2", text(product(bonded, 1), R.id.txt_product_count));
		waitFor(() -> screenText(group(cart, 0)).contains("共4件商品"));
		assertTrue(screenText(group(cart, 0)).contains("￥534.0"));
		assertEquals("1001x2 1004x2 1008x3 ", cartOnServer());

		View tShirt = product(group(cart, 0), 1);
		// Two taps from 2 leave 1: the first goes down to 1 and the second stops at the least
		// quantity.
		tShirt.findViewById(R.id.btn_reduce).performClick();
		tShirt.findViewById(R.id.btn_reduce).performClick();
		assertEquals("1", text(tShirt, R.id.txt_product_count));
		waitFor(() -> screenText(group(cart, 0)).contains("共3件商品"));
		assertEquals("1001x2 1004x1 1008x3 ", cartOnServer());
	}

	@Test
	public void editModeDeletesAfterConfirmingAndAnEmptyCartSaysSo() throws Exception {
		CustomerCartListActivity cart = cart();
		click(cart, R.id.btn_edit);
		assertTrue(shown(cart, R.id.grp_edit));
		assertEquals("取消", text(cart, R.id.btn_edit));
		product(group(cart, 1), 0).findViewById(R.id.chk_select_product).performClick();
		click(cart, R.id.btn_delete);
		// The negative button deletes nothing, so delete is asked for again and then confirmed.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		click(cart, R.id.btn_delete);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertFalse(shown(cart, R.id.grp_edit));
		// Group 1 held only SKU 1008, so deleting it removes the whole group.
		waitFor(() -> count(cart, R.id.lst_cart) == 1);
		assertEquals("1001x2 1004x1 ", cartOnServer());

		click(cart, R.id.btn_edit);
		// Select-all followed by delete empties the cart. The list is then replaced by the empty
		// view, whose button goes back to shop "1".
		click(cart, R.id.chk_select_all);
		click(cart, R.id.btn_delete);
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(cart, R.id.grp_cart_empty));
		assertFalse(shown(cart, R.id.grp_cart));
		click(cart, R.id.btn_go_shopping);
		assertEquals("1", nextStarted(cart, CustomerCategoryListActivity.class).getStringExtra("MerchantId"));
	}

	@Test
	public void productsCheckedOneByOneKeepTheirStateWhenTheGroupsRedraw() throws Exception {
		CustomerCartListActivity cart = cart();
		click(cart, R.id.btn_edit);
		// Checking the group checks both of its products. Unchecking product 1 then leaves only
		// product 0 (SKU 1001) checked and clears the group box.
		group(cart, 0).findViewById(R.id.chk_select_cart).performClick();
		product(group(cart, 0), 1).findViewById(R.id.chk_select_product).performClick();
		// edit mode left and entered again, another group checked and unchecked
		click(cart, R.id.btn_edit);
		click(cart, R.id.btn_edit);
		// Checking and unchecking group 1 must not disturb group 0's boxes.
		group(cart, 1).findViewById(R.id.chk_select_cart).performClick();
		group(cart, 1).findViewById(R.id.chk_select_cart).performClick();
		assertFalse(((CheckBox) group(cart, 0).findViewById(R.id.chk_select_cart)).isChecked());
		assertTrue(((CheckBox) product(group(cart, 0), 0).findViewById(R.id.chk_select_product)).isChecked());
		// Only SKU 1001 is deleted, leaving group 0 with the one T-shirt.
		click(cart, R.id.btn_delete);
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> screenText(group(cart, 0)).contains("共1件商品"));
		assertEquals("1004x1 1008x3 ", cartOnServer());
	}

	@Test
	public void payOneWarehouseChangeTheAddressAndAlipayAnswersUnpaid() throws Exception {
		CustomerCartListActivity cart = cart();
		// Paying a group turns it into order 5006 on the server and removes its SKUs from the
		// cart, leaving the other group's 1008x3.
		group(cart, 0).findViewById(R.id.btn_pay).performClick();
		Intent toPay = nextStarted(cart, CustomerPayActivity.class);
		assertEquals("5006", toPay.getStringExtra("OrderId"));
		assertEquals("1008x3 ", cartOnServer());
		final CustomerPayActivity pay;
		// pay is declared final and assigned inside the block so the lambdas below can use it; the
		// first pay attempt is made while this thread holds the server object's lock.
		synchronized (server) {
			// paying before the order has arrived does nothing
			pay = follow(toPay);
			click(pay, R.id.chk_alipay);
			click(pay, R.id.btn_go_pay);
			assertNull(shadowOf(pay).getNextStartedActivity());
		}
		waitFor(() -> text(pay, R.id.txt_name).equals("张三"));
		assertEquals("北京市 市辖区 东城区 东华门街道1号", text(pay, R.id.txt_address_detail));
		String products = screenText(pay.findViewById(R.id.lst_product));
		assertTrue(products.startsWith("爱他美婴儿配方奶粉 1段 800g\n税费：￥47.12\n￥198.00\nx2\n"));
		// 实付款 is the goods, the product taxes shown and the shipping
		BigDecimal total = new BigDecimal(text(pay, R.id.txt_amount).substring(1)).add(new BigDecimal(text(pay, R.id.txt_shipfee).substring(1)));
		for (Matcher tax = Pattern.compile("税费：￥([0-9.]+)").matcher(products); tax.find();) {
			total = total.add(new BigDecimal(tax.group(1)));
		}
		assertEquals("实付款：￥" + total, text(pay, R.id.txt_total_amount));

		click(pay, R.id.btn_change_address);
		Intent toAddresses = nextStarted(pay, CustomerAddressListActivity.class);
		CustomerAddressListActivity addresses = follow(toAddresses);
		waitFor(() -> count(addresses, R.id.lst_address) == 2);
		// Row 1 is the second address. Choosing it finishes the list with a result, which the test
		// then hands to the pay screen itself.
		row((AdapterView<?>) addresses.findViewById(R.id.lst_address), 1).performClick();
		assertTrue(addresses.isFinishing());
		shadowOf(pay).receiveResult(toAddresses, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		assertEquals("李四", text(pay, R.id.txt_name));
		assertEquals("广东省 深圳市 南山区 科技园路2号", text(pay, R.id.txt_address_detail));
		// The new consignee also has to reach the server's copy of order 5006, so the order detail
		// is polled. The lambda cannot throw the checked exception, so it is wrapped.
		waitFor(() -> {
			try {
				return ask("OrdersManage/GetOrderDetail", "strOrderId", "5006").contains("\"Consignee\":\"李四\"");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		click(pay, R.id.chk_alipay);
		click(pay, R.id.btn_go_pay);
		CustomerAlipayResultActivity result = follow(nextStarted(pay, CustomerAlipayResultActivity.class));
		waitFor(pay::isFinishing);
		assertEquals("支付失败", text(result, R.id.txt_msg));
		// After the failed payment the order is still in the status "1" list.
		assertTrue(ask("OrdersManage/GetCustomerOrderList", "strUserId", "1", "strOrderStatus", "1").contains("\"OrderId\":\"5006\""));
		// After three seconds of main-looper time, the result screen has closed itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(result.isFinishing());
	}

	@Test
	public void aProductStopsAtItsLeastQuantityAndNothingCheckedDeletesNothing() throws Exception {
		CustomerCartListActivity cart = cart();
		// SKU 1008 starts at 3. Three taps go 3, 2, 1, and the third tap changes nothing, so 1 is
		// the least quantity.
		View water = product(group(cart, 1), 0);
		water.findViewById(R.id.btn_reduce).performClick();
		water.findViewById(R.id.btn_reduce).performClick();
		water.findViewById(R.id.btn_reduce).performClick();
		assertEquals("1", text(water, R.id.txt_product_count));
		waitFor(() -> screenText(group(cart, 1)).contains("共1件商品"));
		assertEquals("1001x2 1004x1 1008x1 ", cartOnServer());

		click(cart, R.id.btn_edit);
		// In edit mode with nothing checked, a confirmed delete leaves both the server cart and
		// the two groups as they were.
		click(cart, R.id.btn_delete);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1001x2 1004x1 1008x1 ", cartOnServer());
		assertEquals(2, count(cart, R.id.lst_cart));
	}
}
