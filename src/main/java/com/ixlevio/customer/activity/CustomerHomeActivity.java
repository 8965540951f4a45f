/*
 * Home screen that keeps a Baidu location fix and sends the user to a shop list, one shop's
 * categories, or a scanned product. The shops button uses the stored coordinates. With no fix yet
 * it opens merchant "1" directly. Otherwise it asks GetMerchantList, and the reply picks the shop
 * list or the same fallback. The scan button opens the capture screen, and the decoded result
 * starts a merchant lookup or a SKU lookup. Request codes 0, 1 and 2 tie each call to its branch
 * in onWebServiceCallBack. mLatitude and mLongitude are written only by onReceiveLocation.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixlevio.customer.R;
import com.ixlevio.customer.qrcode.CaptureActivity;
import com.ixlevio.customer.util.ScreenManager;
import com.ixlevio.customer.util.SecurityUtil;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页画面
 */
public class CustomerHomeActivity extends BaseActivity implements BDLocationListener {

	// 其他管理
	private WebService mOtherManage;
	
	// 店铺管理
	private WebService mShopManage;
	
	// 商品管理
	private WebService mProductManage;
	
	//定位管理
	private LocationClient mLocationClient;
	
	//纬度
	private String mLatitude;

	//经度
	private String mLongitude;
	
	/**
	 * 初始化.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// 其他管理
		mOtherManage = new WebService(this, "OtherManage");

		// 店铺管理
		mShopManage = new WebService(this, "ShopManage");

		// 商品管理
		mProductManage = new WebService(this, "ProductManage");
		
		//百度定位库初始化
		initLocationClient();
		
		// 设置共通监听
		findViewById(R.id.btn_shops).setOnClickListener(this);
		findViewById(R.id.btn_scan).setOnClickListener(this);
		
	}


	/**
	 * Opens the category list for one merchant with IsFreeShipping fixed to "1". It serves both
	 * the no-location fallback with merchant "1" and a merchant found by scanning.
	 */
	private void forwardToShop(String merchantId){
		Intent intent = new Intent();
		intent.putExtra("MerchantId",merchantId);
		intent.putExtra("IsFreeShipping","1");
		forward(CustomerCategoryListActivity.class, intent);
	}
	

	/**
	 * 百度定位库初始化
	 */
	private void initLocationClient(){
		
		// Must run in onCreate, because onStart calls start on mLocationClient and would fail on a
		// null client. Registering this activity sends every fix to onReceiveLocation.
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// "bd09ll" returns latitude and longitude in Baidu's own coordinate system, so
		// GetMerchantList receives coordinates in that system.
		option.setCoorType("bd09ll");
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(true);
		mLocationClient.setLocOption(option);
	}
	
	/**
	 * 接收百度定位信息
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		// A null fix keeps the previous coordinates. The format always gives six decimals, so a
		// latitude of 31.2304 is stored as "31.230400".
		if (location != null) {
			DecimalFormat df = new DecimalFormat("##0.000000");
			mLatitude = df.format(location.getLatitude());
			mLongitude = df.format(location.getLongitude());
		}
	}
	
	
	
	/**
	 * 解析二维码.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// A null intent, as when the capture screen closes without data, does nothing.
		if (intent != null) {
			String strResult = SecurityUtil.decode(intent
					.getStringExtra("scan_result"));
			Map<String, String> param = new HashMap<String, String>();
			// The decoded text's length picks the lookup. A 7-character result is sent as a
			// merchant user id with request 1. An 8-character or longer one is treated as a SKU
			// code with request 2.
			if(strResult.length()<8){
				param.put("strUserId", strResult);
				mShopManage.call(1, "GetMerchantInfo", param);
			}else{
				// A SKU is looked up within the bound shop, so with no bound shop only a toast is
				// shown and no call is made.
				String shopCd = getBindingShop();
				if(StringUtils.isNull(shopCd)){
					showToast(getString(R.string.msg_err_no_binding_shop));
				}else{
					// 根据SKU码取商品ID
					param.put("strProductSKUCode", strResult);
					param.put("strUserId", shopCd);
					mProductManage.call(2, "GetScanProductSKU", param);
				}
			}
		}
	}
	
	
	/**
	 * 共通的点击事件.
	 * 
	 * @param v
	 *            : 事件View.
	 */
	public void onClick(View v) {
        Intent intent ;
		switch (v.getId()) {
		case R.id.btn_shops:
			// If either coordinate is still unset, the server query is skipped and merchant "1"
			// opens directly.
			if(StringUtils.isNull(mLongitude)||StringUtils.isNull(mLatitude)){
				forwardToShop("1");
			}else{
				Map<String, String> params = new HashMap<String, String>();
				params.put("strLongitude", mLongitude);
				params.put("strLatitude", mLatitude);
				mOtherManage.call(0, "GetMerchantList", params);
			}
			break;
		case R.id.btn_scan:
			intent = new Intent(this, CaptureActivity.class);
			// Request code 1 here is not checked in onActivityResult, which handles any returned
			// intent as a scan.
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	/**
	 * webApi异步回调.
	 * 
	 * @param result
	 *            : json结果集.
	 */
	@Override
	public void onWebServiceCallBack(int requestCode, Object result) {
		
			try {
				// The result's shape depends on the request. Request 0 gets a JSONObject, and 1
				// and 2 get a JSONArray. A reply of another shape throws a cast error, which the
				// catch below handles.
				if (requestCode == 0) {
					JSONObject object = (JSONObject) result;
					// A missing ShopNumber and a count of 0 both fall back to merchant "1". Any
					// positive count opens the shop list.
					if(object.has("ShopNumber") && object.getInt("ShopNumber") > 0){
						forward(CustomerShopListActivity.class);
					}else{
						forwardToShop("1");
					}	
				} else if (requestCode == 1) {
					JSONArray array = (JSONArray) result;
					if(array.length()>0){
						// Only the first merchant in the array is used. Its id is saved under the
						// "shop" preference key before its categories open.
						String merchantId = array.getJSONObject(0).getString("MerchantId");
						putSharedPreferences("shop", merchantId);
						forwardToShop(merchantId);
					}else{
						showToast(getString(R.string.msg_err_scan_result_invalid));
					}
				} else if (requestCode == 2) {
					JSONArray array = (JSONArray) result;
					if(array.length()>0){
						Intent intent = new Intent();
						// The product id is read from the nested ProductSKU object of the first
						// array element.
						intent.putExtra("ProductSKUId", array.getJSONObject(0).getJSONObject("ProductSKU").getString("ProductSKUId"));
						forward(CustomerProductDetailActivity.class, intent);
					}else{
						showToast(getString(R.string.msg_err_no_product));
					}
						
				} 
			} catch (Exception e) {
				// Any JSON, cast or navigation error is reported through showSysErr instead of
				// ending the activity.
				showSysErr(e);
			}
		
	}


	
	@Override
	protected void onStart() {
		// Location updates start whenever the screen becomes visible.
		mLocationClient.start();
		super.onStart();
	}


	@Override
	protected void onPause() {
		// Stopping here means no fixes arrive while the screen is paused. The coordinates keep
		// their last values until onResume restarts the client.
		mLocationClient.stop();
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// onPause stopped the location
		mLocationClient.start();
	}



	@Override
	protected void onDestroy() {
		mLocationClient.stop();
		super.onDestroy();
	}


	@Override
	public void backward() {
        // Back from the home screen overrides BaseActivity's backward and calls ScreenManager's
        // popAllActivity.
        ScreenManager.getScreenManager().popAllActivity();
	}
	
	
	
}
