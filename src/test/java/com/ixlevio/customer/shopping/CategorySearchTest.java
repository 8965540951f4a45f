/*
 * Tests shop "1"'s category screen and the search screen against the test server. tiles() flattens
 * the level-3 grid into comma-ended cells, so a whole layout can be compared as one string.
 * openSearch() opens search and waits for its four hot words. returnWord() hands the finished
 * search screen's result back to the screen that asked, which then starts a product list for the
 * word.
 */
package com.ixlevio.customer.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerCategoryListActivity;
import com.ixlevio.customer.activity.CustomerProductListActivity;
import com.ixlevio.customer.activity.CustomerSearchActivity;
import com.ixlevio.customer.activity.WebActivity;
import com.ixlevio.customer.webservice.WebService;

import java.util.Arrays;

import org.junit.Test;

/** Categories of a shop (three levels, bonded/convenience, banner) and the search screen. */
public class CategorySearchTest extends ShoppingTestCase {

	/** Level-3 tiles as the grid lays them out: a header on a row of its own, blanks filling rows. */
	private static String tiles(Activity categories) {
		// rows() puts each cell on its own line, so after the replace every cell ends in a comma.
		// The cells come in threes: "奶粉,,," is a header and two blanks, and "婴儿奶粉,成人奶粉," is two
		// tiles and one blank.
		return rows(categories, R.id.lst_sub_category).replace('\n', ',');
	}

	/** Opens search from a screen, lets the user pick or type, and hands the word back. */
	private static CustomerSearchActivity openSearch(Activity from) throws Exception {
		click(from, R.id.txt_search);
		CustomerSearchActivity search = follow(nextStarted(from, CustomerSearchActivity.class));
		waitFor(() -> count(search, R.id.grd_hot) == 4);
		return search;
	}

	private static void returnWord(Activity from, CustomerSearchActivity search) {
		// Search must already have closed. receiveResult then plays its result code and intent
		// into the opening screen, the way the framework would.
		assertTrue(search.isFinishing());
		shadowOf(from).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	@Test
	public void levelOneListAndLevelThreeTilesUnderLevelTwoHeaders() throws Exception {
		CustomerCategoryListActivity categories = shopOne();
		assertEquals("母婴\n美妆\n", rows(categories, R.id.lst_main_category));
		assertEquals("奶粉,,,婴儿奶粉,成人奶粉,,童装,,,T恤,,,", tiles(categories));

		clickRow(categories, R.id.lst_main_category, 1);
		assertEquals("护肤,,,面霜,,,", tiles(categories));

		AdapterView<?> grid = categories.findViewById(R.id.lst_sub_category);
		// In "护肤,,,面霜,,," the cell at position 3 is 面霜, which opens the product list for category
		// 109.
		row(grid, 3).performClick();
		Intent intent = nextStarted(categories, CustomerProductListActivity.class);
		assertEquals("109", intent.getStringExtra("ProductCategoryId"));
		CustomerProductListActivity products = follow(intent);
		waitFor(() -> rows(products, R.id.lst_product).startsWith("雪花秀滋盈面霜 60ml|￥388.00|￥520.00|已售66件"));
	}

	@Test
	public void bondedAndConvenienceReloadAndTheBannerOpensItsPage() throws Exception {
		CustomerCategoryListActivity categories = shopOne();
		assertTrue(shown(categories, R.id.iv_adv));

		// Switching to convenience reloads level one from the server, hence the wait. Its banner
		// opens banner2.png in the web view.
		click(categories, R.id.btn_convenience);
		waitFor(() -> rows(categories, R.id.lst_main_category).equals("食品饮料\n"));
		assertEquals("饮料,,,矿泉水,果汁,,", tiles(categories));
		click(categories, R.id.iv_adv);
		WebActivity web = follow(nextStarted(categories, WebActivity.class));
		assertEquals(server.getBaseUrl() + "img/banner2.png",
				shadowOf((WebView) web.findViewById(R.id.wv_content)).getLastLoadedUrl());

		click(categories, R.id.btn_bonded);
		waitFor(() -> rows(categories, R.id.lst_main_category).equals("母婴\n美妆\n"));
		clickRow(categories, R.id.lst_main_category, 1);
		// Choosing the second bonded category hides the banner, because that category has none.
		assertFalse("美妆 has no banner", shown(categories, R.id.iv_adv));
	}

	@Test
	public void aShopWithoutBondedGoodsShowsItsConvenienceCategories() throws Exception {
		CustomerCategoryListActivity categories = onlyShopNear(113.330, 23.137);
		// the bonded categories' empty reply is handled before the switch
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(WebService.class.getName()))));
		// Once no thread is running WebService code, idling the main looper runs the replies that
		// were posted, so an empty count here is final.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(categories, R.id.lst_main_category));

		click(categories, R.id.btn_convenience);
		waitFor(() -> rows(categories, R.id.lst_main_category).equals("饮品\n"));
		assertEquals("茶饮,,,凉茶,,,", tiles(categories));
	}

	@Test
	public void hotWordsLatestSearchesAndAWordSearched() throws Exception {
		CustomerCategoryListActivity categories = shopOne();
		CustomerSearchActivity search = openSearch(categories);
		// The hot words come in the server's order. Picking row 0 returns 奶粉, and the list then
		// shows that word's two products.
		assertEquals("奶粉\nT恤\n面霜\n橙汁\n", rows(search, R.id.grd_hot));
		clickRow(search, R.id.grd_hot, 0);
		returnWord(categories, search);
		CustomerProductListActivity products = follow(nextStarted(categories, CustomerProductListActivity.class));
		waitFor(() -> count(products, R.id.lst_product) == 2);
		assertTrue(rows(products, R.id.lst_product).matches("爱他美婴儿配方奶粉 1段 800g\\|.*\n美素佳儿成人奶粉 900g\\|.*\n"));

		search = openSearch(products);
		// The previous word now appears in the latest-searches list.
		assertEquals("奶粉\n", rows(search, R.id.lst_latest));
		type(search, R.id.edt_search, "T恤");
		click(search, R.id.iv_search);
		returnWord(products, search);
		waitFor(() -> rows(products, R.id.lst_product).startsWith("巴拉巴拉儿童T恤 红色 110|"));
		assertEquals("T恤", text(products, R.id.txt_search));

		search = openSearch(products);
		// Newest first: T恤, then 奶粉. Picking row 1 searches 奶粉 again, which gives its two
		// products.
		assertEquals("T恤\n奶粉\n", rows(search, R.id.lst_latest));
		clickRow(search, R.id.lst_latest, 1);
		returnWord(products, search);
		waitFor(() -> count(products, R.id.lst_product) == 2);
	}

	@Test
	public void latestSearchesKeepTheTenNewestOnceAndCancelSearchesNothing() throws Exception {
		CustomerCategoryListActivity categories = shopOne();
		// Twelve searches make eleven distinct words with "c" repeated. The list keeps the ten
		// newest, newest first, so "a" drops out and "c" appears once, at the top.
		for (String word : "a b c d e f g h i j k c".split(" ")) {
			CustomerSearchActivity search = openSearch(categories);
			type(search, R.id.edt_search, word);
			click(search, R.id.iv_search);
		}
		CustomerSearchActivity search = openSearch(categories);
		assertEquals("c\nk\nj\ni\nh\ng\nf\ne\nd\nb\n", rows(search, R.id.lst_latest));

		// Cancel returns no word, so the category screen starts nothing.
		click(search, R.id.btn_cancel);
		returnWord(categories, search);
		assertNull(shadowOf(categories).getNextStartedActivity());
	}
}
