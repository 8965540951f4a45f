/*
 * Shows a message screen built from the intent's "msg" and "msg_info" extras and replaces the
 * layout's default icon with ic_information when "msg_status" is "1"; the return button goes back.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevio.customer.R;

/**
 * 信息画面：显示 "msg" 和 "msg_info"，"msg_status" 为 "1" 时显示提示图标，否则显示成功图标。
 */
public class CustomerInformationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);

		findViewById(R.id.btn_return).setOnClickListener(this);

		// A missing extra gives setText a null, which shows as empty text.
		Intent intent = getIntent();
		((TextView) findViewById(R.id.txt_msg)).setText(intent.getStringExtra("msg"));
		((TextView) findViewById(R.id.txt_info)).setText(intent.getStringExtra("msg_info"));
		// 布局默认为成功图标
		if ("1".equals(intent.getStringExtra("msg_status"))) {
			((ImageView) findViewById(R.id.icon_image)).setImageResource(R.drawable.ic_information);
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
}
