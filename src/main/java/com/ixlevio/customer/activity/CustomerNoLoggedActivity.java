/*
 * Offers login, registration or shopping to a user who is not logged in, forwarding to the
 * matching screen on each tap.
 */
package com.ixlevio.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.ScreenManager;

public class CustomerNoLoggedActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_logged);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_registration).setOnClickListener(this);
		findViewById(R.id.btn_shopping).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request code 10 with RESULT_OK is handed back to this screen's caller
		// before the screen closes.
		if (10 == requestCode && Activity.RESULT_OK == resultCode) {
			setResult(Activity.RESULT_OK, data);
			finishCurrent();
		}
	}

	@Override
	public void backward() {
		// Closes the screen unless the pre extra equals "1", in which case going back leaves it
		// open.
		if (!getIntent().hasExtra("pre") || !"1".equals(getIntent().getStringExtra("pre"))) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.btn_login:
			forward(CustomerLoginActivity.class);
			break;
		case R.id.btn_registration:
			forward(CustomerRegistrationActivity.class);
			ScreenManager.getScreenManager().setLastActivity(this);
			break;
		case R.id.btn_shopping:
			Intent intent = new Intent();
			// Shopping without an account opens the category list for the last merchant id.
			intent.putExtra("MerchantId", getLastMerchantId());
			forward(CustomerCategoryListActivity.class, intent);
			break;
		}
	}
}
