/*
 * Shows the detail of one return request. onCreate reads the request JSON passed as the "data"
 * extra, takes its OrderId and asks the OrdersManage service for that order's details. When the
 * reply arrives, the order's pay and shipping state is written into the status text first. Then
 * display fills the request fields from the same "data" extra, and setProductsList builds one row
 * per ordered product. A row's customer-service button is shown only when setStatus reports the
 * order complete and that product still has a positive RetractableCount.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRetractDetailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retract_detail);
		
		findViewById(R.id.btn_return).setOnClickListener(this);

		try {
			Map<String, String> param = new HashMap<String, String>();
			// The "data" extra must be a JSON object with an OrderId key. A missing extra or key
			// lands in the catch, shows the error and sends no request.
			param.put("strOrderId", new JSONObject(getIntent().getStringExtra("data")).getString("OrderId"));
			// Call id 0 is the only request this screen makes, so the callback does not switch on
			// id.
			new WebService(this, "OrdersManage").call(0, "GetOrderDetail", param);
		} catch (Exception e) {
			showSysErr(e);
		}
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) throws JSONException {
		// 订单的状态先写入 txt_status，再由退货的状态覆盖
		JSONObject orderDetail = ((JSONArray) result).getJSONObject(0);
		// The reply is an array whose first element holds an Orders array, of which only the first
		// order is read, and an OrderProducts array.
		JSONObject order = orderDetail.getJSONArray("Orders").getJSONObject(0);
		// setStatus must run before display because display only overwrites txt_status for request
		// status 1 to 3; with any other value the order status stays visible.
		boolean retractable = setStatus(order.getString("OrderStatus"), order.getString("PayStatus"));
		display(getIntent().getStringExtra("data"));
		setProductsList(orderDetail.getJSONArray("OrderProducts"), retractable);
	}

	private void display(String data) {
		try {
			JSONObject jsonData = new JSONObject(data);
			
			// Status "1", "2" and "3" map to the reviewing, pending and success texts, and any
			// other value keeps whatever setStatus wrote. The amount gets the currency string
			// appended after the number.
			String status = jsonData.getString("Status");
			if ("1".equals(status)) {
				((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_retract_reviewing);
			} else if ("2".equals(status)) {
				((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_retract_pending);
			} else if ("3".equals(status)) {
				((TextView) findViewById(R.id.txt_status)).setText(R.string.txt_retract_success);
			}
			((TextView) findViewById(R.id.txt_amount)).setText(jsonData.getString("ReturnMoney") + getString(R.string.cmm_txt_currency));
			((TextView) findViewById(R.id.txt_req_time)).setText(jsonData.getString("CreateTime"));
			((TextView) findViewById(R.id.txt_time)).setText(jsonData.getString("FinishTime"));
			((TextView) findViewById(R.id.txt_instruction)).setText(jsonData.getString("ReturnOrderReason"));
		} catch (Exception e) {
			// A missing key stops filling at that field, and fields already set keep their text.
			showSysErr(e);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_return:
			backward();
			break;

		case R.id.ll_address_add:
			Intent intent = new Intent();
			intent.putExtra("mode", "0");
			forward(CustomerAddressDetailActivity.class, intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Picks the order status text from two codes and reveals the matching action panel. Pay status
	 * "0" means unpaid. Pay status "1" splits on order status: "0" is unshipped, "1" is awaiting
	 * receipt, "6" is complete and anything else is canceled. For example, pay "1" with order "6"
	 * shows the complete panel and returns true, the only case that allows returns. Any other pay
	 * status leaves statusDispId at -1, so the text is not touched and false is returned.
	 */
	public boolean setStatus(String orderStatus, String payStatus) {
		boolean retractable = false;
		int statusDispId = -1;
		if ("0".equals(payStatus)) {
			statusDispId = R.string.txt_order_unpaid;

			findViewById(R.id.ll_unpaid).setVisibility(View.VISIBLE);
		} else if ("1".equals(payStatus)) {
			if ("0".equals(orderStatus)) {
				statusDispId = R.string.txt_order_unshipping;

				findViewById(R.id.ll_unship).setVisibility(View.VISIBLE);
			} else if ("1".equals(orderStatus)) {
				statusDispId = R.string.txt_order_unreceiving;
			} else if ("6".equals(orderStatus)) {
				retractable = true;
				statusDispId = R.string.txt_order_complete;
				findViewById(R.id.ll_complete).setVisibility(View.VISIBLE);
			} else {
				statusDispId = R.string.txt_order_canceled;
			}
		}
		if (statusDispId != -1) ((TextView) findViewById(R.id.txt_status)).setText(statusDispId);
		return retractable;
	}

	public void setProductsList(JSONArray products, boolean retractable) {
		try {
			LinearLayout lstProducts = (LinearLayout) findViewById(R.id.lst_product);
			// Clearing first keeps rows from being duplicated if the list is built again.
			lstProducts.removeAllViews();
			for (int i = 0; i < products.length(); i++) {
				final JSONObject product = products.getJSONObject(i);

				LinearLayout productView = new LinearLayout(this);
				// Each row is the item layout inflated into a fresh LinearLayout container.
				View.inflate(this, R.layout.item_order_product, productView);
				((TextView) productView.findViewById(R.id.txt_product_name)).setText(product.getString("ProductSKUName"));
				((TextView) productView.findViewById(R.id.txt_price)).setText("\uffe5" + product.getString("ProductPrice"));
				((TextView) productView.findViewById(R.id.txt_count)).setText("x" + product.getString("BuyCount"));
				setImageFromUrl(product.getString("ThumbnailsUrl"), (ImageView) productView.findViewById(R.id.iv_product_thumbnails));
				productView.findViewById(R.id.iv_product_thumbnails).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent();
							intent.putExtra("ProductSKUId", product.getString("ProductSKUId"));
							intent.putExtra("ProductType", "1");
						} catch (Exception e) {
							showSysErr(e);
						}
					}
				});
				if (retractable) {
					String retractableCount = product.getString("RetractableCount");
					// RetractableCount must be a non-empty integer string greater than zero.
					// Values such as "0", empty or non-numeric text keep the service panel hidden.
					if (!StringUtils.isNull(retractableCount) && StringUtils.isInteger(retractableCount)) {
						int reCount = Integer.parseInt(retractableCount);
						if (reCount > 0) {
							productView.findViewById(R.id.ll_customer_service).setVisibility(View.VISIBLE);

							Button btnRetract = (Button) productView.findViewById(R.id.btn_customer_service);
							btnRetract.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									// The whole product object is passed as a JSON string so the
									// request screen can read all its fields.
									intent.putExtra("product", product.toString());
									forward(CustomerRetractRequestActivity.class, intent);
								}
							});
						}
					}
				}
				lstProducts.addView(productView);
				
				// A divider goes only between rows, so three products give two dividers.
				if (i < products.length() - 1) {
					View view = new View(this);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.divider_line)));
					view.setBackgroundColor(getResources().getColor(R.color.bg_divider_line_minus));
					lstProducts.addView(view);
				}
			}
		} catch (Exception e) {
			// An error in one product stops the loop, and rows added before it stay.
			showSysErr(e);
		}
	}
}
