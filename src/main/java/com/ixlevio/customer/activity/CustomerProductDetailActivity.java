/*
 * Shows one product SKU and lets the user pick its attributes and add it to the cart. onCreate
 * sends four web-service requests, and onWebServiceCallBack routes each reply by its numeric call
 * id to the matching display method. Pictures fill a flipper that the gesture callbacks page
 * through, and the description loads into a WebView that shares one area with the comment list.
 * Picking one value per attribute group in an overlay panel and confirming requests the matching
 * SKU; the reply replaces mProductSKUId and redraws the page. Adding to the cart sends
 * mProductSKUId with mBuyCount, then refreshes the cart badge.
 */
package com.ixlevio.customer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.view.BadgeView;
import com.ixlevio.customer.webservice.WebService;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerProductDetailActivity extends BaseActivity implements
		View.OnTouchListener, GestureDetector.OnGestureListener {
	private WebService mWebService;
	private WebService mProductManage;
	private WebService mShoppingCartManage;
	private ViewFlipper mFlipper;
	/**
	 * Set from the attribute reply (id 10) and sent as strProductId when asking for the SKU that
	 * matches the chosen attributes.
	 */
	private String mProductId;
	/**
	 * Starts as the intent extra and is replaced by the id 2 reply, so later cart adds use the SKU
	 * picked in the attribute panel.
	 */
	private String mProductSKUId;
	private WebView mDetail;
	/**
	 * Thresholds for onFling: minimum horizontal travel in pixels and minimum horizontal speed
	 * that a swipe must exceed to change pictures.
	 */
	private static final int FLING_MIN_DISTANCE = 30;
	private static final int FLING_MIN_VELOCITY = 50;
	GestureDetector mGestureDetector;
	/**
	 * True while the attribute panel is in front; onKeyDown reads it to close the panel instead of
	 * leaving the screen.
	 */
	private boolean isSelecting;
	private BadgeView mCartBadge;
	/**
	 * Quantity shown in txt_product_count; the reduce button keeps it at 1 or more.
	 */
	private int mBuyCount = 1;
	/**
	 * Read from ProductSKU.CustomerRecruitment in display; the quick add-to-cart button uses it as
	 * the quantity.
	 */
	private int mCustomerRecruitment = 1;
	/**
	 * Attribute name to the chosen ShopAttributeValuesId, with "" meaning nothing is picked yet;
	 * rebuilt by displayAttrGrp.
	 */
	private Map<String, String> mAttrMap = new HashMap<String, String>();
	/**
	 * Attribute name to the value views of that group, so a click on one value can repaint its
	 * siblings.
	 */
	private Map<String, List<AttrView>> mAttrViewMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		mWebService = new WebService(this, "PurchaseManage");
		mProductManage = new WebService(this, "ProductManage");
		mShoppingCartManage = new WebService(this, "ShoppingCartManage");

		mProductSKUId = getIntent().getStringExtra("ProductSKUId");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_add_cart).setOnClickListener(this);
		findViewById(R.id.btn_cart_inattr).setOnClickListener(this);
		findViewById(R.id.btn_detail).setOnClickListener(this);
		findViewById(R.id.btn_comment).setOnClickListener(this);
		findViewById(R.id.grb_sku).setOnClickListener(this);
		findViewById(R.id.btn_cart).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_reduce).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		mCartBadge = getBadgeView(R.id.iv_cart);
		mCartBadge.setVisibility(View.INVISIBLE);
		mFlipper = (ViewFlipper) findViewById(R.id.vf_picture);
		mGestureDetector = new GestureDetector(this, this);
		mFlipper.setOnTouchListener(this);
		// onDown returns false, so the detector does not claim ACTION_DOWN; being long-clickable
		// makes the flipper consume it itself, so the rest of the gesture still reaches onTouch.
		mFlipper.setLongClickable(true);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDetail = (WebView) findViewById(R.id.wv_product_detail);
		mDetail.clearCache(true);
		// Initial WebView scale in percent, from integer math: a 1080-pixel-wide screen gives
		// (1080 - 40) * 100 / 480 = 216.
		mDetail.setInitialScale((dm.widthPixels - 40) * 100 / 480);
		mDetail.setVerticalScrollBarEnabled(false);

		// Each request carries the id its reply comes back with in onWebServiceCallBack: 0 for SKU
		// details, 10 for attributes, 1 for the cart total and 30 for comments.
		search(0);
		searchAttrs(10);
		searchCart();
		Map<String, String> commentParams = new HashMap<String, String>();
		commentParams.put("strProductSKUId", mProductSKUId);
		mProductManage.call(30, "GetProductComment", commentParams);
	}

	/**
	 * strProductType is "1" for the plain SKU lookup; the special-SKU lookup in onClick sends "2"
	 * instead.
	 */
	private Map<String, String> makeSearchParams() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("strProductSKUId", mProductSKUId);
		param.put("strProductType", "1");
		return param;
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {

		// A failed cast or JSON read in any branch is reported through showSysErr; ids with no
		// case are ignored.
		try {
			switch (id) {
			case 0:
				display(((JSONArray) result).getJSONObject(0));
				break;
			// Reply to AddShoppingCartInfo: cart info is requested again under id 1 so the badge
			// shows the new total, then a toast confirms the add.
			case 20:
				Map<String, String> params = new HashMap<String, String>();
				params.put("strUserId", getLoginUserId());
				params.put("strCartType", "1");
				params.put("strStartNumber", "1");
				params.put("strEndNumber", "10000");
				WebService ws = new WebService(this, "ShoppingCartManage");
				ws.call(1, "GetShoppingCartInfo", params);
				showToast(getString(R.string.msg_info_add_to_cart));
				break;
			case 1:
				JSONArray cartData = (JSONArray) result;
				// An empty array leaves the badge as it was, which is hidden at start.
				if (cartData.length() > 0) {
					String count = cartData.getJSONObject(0)
							.getJSONArray("TotalShoppingCart").getJSONObject(0)
							.getString("TotalQuantity");
					mCartBadge.setVisibility(View.VISIBLE);
					mCartBadge.setText(count);
				}
				break;
			// 商品属性
			case 10:
				if (((JSONArray) result).length() > 0) {
					mProductId = ((JSONArray) result).getJSONObject(0)
							.getString("ProductId");
					JSONArray attrArray = ((JSONArray) result).getJSONObject(0)
							.getJSONArray("ShopAttribute");
					List<JSONObject> attrList = new ArrayList<JSONObject>();
					for (int i = 0; i < attrArray.length(); i++) {
						attrList.add(attrArray.getJSONObject(i));
					}
					// Groups are ordered by DisplaySequenceA here; the values inside each group
					// are ordered by DisplaySequence in displayAttrGrp.
					Collections.sort(attrList, new SortShowOrder("DisplaySequenceA"));

					displayAttrGrp(attrList);
				}
				break;
			// 特殊商品
			case 2:
				// Unlike the id 0 reply, this one is a single object; its ProductSKUId becomes the
				// current SKU before the page is redrawn.
				JSONObject dataRet = (JSONObject) result;
				mProductSKUId = dataRet.getJSONObject("ProductSKU")
						.getString("ProductSKUId");
				display(dataRet);
				break;
			case 30:
				displayComment((JSONArray) result);
				break;
			}

		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * Appends one inflated row per comment to lst_comment in array order; a missing field throws,
	 * which stops the remaining rows and reports the error.
	 */
	private void displayComment(JSONArray commentArray) {
		try {
			LinearLayout lstComment = (LinearLayout) findViewById(R.id.lst_comment);
			for (int i = 0; i < commentArray.length(); i++) {
				JSONObject commentModel = commentArray.getJSONObject(i);
				LinearLayout commentView = new LinearLayout(this);
				View.inflate(this, R.layout.item_product_comment, commentView);
				((TextView) commentView.findViewById(R.id.txt_name))
						.setText(commentModel.getString("NickName"));
				((TextView) commentView.findViewById(R.id.txt_time))
						.setText(commentModel.getString("CreateTime"));
				((RatingBar) commentView.findViewById(R.id.rb_comment))
						.setRating(commentModel.getInt("Comment_Star"));
				((TextView) commentView.findViewById(R.id.txt_comment))
						.setText(commentModel.getString("ProductContent"));
				lstComment.addView(commentView);
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	private void searchAttrs(int id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("strproductSKUId", mProductSKUId);
		mProductManage.call(id, "GetProductAttribute", params);
	}

	private void search(int id) {
		mWebService.call(id, "GetProductSKUInfo", makeSearchParams());
	}

	/**
	 * Skipped when no user is logged in, so the badge stays hidden.
	 */
	private void searchCart() {
		if (isLogged()) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("strUserId", getLoginUserId());
			params.put("strCartType", "1");
			params.put("strStartNumber", "1");
			params.put("strEndNumber", "10000");
			mShoppingCartManage.call(1, "GetShoppingCartInfo", params);
		}
	}

	/**
	 * Builds one group view per attribute, each holding one clickable AttrView per value. Both
	 * maps are replaced first, so every selection is cleared whenever this runs, and each
	 * attribute name starts mapped to "".
	 */
	private void displayAttrGrp(List<JSONObject> attrList) {
		try {
			SortShowOrder sort = new SortShowOrder("DisplaySequence");
			mAttrMap = new HashMap<String, String>();
			mAttrViewMap = new HashMap<String, List<AttrView>>();
			for (JSONObject attrModel : attrList) {
				LinearLayout attrGrp = new LinearLayout(this);
				View.inflate(this, R.layout.item_attribute_group, attrGrp);
				((TextView) attrGrp.findViewById(R.id.txt_attr_name))
						.setText(attrModel.getString("AttributeName"));
				mAttrMap.put(attrModel.getString("AttributeName"), "");

				JSONArray attrValueArray = attrModel
						.getJSONArray("ShopAttributeValues");
				List<JSONObject> attrValueList = new ArrayList<JSONObject>();
				for (int i = 0; i < attrValueArray.length(); i++) {
					attrValueList.add(attrValueArray.getJSONObject(i));
				}
				Collections.sort(attrValueList, sort);

				List<AttrView> viewList = new ArrayList<AttrView>();
				for (int i = 0; i < attrValueList.size(); i++) {
					JSONObject attrValue = attrValueList.get(i);
					AttrView av = new AttrView(this, attrValue
							.getString("ShopAttributeValuesId"), attrModel
							.getString("AttributeName"), attrValue
							.getString("ValueStr"));
					((LinearLayout) attrGrp.getChildAt(0)).addView(av);
					viewList.add(av);
				}

				((LinearLayout) findViewById(R.id.lst_attributes))
						.addView(attrGrp);
				// Registering the group's views under the attribute name lets an AttrView click
				// find and repaint the other values of the same group.
				mAttrViewMap
						.put(attrModel.getString("AttributeName"), viewList);

			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * Fills the page from a SKU object, either the first element of the id 0 reply or the id 2
	 * object. A missing key aborts the remaining steps, leaving fields set before it in place.
	 */
	private void display(JSONObject data) {
		try {
			JSONArray pictures = data.getJSONArray("ProductPicture");
			List<JSONObject> picList = new ArrayList<JSONObject>();
			for (int i = 0; i < pictures.length(); i++) {
				// Only pictures whose Position is "2" go into the flipper.
				if ("2".equals(pictures.getJSONObject(i).getString("Position"))) {
					picList.add(pictures.getJSONObject(i));
				}
			}
			sortPicture(picList);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			ViewFlipper vf = (ViewFlipper) findViewById(R.id.vf_picture);
			// Cleared first so that redrawing for a newly chosen SKU replaces the images rather
			// than adding to them.
			vf.removeAllViews();
			for (JSONObject picture : picList) {
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(params);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Each ImageView gets the default image before setImageFromUrl is called with its
				// picture URL.
				iv.setImageResource(R.drawable.ic_default_image);
				vf.addView(iv);
				setImageFromUrl(picture.getString("ProductPictureUrl"), iv);
			}
			((TextView) findViewById(R.id.txt_product_name)).setText(data
					.getJSONObject("ProductSKU").getString("ProductSKUName"));
			((TextView) findViewById(R.id.txt_sell_price)).setText("￥"
					+ data.getJSONObject("ProductSKU").getString("ScanPrice"));
			((TextView) findViewById(R.id.txt_market_price)).setText("￥"
					+ data.getJSONObject("ProductSKU").getString("MarketPrice"));
			((TextView) findViewById(R.id.txt_market_price)).getPaint()
					.setStrikeThruText(true);

			JSONArray attrs = data.getJSONArray("ProductSKUAttribute");
			String attr = "";
			// Joins the values of attributes with AttributeType "2" with "、": values "Red" and "L"
			// give "Red、L、", trimmed below to "Red、L".
			for (int i = 0; i < attrs.length(); i++) {
				if ("2".equals(attrs.getJSONObject(i)
						.getString("AttributeType"))) {
					attr += attrs.getJSONObject(i).getString("ValueStr") + "、";
				}
			}
			// Drops the trailing separator; the text stays empty when no attribute matched.
			if (attr.length() > 0) {
				attr = attr.substring(0, attr.length() - 1);
			}
			((TextView) findViewById(R.id.txt_sku)).setText(attr);
			// CustomsCharges goes through BigDecimal times 100 before formatting: "0.119" becomes
			// 11.9 in the tax text.
			findViewById(R.id.grp_tax_free).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt_about_tax))
					.setText(MessageFormat
							.format(
									getString(R.string.txt_product_tax_info),
									new BigDecimal(data.getJSONObject(
											"ProductSKU").getString(
											"CustomsCharges")).multiply(
											new BigDecimal(100)).doubleValue()));

			// ProductDesc is rendered as HTML with a null base URL.
			mDetail.loadDataWithBaseURL(null, data.getJSONObject("ProductSKU").getString(
					"ProductDesc"), "text/html", "UTF-8", null);
			// Read last, so a failure anywhere above keeps the previous value, which starts at 1.
			mCustomerRecruitment = data.getJSONObject("ProductSKU").getInt(
					"CustomerRecruitment");
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/***
	 * 隐藏属性选择
	 */
	private void hideAttrSelect() {
		// grp_main and grp_attr_select overlap, so bringing one to the front covers the other; the
		// return button is enabled again and the flag cleared so back leaves the screen.
		findViewById(R.id.grp_main).bringToFront();
		findViewById(R.id.btn_return).setEnabled(true);
		isSelecting = false;
	}

	/**
	 * 显示属性选择
	 */
	private void showAttrSelect() {
		// The return button is disabled while the panel is up, and the flag makes the back key
		// close the panel.
		findViewById(R.id.grp_attr_select).bringToFront();
		findViewById(R.id.btn_return).setEnabled(false);
		isSelecting = true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_cart:
			forward(CustomerCartListActivity.class);
			break;
		case R.id.btn_ok:
			Map<String, String> params = new HashMap<String, String>();
			String attribute = "";
			// Joins the picked value ids with commas: picks "a1" and "b2" give "a1,b2". The order
			// follows HashMap iteration, not the order of the groups on screen.
			for (String key : mAttrMap.keySet()) {
				if (!StringUtils.isNull(mAttrMap.get(key))) {
					attribute += mAttrMap.get(key) + ",";
				}
			}
			// With nothing picked no request is sent, but the panel closes either way; the reply
			// arrives as id 2.
			if (!StringUtils.isNull(attribute)) {
				attribute = attribute.substring(0, attribute.length() - 1);
				params.put("strAttribute", attribute);
				params.put("strProductType", "2");
				params.put("strProductId", mProductId);
				mProductManage.call(2, "GetSpecialProductSKU", params);
			}
			hideAttrSelect();
			break;
		case R.id.btn_back:
			hideAttrSelect();
			break;
		case R.id.btn_reduce:
			// Quantity never goes below 1.
			if (mBuyCount > 1) {
				mBuyCount--;
			}
			((TextView) findViewById(R.id.txt_product_count)).setText(String
					.valueOf(mBuyCount));
			break;
		case R.id.btn_add:
			mBuyCount++;
			((TextView) findViewById(R.id.txt_product_count)).setText(String
					.valueOf(mBuyCount));
			break;
		case R.id.btn_add_cart:
			// With no break this runs the next case as well, so the quick button adds
			// mCustomerRecruitment units, and mBuyCount keeps that value afterwards.
			mBuyCount = mCustomerRecruitment;
		case R.id.btn_cart_inattr:
			// A user who is not logged in is sent to the login screen, and this activity is
			// recorded as the one to come back to.
			if (!isLogged()) {
				forward(CustomerNoLoggedActivity.class);
				mScreenManager.setLastActivity(this);
			} else {
				Map<String, String> param = new HashMap<String, String>();
				param.put("strUserId", getLoginUserId());
				param.put("strCartType", "1");
				param.put("strProductSKUId", mProductSKUId);
				param.put("strNumber", String.valueOf(mBuyCount));
				param.put("strCartSource", "3");
				param.put("strLoginfo", getLogInfo("商品详情"));
				// The reply arrives as id 20, which refreshes the badge.
				mShoppingCartManage.call(20, "AddShoppingCartInfo", param);
			}
			break;
		case R.id.grb_sku:
			showAttrSelect();
			break;
		case R.id.btn_detail:
			// Detail and comment tabs share one area: each button shows its own view, hides the
			// other and moves the underline.
			findViewById(R.id.wv_product_detail).setVisibility(View.VISIBLE);
			findViewById(R.id.lst_comment).setVisibility(View.GONE);
			findViewById(R.id.line_detail).setVisibility(View.VISIBLE);
			findViewById(R.id.line_comment).setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_comment:
			findViewById(R.id.wv_product_detail).setVisibility(View.GONE);
			findViewById(R.id.lst_comment).setVisibility(View.VISIBLE);
			findViewById(R.id.line_detail).setVisibility(View.INVISIBLE);
			findViewById(R.id.line_comment).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Slides the view in from one parent width to the right over 200 ms, speeding up; used for
	 * showNext.
	 */
	protected Animation inFromRightAnimation() {
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Slides the view out to one parent width to the left over 200 ms; paired with
	 * inFromRightAnimation.
	 */
	protected Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Slides the view in from one parent width to the left; used for showPrevious.
	 */
	protected Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Slides the view out to one parent width to the right; paired with inFromLeftAnimation.
	 */
	protected Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(200);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * The other gesture callbacks do nothing; only onFling acts.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward swipe shows the next picture: starting at x 300 and ending at 200 travels 100
		// > 30, so with speed over 50 the new picture slides in from the right.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left
			mFlipper.setInAnimation(inFromRightAnimation());
			mFlipper.setOutAnimation(outToLeftAnimation());
			mFlipper.showNext();
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right
			mFlipper.setInAnimation(inFromLeftAnimation());
			mFlipper.setOutAnimation(outToRightAnimation());
			mFlipper.showPrevious();
		}
		// Returns true for every fling, including ones below the thresholds that change nothing.
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches on the flipper go only to the gesture detector, which calls back into this
		// activity.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * One clickable attribute value, tagged with its value id and the name of the group it belongs
	 * to.
	 */
	class AttrView extends LinearLayout {

		private String mShopAttributeValuesId;
		private String mAttrName;

		public AttrView(Context context, String shopAttributeValuesId,
				String attrName, String attrValue) {
			super(context);
			View.inflate(getContext(), R.layout.item_attribute, this);
			mShopAttributeValuesId = shopAttributeValuesId;
			mAttrName = attrName;
			((TextView) findViewById(R.id.txt_value)).setText(attrValue);
			setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Records this value as its group's pick, then paints it red and every other
					// value of the same group gray; mAttrViewMap must already hold the group,
					// which displayAttrGrp ensures before the views appear.
					mAttrMap.put(mAttrName, mShopAttributeValuesId);
					List<AttrView> viewList = mAttrViewMap.get(mAttrName);
					for (AttrView view : viewList) {
						if (mShopAttributeValuesId.equals(view
								.getShopAttributeValuesId())) {
							view.findViewById(R.id.txt_value)
									.setBackgroundResource(
											R.drawable.bg_frame_red);
						} else {
							view.findViewById(R.id.txt_value)
									.setBackgroundResource(
											R.drawable.bg_frame_gray);
						}
					}
				}
			});
		}

		public String getShopAttributeValuesId() {
			return mShopAttributeValuesId;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the attribute panel when it is open and otherwise leaves the screen; false
		// is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSelecting) {
				hideAttrSelect();
			} else {
				backward();
			}
		}
		return false;
	}

	private void sortPicture(List<JSONObject> pictureList) {
		// Orders pictures with SortShowOrder's no-argument form before they fill the flipper.
		Collections.sort(pictureList, new SortShowOrder());
	}

}
