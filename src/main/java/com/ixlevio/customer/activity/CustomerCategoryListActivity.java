/*
 * Shows a merchant's product categories in two panes: a list of top-level categories and a
 * sticky-header grid of third-level categories grouped under their second-level parents. onCreate
 * starts the first search. onWebServiceCallBack hands the flat category array to convertData,
 * which fills mCategoryMainList and mCateMap; the adapters then read those fields directly.
 * Clicking a top-level row points mCategorySubList at that code's entry and refreshes the banner.
 * Switching shipping mode changes freeType and searches again; tapping a third-level item or
 * returning from search opens the product list with the merchant id and freeType.
 */
package com.ixlevio.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.ixlevio.customer.R;
import com.ixlevio.customer.stickygridheaders.StickyGridHeadersGridView;
import com.ixlevio.customer.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCategoryListActivity extends BaseActivity {
	/**
	 * Read from the launching intent and sent both as the search's strUserId and as the MerchantId
	 * extra of every product-list launch.
	 */
	private String mMerchantId;
	private WebService mWebService;
	private ListView mlstCategoryMain;
	/**
	 * Top-level categories sorted by ShowOrder, each carrying a "selected" flag that the click
	 * handler writes and the main adapter reads.
	 */
	private List<JSONObject> mCategoryMainList = null;
	private CategoryMainListAdapter mCategoryMainAdapter = null;
	private StickyGridHeadersGridView mlstCategorySub;
	/**
	 * Maps each top-level ProductCategoryCode to its third-level items, already tagged with
	 * headerId and ParentCategoryName; rebuilt from scratch on every non-empty response.
	 */
	private Map<String, List<JSONObject>> mCateMap;
	private String mCurrProductCate;
	/**
	 * The list the grid adapter currently shows; it is the same list object stored in mCateMap, so
	 * assigning it and calling notifyDataSetChanged switches the grid.
	 */
	private List<JSONObject> mCategorySubList = null;
	private CategorySubListAdapter mCategorySubAdapter = null;
	/**
	 * 1 selects the bonded mode and 0 the convenience mode (see setStatus); sent as
	 * strIsFreeShipping and as the IsFreeShipping extra, starting at 1.
	 */
	private int freeType = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplication());
		setContentView(R.layout.activity_category_list);

		mMerchantId = getIntent().getStringExtra("MerchantId");
		putSharedPreferences("shop_temp", mMerchantId);
		mWebService = new WebService(this, "PurchaseManage");

		findViewById(R.id.txt_search).setOnClickListener(this);
		findViewById(R.id.btn_mine).setOnClickListener(this);
		findViewById(R.id.btn_cart).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_bonded).setOnClickListener(this);
		findViewById(R.id.btn_convenience).setOnClickListener(this);
		findViewById(R.id.iv_adv).setOnClickListener(this);

		mlstCategoryMain = (ListView) findViewById(R.id.lst_main_category);
		mlstCategoryMain
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Only the clicked row is flagged, so exactly one row is highlighted;
						// clicking position 2 of 4 sets selected to false, false, true, false.
						try {
							// 选中/取消选中
							for (int i = 0; i < mCategoryMainList.size(); i++) {
								mCategoryMainList.get(i).put("selected",
										i == position);
							}
							// mCurrProductCate has not changed yet at this point; it is read from
							// the clicked row on the next step.
							mCategoryMainAdapter.notifyDataSetChanged();

							// 取出点击的项目
							mCurrProductCate = mCategoryMainList.get(position)
									.getString("ProductCategoryCode");
							// 刷新二级分类和三级分类列表
							mCategorySubList = mCateMap.get(mCurrProductCate);
							// If the code has no entry in mCateMap, get yields null and the grid
							// adapter's getCount reports 0.
							mCategorySubAdapter.notifyDataSetChanged();

							// The banner follows the clicked row because setAdv reads the same
							// index of mCategoryMainList.
							setAdv(position);
						} catch (Exception e) {
							showSysErr(e);
						}
					}
				});

		mlstCategorySub = (StickyGridHeadersGridView) findViewById(R.id.lst_sub_category);

		// 0: 初次检索
		search(0);
	}

	/**
	 * 搜索画面返回后
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result carrying a non-empty search_word starts a keyword search; requestCode and
		// resultCode are not checked.
		if (data != null) {
			String searchWord = data.getStringExtra("search_word");
			if (!StringUtils.isNull(searchWord)) {
				Intent args = new Intent();
				args.putExtra("MerchantId", mMerchantId);
				args.putExtra("IsFreeShipping", freeType);
				args.putExtra("strSearch", searchWord);
				// SearchMode "1" marks a keyword search, while category taps pass "0" together
				// with a ProductCategoryId.
				args.putExtra("SearchMode", "1");
				forward(CustomerProductListActivity.class, args);
			}
		}
	}

	private Map<String, String> makeSearchParams() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("strUserId", mMerchantId);
		// The product type is fixed; only the shipping mode changes between searches.
		param.put("strProductType", "1");
		param.put("strIsFreeShipping", String.valueOf(freeType));
		return param;
	}

	/* webservice返回 */
	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			// A result that is not a JSONArray throws ClassCastException, which is caught and
			// reported by showSysErr.
			JSONArray dataArray = (JSONArray) result;
			if (dataArray != null && dataArray.length() > 0) {
				List<JSONObject> dataList = new ArrayList<JSONObject>();
				for (int i = 0; i < dataArray.length(); i++) {
					dataList.add(dataArray.getJSONObject(i));
				}
				convertData(dataList);
			}
			else {
				//设置为空
				mCategoryMainList = new ArrayList<JSONObject>();
				if (mCategoryMainAdapter != null) mCategoryMainAdapter.notifyDataSetChanged();
				mCategorySubList = new ArrayList<JSONObject>();
				if (mCategorySubAdapter != null) mCategorySubAdapter.notifyDataSetChanged();
				mCateMap = new HashMap<String, List<JSONObject>>();
				return;
			}

			// 首次检索为空时适配器尚未创建, 重新检索时创建
			switch (mCategoryMainAdapter == null ? 0 : id) {
			case 0:
				mCategoryMainAdapter = new CategoryMainListAdapter(this);
				mlstCategoryMain.setAdapter(mCategoryMainAdapter);
				mCategorySubAdapter = new CategorySubListAdapter(this);
				mlstCategorySub.setAdapter(mCategorySubAdapter);
				break;
			case 1:
				mCategoryMainAdapter.notifyDataSetChanged();
				mCategorySubAdapter.notifyDataSetChanged();
				break;
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	// id 0: 初次检索, 1: 重新检索
	private void search(int id) {
		// The reply arrives asynchronously in onWebServiceCallBack, tagged with the same id.
		mWebService.call(id, "GetProductCatorgory",
				makeSearchParams());
	}

	// 数据转换
	private void convertData(List<JSONObject> dataList) {
		try {
			SortShowOrder sorter = new SortShowOrder();
			// 将一级分类从数据列表中分离出来
			List<JSONObject> level1List = new ArrayList<JSONObject>();
			for (JSONObject data : dataList) {
				// Top-level categories are exactly those whose ParentCategoryCode is the string
				// "0".
				if ("0".equals(data.getString("ParentCategoryCode")))
					level1List.add(data);
			}
			// 按照一级分类的显示顺序排序
			Collections.sort(level1List, sorter);
			// 保存
			mCategoryMainList = level1List;
			// 全划加一个选中标记, 默认选中第一个
			for (int i = 0; i < mCategoryMainList.size(); i++)
				mCategoryMainList.get(i).put("selected", (i == 0));
			//设置第一个广告信息
			setAdv(0);

			// A new map on each call keeps codes from an earlier response from lingering.
			mCateMap = new HashMap<String, List<JSONObject>>();
			// 循环遍历一级分类
			for (JSONObject level1Data : level1List) {
				// 一级分类下的二级分类列表
				List<JSONObject> level2List = new ArrayList<JSONObject>();
				// 二级分类下的三级分类列表, 带二级分类的序号(用于分组标题)
				List<JSONObject> level3List = new ArrayList<JSONObject>();
				// 查找二级分类
				for (JSONObject level2Data : dataList) {
					// Each nested scan walks the whole dataList, so conversion time grows with the
					// square of the category count.
					if (level1Data.getString("ProductCategoryCode").equals(
							level2Data.getString("ParentCategoryCode"))) {
						level2List.add(level2Data);
					}
				}
				// 按照二级分类的显示顺序排序
				if (!level2List.isEmpty())
					Collections.sort(level2List, sorter);

				// headerId numbers the second-level categories of this top-level category in
				// ShowOrder, starting at 0.
				int headerId = 0;
				// 循环处理每个二级分类
				for (JSONObject level2Data : level2List) {
					// 查找三级分类
					for (JSONObject level3Data : dataList) {
						// The put calls below modify the JSONObjects of dataList in place, so the
						// stored items carry the group data the grid adapter reads.
						if (level2Data.getString("ProductCategoryCode").equals(
								level3Data.getString("ParentCategoryCode"))) {
							//将二级分类的序号保存到三级分类中
							level3Data.put("headerId", headerId);
							//将二级分类的名字保存到三级分类中，作为分割标题
							level3Data.put("ParentCategoryName", level2Data.getString("ProductCategoryName"));
							level3List.add(level3Data);
						}
					}
					// The counter rises even for a second-level category without children, so ids
					// can skip: if A has no children and B has two, both of B's items get headerId
					// 1.
					headerId++;
				}
				// 按照三级分类的显示顺序排序, 再按二级分类分组(稳定排序, 组内顺序不变)
				Collections.sort(level3List, sorter);
				// Collections.sort is stable, so items this comparator treats as equal keep the
				// ShowOrder order from the first sort.
				Collections.sort(level3List, new com.ixlevio.customer.activity.SortShowOrder("headerId"));

				// 将该一级分类下的三级分类列表加入
				mCateMap.put(level1Data.getString("ProductCategoryCode"),
						level3List);
			}
			
			//首次显示为第一个选项
			if (mCategoryMainList != null && !mCategoryMainList.isEmpty()) {
				// The first top-level category starts selected. With no top-level entries,
				// mCurrProductCate and mCategorySubList keep their earlier values.
				mCurrProductCate = mCategoryMainList.get(0).getString("ProductCategoryCode");
				// 刷新二级分类和三级分类列表
				mCategorySubList = mCateMap.get(mCurrProductCate);
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}
	
	//设置广告信息
	private void setAdv(int index) {
		boolean hasAdv = false;
		// The tag is cleared first so a row without a link leaves no link behind for the banner
		// click.
		findViewById(R.id.iv_adv).setTag(null);
		try {
			// An empty list leaves hasAdv false, which hides the banner.
			if (mCategoryMainList != null && !mCategoryMainList.isEmpty()) {
				JSONObject model = mCategoryMainList.get(index);
				if (model != null) {
					//广告图
					if (model.has("ModbileBannerPicture") && !StringUtils.isNull(model.getString("ModbileBannerPicture"))) {
						//显示广告
						findViewById(R.id.iv_adv).setVisibility(View.VISIBLE);
						//下载图片
						setImageFromUrl(model.getString("ModbileBannerPicture"), R.id.iv_adv);
						//广告连接
						if (model.has("ModbileBannerPicturelink") && !StringUtils.isNull(model.getString("ModbileBannerPicturelink"))) {
							// onClick reads this tag to open the link in WebActivity; a picture
							// without a link still shows but does nothing when tapped.
							findViewById(R.id.iv_adv).setTag(model.getString("ModbileBannerPicturelink"));
						}
						hasAdv = true;
					}
				}
			}
			//如果没有广告，则隐藏广告容器
			if (!hasAdv) {
				// GONE also removes the banner's space from the layout.
				findViewById(R.id.iv_adv).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	// 改变显示方式
	private void setStatus(int status) {
		// Set before search(1) because makeSearchParams reads freeType.
		freeType = status;
		TextView txtBonded = (TextView) findViewById(R.id.btn_bonded);
		TextView txtConvenience = (TextView) findViewById(R.id.btn_convenience);
		// The active button is highlighted and disabled so tapping it again does not search; the
		// other button is enabled with the reverse colours.
		if (status == 1) {
			txtBonded.setTextColor(getResources().getColor(R.color.txt_white));
			txtBonded.setBackgroundColor(getResources()
					.getColor(R.color.bg_title));
			txtBonded.setEnabled(false);
			txtConvenience
					.setTextColor(getResources().getColor(R.color.txt_black));
			txtConvenience.setBackgroundColor(getResources().getColor(
					R.color.bg_white));
			txtConvenience.setEnabled(true);
		} else {
			txtConvenience
					.setTextColor(getResources().getColor(R.color.txt_white));
			txtConvenience.setBackgroundColor(getResources().getColor(
					R.color.bg_title));
			txtConvenience.setEnabled(false);
			txtBonded.setTextColor(getResources().getColor(R.color.txt_black));
			txtBonded.setBackgroundColor(getResources()
					.getColor(R.color.bg_white));
			txtBonded.setEnabled(true);
		}
		// 1: 重新检索
		search(1);
	}

	/* 事件处理 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_home:
			forward(CustomerHomeActivity.class);
			break;
		case R.id.btn_cart:
			forward(CustomerCartListActivity.class);
			break;
		case R.id.btn_mine:
			if (isLogged())
				forward(CustomerMineActivity.class);
			else
				forward(CustomerNoLoggedActivity.class);
			break;
		case R.id.txt_search:
			Intent intent = new Intent(this, CustomerSearchActivity.class);
			intent.putExtra("search_word",
					((TextView) findViewById(R.id.txt_search)).getText());
			// Request code 1; the reply is handled in onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_bonded:
			setStatus(1);
			break;
		case R.id.btn_convenience:
			setStatus(0);
			break;
		case R.id.iv_adv:
			// The tag is null when setAdv found no link, so such taps do nothing.
			if (v.getTag() != null) {
				Intent args = new Intent();
				args.putExtra("ModbileBannerPicturelink", (String)v.getTag());
				forward(WebActivity.class, args);
			}
			break;
		}
	}

	// 一级分类列表适配器
	class CategoryMainListAdapter extends BaseAdapter {
		private final Context mContext;

		/**
		 * Every method reads mCategoryMainList directly, so the list must be set before this
		 * adapter is attached; onWebServiceCallBack runs convertData first.
		 */
		public CategoryMainListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mCategoryMainList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the JSONObject.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new item view is built on each call; convertView is not reused.
			CategoryMainListItem itemView = new CategoryMainListItem(mContext);
			try {
				JSONObject model = mCategoryMainList.get(position);
				itemView.setMainCate(model.getString("ProductCategoryName"));
				// A row without a "selected" flag throws JSONException, which is reported by
				// showSysErr.
				itemView.setSelectStatus(model.getBoolean("selected"));
			} catch (JSONException e) {
				showSysErr(e);
			}
			return itemView;
		}
	}

	// 一级分类列表Item视图
	class CategoryMainListItem extends LinearLayout {
		public CategoryMainListItem(Context context) {
			super(context);
			inflate(getContext(), R.layout.item_main_category, this);
		}

		public void setMainCate(String mainCate) {
			((TextView) findViewById(R.id.txt_main_cate)).setText(mainCate);
		}

		public void setSelectStatus(boolean isSelected) {
			// A selected row gets a white background and a visible marker; other rows are
			// transparent with the marker INVISIBLE, so it keeps its space and the text does not
			// shift.
			setBackgroundColor(getResources().getColor(
					(isSelected ? R.color.bg_white : R.color.bg_transparent)));
			findViewById(R.id.v_selected).setVisibility(
					(isSelected ? View.VISIBLE : View.INVISIBLE));
		}
	}

	// 二级分类列表适配器
	class CategorySubListAdapter extends BaseAdapter implements
			StickyGridHeadersSimpleAdapter {
		private final Context mContext;

		/**
		 * Rows, header ids and header titles all come from mCategorySubList at the same position.
		 */
		public CategorySubListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Reports 0 before the first result and whenever the selected code had no map entry.
			return mCategorySubList != null ? mCategorySubList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				JSONObject model = mCategorySubList.get(position);
				CategorySubSubListItem itemView = new CategorySubSubListItem(
						mContext, model.getString("ProductCategoryId"));
				itemView.setCategoryName(model.getString("ProductCategoryName"));
				itemView.setCategoryThumbnail(model
						.getString("ProductCategoryThumbnail"));
				
				// 每个项目的高度为列表高度的四分之一
				AbsListView.LayoutParams lps = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 4);
				itemView.setLayoutParams(lps);
				
				convertView = itemView;
			} catch (JSONException e) {
				showSysErr(e);
			}
			return convertView;
		}

		// 分组ID
		@Override
		public long getHeaderId(int position) {
			// -1 is returned when the item has no readable headerId.
			int headerId = -1;
			try {
				headerId = mCategorySubList.get(position).getInt("headerId");
			} catch (Exception e) {
				showSysErr(e);
			}
			return headerId;
		}

		// 分组标题视图
		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			try {
				TextView headerView = new TextView(mContext);
				LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				headerView.setLayoutParams(lps);
				headerView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				// 5 dp padding on every side and 16 sp text for each group title.
				int padding = dipToPixels(5);
				headerView.setPadding(padding, padding, padding, padding);
				headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				headerView.setTextColor(getResources().getColor(
						R.color.txt_black));
				// Uses the second-level name that convertData stored on the item, so each group's
				// title shows its parent category.
				headerView.setText(mCategorySubList.get(position).getString("ParentCategoryName"));
				convertView = headerView;
			} catch (Exception e) {
				showSysErr(e);
			}
			return convertView;
		}

	}

	// 二级分类列表Item视图 (包括三级分类列表)
	class CategorySubListItem extends LinearLayout {
		private Context mContext;

		public CategorySubListItem(Context context) {
			super(context);
			mContext = context;
			// The inflated layout has a name label and a GridLayout filled by setSubSubCate.
			inflate(getContext(), R.layout.item_sub_category, this);
		}

		public void setCategoryName(String name) {
			((TextView) findViewById(R.id.txt_level2_cate)).setText(name);
		}

		public void setSubSubCate(List<JSONObject> level3CateList) {
			try {
				GridLayout glLevel3Category = (GridLayout) findViewById(R.id.gr_level3_cate);
				// Appends one item view per entry and never removes children, so calling this
				// twice shows each entry twice.
				for (JSONObject data : level3CateList) {
					final String cateId = data.getString("ProductCategoryId");
					CategorySubSubListItem itemView = new CategorySubSubListItem(
							mContext, cateId);
					itemView.setCategoryName(data
							.getString("ProductCategoryName"));
					itemView.setCategoryThumbnail(data
							.getString("ProductCategoryThumbnail"));
					glLevel3Category.addView(itemView);
				}
			} catch (Exception e) {
				showSysErr(e);
			}
		}
	}

	// 三级分类列表适配器
	class CategorySubSubListAdapter extends BaseAdapter {
		private final Context mContext;
		private List<JSONObject> mDataList;

		public CategorySubSubListAdapter(Context context,
				List<JSONObject> dataList) {
			mContext = context;
			// Keeps the given list reference; getCount and getView read it directly.
			mDataList = dataList;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				JSONObject model = mDataList.get(position);
				// Reads the ProductCategoryId3 key, where the other item builders read
				// ProductCategoryId.
				final String cateId = model.getString("ProductCategoryId3");
				CategorySubSubListItem itemView = new CategorySubSubListItem(
						mContext, cateId);
				itemView.setCategoryName(model.getString("ProductCategoryName"));
				itemView.setCategoryThumbnail(model
						.getString("ProductCategoryThumbnail"));
				convertView = itemView;
			} catch (JSONException e) {
				showSysErr(e);
			}
			return convertView;
		}
	}

	// 三级分类列表Item视图
	class CategorySubSubListItem extends LinearLayout {
		public CategorySubSubListItem(Context context, final String cateId) {
			super(context);
			inflate(getContext(), R.layout.item_sub_sub_category, this);
			// The tap builds the intent when it happens, so the merchant id and freeType in effect
			// at that moment are sent.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent args = new Intent();
					args.putExtra("MerchantId", mMerchantId);
					args.putExtra("ProductCategoryId", cateId);
					args.putExtra("IsFreeShipping", freeType);
					// "0" marks a category browse, as opposed to the keyword search's "1".
					args.putExtra("SearchMode", "0");
					forward(CustomerProductListActivity.class, args);
				}
			});
		}

		public void setCategoryName(String subSubCate) {
			((TextView) findViewById(R.id.txt_level3_cate))
					.setText(subSubCate);
		}

		public void setCategoryThumbnail(String thumbnail) {
			setImageFromUrl(thumbnail, (ImageView) findViewById(R.id.iv_level3_cate));
		}
	}

	/**
	 * 根据ShowOrder排序的比较接口
	 */
	class SortShowOrder implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			int result = 0;
			try {
				// Sorts by ShowOrder ascending: ShowOrder 3 against 5 gives -2, so 3 comes first.
				// A missing or non-integer ShowOrder is reported, and the pair counts as equal.
				result = lhs.getInt("ShowOrder") - rhs.getInt("ShowOrder");
			} catch (Exception e) {
				showSysErr(e);
			}
			return result;
		}
	}
}
