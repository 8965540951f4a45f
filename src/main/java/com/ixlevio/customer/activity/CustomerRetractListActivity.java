/*
 * Shows the user's return requests from GetReturnOrderList, fetched again in every onStart so that
 * a newly submitted request appears when the user comes back. Each row shows the order number,
 * product name, count, a status text for codes "1" to "3", and the refund amount followed by the
 * currency text. Tapping a row passes that row's JSON, as a string, in the "data" extra to
 * CustomerRetractDetailActivity.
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
import org.json.JSONObject;

/**
 * 售后（退货）列表：点击一行进入退货详细画面（"data" 为该行的 JSON）。
 */
public class CustomerRetractListActivity extends BaseActivity {

	// 服务接口
	private WebService mWebService;

	// 列表适配器
	private RetractListAdapter mRetractListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retract_list);

		mWebService = new WebService(this, "OrdersManage");

		findViewById(R.id.btn_return).setOnClickListener(this);

		ListView lstRetract = (ListView) findViewById(R.id.lst_retract);
		mRetractListAdapter = new RetractListAdapter();
		lstRetract.setAdapter(mRetractListAdapter);
		lstRetract.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The row is serialised with toString, so the receiving screen gets text rather
				// than the object.
				intent.putExtra("data", mRetractListAdapter.getItem(position).toString());
				forward(CustomerRetractDetailActivity.class, intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 每次显示时重新读取，返回时显示新提交的退货
		Map<String, String> param = new HashMap<String, String>();
		param.put("strUserId", getLoginUserId());
		// Only the user id is sent, with no status filter or paging parameters.
		mWebService.call(0, "GetReturnOrderList", param);
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		try {
			// A result that is not an array fails the cast and is reported through showSysErr.
			mRetractListAdapter.setRows((JSONArray) result);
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

	class RetractListAdapter extends JsonListAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh item_retract view. A missing key stops the filling at
			// that field and shows a system error, leaving the later fields at their layout
			// defaults.
			View view = View.inflate(CustomerRetractListActivity.this, R.layout.item_retract, null);
			try {
				JSONObject retract = getItem(position);
				((TextView) view.findViewById(R.id.txt_order_no)).setText(retract.getString("OrderSn"));
				((TextView) view.findViewById(R.id.txt_product_name)).setText(retract.getString("ProductSKUName"));
				((TextView) view.findViewById(R.id.txt_retract_count)).setText("x" + retract.getString("ReturnCount"));
				// 状态的显示与 CustomerRetractDetailActivity 相同
				String status = retract.getString("Status");
				TextView txtStatus = (TextView) view.findViewById(R.id.txt_status);
				// A status outside "1" to "3" leaves the layout's default text.
				if ("1".equals(status)) {
					txtStatus.setText(R.string.txt_retract_reviewing);
				} else if ("2".equals(status)) {
					txtStatus.setText(R.string.txt_retract_pending);
				} else if ("3".equals(status)) {
					txtStatus.setText(R.string.txt_retract_success);
				}
				((TextView) view.findViewById(R.id.txt_amount)).setText(retract.getString("ReturnMoney") + getString(R.string.cmm_txt_currency));
			} catch (Exception e) {
				showSysErr(e);
			}
			return view;
		}
	}
}
