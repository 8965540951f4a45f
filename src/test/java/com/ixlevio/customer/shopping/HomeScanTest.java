/*
 * Tests the home screen's shop lookups and the QR scanner, using a camera that exists only in the
 * test. scan() registers a back camera, opens the scanner and creates its preview surface by hand.
 * It then feeds one blank preview frame and one frame drawn by qrFrame() from the Base64 of a
 * text, and passes the scanner's result back to the screen that tapped scan. The tests then check
 * which screen opens, the toast shown and the stored "shop" preference.
 */
package com.ixlevio.customer.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixlevio.customer.R;
import com.ixlevio.customer.activity.CustomerCategoryListActivity;
import com.ixlevio.customer.activity.CustomerHomeActivity;
import com.ixlevio.customer.activity.CustomerMineActivity;
import com.ixlevio.customer.activity.CustomerProductDetailActivity;
import com.ixlevio.customer.activity.CustomerShopListActivity;
import com.ixlevio.customer.qrcode.CaptureActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Home: nearby shops by location, and QR codes scanned from home and from the account screen. */
public class HomeScanTest extends ShoppingTestCase {

	/** The preview frame (NV21, 640x480 as the camera reports) of a QR code of the text. */
	private static byte[] qrFrame(String text) throws Exception {
		// An NV21 frame is a 640x480 luma plane followed by half as many chroma bytes: 640*480*3/2
		// = 460800.
		int width = 640, height = 480;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The 300x300 code is centred, with offsets (640-300)/2 = 170 and (480-300)/2 =
				// 90. Only the luma plane is written, as 20 for dark and 235 for light; the chroma
				// bytes stay zero.
				int qx = x - 170, qy = y - 90;
				boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && qr.get(qx, qy);
				frame[y * width + x] = (byte) (dark ? 20 : 235);
			}
		}
		return frame;
	}

	/**
	 * Taps the scan button, lets the scanner open the camera and see the QR code of the Base64 of
	 * the text, and hands its result back to the screen that asked.
	 */
	private static void scan(Activity from, int button, String text) throws Exception {
		// The camera permission and one back-facing camera, registered as camera 0, are set up
		// before the tap so the scanner has a camera to open.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		click(from, button);
		Intent toScanner = nextStarted(from, CaptureActivity.class);
		CaptureActivity scanner = follow(toScanner);
		SurfaceView preview = scanner.findViewById(R.id.preview_view);
		// surfaceCreated is called by hand on each callback registered on the preview's holder, so
		// the scanner can start its camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// An all-zero frame of the same size holds no code.
		scanner.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
		assertFalse("a frame without a code is not a result", scanner.isFinishing());
		// The scanner is shown the Base64 of the text, not the text itself.
		scanner.onPreviewFrame(qrFrame(Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)), null);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The result is handed back by hand, with the intent that started the scanner.
		shadowOf(from).receiveResult(toScanner, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
	}

	@Test
	public void shopsNearbyOpenTheShopListAndAShop() throws Exception {
		locatedAt(116.430, 39.925); // 朝阳门: the two Beijing shops are near, the Shanghai one is not
		CustomerHomeActivity home = home();
		click(home, R.id.btn_shops);
		CustomerShopListActivity shops = follow(nextStarted(home, CustomerShopListActivity.class));
		// From that point, exactly two shops are listed.
		waitFor(() -> count(shops, R.id.lst_shops) == 2);
		assertTrue(rows(shops, R.id.lst_shops).startsWith("王府井便利店|北京市东城区王府井大街1号"));
		assertTrue(rows(shops, R.id.lst_shops).contains("\n朝阳门便利店|"));

		// Row 1 opens a shop whose level-one categories are "个护".
		clickRow(shops, R.id.lst_shops, 1);
		CustomerCategoryListActivity categories = follow(nextStarted(shops, CustomerCategoryListActivity.class));
		waitFor(() -> rows(categories, R.id.lst_main_category).equals("个护\n"));
	}

	@Test
	public void shopsWithoutShopsNearbyOrLocationOpenShopOne() throws Exception {
		assertEquals("1", shopOne().getIntent().getStringExtra("MerchantId"));

		// With this location there is no shop nearby, so the shops button opens shop "1" directly
		// instead of a list.
		locatedAt(113.264, 23.129);
		CustomerHomeActivity home = home();
		click(home, R.id.btn_shops);
		assertEquals("1", nextStarted(home, CustomerCategoryListActivity.class).getStringExtra("MerchantId"));
	}

	@Test
	public void scanAShopThenAProductFromHome() throws Exception {
		CustomerHomeActivity home = home();
		// The code "2" opens shop 2 and stores it as the "shop" preference.
		scan(home, R.id.btn_scan, "2");
		CustomerCategoryListActivity categories = follow(nextStarted(home, CustomerCategoryListActivity.class));
		waitFor(() -> rows(categories, R.id.lst_main_category).contains("个护"));
		assertEquals("2", pref("shop"));

		// With a shop stored, the code "69012354" is looked up as a product and opens its detail
		// screen.
		scan(home, R.id.btn_scan, "69012354");
		CustomerProductDetailActivity detail = follow(nextStarted(home, CustomerProductDetailActivity.class));
		waitFor(() -> text(detail, R.id.txt_product_name).equals("施华蔻洗发水 400ml"));
	}

	@Test
	public void scanAShopFromTheAccountScreen() throws Exception {
		logIn();
		CustomerCategoryListActivity shopOne = shopOne();
		click(shopOne, R.id.btn_mine);
		CustomerMineActivity mine = follow(nextStarted(shopOne, CustomerMineActivity.class));
		scan(mine, R.id.btn_scan, "3");
		CustomerCategoryListActivity categories = follow(nextStarted(mine, CustomerCategoryListActivity.class));
		waitFor(() -> rows(categories, R.id.lst_main_category).contains("保健"));
		assertEquals("3", pref("shop"));
	}

	@Test
	public void unknownCodesAreRefused() throws Exception {
		CustomerHomeActivity home = home();
		// With no shop stored, a product code is refused as having no bound shop, and "99" is
		// refused as invalid; neither stores a shop.
		scan(home, R.id.btn_scan, "69012345");
		waitForToast(string(R.string.msg_err_no_binding_shop));
		scan(home, R.id.btn_scan, "99");
		waitForToast(string(R.string.msg_err_scan_result_invalid));
		assertNull(pref("shop"));

		// Storing shop "2" directly turns the same code into a product lookup, and shop 2 has no
		// such product.
		RuntimeEnvironment.getApplication().getSharedPreferences("ixlevio", 0).edit().putString("shop", "2").commit();
		scan(home, R.id.btn_scan, "69012345");
		waitForToast(string(R.string.msg_err_no_product));
		assertNull(shadowOf(home).getNextStartedActivity());

		logIn();
		CustomerMineActivity mine = start(CustomerMineActivity.class, new Intent());
		// The toasts are reset so that the wait below only sees a toast from this scan, not the
		// earlier one with the same message.
		ShadowToast.reset();
		// A code that is neither a shop id nor a product code is refused, and the stored shop
		// stays "2".
		scan(mine, R.id.btn_scan, "店铺1");
		waitForToast(string(R.string.msg_err_scan_result_invalid));
		assertEquals("2", pref("shop"));
	}
}
