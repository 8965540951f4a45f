/*
 * Shows the logged-in customer's account page. On start it asks four web services for the user
 * profile, the real-identity check, the message list and the order counts. It fills the header,
 * bell icon and three order badges as each answer reaches onWebServiceCallBack under the id used
 * in its call. When no user is logged in, onCreate and onStart forward to CustomerNoLoggedActivity
 * instead. Taps in onClick route to other screens, mostly with Intent extras, while the join
 * button issues a fifth call whose answer picks between two screens and the scan button's result
 * is turned into a shop visit by onActivityResult.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.qrcode.CaptureActivity;
import com.ixlevio.customer.util.SecurityUtil;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.view.BadgeView;
import com.ixlevio.customer.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerMineActivity extends BaseActivity {
	/**
	 * Identity row from call 1; it stays null until that answer arrives, so the verify button does
	 * nothing before then.
	 */
	private JSONObject mRealIdentityData;
	/**
	 * Profile row from call 4, reloaded from the user_info preference in display and read again by
	 * the settings button.
	 */
	private JSONObject mUserInfo;
	private WebService mOrderManage;
	private WebService mMessageManage;
	private WebService mUserManage;
	private WebService mFranchiseManage;

	/**
	 * Badges on the three order buttons, created hidden in onCreate and shown by case 3 only for
	 * counts above zero.
	 */
	private BadgeView mUnpaidBadge;
	private BadgeView mUnshippingBadge;
	private BadgeView mUnreceivingBadge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isLogged()) {
			forward(CustomerNoLoggedActivity.class);
			mScreenManager.setLastActivity(this);
		} else {
			setContentView(R.layout.activity_mine);
			// The ids 1 to 3 and 10 used with these clients are the ones the cases of
			// onWebServiceCallBack switch on.
			mUserManage = new WebService(this, "UserManage");
			mMessageManage = new WebService(this, "MessageManage");
			mOrderManage = new WebService(this, "OrdersManage");
			mFranchiseManage = new WebService(this, "UserFranchiseManage");
			findViewById(R.id.iv_information).setOnClickListener(this);
			findViewById(R.id.btn_all_order).setOnClickListener(this);
			findViewById(R.id.btn_pending_payment).setOnClickListener(this);
			findViewById(R.id.btn_unshipping).setOnClickListener(this);
			findViewById(R.id.btn_unreceiving).setOnClickListener(this);
			findViewById(R.id.btn_aftermarket).setOnClickListener(this);
			mUnpaidBadge = getBadgeView(R.id.btn_pending_payment);
			mUnpaidBadge.setVisibility(View.INVISIBLE);
			mUnshippingBadge = getBadgeView(R.id.btn_unshipping);
			mUnshippingBadge.setVisibility(View.INVISIBLE);
			mUnreceivingBadge = getBadgeView(R.id.btn_unreceiving);
			mUnreceivingBadge.setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_verify).setOnClickListener(this);
			findViewById(R.id.btn_shipping_address).setOnClickListener(this);
			findViewById(R.id.btn_scan).setOnClickListener(this);
			findViewById(R.id.btn_shops_nearby).setOnClickListener(this);
			findViewById(R.id.btn_join).setOnClickListener(this);
			findViewById(R.id.btn_settings).setOnClickListener(this);
			findViewById(R.id.btn_home).setOnClickListener(this);
			findViewById(R.id.btn_category).setOnClickListener(this);
			findViewById(R.id.btn_cart).setOnClickListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!isLogged()) {
			forward(CustomerNoLoggedActivity.class);
			mScreenManager.setLastActivity(this);
			// The web services are only set up for a logged-in user
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("strRegisterPhone", getLoginPhone());
		params.put("strPassword", getPassword());
		// Id 4 fetches the profile by phone and password; case 4 caches and shows the answer.
		new WebService(this, "UserManage").call(4, "GetUserInfo", params);

		params = new HashMap<String, String>();
		params.put("strUserId", getLoginUserId());
		mUserManage.call(1, "GetRealIdentity", params);

		params = new HashMap<String, String>();
		params.put("strUserId", getLoginUserId());
		// Asks for messages 1 to 10000 in one call, though case 2 looks only at the first row.
		params.put("strStartNumber", "1");
		params.put("strEndNumber", "10000");
		mMessageManage.call(2, "GetMessageInfo", params);

		params = new HashMap<String, String>();
		params.put("strUserId", getLoginUserId());
		mOrderManage.call(3, "GetCustomerOrderTotal", params);
	}

	/**
	 * Fills the name, head portrait and join group from the cached profile, stopping at the first
	 * missing key or bad JSON and reporting it through showSysErr.
	 */
	private void display() {
		try {
			// mUserInfo is reloaded from the "user_info" preference, where case 4 stores the row it
			// has just fetched.
			mUserInfo = new JSONObject(getIxlevioSharedPreference("user_info"));
			((TextView) findViewById(R.id.txt_user_name)).setText(mUserInfo.getString("NickName"));
			setImageFromUrl(mUserInfo.getString("HeadPortrait"), R.id.iv_head_portrait);
			// A user level above zero hides the join group: level 1 hides it, level 0 leaves it
			// visible.
			if (mUserInfo.getInt("UserLevel") > 0) {
				findViewById(R.id.grp_join).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			switch (id) {
			case 1:
				// Only the first row of the answer is used.
				mRealIdentityData = ((JSONArray) result).getJSONObject(0);
				// Value "0" shows the unverified text and lets the verify button be tapped, "1"
				// shows the verified text and blocks taps, and any other value leaves both as they
				// were.
				if ("0".equals(mRealIdentityData.getString("RealNameAuthe"))) {
					((TextView) findViewById(R.id.txt_real_name)).setText(getString(R.string.txt_mine_unverify));
					findViewById(R.id.btn_verify).setClickable(true);
				} else if ("1".equals(mRealIdentityData.getString("RealNameAuthe"))) {
					((TextView) findViewById(R.id.txt_real_name)).setText(getString(R.string.txt_mine_verified));
					findViewById(R.id.btn_verify).setClickable(false);
				}
				break;
			case 2:
				JSONArray messageList = (JSONArray) result;
				// An empty list leaves the bell icon untouched; otherwise only the first message's
				// MessageStatus decides, and anything but "2" shows the bell with a point.
				if (result != null && messageList.length() > 0) {
					if (!"2".equals(messageList.getJSONObject(0).getString("MessageStatus"))) {
						((ImageView) findViewById(R.id.iv_information)).setImageResource(R.drawable.ic_bell_with_point);
					} else {
						((ImageView) findViewById(R.id.iv_information)).setImageResource(R.drawable.ic_bell);
					}
				}
				break;
			case 3:
				JSONObject countData = (JSONObject) result;
				// Each count is shown only when its key is present and above zero: ToPayTotal 3
				// gives an unpaid badge reading "3", while a missing key or 0 resets the text to
				// "0" and hides the badge.
				if (countData.has("ToPayTotal") && countData.getInt("ToPayTotal") > 0) {
					mUnpaidBadge.setText(countData.getString("ToPayTotal"));
					mUnpaidBadge.setVisibility(View.VISIBLE);
				} else {
					mUnpaidBadge.setText("0");
					mUnpaidBadge.setVisibility(View.INVISIBLE);
				}
				if (countData.has("ToSendTotal") && countData.getInt("ToSendTotal") > 0) {
					mUnshippingBadge.setText(countData.getString("ToSendTotal"));
					mUnshippingBadge.setVisibility(View.VISIBLE);
				} else {
					mUnshippingBadge.setText("0");
					mUnshippingBadge.setVisibility(View.INVISIBLE);
				}
				if (countData.has("ToReceiveTotal") && countData.getInt("ToReceiveTotal") > 0) {
					mUnreceivingBadge.setText(countData.getString("ToReceiveTotal"));
					mUnreceivingBadge.setVisibility(View.VISIBLE);
				} else {
					mUnreceivingBadge.setText("0");
					mUnreceivingBadge.setVisibility(View.INVISIBLE);
				}
				break;
			case 4:
				// The profile is stored before display runs because display reads it back from the
				// preference, not from this field.
				mUserInfo = ((JSONArray) result).getJSONObject(0);
				putSharedPreferences("user_info", mUserInfo.toString());
				display();
				break;
			case 10:
				JSONObject franchise = (JSONObject) result;
				// Result 0 opens the information screen with the join message and msg_status "1";
				// any other Result, or none at all, opens the join screen.
				if (franchise.has("Result") && 0 == franchise.getInt("Result")) {
					Intent intent = new Intent();
					intent.putExtra("msg", "");
					intent.putExtra("msg_info", getString(R.string.txt_message_msginfo_join));
					intent.putExtra("msg_status", "1");
					forward(CustomerInformationActivity.class, intent);
				} else {
					forward(CustomerJoinActivity.class);
				}
				break;
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	private void forwardToShop(String merchantId) {
		// Every shop reached through a scan is opened with IsFreeShipping "0".
		String freeShipping = "0";
		Intent intent = new Intent();
		intent.putExtra("MerchantId", merchantId);
		intent.putExtra("IsFreeShipping", freeShipping);
		forward(CustomerCategoryListActivity.class, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one used when starting CaptureActivity; the result code is not
		// checked, only that data came back.
		if (requestCode == 1 && data != null) {
			// The scan text is decoded first and must form an integer merchant id: a decoded "125"
			// is saved under the shop preference and opened, while anything else only shows a
			// toast.
			String merchantId = SecurityUtil.decode(data.getStringExtra("scan_result"));
			if (!StringUtils.isInteger(merchantId)) {
				showToast(getString(R.string.msg_err_scan_result_invalid));
			} else {
				putSharedPreferences("shop", merchantId);
				forwardToShop(merchantId);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		Intent intent = new Intent();
		switch (viewId) {
		case R.id.btn_verify:
			// Sends the identity row received from call 1 as a string, once it has arrived.
			if (mRealIdentityData == null) {
				break;
			}
			intent.putExtra("RealIdentityData", mRealIdentityData.toString());
			forward(CustomerVerifyActivity.class, intent);
			break;
		case R.id.btn_home:
			forward(CustomerHomeActivity.class);
			break;
		case R.id.btn_category:
			// Opens the category list for the merchant returned by getLastMerchantId.
			intent.putExtra("MerchantId", getLastMerchantId());
			forward(CustomerCategoryListActivity.class, intent);
			break;
		case R.id.btn_cart:
			forward(CustomerCartListActivity.class);
			break;
		case R.id.btn_scan:
			Intent toScan = new Intent(this, CaptureActivity.class);
			startActivityForResult(toScan, 1);
			break;
		case R.id.btn_shipping_address:
			forward(CustomerAddressListActivity.class);
			break;
		case R.id.iv_information:
			forward(MessageListActivity.class);
			break;
		case R.id.btn_all_order:
			// The order list gets a status filter: 0 for all orders, then 1, 2 and 3 for the
			// pending payment, unshipped and unreceived buttons.
			intent.putExtra("status", "0");
			forward(CustomerOrderListActivity.class, intent);
			break;
		case R.id.btn_pending_payment:
			intent.putExtra("status", "1");
			forward(CustomerOrderListActivity.class, intent);
			break;
		case R.id.btn_unshipping:
			intent.putExtra("status", "2");
			forward(CustomerOrderListActivity.class, intent);
			break;
		case R.id.btn_unreceiving:
			intent.putExtra("status", "3");
			forward(CustomerOrderListActivity.class, intent);
			break;
		case R.id.btn_aftermarket:
			forward(CustomerRetractListActivity.class);
			break;
		case R.id.btn_shops_nearby:
			forward(CustomerShopListActivity.class);
			break;
		case R.id.btn_join:
			// The join answer comes back as id 10, where case 10 picks the next screen.
			Map<String, String> params = new HashMap<String, String>();
			params.put("strUserId", getLoginUserId());
			mFranchiseManage.call(10, "GetFranchiseInfo", params);
			break;
		case R.id.btn_settings:
			// mUserInfo is set by case 4; reading HeadPortrait from it is wrapped so a failure is
			// reported by showSysErr instead of thrown.
			try {
				intent.putExtra("HeadPortrait", mUserInfo.getString("HeadPortrait"));
				forward(CustomerSettingsActivity.class, intent);
			} catch (Exception e) {
				showSysErr(e);
			}
			break;
		}
	}
}
