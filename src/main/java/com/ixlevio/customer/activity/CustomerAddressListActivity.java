/*
 * Shows the logged-in user's delivery addresses, at most ten, and lets the user pick one or open
 * it for editing. Each onStart asks the web service for the list. onWebServiceCallBack trims the
 * reply, stores it in mAddressList and creates or refreshes the adapter, then setContent switches
 * between the list and the empty text and updates the remaining-quota label. AddressListAdapter
 * and AddressListItem read mAddressList and mIsSelect from the enclosing activity, and the adapter
 * also reads mDivisionData, so the list must be replaced before the adapter is notified. A row
 * click either returns that address's JSON to the caller or opens the detail screen with it.
 */
package com.ixlevio.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.webservice.WebService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerAddressListActivity extends BaseActivity {

    // 服务接口
    private WebService mWebService;

    // 列表适配器
    private AddressListAdapter mAddressListAdapter;

    // 收货地址
    private List<JSONObject> mAddressList;

    // 行政区选择数据
    private JSONObject mDivisionData;

    // 显示最大可添加的地址数量
    private static final int MAX_COUNT = 10;

    // 选择地址
    private boolean mIsSelect;

    // View
    private ListView mLstAddress;

    // 已初始化
    private boolean mIsInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);

        mWebService = new WebService(this, "AddressManage");
        mDivisionData = readDivisions();

        // Selection mode is on whenever the launching intent carries a "status" extra, whatever
        // its value; rows then return their address to the caller instead of opening the detail
        // screen.
        mIsSelect = getIntent().hasExtra("status");

        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.ll_address_add).setOnClickListener(this);
        mLstAddress = (ListView) findViewById(R.id.lst_address);

        TextView txtCanAdd = (TextView) findViewById(R.id.txt_can_add);
        // Until a reply arrives the label shows the full quota of ten.
        txtCanAdd.setText(MessageFormat.format(getString(R.string.txt_address_add_can), MAX_COUNT));
    }

    @Override
    protected void onStart() {
        super.onStart();

        Map<String, String> param = new HashMap<String, String>();
        param.put("strUserId", getLoginUserId());
        // The call ID tells the callback whether this is the first load (0) or a reload after
        // coming back from another screen (1); mIsInit is set only after the first call has been
        // issued.
        mWebService.call(mIsInit ? 1 : 0, "GetAddress", param);
        mIsInit = true;
    }

    @Override
    public void onWebServiceCallBack(int callID, Object returnData) {
        try {
            JSONArray jsonArray = (JSONArray) returnData;
            if (jsonArray != null && jsonArray.length() > 0) {
                List<JSONObject> addressList = new ArrayList<JSONObject>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    addressList.add(jsonArray.getJSONObject(i));
                }
                // Entries past the tenth are removed from the end, so the first ten keep their
                // reply order; a reply of 12 removes indices 11 and then 10.
                if (addressList.size() > MAX_COUNT) {
                    for (int i = addressList.size() - 1; i >= MAX_COUNT; i--) {
                        addressList.remove(i);
                    }
                }
                mAddressList = addressList;

                // 刷新
                switch (callID) {
                // The first load creates and attaches a new adapter over the list just stored.
                case 0:
                    mAddressListAdapter = new AddressListAdapter(this);
                    mLstAddress.setAdapter(mAddressListAdapter);
                    break;
                case 1:
                    // A reload can find no adapter when the first load came back empty, because
                    // that path attaches none.
                    if (mAddressListAdapter == null) {
                        mAddressListAdapter = new AddressListAdapter(this);
                        mLstAddress.setAdapter(mAddressListAdapter);
                    } else {
                        mAddressListAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            } else {
                // An empty first load leaves mAddressList null and attaches nothing. An empty
                // reload must clear the list so that rows of deleted addresses disappear.
                if (callID == 1) {
                    mAddressList = new ArrayList<JSONObject>();

                    if (mAddressListAdapter == null) {
                        mAddressListAdapter = new AddressListAdapter(this);
                        mLstAddress.setAdapter(mAddressListAdapter);
                    } else {
                        mAddressListAdapter.notifyDataSetChanged();
                    }
                }
            }
            // Runs for every reply, empty ones included, after mAddressList has been updated.
            setContent();
        } catch (Exception e) {
            showSysErr(e);
        }
    }

    /**
     * Chooses between the list and the empty message from mAddressList. A null list, left by an
     * empty first load, keeps the add row and label as onCreate set them.
     */
    private void setContent() {
        if (mAddressList == null || mAddressList.isEmpty()) {
            findViewById(R.id.lst_address).setVisibility(View.GONE);
            findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
            // After the last address is deleted the full quota shows again.
            if (mAddressList != null) setAddressCount();
        } else {
            findViewById(R.id.lst_address).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_empty).setVisibility(View.GONE);

            setAddressCount();
        }
    }

    /**
     * Needs a non-null mAddressList. It shows how many more addresses may be added, or hides the
     * add row once the quota is used.
     */
    private void setAddressCount() {
        // For example, 3 addresses show 7 more allowed, and 10 hide the add row.
        if (MAX_COUNT > mAddressList.size()) {
            findViewById(R.id.ll_address_add).setVisibility(View.VISIBLE);
            TextView txtCanAdd = (TextView) findViewById(R.id.txt_can_add);
            txtCanAdd.setText(MessageFormat.format(getString(R.string.txt_address_add_can), MAX_COUNT - mAddressList.size()));
        } else {
            View btnAdd = findViewById(R.id.ll_address_add);
            btnAdd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.btn_return:
            backward();
            break;
        // Mode "0" opens the detail screen for a new address, while rows open it in mode "1" with
        // their data.
        case R.id.ll_address_add:
            Intent intent = new Intent();
            intent.putExtra("mode", "0");
            forward(CustomerAddressDetailActivity.class, intent);
            break;
        }
    }

    /**
     * Serves mAddressList by position. getItem and getItemId both return the position itself
     * rather than the JSON object.
     */
    class AddressListAdapter extends BaseAdapter {

        private final Context mContext;

        public AddressListAdapter(Context context) {
            super();
            mContext = context;
        }

        @Override
        public int getCount() {
            return mAddressList.size();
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
            AddressListItem item = null;
            try {
                JSONObject jsonObject = mAddressList.get(position);

                item = new AddressListItem(mContext, jsonObject.toString());
                item.setDefault(jsonObject.getBoolean("IsDefault"));
                item.setName(jsonObject.getString("CargoReceiverName"));
                item.setPhone(jsonObject.getString("MobilePhone"));
                // Division data is nested by code: province, then city within it, then county
                // within that, each holding a "name". A code missing at any level, or null
                // division data, throws. The catch then returns the row without its address.
                JSONObject jsonProvince = mDivisionData.getJSONObject(jsonObject.getString("Province"));
                JSONObject jsonCity = jsonProvince.getJSONObject(jsonObject.getString("City"));
                JSONObject jsonCounty = jsonCity.getJSONObject(jsonObject.getString("County"));
                String provinceName = jsonProvince.getString("name");
                String cityName = jsonCity.getString("name");
                String countyName = jsonCounty.getString("name");
                item.setAddress(provinceName + " " + cityName + " " + countyName + " " + jsonObject.getString("DetailAddress"));

                // Each row takes a sixth of the list's measured height, so a 600 px list gives 100
                // px rows.
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight() / 6);
                item.setLayoutParams(param);

                return item;
            } catch (Exception e) {
                // The error is reported and the row is returned as far as it was filled in.
                showSysErr(e);
                return item;
            }
        }

    }

    /**
     * One address row that keeps the address JSON as text so that a click can pass it on
     * unchanged.
     */
    class AddressListItem extends LinearLayout {

        private String mAddressData;

        public AddressListItem(Context context, String addressData) {
            super(context);
            mAddressData = addressData;

            inflate(getContext(), R.layout.item_address, this);
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // In selection mode the JSON text goes back to the caller as "AddressData"
                    // with RESULT_OK and this screen closes; otherwise the detail screen opens in
                    // mode "1" with the same data.
                    if (mIsSelect) {
                        Intent intent = new Intent();
                        intent.putExtra("AddressData", mAddressData);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("mode", "1");
                        intent.putExtra("AddressData", mAddressData);
                        forward(CustomerAddressDetailActivity.class, intent);
                    }
                }
            });
        }

        public void setDefault(boolean defaultValue) {
            // GONE rather than INVISIBLE, so the marker takes no space on rows that are not the
            // default.
            findViewById(R.id.iv_default).setVisibility(defaultValue ? View.VISIBLE : View.GONE);
        }

        public void setName(String name) {
            TextView txtName = (TextView) findViewById(R.id.txt_name);
            txtName.setText(name);
        }

        public void setPhone(String phone) {
            TextView txtPhone = (TextView) findViewById(R.id.txt_phone);
            txtPhone.setText(phone);
        }

        public void setAddress(String address) {
            TextView txtAddress = (TextView) findViewById(R.id.txt_address_detail);
            txtAddress.setText(address);
        }
    }
}
