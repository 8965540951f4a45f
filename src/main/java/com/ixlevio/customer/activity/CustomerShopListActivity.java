package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.webservice.WebService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 店铺列表：不带位置调用 GetMerchantList（全部店铺），点击一行进入该店铺的分类画面。
 */
public class CustomerShopListActivity extends BaseActivity {

	// 服务接口
	private WebService mWebService;

	// 列表适配器
	private ShopListAdapter mShopListAdapter;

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

		mWebService.call(0, "GetMerchantList", new HashMap<String, String>());
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			JSONObject data = (JSONObject) result;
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
				setImageFromUrl(shop.getString("MerchantThumbnail"), (ImageView) view.findViewById(R.id.iv_shop_thumbnails));
			} catch (Exception e) {
				showSysErr(e);
			}
			return view;
		}
	}
}
