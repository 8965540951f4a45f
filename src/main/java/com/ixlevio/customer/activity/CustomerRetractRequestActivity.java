/*
 * Lets the user return part of an ordered product. The "product" extra supplies the maximum count,
 * the unit price and the ids. The plus and minus buttons move mCount within 1 to mMaxCount, and
 * showCount redraws the count and refund amount after each change. Submit sends the count and the
 * trimmed reason to SubmitReturnOrder; the callback opens the success message screen and finishes
 * this one.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.webservice.WebService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 申请退货："product" 为订单商品的 JSON，退货数量 1～RetractableCount，填写原因后提交。
 */
public class CustomerRetractRequestActivity extends BaseActivity {

	// 服务接口
	private WebService mWebService;

	// 退货的商品
	private JSONObject mProduct;

	// 退货数量
	private int mCount = 1;

	// 最多可退数量
	private int mMaxCount = 1;

	// 单价
	private BigDecimal mPrice = BigDecimal.ZERO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retract_request);

		mWebService = new WebService(this, "OrdersManage");

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_reduce).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);

		try {
			mProduct = new JSONObject(getIntent().getStringExtra("product"));
			// If parsing fails at this line, mMaxCount stays 1 and mPrice stays zero, so the
			// amount shows 0.00.
			mMaxCount = Integer.parseInt(mProduct.getString("RetractableCount"));
			mPrice = new BigDecimal(mProduct.getString("ProductPrice"));
			((TextView) findViewById(R.id.txt_product_name)).setText(mProduct.getString("ProductSKUName"));
			((TextView) findViewById(R.id.txt_req_max)).setText(String.valueOf(mMaxCount));
		} catch (Exception e) {
			showSysErr(e);
		}
		// Runs even after a failed parse, so the default values are shown.
		showCount();
	}

	/**
	 * 显示退货数量和退款金额（单价×数量）。
	 */
	private void showCount() {
		((TextView) findViewById(R.id.txt_product_count)).setText(String.valueOf(mCount));
		// Rounds half up to two places: a price of 12.345 times 2 gives 24.690, shown as 24.69,
		// and 0.125 times 1 gives 0.13.
		BigDecimal amount = mPrice.multiply(BigDecimal.valueOf(mCount)).setScale(2, RoundingMode.HALF_UP);
		((TextView) findViewById(R.id.txt_req_amount)).setText("\uffe5" + amount.toPlainString());
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		Intent intent = new Intent();
		intent.putExtra("msg", getString(R.string.msg_info_return_req_success));
		intent.putExtra("msg_info", "");
		forward(CustomerInformationActivity.class, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			backward();
			break;
		case R.id.btn_reduce:
			// The lower bound of 1 keeps the count from ever reaching zero.
			if (mCount > 1) {
				mCount--;
				showCount();
			}
			break;
		case R.id.btn_add:
			// When RetractableCount is 1 or less, plus does nothing and mCount stays 1.
			if (mCount < mMaxCount) {
				mCount++;
				showCount();
			}
			break;
		case R.id.btn_submit:
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("strUserId", getLoginUserId());
				// If the extra failed to parse, mProduct is null; the exception that follows is
				// caught below and shown.
				param.put("strOrderId", mProduct.getString("OrderId"));
				param.put("strProductSKUId", mProduct.getString("ProductSKUId"));
				param.put("strReturnCount", String.valueOf(mCount));
				param.put("strReturnOrderReason", ((EditText) findViewById(R.id.edt_reason)).getText().toString().trim());
				param.put("strLoginfo", getLogInfo("申请退货"));
				mWebService.call(0, "SubmitReturnOrder", param);
			} catch (Exception e) {
				showSysErr(e);
			}
			break;
		}
	}
}
