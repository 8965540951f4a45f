/*
 * Shows the outcome of an Alipay payment from the result string in the "alipayResult" extra, then
 * leaves the screen on its own after three seconds. onCreate chooses the texts and icon from the
 * result status, onStart queues the automatic exit and onStop cancels it, so the timer runs only
 * while the screen is visible.
 */
package com.ixlevio.customer.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.model.AlipayResult;

public class CustomerAlipayResultActivity extends BaseActivity {

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        findViewById(R.id.btn_return).setOnClickListener(this);
        // The return button keeps its listener but is hidden with INVISIBLE, which keeps its space
        // in the layout, so the timer is how the screen is left.
        findViewById(R.id.btn_return).setVisibility(View.INVISIBLE);

        String strResult = getIntent().getStringExtra("alipayResult");
        AlipayResult alipayResult = new AlipayResult(strResult);

        String resultStatus = alipayResult.getResultStatus();
        TextView txtMessage = (TextView) findViewById(R.id.txt_msg);
        TextView txtMessageInfo = (TextView) findViewById(R.id.txt_info);
        // Status "9000" shows the success texts and "8000" the warning title. Any other value,
        // including null, switches the icon to the error image.
        if (TextUtils.equals(resultStatus, "9000")) {
            txtMessage.setText(R.string.txt_pay_success);
            txtMessageInfo.setText(R.string.txt_pay_success_message);
        } else {
            // 判断resultStatus 为非"9000"则代表可能支付失败
            if (TextUtils.equals(resultStatus, "8000")) {
                txtMessage.setText(R.string.txt_pay_warning);
                txtMessageInfo.setText(R.string.txt_pay_success_message);
            } else {
                ImageView imageView = (ImageView) findViewById(R.id.icon_image);
                imageView.setImageResource(R.drawable.ic_err);
                txtMessage.setText(R.string.txt_pay_error);
                txtMessageInfo.setText(R.string.txt_pay_success_message);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, and each run queues backward() 3000 ms
        // later; onStop drops the one still waiting.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                backward();
            }
        }, 3000);
    }

    @Override
    protected void onStop() {
        // A null token removes every callback and message still pending on this handler.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
        case R.id.btn_return:
            backward();
            break;
        }
    }

}
