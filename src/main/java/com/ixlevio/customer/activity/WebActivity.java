/*
 * Shows the web address passed in the intent extra ModbileBannerPicturelink in an embedded
 * WebView, with a return button that leaves through backward().
 */
package com.ixlevio.customer.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlevio.customer.R;

/**
 * 网页画面：在画面内打开 "ModbileBannerPicturelink" 的网址（广告图的链接）。
 */
public class WebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		findViewById(R.id.btn_return).setOnClickListener(this);

		WebView wvContent = (WebView) findViewById(R.id.wv_content);
		// 页面内的链接也在本画面打开
		wvContent.setWebViewClient(new WebViewClient());
		// The extra is read only in onCreate, so showing another address needs a new start of this
		// screen.
		wvContent.loadUrl(getIntent().getStringExtra("ModbileBannerPicturelink"));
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
