/*
 * Lists the user's orders filtered by the intent's "status" extra, which both picks the title and
 * is sent as strOrderStatus to GetCustomerOrderList. The list is fetched again in every onStart,
 * and the callback hands the JSON array to the adapter. Each row shows the order number, a status
 * text derived from PayStatus and OrderStatus, and the amount. Tapping an unpaid order (PayStatus
 * "0") opens CustomerPayActivity with its OrderId; other rows do nothing.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表："status" 为 "0" 全部、"1" 待付款、"2" 待发货、"3" 待收货。点击待付款的订单进入支付画面。
 */
public class CustomerOrderListActivity extends BaseActivity {

	// 服务接口
	private WebService mWebService;

	// 列表适配器
	private OrderListAdapter mOrderListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);

		mWebService = new WebService(this, "OrdersManage");

		findViewById(R.id.btn_return).setOnClickListener(this);

		// 标题（布局默认为全部订单）
		String status = getIntent().getStringExtra("status");
		TextView txtTitle = (TextView) findViewById(R.id.txt_page_title);
		// A status other than "1" to "3", or no status at all, keeps the layout's title.
		if ("1".equals(status)) {
			txtTitle.setText(R.string.txt_order_unpaid);
		} else if ("2".equals(status)) {
			txtTitle.setText(R.string.txt_order_unshipping);
		} else if ("3".equals(status)) {
			txtTitle.setText(R.string.txt_order_unreceiving);
		}

		ListView lstOrder = (ListView) findViewById(R.id.lst_order);
		mOrderListAdapter = new OrderListAdapter();
		lstOrder.setAdapter(mOrderListAdapter);
		lstOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject order = mOrderListAdapter.getItem(position);
					// Only unpaid orders lead anywhere. A row with no PayStatus throws here and is
					// shown as a system error.
					if ("0".equals(order.getString("PayStatus"))) {
						Intent intent = new Intent();
						intent.putExtra("OrderId", order.getString("OrderId"));
						forward(CustomerPayActivity.class, intent);
					}
				} catch (Exception e) {
					showSysErr(e);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 每次显示时重新读取（支付后返回时状态可能已变）
		Map<String, String> param = new HashMap<String, String>();
		param.put("strUserId", getLoginUserId());
		param.put("strOrderStatus", getIntent().getStringExtra("status"));
		mWebService.call(0, "GetCustomerOrderList", param);
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			// A result that is not a JSONArray fails the cast and is reported through showSysErr.
			mOrderListAdapter.setRows((JSONArray) result);
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	/**
	 * 订单状态的显示文字（与 CustomerRetractDetailActivity.setStatus 相同），无对应时为 -1。
	 */
	private int getStatusText(JSONObject order) throws JSONException {
		String payStatus = order.getString("PayStatus");
		String orderStatus = order.getString("OrderStatus");
		// Tracing the cases: PayStatus "1" with OrderStatus "6" gives complete. PayStatus "1" with
		// any other unmatched status, such as "3", gives canceled. A PayStatus other than "0" or
		// "1" gives -1.
		if ("0".equals(payStatus)) {
			return R.string.txt_order_unpaid;
		} else if ("1".equals(payStatus)) {
			if ("0".equals(orderStatus)) {
				return R.string.txt_order_unshipping;
			} else if ("1".equals(orderStatus)) {
				return R.string.txt_order_unreceiving;
			} else if ("6".equals(orderStatus)) {
				return R.string.txt_order_complete;
			} else {
				return R.string.txt_order_canceled;
			}
		}
		return -1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		}
	}

	class OrderListAdapter extends JsonListAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated on every call. If a key is missing, filling stops
			// there, and the later fields keep their layout defaults; a -1 status also keeps the
			// default text.
			View view = View.inflate(CustomerOrderListActivity.this, R.layout.item_order, null);
			try {
				JSONObject order = getItem(position);
				((TextView) view.findViewById(R.id.txt_order_no)).setText(order.getString("OrderSn"));
				int statusText = getStatusText(order);
				if (statusText != -1) ((TextView) view.findViewById(R.id.txt_status)).setText(statusText);
				((TextView) view.findViewById(R.id.txt_amount)).setText("\uffe5" + order.getString("OrderAmount"));
			} catch (Exception e) {
				showSysErr(e);
			}
			return view;
		}
	}
}
