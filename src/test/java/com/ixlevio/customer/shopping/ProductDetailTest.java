/*
 * Drives the product detail screen under Robolectric against the shop server and its seed data,
 * reaching it the way a user does: shop "1", the tenth sub-category row, then the only product
 * row, which opens SKU 1004. toTShirt stops at the intent that would start the detail, so a test
 * can decide when to create it; tShirt creates it and waits for the first reply. tap and badge
 * read the view tree directly, and ask checks what the server's cart holds after the screen acts.
 * The expected names, prices, counts and comment all come from the seed.
 */
package com.ixlevio.customer.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerCategoryListActivity;
import com.ixlevio.customer.activity.CustomerLoginActivity;
import com.ixlevio.customer.activity.CustomerNoLoggedActivity;
import com.ixlevio.customer.activity.CustomerProductDetailActivity;
import com.ixlevio.customer.activity.CustomerProductListActivity;

import org.junit.Test;

/** The product detail: pictures, prices, attributes to another SKU, detail and comments, the cart. */
public class ProductDetailTest extends ShoppingTestCase {

	/** Home -> shop "1" -> the T恤 tile -> its only row: the detail of SKU 1004 it opens. */
	private static Intent toTShirt() throws Exception {
		CustomerCategoryListActivity categories = shopOne();
		// row builds position 9 (headers counted) through the adapter's getView and clicks that
		// view itself, so the row's own click listener runs rather than an item click.
		row((AdapterView<?>) categories.findViewById(R.id.lst_sub_category), 9).performClick();
		CustomerProductListActivity products = follow(nextStarted(categories, CustomerProductListActivity.class));
		// Tapping before the list's reply arrives would find no row 0.
		waitFor(() -> count(products, R.id.lst_product) == 1);
		row((AdapterView<?>) products.findViewById(R.id.lst_product), 0).performClick();
		return nextStarted(products, CustomerProductDetailActivity.class);
	}

	private static CustomerProductDetailActivity tShirt() throws Exception {
		CustomerProductDetailActivity detail = follow(toTShirt());
		// A non-empty name is the sign that the detail's first reply has been shown.
		waitFor(() -> text(detail, R.id.txt_product_name).length() > 0);
		return detail;
	}

	/** Taps the clickable view that shows the text. */
	private static boolean tap(View view, String text) {
		// Depth-first: the first TextView whose whole text equals the given one wins, and a text
		// that only contains it does not match.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			// The text view itself is often not clickable, so the climb finds the item that owns
			// it; the match or one of its ancestors must be clickable.
			while (!view.isClickable()) {
				view = (View) view.getParent();
			}
			// Returns performClick's result, which is true only when a click listener ran.
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tap(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static String badge(CustomerProductDetailActivity detail) {
		View cart = detail.findViewById(R.id.iv_cart);
		ViewGroup parent = (ViewGroup) cart.getParent();
		// The count badge is taken to be the view right after iv_cart in the same parent, so this
		// depends on that layout order.
		TextView badge = (TextView) parent.getChildAt(parent.indexOfChild(cart) + 1);
		// A hidden badge reads as "", whatever text it still holds.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	@Test
	public void picturesPricesDetailAndComments() throws Exception {
		CustomerProductDetailActivity detail = tShirt();
		assertEquals("巴拉巴拉儿童T恤 红色 110", text(detail, R.id.txt_product_name));
		assertEquals("￥69.00", text(detail, R.id.txt_sell_price));
		assertEquals("￥99.00", text(detail, R.id.txt_market_price));
		assertEquals("红色、110", text(detail, R.id.txt_sku));
		assertEquals("本商品适用税率为11.9%", text(detail, R.id.txt_about_tax));
		ViewFlipper pictures = detail.findViewById(R.id.vf_picture);
		assertEquals(2, pictures.getChildCount());
		// Waits until the second picture has been loaded from the server as a bitmap, not just
		// until the view exists.
		waitFor(() -> ((ImageView) pictures.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
		// The detail HTML goes in through loadDataWithBaseURL, so the shadow's last such call
		// shows what was loaded.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.wv_product_detail)).getLastLoadDataWithBaseURL().data.contains("纯棉儿童短袖T恤"));

		click(detail, R.id.btn_comment);
		assertTrue(shown(detail, R.id.lst_comment));
		assertFalse(shown(detail, R.id.wv_product_detail));
		// screenText puts each text on its own line: user, time, then the comment.
		waitFor(() -> screenText(detail.findViewById(R.id.lst_comment)).equals("小明\n2024-03-10 12:00:00\n颜色很正，尺码偏小。\n"));
		click(detail, R.id.btn_detail);
		assertTrue(shown(detail, R.id.wv_product_detail));
		assertFalse(shown(detail, R.id.lst_comment));
	}

	@Test
	public void attributesChooseAnotherSkuThatGoesToTheCart() throws Exception {
		logIn();
		CustomerProductDetailActivity detail = tShirt();
		// 6 is the seed cart's total quantity for user "1", shown once the login is read.
		waitFor(() -> badge(detail).equals("6"));
		click(detail, R.id.grb_sku);
		ViewGroup attributes = detail.findViewById(R.id.lst_attributes);
		// Waits until both attributes and their values are listed, so that tap can find the texts.
		waitFor(() -> screenText(attributes).equals("颜色\n红色\n蓝色\n尺码\n110\n120\n"));
		assertTrue(tap(attributes, "蓝色"));
		assertTrue(tap(attributes, "110"));
		// OK asks for the SKU that matches the chosen values; blue with 110 is another SKU, shown
		// by its name, price and pictures.
		click(detail, R.id.btn_ok);
		waitFor(() -> text(detail, R.id.txt_product_name).equals("巴拉巴拉儿童T恤 蓝色 110"));
		assertEquals("￥79.00", text(detail, R.id.txt_sell_price));
		assertEquals("蓝色、110", text(detail, R.id.txt_sku));
		assertEquals("the new SKU's two pictures only", 2, ((ViewFlipper) detail.findViewById(R.id.vf_picture)).getChildCount());

		click(detail, R.id.grb_sku);
		// Two adds and one reduce leave the count at 2: the badge goes from 6 to 8, and the cart
		// row for SKU 1006 holds 2.
		click(detail, R.id.btn_add);
		click(detail, R.id.btn_add);
		click(detail, R.id.btn_reduce);
		click(detail, R.id.btn_cart_inattr);
		waitForToast(string(R.string.msg_info_add_to_cart));
		waitFor(() -> badge(detail).equals("8"));
		// [^}]* keeps the match inside one JSON object, so this Quantity is the one in SKU 1006's
		// row.
		assertTrue(ask("ShoppingCartManage/GetShoppingCartInfo", "strUserId", "1").matches(".*\"ProductSKUId\":\"1006\",[^}]*\"Quantity\":2,.*"));
	}

	@Test
	public void okBeforeTheAttributesArriveOnlyClosesTheChoice() throws Exception {
		Intent toDetail = toTShirt();
		final CustomerProductDetailActivity detail;
		// The ShopServer handler synchronizes on itself for each image and each call, so holding
		// its monitor here holds every reply until the block ends: the choice is opened and OK
		// tapped before the attributes arrive.
		synchronized (server) {
			detail = follow(toDetail);
			click(detail, R.id.grb_sku);
			click(detail, R.id.btn_ok);
		}
		// Once replies flow again, the first SKU is still shown, because OK chose nothing.
		waitFor(() -> text(detail, R.id.txt_product_name).equals("巴拉巴拉儿童T恤 红色 110"));
		ViewGroup frame = (ViewGroup) detail.findViewById(R.id.grp_main).getParent();
		// The last child of a frame is drawn on top, so grp_main being last means the choice is
		// closed.
		assertEquals(R.id.grp_main, frame.getChildAt(frame.getChildCount() - 1).getId());
	}

	@Test
	public void loggedOutAddToCartLogsInFirst() throws Exception {
		CustomerProductDetailActivity detail = tShirt();
		// While logged out, the badge is hidden.
		assertEquals("", badge(detail));
		click(detail, R.id.btn_add_cart);
		CustomerNoLoggedActivity noLogged = follow(nextStarted(detail, CustomerNoLoggedActivity.class));
		click(noLogged, R.id.btn_login);
		CustomerLoginActivity login = follow(nextStarted(noLogged, CustomerLoginActivity.class));
		type(login, R.id.edt_phone, "13800138000");
		type(login, R.id.edt_pass, "abc123");
		click(login, R.id.btn_login);
		Intent back = nextStarted(login, CustomerProductDetailActivity.class);
		// The login screen starts the detail with REORDER_TO_FRONT, so the existing detail
		// activity, still held as detail, comes to the front instead of a new one.
		assertTrue("the detail comes back as it was", (back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(login.isFinishing());

		click(detail, R.id.btn_add_cart);
		// Only this tap reaches the cart: 7 is the seed's 6 plus one, and SKU 1004's row goes to
		// 2.
		waitFor(() -> badge(detail).equals("7"));
		assertTrue(ask("ShoppingCartManage/GetShoppingCartInfo", "strUserId", "1").matches(".*\"ProductSKUId\":\"1004\",[^}]*\"Quantity\":2,.*"));
	}

	@Test
	public void aCombinationWithoutSkuShowsTheServersMessage() throws Exception {
		CustomerProductDetailActivity detail = tShirt();
		click(detail, R.id.grb_sku);
		ViewGroup attributes = detail.findViewById(R.id.lst_attributes);
		// Two children mean both attribute groups are listed; the results of these taps are not
		// checked here.
		waitFor(() -> attributes.getChildCount() == 2);
		tap(attributes, "蓝色");
		tap(attributes, "120");
		click(detail, R.id.btn_ok);
		// Blue with 120 has no SKU, so the server's failure text is shown as a toast and the
		// detail keeps red 110.
		waitForToast("没有该规格的商品");
		assertEquals("巴拉巴拉儿童T恤 红色 110", text(detail, R.id.txt_product_name));
	}
}
