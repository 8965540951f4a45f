/*
 * Drives the product list screen under Robolectric against the shop server's seed for shop "1".
 * The list is reached by a keyword search or a category row, then reordered, filtered through the
 * filter panel, switched between list and grid, and scrolled for more rows. Rows are compared as
 * text: rows gives each row's texts split by "|", and names keeps only the first field of each
 * row. The search helper plays the search screen and hands its result back to the caller by hand,
 * so the caller reacts as it would to a real result. Each step waits for the exact rows it
 * expects, so the next step acts on the reply to the last one.
 */
package com.ixlevio.customer.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerCategoryListActivity;
import com.ixlevio.customer.activity.CustomerProductDetailActivity;
import com.ixlevio.customer.activity.CustomerProductListActivity;
import com.ixlevio.customer.activity.CustomerSearchActivity;

import org.junit.Test;

/** The product list: by category and keyword, orderings, filters, layouts, more rows, a row opened. */
public class ProductListTest extends ShoppingTestCase {

	/** Product names of the list's rows, in order. */
	private static String names(CustomerProductListActivity products, int listId) {
		// The regex drops everything from a row's first "|" to the end of its line, then each
		// newline becomes a comma, so every name, the last one too, ends with ",": "巴拉巴拉儿童T恤 红色
		// 110|￥69.00|￥99.00|已售185件" plus a newline gives "巴拉巴拉儿童T恤 红色 110,".
		return rows(products, listId).replaceAll("\\|[^\n]*", "").replace('\n', ',');
	}

	/** Search (from categories or the list) returning a word, or "" for the cancel button. */
	private static void search(android.app.Activity from, String word) throws Exception {
		click(from, R.id.txt_search);
		Intent intent = nextStarted(from, CustomerSearchActivity.class);
		CustomerSearchActivity search = follow(intent);
		type(search, R.id.edt_search, word);
		// An empty word taps cancel instead of search.
		click(search, word.isEmpty() ? R.id.btn_cancel : R.id.iv_search);
		// Robolectric does not deliver a finished screen's result on its own, so the search's
		// result code and intent are handed to from's onActivityResult here.
		shadowOf(from).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	/** Shop "1"'s bonded products: a keyword search, then an empty one from the list. */
	private static CustomerProductListActivity allOfShopOne() throws Exception {
		CustomerCategoryListActivity categories = shopOne();
		search(categories, "奶粉");
		CustomerProductListActivity products = follow(nextStarted(categories, CustomerProductListActivity.class));
		// "奶粉" matches two products; waiting for exactly 2 makes sure the keyword reply is in
		// before the empty search replaces it.
		waitFor(() -> count(products, R.id.lst_product) == 2);
		search(products, "");
		// The empty search started from the list brings back all four products.
		waitFor(() -> count(products, R.id.lst_product) == 4);
		return products;
	}

	private static void sortBy(CustomerProductListActivity products, int button, String expected) {
		click(products, button);
		// Waits for the whole expected order rather than any change, so a later sortBy starts from
		// a settled list.
		waitFor(() -> names(products, R.id.lst_product).equals(expected));
	}

	/**
	 * The T-shirt at ￥69.00 is last after the first price tap and first after the second, so price
	 * starts high to low and a second tap reverses it; after sales, price starts high to low
	 * again.
	 */
	@Test
	public void orderingsCompositeSalesAndPriceUpAndDown() throws Exception {
		CustomerProductListActivity products = allOfShopOne();
		String composite = "爱他美婴儿配方奶粉 1段 800g,美素佳儿成人奶粉 900g,巴拉巴拉儿童T恤 红色 110,雪花秀滋盈面霜 60ml,";
		assertEquals(composite, names(products, R.id.lst_product));
		sortBy(products, R.id.btn_price, "雪花秀滋盈面霜 60ml,爱他美婴儿配方奶粉 1段 800g,美素佳儿成人奶粉 900g,巴拉巴拉儿童T恤 红色 110,");
		sortBy(products, R.id.btn_price, "巴拉巴拉儿童T恤 红色 110,美素佳儿成人奶粉 900g,爱他美婴儿配方奶粉 1段 800g,雪花秀滋盈面霜 60ml,");
		sortBy(products, R.id.btn_sales, composite);
		sortBy(products, R.id.btn_price, "雪花秀滋盈面霜 60ml,爱他美婴儿配方奶粉 1段 800g,美素佳儿成人奶粉 900g,巴拉巴拉儿童T恤 红色 110,");
		sortBy(products, R.id.btn_composite, composite);
	}

	/** The filter panel's brands 爱他美 and 雪花秀 tapped, and the brand choice confirmed. */
	private static void toggleBrands(CustomerProductListActivity products) {
		click(products, R.id.btn_filter);
		click(products, R.id.btn_filter_brand);
		// Rows 1 and 4 are 爱他美 and 雪花秀; tapping a chosen brand again clears it, and the second
		// call relies on that.
		clickRow(products, R.id.lst_brand, 1);
		clickRow(products, R.id.lst_brand, 4);
		click(products, R.id.btn_ok_brand);
	}

	@Test
	public void brandAndPriceFilters() throws Exception {
		CustomerProductListActivity products = allOfShopOne();
		// clickRow builds rows through the adapter, so all eight brands must be loaded before
		// toggling.
		waitFor(() -> count(products, R.id.lst_brand) == 8);
		toggleBrands(products);
		assertEquals("爱他美,雪花秀", text(products, R.id.txt_filter_brand));
		click(products, R.id.btn_ok_filter);
		// Only the two brands' products remain, in list order.
		waitFor(() -> names(products, R.id.lst_product).equals("爱他美婴儿配方奶粉 1段 800g,雪花秀滋盈面霜 60ml,"));

		click(products, R.id.btn_filter);
		click(products, R.id.btn_filter_price);
		// Row 2 is 100-199元; of the two brands' products, only the milk powder falls in that
		// range.
		clickRow(products, R.id.lst_price, 2);
		assertEquals("100-199元", text(products, R.id.txt_filter_price));
		click(products, R.id.btn_ok_filter);
		waitFor(() -> names(products, R.id.lst_product).equals("爱他美婴儿配方奶粉 1段 800g,"));

		// every brand and price again; back from the filters keeps every brand
		toggleBrands(products);
		// Toggling the same two rows again clears both, which shows as 全部.
		assertEquals("全部", text(products, R.id.txt_filter_brand));
		click(products, R.id.btn_filter_price);
		// Row 0 lifts the price limit, so all four products return.
		clickRow(products, R.id.lst_price, 0);
		click(products, R.id.btn_ok_filter);
		waitFor(() -> count(products, R.id.lst_product) == 4);
		click(products, R.id.btn_filter);
		// Leaving the filter panel by back must keep every brand: the price order that follows
		// still has all four rows.
		click(products, R.id.btn_back_filter);
		sortBy(products, R.id.btn_price, "雪花秀滋盈面霜 60ml,爱他美婴儿配方奶粉 1段 800g,美素佳儿成人奶粉 900g,巴拉巴拉儿童T恤 红色 110,");
	}

	@Test
	public void byCategoryInListOrGridAndARowOpensTheDetail() throws Exception {
		CustomerCategoryListActivity categories = shopOne();
		row((AdapterView<?>) categories.findViewById(R.id.lst_sub_category), 9).performClick();
		CustomerProductListActivity products = follow(nextStarted(categories, CustomerProductListActivity.class));
		waitFor(() -> count(products, R.id.lst_product) == 1);
		// One row, holding name, sell price, market price and sales, split by "|".
		assertEquals("巴拉巴拉儿童T恤 红色 110|￥69.00|￥99.00|已售185件\n", rows(products, R.id.lst_product));

		click(products, R.id.btn_layout);
		ViewGroup frame = products.findViewById(R.id.grp_product);
		// The grid is the last child of grp_product, so it is drawn over the list, and the layout
		// button's icon turns to the grid one.
		assertEquals(R.id.grd_product, frame.getChildAt(frame.getChildCount() - 1).getId());
		assertEquals(R.drawable.ic_grid_layout,
				shadowOf(((ImageView) products.findViewById(R.id.btn_layout)).getDrawable()).getCreatedFromResId());
		assertEquals("巴拉巴拉儿童T恤 红色 110,", names(products, R.id.grd_product));
		row((AdapterView<?>) products.findViewById(R.id.grd_product), 0).performClick();
		// The grid row opens the detail of SKU 1004, passed as the ProductSKUId extra.
		assertEquals("1004", nextStarted(products, CustomerProductDetailActivity.class).getStringExtra("ProductSKUId"));

		click(products, R.id.btn_layout);
		// A second tap puts the list back on top.
		assertEquals(R.id.lst_product, frame.getChildAt(frame.getChildCount() - 1).getId());
	}

	@Test
	public void moreRowsLoadAtTheEndOfTheList() throws Exception {
		// Located at this point, the shop list holds one shop, and its categories hold six
		// sub-category rows.
		CustomerCategoryListActivity categories = onlyShopNear(121.502, 31.240);
		waitFor(() -> count(categories, R.id.lst_sub_category) == 6);
		row((AdapterView<?>) categories.findViewById(R.id.lst_sub_category), 3).performClick();
		CustomerProductListActivity products = follow(nextStarted(categories, CustomerProductListActivity.class));
		// The first page has 10 rows.
		waitFor(() -> count(products, R.id.lst_product) == 10);
		assertTrue(names(products, R.id.lst_product).startsWith("斯维诗复合维生素 60粒,"));

		ListView list = products.findViewById(R.id.lst_product);
		// Selecting the last of the 10 rows reaches the end of the list, which loads the next
		// page: one more row, added after the others.
		list.setSelection(9);
		waitFor(() -> count(products, R.id.lst_product) == 11);
		assertTrue(names(products, R.id.lst_product).endsWith(",斯维诗维生素A胶囊 60粒,"));
	}
}
