/*
 * Lists shops through the OtherManage service's GetMerchantList call and adds the device position
 * once one has been stored. A Baidu LocationClient is started in onStart and stopped in onStop,
 * and onReceiveLocation stores latitude and longitude as strings with six decimals. The request in
 * onStart uses the position stored at that moment; while none is stored, it sends no coordinates.
 * The callback reads the "Shops" array from the result object, and tapping a row opens
 * CustomerCategoryListActivity for that row's MerchantId.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 附近店铺列表：带定位到的位置调用 GetMerchantList（无位置时为全部店铺），点击一行进入该店铺的分类画面。
 */
public class CustomerShopListActivity extends BaseActivity implements BDLocationListener {

	// 服务接口
	private WebService mWebService;

	// 列表适配器
	private ShopListAdapter mShopListAdapter;

	// 百度定位
	private LocationClient mLocationClient;

	/**
	 * Stays null until the first non-null location arrives, and is kept across stops so that a
	 * later onStart reuses it.
	 */
	private String mLatitude;

	private String mLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_list);

		mWebService = new WebService(this, "OtherManage");

		findViewById(R.id.btn_return).setOnClickListener(this);

		ListView lstShops = (ListView) findViewById(R.id.lst_shops);
		mShopListAdapter = new ShopListAdapter();
		lstShops.setAdapter(mShopListAdapter);
		lstShops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent();
					intent.putExtra("MerchantId", mShopListAdapter.getItem(position).getString("MerchantId"));
					forward(CustomerCategoryListActivity.class, intent);
				} catch (Exception e) {
					showSysErr(e);
				}
			}
		});

		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(this);
	}

	@Override
	protected void onStart() {
		mLocationClient.start();
		super.onStart();

		Map<String, String> params = new HashMap<String, String>();
		// Both coordinates must be present; otherwise the parameter map is sent empty.
		if (!StringUtils.isNull(mLongitude) && !StringUtils.isNull(mLatitude)) {
			params.put("strLongitude", mLongitude);
			params.put("strLatitude", mLatitude);
		}
		mWebService.call(0, "GetMerchantList", params);
	}

	@Override
	protected void onStop() {
		mLocationClient.stop();
		super.onStop();
	}

	/**
	 * 接收百度定位信息
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			// The pattern always gives six fraction digits, so 121.5 becomes "121.500000".
			DecimalFormat df = new DecimalFormat("##0.000000");
			mLatitude = df.format(location.getLatitude());
			mLongitude = df.format(location.getLongitude());
		}
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			JSONObject data = (JSONObject) result;
			// A null result gives setRows(null), and a missing "Shops" key also gives null through
			// optJSONArray.
			mShopListAdapter.setRows(data == null ? null : data.optJSONArray("Shops"));
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		}
	}

	class ShopListAdapter extends JsonListAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(CustomerShopListActivity.this, R.layout.item_shop_nearby, null);
			try {
				JSONObject shop = getItem(position);
				((TextView) view.findViewById(R.id.txt_shop_name)).setText(shop.getString("MerchantName"));
				((TextView) view.findViewById(R.id.txt_shop_location)).setText(shop.getString("MerchantAddress"));
				((TextView) view.findViewById(R.id.txt_shop_mobile)).setText(shop.getString("MerchantMobile"));
				((TextView) view.findViewById(R.id.txt_shop_contact)).setText(shop.getString("MerchantContact"));
				// Each row view starts its own image download on a worker thread, since a new view
				// is inflated on every call.
				setImageFromUrl(shop.getString("MerchantThumbnail"), (ImageView) view.findViewById(R.id.iv_shop_thumbnails));
			} catch (Exception e) {
				showSysErr(e);
			}
			return view;
		}
	}
}
