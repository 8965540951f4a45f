/*
 * Shows the logged-in customer's shopping cart grouped by warehouse, and lets the customer select
 * products, change quantities, delete checked products and submit one warehouse's products for
 * payment. onStart requests the cart with id 0, and onWebServiceCallBack receives every response,
 * keeping the flat product list in mProductList and deriving warehouse groups into mCartList
 * through convertToCartList. CartListAdapter builds one CartListItem per group. Its rows write
 * checked flags and quantities back into mProductList by each product's index, then regroup
 * through refreshCartList. The integer passed to WebService.call tells the callback which request
 * answered: 0 first load, 2 delete, 3 reload, 4 submit, 5 quantity change.
 */
package com.ixlevio.customer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCartListActivity extends BaseActivity {

	private WebService mWebService;
	/**
	 * Warehouse groups built by convertToCartList from mProductList; it is rebuilt whenever the
	 * products change, so group rows must not hold state that is not also on the products.
	 */
	private List<JSONObject> mCartList;
	/**
	 * Flat product rows from the last cart response; each gets an "index" key equal to its
	 * position here, which the group rows use to write back into this list.
	 */
	private List<JSONObject> mProductList;
	private ListView mLstCart;
	private CartListAdapter mCartListAdapter;
	/**
	 * Shared by every row: group and product checkboxes are shown only while this is true, and
	 * getView reads it each time a row is built.
	 */
	private boolean editMode = false;

	private static final int DEFAULT_SHIP_FEE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When not logged in, onCreate skips setContentView and the view setup, and onStart then
		// finishes this activity, so no other method runs against the missing views.
		if (!isLogged()) {
			forward(CustomerNoLoggedActivity.class);
			mScreenManager.setLastActivity(this);
		} else {

			setContentView(R.layout.activity_cart_list);
			mWebService = new WebService(this, "ShoppingCartManage");

			findViewById(R.id.btn_return).setOnClickListener(this);
			findViewById(R.id.btn_edit).setOnClickListener(this);
			((CheckBox) findViewById(R.id.chk_select_all))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Sets the same flag on every product and every group, so the groups
							// stay consistent with their products without regrouping; this throws
							// if the cart has not loaded, and the catch reports it.
							try {
								for (JSONObject product : mProductList) {
									product.put("checked", isChecked);
								}

								for (JSONObject cart : mCartList) {
									cart.put("checked", isChecked);
								}

								mCartListAdapter.notifyDataSetChanged();
							} catch (Exception e) {

								showSysErr(e);
							}
						}
					});
			findViewById(R.id.btn_delete).setOnClickListener(this);
			findViewById(R.id.btn_home).setOnClickListener(this);
			findViewById(R.id.btn_category).setOnClickListener(this);
			findViewById(R.id.btn_mine).setOnClickListener(this);
			findViewById(R.id.btn_go_shopping).setOnClickListener(this);
			mLstCart = (ListView) findViewById(R.id.lst_cart);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!isLogged()) {
			finish();
			return;
		}
		// Runs on every start, so returning from another screen reloads the cart; id 0 makes the
		// callback create a fresh adapter.
		search(0);
	}

	/**
	 * Parameters for GetShoppingCartInfo: cart type "1" and rows 1 to 10000, so one request is
	 * meant to return the whole cart.
	 */
	private Map<String, String> makeSearchParams() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("strUserId", getLoginUserId());
		param.put("strCartType", "1");
		param.put("strStartNumber", "1");
		param.put("strEndNumber", "10000");

		return param;
	}

	/**
	 * Dispatches on the request id. Id 4 carries a JSONObject; every other id is read as a
	 * JSONArray whose first element holds the "ShoppingCart" product array.
	 */
	@Override
	public void onWebServiceCallBack(final int id, Object result) {

		try {
			// A submitted warehouse returns an order id, which is handed to the payment screen.
			if (id == 4) {
				String orderId = ((JSONObject) result).getString("OrderId");
				Intent intent = new Intent();
				intent.putExtra("OrderId", orderId);
				forward(CustomerPayActivity.class, intent);
			} else {
				JSONArray dataArray = (JSONArray) result;

				if (dataArray != null && dataArray.length() > 0) {

					List<JSONObject> cartList = new ArrayList<JSONObject>();
					JSONArray cartArray = dataArray.getJSONObject(0).getJSONArray("ShoppingCart");

					for (int i = 0; i < cartArray.length(); i++) {

						JSONObject data = cartArray.getJSONObject(i);
						// convertToCartList and the product rows read these flags with getBoolean, which
						// throws if they are missing, so every product needs them before grouping.
						data.put("checked", false);
						data.put("editFlg", false);
						cartList.add(data);
					}

					switch (id) {

					// First load: the adapter is created only here, so a later id 3 reload depends
					// on this case having run once.
					case 0:
						mProductList = cartList;
						mCartList = convertToCartList(cartList);

						mCartListAdapter = new CartListAdapter(this);
						mLstCart.setAdapter(mCartListAdapter);
						findViewById(R.id.grp_cart).setVisibility(View.VISIBLE);
						findViewById(R.id.grp_cart_empty).setVisibility(View.GONE);

						break;
					// Reload after a delete or quantity change reuses the existing adapter and
					// only refreshes the rows.
					case 3:
						mProductList = cartList;
						mCartList = convertToCartList(cartList);

						mCartListAdapter.notifyDataSetChanged();

						findViewById(R.id.grp_cart).setVisibility(View.VISIBLE);
						findViewById(R.id.grp_cart_empty).setVisibility(View.GONE);

						break;
					}
				} else if (id == 2 || id == 5) {
					WebService webService = new WebService(this, "ShoppingCartManage");
					webService.call(3, "GetShoppingCartInfo", makeSearchParams());
				} else if (id == 0 || id == 3) {
					findViewById(R.id.grp_cart).setVisibility(View.GONE);
					findViewById(R.id.grp_cart_empty).setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	private void search(int id) {

		mWebService.call(id, "GetShoppingCartInfo", makeSearchParams());
	}

	/**
	 * Groups products by WarehouseId, in order of each warehouse's first product, summing counts,
	 * amounts and tax. Each product is matched against the existing groups with a linear scan.
	 * Example: products A (warehouse W1, SellPrice "12.50", Quantity 2) and B (W1, "3.00", 1) give
	 * one group with ProductCount 3 and Amount 25.0 + 3.0 = 28.0. On any JSON or number error the
	 * catch reports it and the groups built so far are returned.
	 */
	private List<JSONObject> convertToCartList(List<JSONObject> productList) {

		List<JSONObject> cartList = new ArrayList<JSONObject>();

		try {

			for (int i = 0; i < productList.size(); i++) {

				JSONObject product = productList.get(i);

				// position in the flat product list, used to update it from the grouped rows
				product.put("index", i);

				if (cartList.isEmpty()) {

					cartList.add(createCartData(product));
				} else {

					boolean hasAdded = false;

					for (JSONObject cartData : cartList) {

						if (cartData.getString("WarehouseId").equals(product.getString("WarehouseId"))) {

							hasAdded = true;

							// The line amount is SellPrice times Quantity, computed in BigDecimal
							// but stored back as a double, so the group totals are doubles.
							int count = product.getInt("Quantity");
							double amount = new BigDecimal(product.getString("SellPrice")).multiply(new BigDecimal(count)).doubleValue();
							double tax = new BigDecimal(product.getString("ProductTaxMoney")).doubleValue();

							cartData.put("Tax", new BigDecimal(cartData.getString("Tax")).add(new BigDecimal(tax)).doubleValue());
							cartData.put("ProductCount", cartData.getInt("ProductCount") + count);
							cartData.put("Amount", new BigDecimal(cartData.getString("Amount")).add(new BigDecimal(amount)).doubleValue());
							// TotalAmount grows by the same line amount as Amount; tax and ShipFee
							// are not added to it.
							cartData.put("TotalAmount",
									new BigDecimal(cartData.getString("TotalAmount")).add(new BigDecimal(amount)).doubleValue());
							cartData.getJSONArray("Products").put(product);
							// A group is checked only while every one of its products is.
							cartData.put("checked", cartData.getBoolean("checked") && product.getBoolean("checked"));
							break;
						}
					}

					if (!hasAdded) {

						cartList.add(createCartData(product));
					}
				}
			}
		} catch (Exception e) {

			showSysErr(e);
		}

		return cartList;
	}

	/**
	 * Starts a group from its first product. ShipFee is always DEFAULT_SHIP_FEE and TotalAmount
	 * starts equal to Amount. Throws JSONException when a required key is missing, which
	 * convertToCartList catches.
	 */
	private JSONObject createCartData(JSONObject productData) throws JSONException {

		JSONObject cartData = new JSONObject();
		cartData.put("WarehouseId", productData.getString("WarehouseId"));
		cartData.put("WarehouseName", productData.getString("WarehouseName"));
		// Stored as the string Quantity; convertToCartList's getInt("ProductCount") still parses
		// it when the next product is added.
		cartData.put("ProductCount", productData.getString("Quantity"));

		BigDecimal amount = new BigDecimal(productData.getString("SellPrice")).multiply(new BigDecimal(productData
				.getInt("Quantity")));

		cartData.put("Amount", amount.doubleValue());
		cartData.put("Tax", new BigDecimal(productData.getString("ProductTaxMoney")).doubleValue());
		cartData.put("ShipFee", DEFAULT_SHIP_FEE);
		cartData.put("TotalAmount", amount.doubleValue());

		JSONArray listProducts = new JSONArray();
		listProducts.put(productData);
		cartData.put("Products", listProducts);

		// A new group takes its checked and editFlg state from its first product; convertToCartList
		// unchecks it when a later product is not checked.
		cartData.put("checked", productData.getBoolean("checked"));
		cartData.put("editFlg", productData.getBoolean("editFlg"));

		return cartData;
	}

	/**
	 * Regroups after a product's checked flag changes so group totals and the group checkbox
	 * follow the products. The adapter must already exist.
	 */
	private void refreshCartList() {

		mCartList = convertToCartList(mProductList);
		mCartListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		/*返回*/
		case R.id.btn_return:

			backward();
			break;

		/*删除*/
		case R.id.btn_delete:

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("确定从购物车删除该商品？");
				builder.setTitle("温馨提示");
				builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						try {

							// Leaves edit mode before deleting, which hides the checkboxes and
							// redraws the rows with the old data until the reload arrives.
							editMode = false;

							for (JSONObject model : mCartList) {
								model.put("editFlg", editMode);
							}

							findViewById(R.id.grp_edit).setVisibility(editMode ? View.VISIBLE : View.GONE);
							((TextView) findViewById(R.id.btn_edit)).setText(editMode ? R.string.cmm_btn_cancel
									: R.string.cmm_btn_edit);
							mCartListAdapter.notifyDataSetChanged();

							// Collects the ProductSKUId of each checked product into one
							// comma-separated string, walking the list from the end. Example: with
							// A and C checked in [A, B, C] this builds "C,A," and then sends
							// "C,A".
							String productSKUIds = "";

							for (int i = mProductList.size() - 1; i >= 0; i--) {

								JSONObject model = mProductList.get(i);

								if (model.getBoolean("checked")) {
									productSKUIds += model.getString("ProductSKUId") + ",";
								}
							}

							// The request is sent only when at least one id was collected,
							// otherwise nothing is deleted.
							if (!StringUtils.isNull(productSKUIds)) {

								productSKUIds = productSKUIds.substring(0, productSKUIds.length() - 1);

								Map<String, String> params = new HashMap<String, String>();
								params.put("strUserId", getLoginUserId());
								params.put("strCartType", "1");
								params.put("strProductSKUId", productSKUIds);
								params.put("strLoginfo", getLogInfo("购物车"));
								// Id 2 makes the callback reload the cart when the delete returns
								// an empty array.
								mWebService.call(2, "DeleteShoppingCartInfo", params);
							}
						} catch (Exception e) {

							showSysErr(e);
						}

						dialog.dismiss();
					}
				});

				builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alertDialog = builder.create();
				// The dialog closes only through its two buttons; the key listener also consumes
				// the search key while it is shown.
				alertDialog.setCancelable(false);
				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

						// swallow the search key while the dialog is shown
						return keyCode == KeyEvent.KEYCODE_SEARCH;
					}
				});
				alertDialog.show();
			} catch (Exception e) {

				showSysErr(e);
			}

			break;

		/*编辑*/
		case R.id.btn_edit:

			try {

				// Edit mode cannot be turned on before the cart has loaded or while it has no
				// groups.
				if (mCartList == null || mCartList.isEmpty()) {
					break;
				}

				editMode = !editMode;

				for (JSONObject model : mCartList) {
					model.put("editFlg", editMode);
				}

				findViewById(R.id.grp_edit).setVisibility(editMode ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.btn_edit)).setText(editMode ? R.string.cmm_btn_cancel
						: R.string.cmm_btn_edit);
				// The rebuilt rows read editMode to show or hide their checkboxes.
				mCartListAdapter.notifyDataSetChanged();
			} catch (Exception e) {

				showSysErr(e);
			}

			break;

		/*首页*/
		case R.id.btn_home:

			forward(CustomerHomeActivity.class);
			break;

		/*商品分类*/
		case R.id.btn_go_shopping:
		case R.id.btn_category:

			// The category screen needs a MerchantId: the bound shop is used first, then the
			// "shop_temp" preference, then "1".
			String shopId = getBindingShop();

			if (StringUtils.isNull(shopId)) {

				shopId = getIxlevioSharedPreference("shop_temp");

				if (StringUtils.isNull(shopId)) {
					shopId = "1";
				}
			}

			Intent intent = new Intent();
			intent.putExtra("MerchantId", shopId);

			forward(CustomerCategoryListActivity.class, intent);
			break;

		/*我的*/
		case R.id.btn_mine:

			forward(CustomerMineActivity.class);
			break;
		}
	}

	/**
	 * Adapts mCartList, one row per warehouse group. getCount reads mCartList directly, so it must
	 * be set before setAdapter, as case 0 of the callback does.
	 */
	class CartListAdapter extends BaseAdapter {

		private final Context mContext;

		public CartListAdapter(Context context) {

			mContext = context;
		}

		@Override
		public int getCount() {
			return mCartList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the group object; the rows read mCartList themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Builds a new row on every call and ignores convertView, so row state always comes
			// from mCartList and mProductList and never from a reused view.
			CartListItem viewItem = new CartListItem(mContext);

			try {
				JSONObject model = mCartList.get(position);

				viewItem.setWareHouse(model.getString("WarehouseName"), model.getString("WarehouseId"));
				viewItem.setCount(model.getString("ProductCount"));
				viewItem.setAmount(model.getString("Amount"));
				viewItem.setTax(model.getString("Tax"));
				viewItem.setShipfee(model.getString("ShipFee"));
				viewItem.setTotalAmount(model.getString("TotalAmount"));
				viewItem.setEditFlg();

				// setProductsList must run before setChecked, because setChecked reads mProducts
				// and mViewList, which setProductsList fills.
				viewItem.setProductsList(mCartList.get(position).getJSONArray("Products"));
				viewItem.setChecked(model.getBoolean("checked"));
			} catch (Exception e) {
				showSysErr(e);
			}

			return viewItem;
		}

	}

	/**
	 * One warehouse group row: a header with totals, a pay button for that warehouse and a nested
	 * row per product.
	 */
	class CartListItem extends LinearLayout {

		/**
		 * The group's products as given to setProductsList; each entry's "index" points into
		 * mProductList.
		 */
		private JSONArray mProducts;
		/**
		 * Product row views in the same order as mProducts, filled by setProductsList.
		 */
		private List<LinearLayout> mViewList;
		private String mWareHouseId;

		public CartListItem(Context context) {
			super(context);
			View.inflate(getContext(), R.layout.item_cart, this);

			mViewList = new ArrayList<LinearLayout>();

			((CheckBox) findViewById(R.id.chk_select_cart))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							try {
								// Ticking the group ticks or unticks all its products in
								// mProductList, then regroups so the group's checked flag is
								// derived again.
								for (int i = 0; i < mProducts.length(); i++) {

									int index = mProducts.getJSONObject(i).getInt("index");
									mProductList.get(index).put("checked", isChecked);
								}

								refreshCartList();
							} catch (Exception e) {

								showSysErr(e);
							}
						}
					});

			// Submits the cart for this row's warehouse only; id 4 makes the callback open the
			// payment screen with the returned order id.
			findViewById(R.id.btn_pay).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Map<String, String> params = new HashMap<String, String>();
						params.put("strUserId", getLoginUserId());
						params.put("strCartType", "1");
						params.put("strWarehouseId", mWareHouseId);
						params.put("strLoginfo", getLogInfo("购物车"));
						mWebService.call(4, "SubmitShoppingCartInfo", params);
					} catch (Exception e) {

						showSysErr(e);
					}
				}
			});
		}

		public void setWareHouse(String wareHouse, String wareHouseId) {

			mWareHouseId = wareHouseId;
			((TextView) findViewById(R.id.txt_ware_house)).setText(wareHouse);
		}

		public void setCount(String count) {

			// The count is inserted into the txt_cart_count string resource as its MessageFormat
			// argument.
			String formatCount = MessageFormat.format(getString(R.string.txt_cart_count), count);
			((TextView) findViewById(R.id.txt_count)).setText(formatCount);
		}

		public void setAmount(String amount) {

			((TextView) findViewById(R.id.txt_amount)).setText("￥" + amount);
		}

		public void setTax(String tax) {

			((TextView) findViewById(R.id.txt_tax)).setText("￥" + tax);
		}

		public void setShipfee(String shipfee) {

			((TextView) findViewById(R.id.txt_shipfee)).setText("￥" + shipfee);
		}

		public void setTotalAmount(String totalAmount) {

			((TextView) findViewById(R.id.txt_total)).setText("￥" + totalAmount);
		}

		/**
		 * Shows the group checkbox only in edit mode.
		 */
		public void setEditFlg() {

			findViewById(R.id.chk_select_cart).setVisibility(editMode ? View.VISIBLE : View.GONE);
		}

		/**
		 * Sets the group checkbox, then each product checkbox from mProductList rather than from
		 * the group array.
		 */
		public void setChecked(boolean isChecked) {

			((CheckBox) findViewById(R.id.chk_select_cart)).setChecked(isChecked);

			try {

				// mViewList holds product rows in the same order as mProducts, so position i
				// matches in both. Each product row shows its own checked state.
				for (int i = 0; i < mProducts.length(); i++) {

					int index = mProducts.getJSONObject(i).getInt("index");

					boolean checked = mProductList.get(index).getBoolean("checked");
					((CheckBox) mViewList.get(i).findViewById(R.id.chk_select_product)).setChecked(checked);
				}
			} catch (Exception e) {
				showSysErr(e);
			}
		}

		public void setProductsList(JSONArray products) {

			try {
				// Prices are shown with grouping and two decimals, so 1234.5 becomes "1,234.50".
				final DecimalFormat df = new DecimalFormat("#,##0.00");
				LinearLayout lstProducts = (LinearLayout) findViewById(R.id.lst_product);
				mProducts = products;

				for (int i = 0; i < products.length(); i++) {

					final JSONObject product = products.getJSONObject(i);
					final LinearLayout productView = new LinearLayout(getContext());

					View.inflate(getContext(), R.layout.item_cart_product, productView);

					((TextView) productView.findViewById(R.id.txt_product_name)).setText(product
							.getString("ProductSKUName"));
					((TextView) productView.findViewById(R.id.txt_product_tax)).setText(MessageFormat.format(
							getString(R.string.txt_cart_product_tax), product.getString("ProductTaxMoney")));

					double dbSellPrice = new BigDecimal(product.getString("SellPrice")).doubleValue();
					((TextView) productView.findViewById(R.id.txt_sell_price)).setText("￥" + df.format(dbSellPrice));
					TextView txtMarketPrice = ((TextView) productView.findViewById(R.id.txt_market_price));
					double dbMarketPrice = new BigDecimal(product.getString("MarketPrice")).doubleValue();
					// The market price is drawn struck through beside the sell price.
					txtMarketPrice.getPaint().setStrikeThruText(true);
					txtMarketPrice.setText("￥" + df.format(dbMarketPrice));

					((TextView) productView.findViewById(R.id.txt_product_count))
							.setText(product.getString("Quantity"));

					setImageFromUrl(product.getString("ThumbnailsUrl"),
							((ImageView) productView.findViewById(R.id.iv_product_thumbnails)));

					// Product checkboxes, like the group one, are visible only in edit mode.
					productView.findViewById(R.id.chk_select_product).setVisibility(
							editMode ? View.VISIBLE : View.GONE);

					/*减*/
					productView.findViewById(R.id.btn_reduce).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							try {

								int quantity = product.getInt("Quantity");

								// Quantity cannot go below CustomerInitiaQuantity; at or under it
								// the click does nothing.
								if (quantity <= product.getInt("CustomerInitiaQuantity")) {

									return;
								}

								// Quantities change in steps of CustomerRecruitment. Example:
								// Quantity 6, minimum 2, step 2 sends -2 and shows 4.
								quantity -= product.getInt("CustomerRecruitment");

								Map<String, String> param = new HashMap<String, String>();
								param.put("strUserId", getLoginUserId());
								param.put("strCartType", "1");
								param.put("strProductSKUId", product.getString("ProductSKUId"));
								param.put("strNumber", String.valueOf(product.getInt("CustomerRecruitment") * -1));
								param.put("strCartSource", "3");
								param.put("strLoginfo", getLogInfo("购物车"));
								// The server is updated with the signed step, while the local
								// quantity and label change at once without waiting for the
								// response.
								mWebService.call(5, "UpdateShoppingCartInfo", param);

								// The new quantity is written to mProductList by index, so the
								// next regroup uses it for the group totals.
								mProductList.get(product.getInt("index")).put("Quantity", quantity);
								((TextView) productView.findViewById(R.id.txt_product_count)).setText(String
										.valueOf(quantity));
							} catch (Exception e) {

								showSysErr(e);
							}
						}
					});

					/*加*/
					productView.findViewById(R.id.btn_add).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							try {

								// Adding has no upper bound here and sends the positive step.
								int quantity = product.getInt("Quantity") + product.getInt("CustomerRecruitment");

								Map<String, String> param = new HashMap<String, String>();
								param.put("strUserId", getLoginUserId());
								param.put("strCartType", "1");
								param.put("strProductSKUId", product.getString("ProductSKUId"));
								param.put("strNumber", String.valueOf(product.getInt("CustomerRecruitment")));
								param.put("strCartSource", "3");
								param.put("strLoginfo", getLogInfo("购物车"));
								mWebService.call(5, "UpdateShoppingCartInfo", param);

								mProductList.get(product.getInt("index")).put("Quantity", quantity);
								((TextView) productView.findViewById(R.id.txt_product_count)).setText(String
										.valueOf(quantity));
							} catch (Exception e) {

								showSysErr(e);
							}
						}
					});
					((CheckBox) productView.findViewById(R.id.chk_select_product))
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

									try {
										int index = product.getInt("index");

										mProductList.get(index).put("checked", isChecked);
										// regroups so the group checkbox follows its products
										refreshCartList();
									} catch (Exception e) {

										showSysErr(e);
									}
								}
							});

					// Each product row is one fifth of the cart list's current height, so its size
					// depends on the list already being laid out.
					productView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							mLstCart.getHeight() / 5));

					lstProducts.addView(productView);
					mViewList.add(productView);

					// A divider goes between product rows but not after the last one.
					if (i < products.length() - 1) {

						View view = new View(getContext());
						view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								(int) getResources().getDimension(R.dimen.divider_line)));
						view.setBackgroundColor(getResources().getColor(R.color.bg_divider_line_minus));
						lstProducts.addView(view);
					}
				}
			} catch (Exception e) {

				showSysErr(e);
			}
		}
	}
}
