/*
 * Loads an existing order, shows its consignee, address, amounts and products, and lets the user
 * pay it with Alipay or WeChat Pay. onCreate wires the click handlers, loads the division lookup
 * table and requests the order detail with call id 0. The results of web service calls come back
 * through onWebServiceCallBack, routed by their numeric ids. The pay button does nothing until the
 * detail has arrived and been stored in orderInfoData. Alipay builds its request from that stored
 * detail and pays on a background thread, while WeChat first asks the server for prepay parameters
 * (id 1) and then hands them to the WeChat SDK. Picking another address from the address list
 * updates the view and sends UpdateOrderAddress with id 2.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ixlevio.customer.R;
import com.ixlevio.customer.model.AlipayRequest;
import com.ixlevio.customer.webservice.WebService;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下单界面
 */
public class CustomerPayActivity extends BaseActivity {

    /**
     * Bound to the "OrdersManage" service and shared by the order detail fetch (id 0) and the
     * address update (id 2); WeChat order creation uses its own instance.
     */
    private WebService mWebService;

    /**
     * Holds both payment choices; onClick unchecks every button except the one clicked, so at most
     * one choice stays checked.
     */
    private List<RadioButton> radionButtonList = new ArrayList<RadioButton>();

    /**
     * Nested lookup keyed by province id, then city id, then county id, where each level carries a
     * "name"; setAddress reads it.
     */
    private JSONObject mDivisionData;

    /**
     * First element of the GetOrderDetail result; it stays null until callback id 0 arrives, and
     * the pay button checks for that.
     */
    private JSONObject orderInfoData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        mWebService = new WebService(this, "OrdersManage");

        // init event
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_change_address).setOnClickListener(this);
        findViewById(R.id.btn_go_pay).setOnClickListener(this);

        RadioButton alipayBtn = (RadioButton) findViewById(R.id.chk_alipay);
        alipayBtn.setOnClickListener(this);
        radionButtonList.add(alipayBtn);

        RadioButton weixinpayBtn = (RadioButton) findViewById(R.id.chk_weixinpay);
        weixinpayBtn.setOnClickListener(this);
        radionButtonList.add(weixinpayBtn);

        // read divisions from local json file
        mDivisionData = readDivisions();

        // The order id comes from the launching intent and is sent as is; it is read again from
        // the intent when the address changes.
        String purchaseOrderId = getIntent().getStringExtra("OrderId");

        Map<String, String> param = new HashMap<String, String>();
        param.put("strOrderId", purchaseOrderId);

        // Id 0 routes the reply to the case 0 branch of onWebServiceCallBack.
        mWebService.call(0, "GetOrderDetail", param);
    }

    /**
     * Reads the first entry of "Orders" and the whole "OrderProducts" array; a missing key throws,
     * which stops the remaining fields from being filled and reports the error through showSysErr.
     */
    private void display(JSONObject data) {
        try {
            JSONObject order = data.getJSONArray("Orders").getJSONObject(0);
            ((TextView) findViewById(R.id.txt_name)).setText(order.getString("Consignee"));
            ((TextView) findViewById(R.id.txt_phone)).setText(order.getString("Mobile"));
            setAddress(order, "Address");

            ((TextView) findViewById(R.id.txt_amount)).setText("￥" + order.getString("ProductAmount"));
            ((TextView) findViewById(R.id.txt_shipfee)).setText("￥" + order.getString("ShipFee"));
            ((TextView) findViewById(R.id.txt_total_amount)).setText(MessageFormat.format(
                    getString(R.string.txt_pay_total_amount), "￥" + order.getString("OrderAmount")));

            setProductsList(data.getJSONArray("OrderProducts"));
        } catch (Exception e) {
            showSysErr(e);
        }
    }

    /**
     * For n products this appends n rows and n-1 divider lines to whatever lst_product already
     * holds.
     */
    private void setProductsList(JSONArray products) {
        try {
            LinearLayout lstProducts = (LinearLayout) findViewById(R.id.lst_product);
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                LinearLayout productView = new LinearLayout(this);
                // Each row is a fresh LinearLayout with the item layout inflated into it, so the
                // findViewById lookups below stay inside that row.
                View.inflate(this, R.layout.item_order_product, productView);

                ((TextView) productView.findViewById(R.id.txt_product_name)).setText(product
                        .getString("ProductSKUName"));
                ((TextView) productView.findViewById(R.id.txt_product_tax)).setText(MessageFormat.format(
                        getString(R.string.txt_cart_product_tax), product.getString("ProductTaxMoney")));
                ((TextView) productView.findViewById(R.id.txt_price)).setText("￥" + product.getString("ProductPrice"));
                ((TextView) productView.findViewById(R.id.txt_count)).setText("x" + product.getString("BuyCount"));
                // A product without "ThumbnailsUrl" throws here, after the row's texts are set but
                // before the row is added.
                setImageFromUrl(product.getString("ThumbnailsUrl"),
                        (ImageView) productView.findViewById(R.id.iv_product_thumbnails));

                // calculate item height, 6 items in view
                productView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        findViewById(R.id.scroll_order).getHeight() / 6));
                lstProducts.addView(productView);

                // Dividers go only between rows, so the last product has none below it.
                if (i < products.length() - 1) {
                    View view = new View(this);
                    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.divider_line)));
                    view.setBackgroundColor(getResources().getColor(R.color.bg_divider_line_minus));
                    lstProducts.addView(view);
                }
            }
        } catch (Exception e) {
            showSysErr(e);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.btn_return:
            backward();
            break;
        case R.id.btn_change_address:
            Intent intent = new Intent(this, CustomerAddressListActivity.class);
            // Request code 1 is the one that onActivityResult checks for the chosen address.
            intent.putExtra("status", "1");
            startActivityForResult(intent, 1);
            break;
        case R.id.chk_alipay:
        case R.id.chk_weixinpay:
            // Clicking either payment button unchecks the other, which keeps the choice exclusive.
            for (RadioButton button : radionButtonList) {
                if (button.getId() != viewId) {
                    button.setChecked(false);
                }
            }
            break;
        case R.id.btn_go_pay:
            // Nothing is paid before the order detail has arrived.
            if (orderInfoData == null) {
                break;
            }
            TextView payBtn = (TextView) findViewById(R.id.btn_go_pay);

            RadioButton alipayBtn = (RadioButton) findViewById(R.id.chk_alipay);
            // Alipay is checked before WeChat, so Alipay wins if both were ever checked.
            if (alipayBtn.isChecked()) {
                try {
                    aliPay();
                } catch (JSONException e) {
                    showSysErr(e);
                }
                break;
            }

            RadioButton weixinpayBtn = (RadioButton) findViewById(R.id.chk_weixinpay);
            if (weixinpayBtn.isChecked()) {
                try {
                    // The server-side order id comes from the stored detail rather than from the
                    // intent.
                    String orderId = orderInfoData.getJSONArray("Orders").getJSONObject(0).getString("OrderId");

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("strUserId", getLoginUserId());
                    param.put("strOrderId", orderId);
                    param.put("strAppType", "2");
                    param.put("strLoginfo", getLogInfo("支付"));

                    // A separate instance is bound to "WxPayManage"; id 1 sends the prepay
                    // parameters back to weixinPay.
                    new WebService(this, "WxPayManage").call(1, "CreateWeixinOrder", param);
                } catch (Exception e) {
                    showSysErr(e);
                }

                break;
            }

            // Reached only when neither payment option is checked.
            payBtn.setEnabled(true);

            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A null result, such as when the list returns without a choice, is ignored.
            if (requestCode == 1 && data != null) {
                String addressData = data.getStringExtra("AddressData");
                JSONObject addressObj = new JSONObject(addressData);
                // Case-sensitive match on the string "True"; any other value hides the default
                // marker.
                if ("True".equals(addressObj.getString("IsDefault"))) {
                    findViewById(R.id.iv_default).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.iv_default).setVisibility(View.INVISIBLE);
                }

                ((TextView) findViewById(R.id.txt_name)).setText(addressObj.getString("CargoReceiverName"));
                ((TextView) findViewById(R.id.txt_phone)).setText(addressObj.getString("MobilePhone"));
                // The address list's entries keep their street part under "DetailAddress", while
                // order details use "Address".
                setAddress(addressObj, "DetailAddress");

                Map<String, String> params = new HashMap<String, String>();
                params.put("strUserId", getLoginUserId());
                // The order id is taken from the launching intent; the reply to id 2 has no branch
                // in onWebServiceCallBack.
                params.put("strOrder", getIntent().getStringExtra("OrderId"));
                params.put("UserAddressId", addressObj.getString("UserAddressID"));
                params.put("strLoginfo", getLogInfo("确认订单"));

                mWebService.call(2, "UpdateOrderAddress", params);
            }
        } catch (Exception e) {
            showSysErr(e);
        }
    }

    /**
     * Sets the fallback text first and replaces it only when the province, city and county ids are
     * all found in turn. For example, if province "p1" exists but city "c9" does not under it, the
     * fallback stays. A missing Province, City or County key throws JSONException to the caller.
     */
    private void setAddress(JSONObject addressObj, String detailKey) throws JSONException {
        // convert province city county Id to character format
        ((TextView) findViewById(R.id.txt_address_detail)).setText("地址无效");
        if (mDivisionData.has(addressObj.getString("Province"))) {
            JSONObject provinceData = mDivisionData.getJSONObject(addressObj.getString("Province"));

            if (provinceData.has(addressObj.getString("City"))) {
                JSONObject cityData = provinceData.getJSONObject(addressObj.getString("City"));

                if (cityData.has(addressObj.getString("County"))) {
                    JSONObject countyData = cityData.getJSONObject(addressObj.getString("County"));

                    String province = provinceData.getString("name");
                    String city = cityData.getString("name");
                    String county = countyData.getString("name");

                    ((TextView) findViewById(R.id.txt_address_detail)).setText(province + " " + city + " " + county
                            + " " + addressObj.getString(detailKey));
                }
            }
        }
    }

    private void aliPay() throws JSONException {

        JSONObject data = orderInfoData.getJSONArray("Orders").getJSONObject(0);
        String outTradeNo = data.getString("OrderSn");
        // The subject is the first product's name only; an empty product array throws here.
        String subject = orderInfoData.getJSONArray("OrderProducts").getJSONObject(0).getString("ProductSKUName");
        String body = "";
        // The amount goes through BigDecimal to double and then to text, so "12.50" is sent as
        // "12.5" and "100" as "100.0".
        double orderPrice = new BigDecimal(data.getString("SurplusMoney")).doubleValue();
        String totalPrice = String.valueOf(orderPrice);

        // 订单信息
        final AlipayRequest payReq = new AlipayRequest(outTradeNo, subject, body, totalPrice);

        // Runs on the thread started below; once the Alipay result string is returned, it passes
        // that string on under "alipayResult" and closes this screen from that same thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(CustomerPayActivity.this);

                // 调用支付接口，获取支付结果
                String result = alipay.pay(payReq.generateAlipayOrderInfo());

                Intent intent = new Intent();
                intent.putExtra("alipayResult", result);
                forward(CustomerAlipayResultActivity.class, intent);

                finish();
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Copies the server's lowercase response keys onto the WeChat PayReq fields; the same app id
     * string is used for the request, createWXAPI and registerApp.
     */
    private void weixinPay(JSONObject orderInfo) throws JSONException {
        PayReq payReq = new PayReq();

        payReq.appId = "YOUR_WECHAT_APP_ID";
        payReq.partnerId = orderInfo.getString("partnerid");
        payReq.packageValue = orderInfo.getString("package");
        payReq.nonceStr = orderInfo.getString("noncestr");
        payReq.timeStamp = orderInfo.getString("timestamp");
        payReq.prepayId = orderInfo.getString("prepayid");
        payReq.sign = orderInfo.getString("sign");

        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");
        // The request is handed to WeChat and this screen finishes at once, without waiting for a
        // payment result here.
        api.sendReq(payReq);

        finish();
    }

    @Override
    public void onWebServiceCallBack(int id, Object result) throws JSONException {
        switch (id) {
        case 0:
            // The reply is treated as a JSONArray whose first element is the whole detail object
            // that display reads.
            orderInfoData = ((JSONArray) result).getJSONObject(0);
            display(orderInfoData);

            TextView payBtn = (TextView) findViewById(R.id.btn_go_pay);
            // Registers the same listener already set in onCreate; clicks before this point are
            // still blocked by the null check on orderInfoData.
            payBtn.setOnClickListener(this);

            break;
        case 1:
            weixinPay(((JSONArray) result).getJSONObject(0));
            break;
        }
    }

}
