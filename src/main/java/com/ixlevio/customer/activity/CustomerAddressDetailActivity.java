/*
 * Creates or edits one delivery address. In edit mode the intent's address JSON fills the inputs
 * and supplies the saved province, city and county codes. Three spinners are then cascaded from
 * the divisions JSON, where each node maps child codes to child objects and also carries a "name"
 * key. mCityParent and mDistrictParent record which node each lower spinner lists, so reporting
 * the same parent again does not rebuild that spinner and lose the restored choice. Save checks
 * the inputs and calls AddAddress or UpdateAddress depending on whether mAddressData is set;
 * delete calls DeleteAddress, and every service callback returns to the previous screen.
 */
package com.ixlevio.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收货地址的新增（"mode" 为 "0"）和编辑（"mode" 为 "1"，"AddressData" 为地址的 JSON）。
 * 省、市、区县从 assets/divisions.json 选择。保存或删除后返回地址列表。
 */
public class CustomerAddressDetailActivity extends BaseActivity {

	// 服务接口
	private WebService mWebService;

	// 行政区数据
	private JSONObject mDivisionData;

	// 编辑中的地址（新增时为 null）
	private JSONObject mAddressData;

	// 省、市、区县的选择
	private Spinner mSpnProvince;
	private Spinner mSpnCity;
	private Spinner mSpnDistrict;

	// 各选择行对应的行政区代码
	private List<String> mProvinceCodes = new ArrayList<String>();
	private List<String> mCityCodes = new ArrayList<String>();
	private List<String> mDistrictCodes = new ArrayList<String>();

	// 市的选择所属的省，区县的选择所属的市
	private JSONObject mCityParent;
	/**
	 * Both start as null. showCities and showDistricts compare nodes by reference, so the first
	 * province or city that is found always differs from null and fills the spinner below it.
	 */
	private JSONObject mDistrictParent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_detail);

		mWebService = new WebService(this, "AddressManage");
		// If this gives null, the province spinner gets an empty list and the lower spinners get
		// no adapter at all; save then stops at the missing county.
		mDivisionData = readDivisions();

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);

		mSpnProvince = (Spinner) findViewById(R.id.edt_province);
		mSpnCity = (Spinner) findViewById(R.id.edt_city);
		mSpnDistrict = (Spinner) findViewById(R.id.edt_district);

		String province = null;
		String city = null;
		String county = null;
		// Any mode other than "1", including no mode at all, is handled as a new address and
		// leaves mAddressData null.
		if ("1".equals(getIntent().getStringExtra("mode"))) {
			try {
				mAddressData = new JSONObject(getIntent().getStringExtra("AddressData"));
				((EditText) findViewById(R.id.edt_receiver_name)).setText(mAddressData.getString("CargoReceiverName"));
				((EditText) findViewById(R.id.edt_mobile)).setText(mAddressData.getString("MobilePhone"));
				((EditText) findViewById(R.id.edt_address)).setText(mAddressData.getString("DetailAddress"));
				((CheckBox) findViewById(R.id.btn_set_default)).setChecked(mAddressData.getBoolean("IsDefault"));
				province = mAddressData.getString("Province");
				city = mAddressData.getString("City");
				county = mAddressData.getString("County");
			} catch (Exception e) {
				showSysErr(e);
			}
			// 删除只在编辑时显示
			findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
		}

		// The first fill runs before the listeners are attached and passes the saved codes down,
		// so the stored city and county are selected. Later province changes pass null and pick
		// the first rows.
		setDivisions(mSpnProvince, mProvinceCodes, mDivisionData, province);
		showCities(city, county);

		mSpnProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This also runs for the spinner's own first selection after layout; the reference
				// check in showCities turns that call into a no-op.
				showCities(null, null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mSpnCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showDistricts(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * 把 parent 的下级行政区（"name" 以外的键）放入 spinner，选中 code（没有时选第一个）。
	 */
	private void setDivisions(Spinner spinner, List<String> codes, JSONObject parent, String code) {
		codes.clear();
		List<String> names = new ArrayList<String>();
		if (parent != null) {
			Iterator<String> keys = parent.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!"name".equals(key)) {
					codes.add(key);
					names.add(parent.optJSONObject(key).optString("name"));
				}
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// A null or unknown code gives -1, so the first row is selected. With codes [a,b] and code
		// "b", row 1 is selected.
		int index = codes.indexOf(code);
		spinner.setSelection(index < 0 ? 0 : index);
	}

	/**
	 * 选中的代码（没有选择时为 null）。
	 */
	private String getSelectedCode(Spinner spinner, List<String> codes) {
		int position = spinner.getSelectedItemPosition();
		// Guards against the -1 position of an empty spinner or one with no adapter, returning
		// null instead.
		return position < 0 || position >= codes.size() ? null : codes.get(position);
	}

	private JSONObject getChild(JSONObject parent, String code) {
		return parent == null || code == null ? null : parent.optJSONObject(code);
	}

	/**
	 * 选中的省变化时，重新放入它的市和区县。
	 */
	private void showCities(String cityCode, String districtCode) {
		JSONObject province = getChild(mDivisionData, getSelectedCode(mSpnProvince, mProvinceCodes));
		// The same object means the province did not change, as when the spinner reports its first
		// selection; returning here keeps the restored city and county.
		if (province == mCityParent) {
			return;
		}
		mCityParent = province;
		setDivisions(mSpnCity, mCityCodes, province, cityCode);
		// The district refresh has to come after the city fill, because it reads the new city
		// selection.
		showDistricts(districtCode);
	}

	/**
	 * 选中的市变化时，重新放入它的区县。
	 */
	private void showDistricts(String districtCode) {
		// Reads mCityParent, so it depends on showCities having set that field first.
		JSONObject city = getChild(mCityParent, getSelectedCode(mSpnCity, mCityCodes));
		if (city == mDistrictParent) {
			return;
		}
		mDistrictParent = city;
		setDivisions(mSpnDistrict, mDistrictCodes, city, districtCode);
	}

	private String getInput(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	@Override
	public void onWebServiceCallBack(int id, Object result) {
		// 新增、更新、删除之后返回（地址列表在 onStart 重新读取）
		backward();
	}

	@Override
	public void onClick(View v) {
		try {
			// Built before the switch so that every service call carries the user id.
			Map<String, String> param = new HashMap<String, String>();
			param.put("strUserId", getLoginUserId());
			switch (v.getId()) {
			case R.id.btn_return:
				backward();
				break;
			case R.id.btn_save:
				String name = getInput(R.id.edt_receiver_name);
				String mobile = getInput(R.id.edt_mobile);
				String detail = getInput(R.id.edt_address);
				// Of the three division levels, only the county is checked, because it can only be
				// selected after its province and city are.
				String county = getSelectedCode(mSpnDistrict, mDistrictCodes);
				if (StringUtils.isNull(name)) {
					showToast(MessageFormat.format(getString(R.string.msg_err_empty), "收货人"));
				} else if (StringUtils.isNull(mobile)) {
					showToast(MessageFormat.format(getString(R.string.msg_err_empty), "手机号码"));
				} else if (county == null) {
					showToast(MessageFormat.format(getString(R.string.msg_err_empty), "所在地区"));
				} else if (StringUtils.isNull(detail)) {
					showToast(MessageFormat.format(getString(R.string.msg_err_empty), "详细地址"));
				} else {
					param.put("strCargoReceiverName", name);
					param.put("strMobilePhone", mobile);
					param.put("strProvince", getSelectedCode(mSpnProvince, mProvinceCodes));
					param.put("strCity", getSelectedCode(mSpnCity, mCityCodes));
					param.put("strCounty", county);
					param.put("strDetailAddress", detail);
					param.put("strIsDefault", ((CheckBox) findViewById(R.id.btn_set_default)).isChecked() ? "1" : "0");
					param.put("strLoginfo", getLogInfo("收货地址"));
					// A null mAddressData means a new address, sent with id 0 to AddAddress;
					// otherwise the address id is added and the call goes with id 1 to
					// UpdateAddress.
					if (mAddressData == null) {
						mWebService.call(0, "AddAddress", param);
					} else {
						param.put("strUserAddressId", mAddressData.getString("UserAddressID"));
						mWebService.call(1, "UpdateAddress", param);
					}
				}
				break;
			case R.id.btn_delete:
				// The delete button is made visible only in edit mode, where mAddressData supplies
				// the address id.
				param.put("strUserAddressId", mAddressData.getString("UserAddressID"));
				param.put("strLoginfo", getLogInfo("收货地址"));
				mWebService.call(2, "DeleteAddress", param);
				break;
			}
		} catch (Exception e) {
			showSysErr(e);
		}
	}
}
