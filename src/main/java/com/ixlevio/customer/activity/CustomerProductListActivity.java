/*
 * Shows a merchant's products, loaded page by page from a web service either by category or by
 * search text, and lets the user re-sort them, filter them by brand and price, and switch between
 * a list and a grid. onCreate reads the launching Intent, wires the buttons to onClick and starts
 * the brand and first product requests. search sets the paging window and makeSearchParams builds
 * the query. onWebServiceCallBack replaces or extends the shared mProductList that both product
 * adapters read. Filter panels are stacked views raised with bringToFront, and mDisplayLevel
 * records which one is on top so backward can unwind them.
 */
package com.ixlevio.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.pullrefresh.PullToRefreshGridView;
import com.ixlevio.customer.pullrefresh.PullToRefreshListView;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表画面
 */
public class CustomerProductListActivity extends BaseActivity {

	/**
	 * Layout keys. mCurrentLayout holds one of them, and ProductListAdapter and ProductListItem
	 * compare against LAYOUT_GRID to pick the grid or linear item layout.
	 */
	private static final String LAYOUT_LINEAR = "linear";
	private static final String LAYOUT_GRID = "grid";

	/**
	 * Sort keys accepted by setSortType. Each one maps to a single mOrderby value, for example
	 * SORT_TYPE_SALES to "CumulativeSales desc".
	 */
	private static final String SORT_TYPE_COMPOSITE = "composite";
	private static final String SORT_TYPE_SALES= "sales";
	private static final String SORT_TYPE_PRICE_UP = "price_up";
	private static final String SORT_TYPE_PRICE_DOWN = "price_down";
	
	// 搜索条件
	private String mMerchantId;
	/**
	 * Empty unless the screen was opened in category mode. It is sent as strProductCategoryId in a
	 * category search, or inside the JSON condition in a text search.
	 */
	private String mProductCategoryId;
	/**
	 * Built from the IsFreeShipping int extra, so it becomes "1" when the extra is absent.
	 */
	private String mIsFreeShipping;
	/**
	 * 1-based paging window sent to the service. search resets it to 1..10 and moves it forward on
	 * load-more.
	 */
	private int mStartNumber;
	private int mEndNumber;
	/**
	 * Order clause placed in the search condition. setSortType sets it, and the composite sort
	 * leaves it "".
	 */
	private String mOrderby;
	/**
	 * Comma-joined names of the confirmed brands. mBrandNameBackup keeps the last confirmed value
	 * so that leaving the filter panel without confirming can restore it.
	 */
	private String mBrandName;
	private String mBrandNameBackup;
	/**
	 * Price bounds copied as strings from the chosen price row by setFilterPrice. They stay unset
	 * until a filter is confirmed.
	 */
	private String mMaxPrice;
	private String mMinPrice;

	// 排序类型
	private boolean mPriceDown;

	// 筛选结点级别
	private int mDisplayLevel;

	// 加载方式
	private boolean mSearchFlg;
	/**
	 * Step added to the window end on load-more. With 10 and 5, the second request covers 11..16.
	 */
	private int mAddCount;

	// 当前布局
	private String mCurrentLayout;
	
	// 商品列表
	private PullToRefreshListView mLstProduct;
	/**
	 * Grid counterpart of mLstProduct. Both views are fed from mProductList, and the one brought
	 * to front is the one visible.
	 */
	private PullToRefreshGridView mGridProduct;

	// 列表数据
	private List<JSONObject> mProductList;

	// 列表适配器
	private ProductListAdapter mProductListAdapter;
	/**
	 * Both adapters read mProductList, so every change to that list needs notifyDataSetChanged on
	 * both of them.
	 */
	private ProductListAdapter mProductGridAdapter;

	/**
	 * Composite-sort overlay. Raising it puts the screen at display level 4.
	 */
	private LinearLayout mLstComposite;
	
	// 筛选区域
	private ListView mLstBrand;
	/**
	 * Header row at list position 0, which shifts each brand row's click position by one. It shows
	 * as selected when no brand is chosen.
	 */
	private FilterListItem mBrandHeader;	// 品牌筛选列表头
	private ListView mLstPrice;
	
	/**
	 * Brand rows come from the type 11 response and price rows from initPriceList. Each row
	 * carries a FilterName and a boolean "selected" that FilterListAdapter renders.
	 */
	private List<JSONObject> mBrandList;
	private List<JSONObject> mPriceList;
	private FilterListAdapter mBrandListAdapter;
	private FilterListAdapter mPriceListAdapter;
	
	/**
	 * call takes the same numbers that onWebServiceCallBack switches on: 11 for brands, and 0, 1
	 * and 3 for product loads.
	 */
	private WebService mProductManage;
	private WebService mBrandManage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before the findViewById calls below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);
		mStartNumber = 1;
		mEndNumber = 10;
		mAddCount = 5;
		mCurrentLayout = LAYOUT_LINEAR;
		mProductCategoryId = "";
		mDisplayLevel = 1;
		
		mProductManage = new WebService(this, "ProductManage");
		mBrandManage = new WebService(this, "BrandManage");

		// 获取上一页的参数
		Intent intent = getIntent();
		mMerchantId = intent.getStringExtra("MerchantId");
		// getIntExtra falls back to 1 when the caller sent no IsFreeShipping.
		mIsFreeShipping = String.valueOf(intent.getIntExtra("IsFreeShipping", 1));
		// SearchMode "0" means a category browse. Any other value, including none, turns on text
		// search and shows the passed query in txt_search.
		if("0".equals(intent.getStringExtra("SearchMode"))) {		// 类别检索时
			mProductCategoryId = intent.getStringExtra("ProductCategoryId");
		} else {													// 字符串检索时
			mSearchFlg = true;
			TextView txtSearch = (TextView)findViewById(R.id.txt_search);
			txtSearch.setText(intent.getStringExtra("strSearch"));
		}

		// Each of these views is routed to this activity's onClick, which dispatches on the view
		// id.
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_mine).setOnClickListener(this);
		findViewById(R.id.btn_cart).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_composite).setOnClickListener(this);
		findViewById(R.id.btn_sales).setOnClickListener(this);
		findViewById(R.id.btn_price).setOnClickListener(this);
		findViewById(R.id.btn_filter).setOnClickListener(this);
		findViewById(R.id.grp_composite).setOnClickListener(this);
		findViewById(R.id.btn_filter_brand).setOnClickListener(this);
		findViewById(R.id.btn_filter_price).setOnClickListener(this);
		findViewById(R.id.btn_ok_brand).setOnClickListener(this);
		findViewById(R.id.btn_ok_filter).setOnClickListener(this);
		findViewById(R.id.btn_back_filter).setOnClickListener(this);
		findViewById(R.id.btn_back_brand).setOnClickListener(this);
		findViewById(R.id.btn_back_price).setOnClickListener(this);
		findViewById(R.id.btn_layout).setOnClickListener(this);
		findViewById(R.id.txt_search).setOnClickListener(this);

		// 商品列表
		mLstProduct = (PullToRefreshListView)findViewById(R.id.lst_product);
		setRefreshListner(mLstProduct);
		mGridProduct = (PullToRefreshGridView)findViewById(R.id.grd_product);
		setRefreshListner(mGridProduct);

		// 综合列表
		mLstComposite = (LinearLayout)findViewById(R.id.grp_composite);

		// 筛选列表的控件初始化
		setupFilters();

		// 默认排序为综合
		setSortType(SORT_TYPE_COMPOSITE);
		// 取得品牌数据
		mBrandManage.call(11, "GetBrandList", new HashMap<String, String>());

		// 初始化价格数据
		initPriceList();

		// 加载数据
		search(0);
	}

	/**
	 * Builds the brand header and the click handlers for both filter lists. The adapters are
	 * attached later: the brand adapter when the type 11 response arrives, and the price adapter
	 * in initPriceList. The handlers read mBrandList and mPriceList only when a row is tapped.
	 */
	private void setupFilters() {
		mLstBrand = (ListView)findViewById(R.id.lst_brand);
		// 品牌筛选列表的列表头(全选)
		mBrandHeader = new FilterListItem(this);
		mBrandHeader.setSelected(true);
		mBrandHeader.setFilterName("全部");
		// The "全部" header clears every brand's flag and marks itself, so an empty brand selection
		// means no brand filter.
		mBrandHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Clears the flags in place in the JSON rows the adapter renders, so the
					// notify redraws them unselected.
					for(JSONObject object : mBrandList) {
						object.put("selected", false);
						mBrandListAdapter.notifyDataSetChanged();
					}
					((FilterListItem)v).setSelected(true);
				} catch (Exception e) {
					showSysErr(e);
				}
			}
			
		});
		mLstBrand.addHeaderView(mBrandHeader);
		mLstBrand.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// 列表头占用第一个位置
					int index = position - 1;
					// Flips the row's flag, so brands are multi-choice.
					mBrandList.get(index).put("selected", !mBrandList.get(index).getBoolean("selected"));
					mBrandListAdapter.notifyDataSetChanged();
					// The header mirrors "no brand chosen". Deselecting the last chosen brand
					// lights the header again.
					boolean haveChoose = false;
					for(JSONObject object : mBrandList) {
						if(object.getBoolean("selected")) {
							haveChoose = true;
							break;
						}
					}
					mBrandHeader.setSelected(!haveChoose);
				} catch (Exception e) {
					showSysErr(e);
				}
			}

		});
		mLstPrice = (ListView)findViewById(R.id.lst_price);
		mLstPrice.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Price is single-choice: only the row whose index equals position stays
					// selected. There is no header here, so position is already the list index.
					for(int i = 0; i < mPriceList.size(); i++) {
						mPriceList.get(i).put("selected", position == i);
					}
					mPriceListAdapter.notifyDataSetChanged();

					// Picking a price returns straight to the filter panel at level 2 and shows
					// the choice. Its bounds are applied only when btn_ok_filter runs
					// setFilterPrice.
					findViewById(R.id.grp_filters).bringToFront();
					findViewById(R.id.btn_return).setEnabled(false);
					// 当前结点级别为2级结点
					mDisplayLevel = 2;

					// 刷新筛选结果
					TextView txtPrice = (TextView)findViewById(R.id.txt_filter_price);
					txtPrice.setText(mPriceList.get(position).getString("FilterName"));
				} catch (Exception e) {
					showSysErr(e);
				}
			}

		});

	}

	/**
	 * 搜索
	 * @param mode 得到数据后数据更新的方式（0：新建，1：追加，3：刷新）
	 */
	private void search(int mode) {
		// Modes 0 and 3 both restart at 1..10. Mode 3 also forces text search, so each refresh
		// after a sort or filter calls GetProductSearchList, the only request that carries order,
		// brand and price. Mode 1 starts just past the previous end. Any other mode leaves the
		// window unchanged.
		switch(mode) {
			case 0: {
				mStartNumber = 1;
				mEndNumber = 10;
				break;
			}
			case 1: {
				mStartNumber = mEndNumber + 1;
				mEndNumber = mStartNumber + mAddCount;
				break;
			}
			case 3: {
				mStartNumber = 1;
				mEndNumber = 10;
				mSearchFlg = true;
				break;
			}
		}
		// The mode is passed as the call type so the response handler knows whether to replace or
		// append.
		mProductManage.call(mode, mSearchFlg ? "GetProductSearchList" : "GetProductList", makeSearchParams());
	}

	/**
	 * Loads the next window with mode 1, whose response is appended to the current list.
	 */
	@Override
	protected void endPositionEvent(int viewId) {
		// 加载更多
		search(1);
	}

	/**
	 * Both modes send the user id, the window and the free-shipping flag. Text mode adds strSearch
	 * and a JSON string strSearchCondition with order, brand, price bounds and category, while
	 * category mode adds only strProductCategoryId. If a JSON step fails, the error is shown and
	 * the partly filled map is still returned.
	 */
	private Map<String,String> makeSearchParams() {
		Map<String,String> param = new HashMap<String, String>();
		try {
			param.put("strUserId", mMerchantId);
			param.put("strStartNumber", String.valueOf(mStartNumber));
			param.put("strEndNumber", String.valueOf(mEndNumber));
			param.put("strIsFreeShipping", mIsFreeShipping);
			if(mSearchFlg) {	// 字符串检索时
				TextView txtSearch = (TextView)findViewById(R.id.txt_search);
				param.put("strSearch", txtSearch.getText().toString());

				// 组装检索条件
				JSONObject searchCond = new JSONObject();
				// After a price-down sort with no filters, Orderby is "MarketPrice desc". Unset
				// fields that StringUtils.isNull flags are sent as "".
				searchCond.put("Orderby", StringUtils.isNull(mOrderby) ? "" : mOrderby);
				searchCond.put("BrandName", StringUtils.isNull(mBrandName) ? "" : mBrandName);
				searchCond.put("MaxPrice", StringUtils.isNull(mMaxPrice) ? "" : mMaxPrice);
				searchCond.put("MinPrice", StringUtils.isNull(mMinPrice) ? "" : mMinPrice);
				searchCond.put("ProductCategoryId", mProductCategoryId);
				param.put("strSearchCondition", searchCond.toString());
			} else {			// 类别检索时
				param.put("strProductCategoryId", mProductCategoryId);
			}
		} catch (Exception e) {
			showSysErr(e);
		}
		return param;
	}

	/**
	 * The type decides how the payload is used: 11 fills the brand list, 0 builds new adapters, 1
	 * appends and 3 replaces the product list.
	 */
	@Override
	public void onWebServiceCallBack(int type, Object object) {
		try {
			JSONArray dataArray = (JSONArray)object;
			SortShowOrder comperator = new SortShowOrder();

			// On an empty result, a refresh clears the list, an append only stops the refresh
			// indicators, and a first load still creates empty adapters. An empty brand response
			// leaves mBrandList as it was.
			if(dataArray == null || dataArray.length() <= 0) {
				if(type == 3) {
					mProductList = new ArrayList<JSONObject>();
					mProductListAdapter.notifyDataSetChanged();
					mProductGridAdapter.notifyDataSetChanged();
					mLstProduct.onRefreshComplete();
					mGridProduct.onRefreshComplete();
				} else if(type == 1) {
					mLstProduct.onRefreshComplete();
					mGridProduct.onRefreshComplete();
				} else if(type == 0) {
					mProductList = new ArrayList<JSONObject>();
					mProductListAdapter = new ProductListAdapter(this, LAYOUT_LINEAR);
					mLstProduct.setAdapter(mProductListAdapter);
					mProductGridAdapter = new ProductListAdapter(this, LAYOUT_GRID);
					mGridProduct.setAdapter(mProductGridAdapter);
				}
				return;
			}

			// The rows are copied into a List so they can be sorted and appended.
			List<JSONObject> dataList = new ArrayList<JSONObject>();
			for(int i = 0; i < dataArray.length(); i++) {
				dataList.add(dataArray.getJSONObject(i));
			}

			switch(type) {
				case 11: {		// 品牌数据
					// 按排序序号排序品牌数据
					Collections.sort(dataList, comperator);

					for(JSONObject data : dataList) {
						// These keys let brand rows share FilterListAdapter with price rows.
						// "selected" starts false, so the header alone is lit.
						data.put("selected", false);
						data.put("selectedback", false);
						data.put("FilterName", data.getString("BrandName"));
					}
					mBrandList = dataList;

					mBrandListAdapter = new FilterListAdapter(this, mBrandList);
					mLstBrand.setAdapter(mBrandListAdapter);

					break;
				}
				case 1: {
					mLstProduct.onRefreshComplete();
					mGridProduct.onRefreshComplete();
					// An append relies on mProductList and both adapters existing from an earlier
					// type 0 response.
					mProductList.addAll(dataList);
					mProductListAdapter.notifyDataSetChanged();
					mProductGridAdapter.notifyDataSetChanged();
					break;
				}
				case 0: {
					// A first load creates new adapters for both views, since setAdapter is what
					// binds them.
					mProductList = dataList;
					mProductListAdapter = new ProductListAdapter(this, LAYOUT_LINEAR);
					mLstProduct.setAdapter(mProductListAdapter);
					mProductGridAdapter = new ProductListAdapter(this, LAYOUT_GRID);
					mGridProduct.setAdapter(mProductGridAdapter);
					break;
				}
				case 3: {
					// A refresh keeps the adapters. They read the field on every call, so
					// assigning the new list and notifying is enough.
					mProductList = dataList;
					mProductListAdapter.notifyDataSetChanged();
					mProductGridAdapter.notifyDataSetChanged();
					break;
				}
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * 设置排序方式为：综合，价格等
	 * @param sortType 排序方式
	 */
	private void setSortType(String sortType) {
		// Lights one header red with an arrow suffix and sets mOrderby. It does not reload; each
		// caller follows it with search(3). An unknown key changes no text and no order, but still
		// clears mPriceDown.
		TextView txtComposite = (TextView)findViewById(R.id.txt_composite);
		TextView txtSales = (TextView)findViewById(R.id.txt_sales);
		TextView txtPrice = (TextView)findViewById(R.id.txt_price);

		// mPriceDown is true only after a price-down sort, which drives the btn_price toggle. From
		// composite, the first tap gives down, the next gives up, then down again.
		mPriceDown = SORT_TYPE_PRICE_DOWN.equals(sortType);

		if(SORT_TYPE_COMPOSITE.equals(sortType)) {				// 综合排序
			txtComposite.setText(getString(R.string.txt_product_composite_sort) + getString(R.string.cmm_txt_down));
			txtComposite.setTextColor(getResources().getColor(R.color.txt_red));
			txtSales.setTextColor(getResources().getColor(R.color.txt_black));
			txtPrice.setText(getString(R.string.txt_product_price));
			txtPrice.setTextColor(getResources().getColor(R.color.txt_black));
			mOrderby = "";
		} else if(SORT_TYPE_SALES.equals(sortType)) {			// 销量
			txtComposite.setText(getString(R.string.txt_product_composite_sort));
			txtComposite.setTextColor(getResources().getColor(R.color.txt_black));
			txtSales.setTextColor(getResources().getColor(R.color.txt_red));
			txtPrice.setText(getString(R.string.txt_product_price));
			txtPrice.setTextColor(getResources().getColor(R.color.txt_black));
			mOrderby = "CumulativeSales desc";
		} else if(SORT_TYPE_PRICE_UP.equals(sortType)) {		// 价格升序
			txtComposite.setText(getString(R.string.txt_product_composite_sort));
			txtComposite.setTextColor(getResources().getColor(R.color.txt_black));
			txtSales.setTextColor(getResources().getColor(R.color.txt_black));
			txtPrice.setText(getString(R.string.txt_product_price) + getString(R.string.cmm_txt_up));
			txtPrice.setTextColor(getResources().getColor(R.color.txt_red));
			mOrderby = "MarketPrice asc";
		} else if(SORT_TYPE_PRICE_DOWN.equals(sortType)) {		// 价格降序
			txtComposite.setText(getString(R.string.txt_product_composite_sort));
			txtComposite.setTextColor(getResources().getColor(R.color.txt_black));
			txtSales.setTextColor(getResources().getColor(R.color.txt_black));
			txtPrice.setText(getString(R.string.txt_product_price) + getString(R.string.cmm_txt_down));
			txtPrice.setTextColor(getResources().getColor(R.color.txt_red));
			mOrderby = "MarketPrice desc";
		}
	}

	/**
	 * 初始化价格筛选数据
	 */
	private void initPriceList() {
		// Five fixed rows, with "全部" selected first. Each MinPrice is distinct, which
		// setFilterCondition relies on to find the committed row again; "全部" and "300元以上" share a
		// MaxPrice.
		try {
			List<JSONObject> jsonList = new ArrayList<JSONObject>();

			JSONObject data = new JSONObject();
			data.put("FilterName", "全部");
			data.put("selected", true);
			data.put("MaxPrice", "10000");
			data.put("MinPrice", "0");
			jsonList.add(data);

			JSONObject data1 = new JSONObject();
			data1.put("FilterName", "1-99元");
			data1.put("selected", false);
			data1.put("MaxPrice", "99.99");
			data1.put("MinPrice", "1");
			jsonList.add(data1);

			JSONObject data2 = new JSONObject();
			data2.put("FilterName", "100-199元");
			data2.put("selected", false);
			data2.put("MaxPrice", "199.99");
			data2.put("MinPrice", "100");
			jsonList.add(data2);

			JSONObject data3 = new JSONObject();
			data3.put("FilterName", "200-299元");
			data3.put("selected", false);
			data3.put("MaxPrice", "299.99");
			data3.put("MinPrice", "200");
			jsonList.add(data3);

			JSONObject data4 = new JSONObject();
			data4.put("FilterName", "300元以上");
			data4.put("selected", false);
			data4.put("MaxPrice", "10000");
			data4.put("MinPrice", "300");
			jsonList.add(data4);

			mPriceList = jsonList;
			mPriceListAdapter = new FilterListAdapter(this, mPriceList);
			mLstPrice.setAdapter(mPriceListAdapter);
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * 设置品牌的筛选条件
	 * @return 品牌名
	 * @throws JSONException
	 */
	private String setFilterBrand() throws JSONException {
		// Joins the selected names with commas and skips repeats. The check wraps both sides in
		// commas, so "AB" is never matched by "A". With A, B and A selected: "A," then "A,B," (the
		// second A is skipped), then trimmed to "A,B". With nothing selected, mBrandName becomes
		// "" and "全部" is returned for display.
		String brandName = "";
		for(JSONObject brandData : mBrandList) {
			if (brandData.getBoolean("selected")) {
				if(!("," + brandName).contains("," + brandData.getString("BrandName") + ",")) {
					brandName += brandData.getString("BrandName") + ",";
				}
			}
		}
		
		if(!StringUtils.isNull(brandName)) {
			brandName = brandName.substring(0, brandName.length() - 1);
			mBrandName = brandName;
		} else {
			mBrandName = "";
			brandName = "全部";
		}
		return brandName;
	}

	/**
	 * 设置价格的筛选条件
	 * @throws JSONException
	 */
	private void setFilterPrice() throws JSONException {
		// Takes the first selected row. If none is selected, the previous bounds stay in place.
		for(JSONObject priceData : mPriceList) {
			if (priceData.getBoolean("selected")) {
				mMaxPrice = priceData.getString("MaxPrice");
				mMinPrice = priceData.getString("MinPrice");
				break;
			}
		}
	}

	/**
	 * 刷新筛选结果
	 */
	private void setFilterResult() {
		// Commits the panel choices into the query fields. The backup is synced right after
		// setFilterBrand, so later cancels restore to this state.
		try {
			// 设置筛选条件的品牌
			setFilterBrand();
			// 更新品牌筛选的选择结果
			mBrandNameBackup = mBrandName;
			// 设置筛选条件的价格
			setFilterPrice();
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * 准备滤镜条件选择列表
	 */
	private void setFilterCondition() {
		// Rebuilds the selection flags from the committed query fields, dropping taps that were
		// never confirmed. Price rows are matched by MinPrice, so "100" selects "100-199元". A
		// value matching no row leaves all price rows unselected.
		try {
			// 初始化品牌选择列表

			// 把品牌列表的所有的选择都置为否
			for(JSONObject object : mBrandList) {
				object.put("selected", false);
			}
			// 按照搜索条件的品牌初始化品牌选择列表
			if(!StringUtils.isNull(mBrandName)) {
				String[] brandNameArr = mBrandName.split(",");
				for(String brandName : brandNameArr) {
					for(JSONObject data : mBrandList) {
						if(brandName.equals(data.getString("BrandName"))) {
							data.put("selected", true);
						}
					}
				}
				mBrandHeader.setSelected(false);
				// 刷新筛选结果
				TextView txtBrand = (TextView)findViewById(R.id.txt_filter_brand);
				txtBrand.setText(mBrandName);
			} else {
				mBrandHeader.setSelected(true);
				// 刷新筛选结果
				TextView txtBrand = (TextView)findViewById(R.id.txt_filter_brand);
				txtBrand.setText("全部");
			}
			mBrandListAdapter.notifyDataSetChanged();

			// 初始化价格选择列表

			// 把价格列表的所有的选择都置为否
			for(JSONObject object : mPriceList) {
				object.put("selected", false);
			}
			if(!StringUtils.isNull(mMinPrice)) {
				// 按照搜索条件的价格初始化价格选择列表
				for(JSONObject data : mPriceList) {
					if(mMinPrice.equals(data.getString("MinPrice"))) {
						data.put("selected", true);
						// 刷新筛选结果
						TextView txtPrice = (TextView)findViewById(R.id.txt_filter_price);
						txtPrice.setText(data.getString("FilterName"));
						break;
					}
				}
			} else {
				mPriceList.get(0).put("selected", true);
				// 刷新筛选结果
				TextView txtPrice = (TextView)findViewById(R.id.txt_filter_price);
				txtPrice.setText("全部");
			}
			mPriceListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	@Override
	public void onClick(View v) {
		// Cases that raise a panel also set mDisplayLevel to match: 1 for the main list, 2 for the
		// filter panel, 3 for the brand or price subpanel and 4 for the composite overlay.
		switch(v.getId()) {
			case R.id.btn_return: {	// 返回
				backward();
				break;
			}
			case R.id.btn_home: {	// 首页
				forward(CustomerHomeActivity.class);
				break;
			}
			case R.id.btn_cart: {	// 购物车
				forward(CustomerCartListActivity.class);
				break;
			}
			case R.id.btn_mine: {	// 我的
				forward(CustomerMineActivity.class);
				break;
			}
			case R.id.txt_search: {	// 检索文字框
				Intent intent = new Intent(this, CustomerSearchActivity.class);
				TextView txtSearch = (TextView)findViewById(R.id.txt_search);
				// Passes the current text on. The chosen word comes back in onActivityResult.
				intent.putExtra("search_word", txtSearch.getText());
				startActivityForResult(intent, 1);
				break;
			}
			// Cancels the filter by restoring the confirmed brand. Price flags are rebuilt from
			// the bounds by the next setFilterCondition.
			case R.id.btn_back_filter: {	// 筛选列表的返回按钮
				findViewById(R.id.grp_main).bringToFront();
				findViewById(R.id.btn_return).setEnabled(true);
				findViewById(R.id.grp_main).setEnabled(true);
				findViewById(R.id.txt_search).setEnabled(true);

				// 还原品牌筛选条件为上次确定的结果
				mBrandName = mBrandNameBackup;
				
				// 当前结点级别为1级结点
				mDisplayLevel = 1;

				break;
			}
			// Confirms: the panel choices become query fields through setFilterResult, then the
			// first window is reloaded with mode 3.
			case R.id.btn_ok_filter: {	// 筛选列表的确定按钮
				try {
					findViewById(R.id.grp_main).bringToFront();
					findViewById(R.id.btn_return).setEnabled(true);
					findViewById(R.id.grp_main).setEnabled(true);
					findViewById(R.id.txt_search).setEnabled(true);

					// 设置为筛选状态
					setFilterResult();

					// 当前结点级别为1级结点
					mDisplayLevel = 1;

					// 刷新数据
					mSearchFlg = true;
					search(3);
				} catch (Exception e) {
					showSysErr(e);
				}
				break;
			}
			// The brand panel is rebuilt from the query fields each time it opens.
			case R.id.btn_filter_brand: {	// 品牌筛选
				findViewById(R.id.grp_brand).bringToFront();
				findViewById(R.id.btn_return).setEnabled(false);

				// 准备筛选条件
				setFilterCondition();
				
				// 当前结点级别为3级结点
				mDisplayLevel = 3;
				
				break;
			}
			case R.id.btn_filter_price: {	// 价格筛选
				findViewById(R.id.grp_price).bringToFront();
				findViewById(R.id.btn_return).setEnabled(false);
				// 当前结点级别为3级结点
				mDisplayLevel = 3;
				break;
			}
			case R.id.btn_back_brand: {		// 品牌筛选列表的返回按钮
				findViewById(R.id.grp_filters).bringToFront();
				findViewById(R.id.btn_return).setEnabled(false);
				
				// 当前结点级别为2级结点
				mDisplayLevel = 2;
				
				break;
			}
			// Returns to the filter panel and shows the chosen names. mBrandNameBackup is not
			// touched here, so a later cancel undoes this.
			case R.id.btn_ok_brand: {		// 品牌筛选列表的确定按钮
				try {
					findViewById(R.id.grp_filters).bringToFront();
					findViewById(R.id.btn_return).setEnabled(false);

					// 刷新筛选结果
					TextView txtBrand = (TextView)findViewById(R.id.txt_filter_brand);
					txtBrand.setText(setFilterBrand());

					// 当前结点级别为2级结点
					mDisplayLevel = 2;
				} catch (Exception e) {
					showSysErr(e);
				}
				break;
			}
			case R.id.btn_back_price: {		// 价格筛选列表的返回按钮
				findViewById(R.id.grp_filters).bringToFront();
				findViewById(R.id.btn_return).setEnabled(false);
				
				// 当前结点级别为2级结点
				mDisplayLevel = 2;
				
				break;
			}
			// Swaps which view is on top. Both adapters already hold the same data, so nothing is
			// reloaded.
			case R.id.btn_layout: {			// 转换布局
				if(LAYOUT_LINEAR.equals(mCurrentLayout)) {								// 当前布局-线性布局
					// 修改图标
					ImageView btnLayout = (ImageView)findViewById(R.id.btn_layout);
					btnLayout.setImageResource(R.drawable.ic_grid_layout);				// 网格布局图标
					mCurrentLayout = LAYOUT_GRID;
					mGridProduct.bringToFront();
				} else if(LAYOUT_GRID.equals(mCurrentLayout)) {							// 当前布局-网格布局
					// 修改图标
					ImageView btnLayout = (ImageView)findViewById(R.id.btn_layout);
					btnLayout.setImageResource(R.drawable.ic_linear_layout);			// 线性布局图标
					mCurrentLayout = LAYOUT_LINEAR;
					mLstProduct.bringToFront();
				}
				break;
			}
			// The composite sort opens the overlay and reloads at once.
			case R.id.btn_composite: {		// 综合排序
				mLstComposite.bringToFront();
				mLstComposite.setEnabled(true);
				mLstProduct.setEnabled(false);
				// 当前结点级别为4级结点
				mDisplayLevel = 4;
				// 刷新类型
				setSortType(SORT_TYPE_COMPOSITE);
				// 刷新商品
				search(3);
				break;
			}
			case R.id.btn_sales: {			// 销量排序
				setSortType(SORT_TYPE_SALES);
				search(3);
				break;
			}
			case R.id.btn_price: {			// 价格排序
				// The flip followed by setSortType gives the alternation traced in setSortType.
				mPriceDown = !mPriceDown;
				setSortType(mPriceDown ? SORT_TYPE_PRICE_DOWN : SORT_TYPE_PRICE_UP);
				search(3);
				break;
			}
			// Disables the main group and the search box while the filter panel is on top; level 2
			// re-enables them.
			case R.id.btn_filter: {			// 筛选
				findViewById(R.id.grp_filters).bringToFront();
				findViewById(R.id.btn_return).setEnabled(false);
				findViewById(R.id.grp_main).setEnabled(false);
				findViewById(R.id.txt_search).setEnabled(false);

				// 准备筛选条件
				setFilterCondition();
				
				// 当前结点级别为2级结点
				mDisplayLevel = 2;
				
				break;
			}
			// Tapping the overlay's blank area closes it, as backward does at level 4.
			case R.id.grp_composite: {		// 综合列表中的空白区域
				findViewById(R.id.grp_product).bringToFront();
				mLstProduct.setEnabled(true);
				mLstComposite.setEnabled(false);
				
				// 当前结点级别为1级结点
				mDisplayLevel = 1;
				
				break;
			}
		}
	}

	// 筛选列表有多层，按当前结点级别逐层返回
	@Override
	public void backward() {
		// Level 3 goes back to the filter panel. Level 2 acts like btn_back_filter. Level 4 closes
		// the overlay. Level 1 falls through to the base behavior.
		if(mDisplayLevel == 3) { // 从3级结点返回2级结点
			findViewById(R.id.grp_filters).bringToFront();
			findViewById(R.id.btn_return).setEnabled(false);
			// 当前结点级别为2级结点
			mDisplayLevel = 2;
		} else if(mDisplayLevel == 2) { // 从2级结点返回1级结点
			findViewById(R.id.grp_main).bringToFront();
			findViewById(R.id.btn_return).setEnabled(true);
			findViewById(R.id.grp_main).setEnabled(true);
			findViewById(R.id.txt_search).setEnabled(true);

			// 还原品牌筛选条件为上次确定的结果
			mBrandName = mBrandNameBackup;
			
			// 当前结点级别为1级结点
			mDisplayLevel = 1;
		} else if(mDisplayLevel == 4) { // 从4级结点返回1级结点
			findViewById(R.id.grp_product).bringToFront();
			mLstProduct.setEnabled(true);
			mLstComposite.setEnabled(false);
			
			// 当前结点级别为1级结点
			mDisplayLevel = 1;
		} else { // 1级结点时执行默认的返回处理
			super.backward();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that carries data (the request code is not checked) applies the returned word
		// and reloads as a text search.
		if (data != null) {
			String searchWord = data.getStringExtra("search_word");
			// 设置检索文字
			TextView txtSearch = (TextView)findViewById(R.id.txt_search);
			txtSearch.setText(searchWord);
			mSearchFlg = true;
			// 刷新数据
			search(3);
		}
	}

	/**
	 * Product row inflated for the given layout. A tap opens the detail screen with the SKU id set
	 * through setProductSKUId.
	 */
	class ProductListItem extends LinearLayout {

		private String productSKUId;

		public ProductListItem(Context context, String layout) {
			super(context);
			int layoutId;
			if(LAYOUT_GRID.equals(layout)) {
				layoutId = R.layout.item_grid_product;
			} else {
				layoutId = R.layout.item_linear_product;
			}
			View.inflate(getContext(), layoutId, this); 
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("ProductSKUId", productSKUId);
					forward(CustomerProductDetailActivity.class, intent);
				}

			});
		}

		public void setProductSKUId(String productSKUId) {
			this.productSKUId = productSKUId;
		}

		/**
		 * 商品名
		 */
		public void setProductName(String productName) {
			((TextView)findViewById(R.id.txt_product_name)).setText(productName);
		}

		/**
		 * 销量
		 */
		public void setCount(String count) {
			// 取得格式化的文字
			if(findViewById(R.id.txt_count) != null) {
				// count fills the txt_product_count pattern. The step is skipped when the inflated
				// layout has no txt_count view.
				String formatCount = MessageFormat.format(getString(R.string.txt_product_count), count);
				((TextView)findViewById(R.id.txt_count)).setText(formatCount);
			}
		}

		/**
		 * 销售价格
		 */
		public void setSellPrice(String sellPrice) {
			// "1234.5" is shown as "￥1,234.50". A non-numeric string throws from BigDecimal, which
			// getView catches.
			DecimalFormat df = new DecimalFormat("#,##0.00");
			((TextView)findViewById(R.id.txt_sell_price)).setText("￥" + df.format(new BigDecimal(sellPrice).doubleValue()));
		}

		/**
		 * 市场价格
		 */
		public void setMarketPrice(String marketPrice) {
			DecimalFormat df = new DecimalFormat("#,##0.00");
			((TextView)findViewById(R.id.txt_market_price)).setText("￥" + df.format(new BigDecimal(marketPrice).doubleValue()));
			// 价格字体为中间去线样式
			((TextView)findViewById(R.id.txt_market_price)).getPaint().setStrikeThruText(true);
		}

		/**
		 * 缩略图
		 */
		public void setThumbnail(String thumbnail) {
			setImageFromUrl(thumbnail, (ImageView)findViewById(R.id.iv_product_thumbnails));
		}

		/**
		 * 缩略图
		 */
		public void setThumbnail(String thumbnail, int width, int height) {
			// The pixel sizes are divided by density before being written as CSS px. At density 2,
			// a width of 300 becomes 150px.
			float density = getResources().getDisplayMetrics().density;

			WebView wvImage = (WebView)findViewById(R.id.iv_product_thumbnails);
			String style = "style=\"width: " + width / density + "px; height: " + height / density + "px;\"";
			StringBuffer data = new StringBuffer();
			// The picture is drawn as a centered img in an HTML page rather than decoded into a
			// bitmap.
			data.append("<html><center><img src=\"").append(thumbnail).append("\" ").append(style).append("></center></html>"); 

			wvImage.setScrollContainer(false);
			wvImage.setScrollbarFadingEnabled(false);
			WebSettings settings = wvImage.getSettings();
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
			settings.setBuiltInZoomControls(false);
			settings.setSupportZoom(true);

			// The page is loaded with a null base URL, so the thumbnail address must be absolute.
			wvImage.loadDataWithBaseURL(null, data.toString(), "text/html", "UTF-8", null);
		}

	}

	/**
	 * Renders filter rows from JSON rows. A new row is built on every call rather than reusing
	 * convertView, and its height is one twelfth of the parent's measured height (1200 gives 100).
	 */
	class FilterListAdapter extends BaseAdapter {

		private List<JSONObject> mFilterData;
		private final Context mContext;

		public FilterListAdapter(Context context, List<JSONObject> filterData) {
			mContext = context;
			mFilterData = filterData;
		}

		public List<JSONObject> getFilterData() {
			return mFilterData;
		}

		public int getCount() {
			return mFilterData.size();
		}

		/**
		 * Returns the position, not the row; callers look rows up in their own lists.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject model = mFilterData.get(position);
			FilterListItem viewItem = new FilterListItem(mContext);
			try {
				viewItem.setFilterName(model.getString("FilterName"));
				viewItem.setSelected(model.getBoolean("selected"));
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 12);
				viewItem.setLayoutParams(layoutParams);
			} catch (Exception e) {
				showSysErr(e);
			}
			return viewItem;
		}

	}
	/**
	 * Filter row view. Selected means red text with txt_goto visible. mSelectedBack with back()
	 * and ok() keeps a saved state that is separate from the JSON flags.
	 */
	class FilterListItem extends LinearLayout {

		private boolean mSelected;
		/**
		 * The saved state starts true, so back() before any ok() selects the row.
		 */
		private boolean mSelectedBack = true;

		public FilterListItem(Context context) {
			super(context);
			View.inflate(getContext(), R.layout.item_filter, this); 
		}

		/**
		 * 过滤名
		 */
		public void setFilterName(String filterName) {
			((TextView)findViewById(R.id.txt_filter_name)).setText(filterName);
		}

		/**
		 * 切换选中状态
		 */
		public void setSelected() {
			// Inverts the current state.
			setSelected(!mSelected);;
		}

		/**
		 * 是否被选中
		 */
		@Override
		public void setSelected(boolean isSelectd) {
			mSelected = isSelectd;
			((TextView)findViewById(R.id.txt_filter_name)).setTextColor(getContext().getResources().getColor(mSelected ? R.color.txt_red : R.color.txt_black));
			findViewById(R.id.txt_goto).setVisibility(mSelected ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * 恢复选择候的状态
		 */
		public void back() {
			setSelected(mSelectedBack);
		}

		/**
		 * 确定选择
		 */
		public void ok() {
			mSelectedBack = mSelected;
		}

		/**
		 * 取得当前选择结果
		 */
		public boolean getSelected() {
			return mSelected;
		}

	}
	/**
	 * Builds product rows from mProductList, read at each call, so swapping the list takes effect
	 * on notify. With a parent of 1080x1600, a grid row is 800 high with a 460x520 thumbnail, and
	 * a linear row is 400 high with a 300x320 thumbnail.
	 */
	class ProductListAdapter extends BaseAdapter {

		private final Context mContext;
		private String mLayout;

		public ProductListAdapter(Context context, String layout) {
			mContext = context;
			mLayout = layout;
		}

		public int getCount() {
			return mProductList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position. convertView is not reused.
			ProductListItem viewItem = new ProductListItem(mContext, mLayout);
			try {
				JSONObject model = mProductList.get(position);
				viewItem.setProductSKUId(model.getString("ProductSKUId"));
				viewItem.setProductName(model.getString("ProductSKUName"));
				viewItem.setCount(model.getString("CumulativeSales"));
				viewItem.setSellPrice(model.getString("ScanPrice"));
				viewItem.setMarketPrice(model.getString("MarketPrice"));
				if(LAYOUT_GRID.equals(mLayout)) {
					viewItem.setThumbnail(model.getString("ProductPicture"), parent.getMeasuredWidth() / 2 - 80, parent.getMeasuredHeight() * 3 / 8 - 80);
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 2);
					viewItem.setLayoutParams(layoutParams);
				} else {
					viewItem.setThumbnail(model.getString("ProductPicture"), parent.getMeasuredWidth() / 3 - 60, parent.getMeasuredHeight() / 4 - 80);
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 4);
					viewItem.setLayoutParams(layoutParams);
				}
			} catch (Exception e) {
				showSysErr(e);
			}
			return viewItem;
		}

	}

}
