/*
 * Fetches one message, chosen by the MessageId intent extra, from the MessageManage service and
 * shows its HTML body in a WebView along with its title and creation time. onCreate prepares the
 * WebView and calls search(0), and the reply arrives in onWebServiceCallBack. That callback acts
 * only on action 0 and reads only the first JSON object of the returned array.
 */
package com.ixlevio.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.util.ScreenManager;
import com.ixlevio.customer.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDetailActivity extends BaseActivity
{
    private WebService mWebService;

    private WebView mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_detail);

        ScreenManager.getScreenManager().clearTempList();

        mWebService = new WebService(this, "MessageManage");

        findViewById(R.id.btn_return).setOnClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        mContent = (WebView) findViewById(R.id.wv_message);

        mContent.clearCache(true);

        // setInitialScale takes a percentage relative to a 480-pixel width less 40 pixels; for a
        // 1080-pixel-wide screen, (1080 - 40) * 100 / 480 = 216 after integer division.
        mContent.setInitialScale((dm.widthPixels - 40) * 100 / 480);

        mContent.setVerticalScrollBarEnabled(false);

        search(0);
    }

    private Map<String, String> makeSearchParams()
    {
        Intent i = getIntent();

        Map<String, String> params = new HashMap<String, String>();

        params.put("strMessageId", i.getStringExtra("MessageId"));

        return params;
    }

    @Override
    public void onWebServiceCallBack(int action, Object data)
    {
        try
        {
            JSONArray objAry = (JSONArray) data;
            // A null or empty reply leaves the title, time and body as laid out, with no message
            // shown.
            if (objAry == null || objAry.length() <= 0)
                return;
            JSONObject obj = objAry.getJSONObject(0);
            switch (action)
            {
                case 0:
                    // The body is rendered as HTML text with a null base URL.
                    mContent.loadDataWithBaseURL(null, obj.getString("MessageContent"), "text/html", "UTF-8", null);

                    ((TextView) findViewById(R.id.txt_title)).setText(obj.getString("MessageTitle"));

                    ((TextView) findViewById(R.id.txt_time)).setText(obj.getString("CreateTime"));
                    break;
            }
        }
        catch (Exception e)
        {
            showSysErr(e);
        }
    }

    private void search(int action)
    {
        // The action number is passed through unchanged, so the callback receives the same value.
        mWebService.call(action, "GetMessageDetial", makeSearchParams());
    }

    @Override
    public void onClick(View v)
    {
        // Only btn_return is registered with this listener, so every click goes back.
        backward();
    }
}
