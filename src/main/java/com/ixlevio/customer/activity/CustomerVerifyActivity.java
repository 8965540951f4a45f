/*
 * Shows a customer's ID-card number, real name and front and back ID pictures, prefilled from JSON
 * in the RealIdentityData intent extra, and submits them to the UserManage service. The two
 * pictures are kept as Base64 strings in mFront and mBack. These are set either when an image view
 * reports a loaded bitmap through onImageLoaded or when a SelectModeFragment hands back a new
 * bitmap through onSelectModeDismiss. Saving is refused until both strings and both text fields
 * are non-empty, and the service callback shows a toast and moves on to CustomerMineActivity.
 */
package com.ixlevio.customer.activity;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.fragment.SelectModeFragment;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomerVerifyActivity extends BaseActivity implements SelectModeFragment.IOnSelectModeDismissListner
{
    /**
     * Created once in onCreate and used only for the SubmitRealIdentity call.
     */
    private WebService mWebService;

    /**
     * Base64 text of the front picture; it stays null until an image for iv_front is loaded or
     * picked, and saving is blocked while it is null or empty.
     */
    private String mFront;

    /**
     * Base64 text of the back picture, filled and checked the same way as mFront.
     */
    private String mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify);

        mWebService = new WebService(this, "UserManage");

        findViewById(R.id.btn_return).setOnClickListener(this);

        findViewById(R.id.btn_save).setOnClickListener(this);

        findViewById(R.id.ll_front).setOnClickListener(this);

        findViewById(R.id.ll_back).setOnClickListener(this);

        try
        {
            // org.json getString throws when a key is missing, so a parse failure or an absent key
            // skips the remaining lines, leaving only the fields set so far.
            JSONObject objRealIdentityData = new JSONObject(getIntent().getStringExtra("RealIdentityData"));

            ((EditText) findViewById(R.id.edt_id_card)).setText(objRealIdentityData.getString("IDCard"));

            ((EditText) findViewById(R.id.edt_real_name)).setText(objRealIdentityData.getString("RealName"));

            // The image view is made visible and its placeholder text hidden as soon as the URL is
            // handed over, without waiting for the picture.
            setImageFromUrl(objRealIdentityData.getString("IDFrontPic"), R.id.iv_front);

            findViewById(R.id.iv_front).setVisibility(View.VISIBLE);

            findViewById(R.id.txt_front).setVisibility(View.GONE);

            setImageFromUrl(objRealIdentityData.getString("IDBackPic"), R.id.iv_back);

            findViewById(R.id.iv_back).setVisibility(View.VISIBLE);

            findViewById(R.id.txt_back).setVisibility(View.GONE);

            // A RealNameAuthe of "1" hides and disables the save button, so an identity already
            // marked as verified cannot be submitted again from this screen.
            if ("1".equals(objRealIdentityData.getString("RealNameAuthe")))
            {
                ((TextView) findViewById(R.id.btn_save)).setVisibility(View.INVISIBLE);

                ((TextView) findViewById(R.id.btn_save)).setEnabled(false);
            }
        }
        catch (Exception e)
        {
            showSysErr(e);
        }
    }

    @Override
    protected void onImageLoaded(ImageView iv, Bitmap bmp)
    {
        // Encoding here lets prefilled pictures satisfy the save check without the user picking
        // them again; bitmaps for any other view id are ignored.
        switch (iv.getId())
        {
            case R.id.iv_front:
                mFront = Base64.encodeToString(StringUtils.bitmap2Bytes(bmp), Base64.DEFAULT);
                break;
            case R.id.iv_back:
                mBack = Base64.encodeToString(StringUtils.bitmap2Bytes(bmp), Base64.DEFAULT);
                break;
        }
    }

    @Override
    public void onWebServiceCallBack(int action, Object data)
    {
        // Neither action nor data is read, so any callback from this service is treated as a
        // completed submission.
        showToast("实名认证成功！");

        forward(CustomerMineActivity.class);
    }

    @Override
    public void onSelectModeDismiss(Bitmap bmp, int flag)
    {
        // The flag is the second constructor argument given in onClick, 0 for ll_front and 1 for
        // ll_back; any other value changes nothing.
        switch (flag)
        {
            case 0:
                ((ImageView) findViewById(R.id.iv_front)).setImageBitmap(bmp);

                findViewById(R.id.iv_front).setVisibility(View.VISIBLE);

                findViewById(R.id.txt_front).setVisibility(View.GONE);

                mFront = Base64.encodeToString(StringUtils.bitmap2Bytes(bmp), Base64.DEFAULT);
                break;
            case 1:
                ((ImageView) findViewById(R.id.iv_back)).setImageBitmap(bmp);

                findViewById(R.id.iv_back).setVisibility(View.VISIBLE);

                findViewById(R.id.txt_back).setVisibility(View.GONE);

                mBack = Base64.encodeToString(StringUtils.bitmap2Bytes(bmp), Base64.DEFAULT);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        SelectModeFragment dialog;

        switch (v.getId())
        {
            case R.id.btn_return:
                backward();
                break;
            case R.id.btn_save:
                // All four values are checked with StringUtils.isNull before any request is built;
                // one empty value shows a toast and sends nothing.
                if (StringUtils.isNull(((EditText) findViewById(R.id.edt_id_card)).getText().toString())
                        || StringUtils.isNull(((EditText) findViewById(R.id.edt_real_name)).getText().toString())
                        || StringUtils.isNull(mFront) || StringUtils.isNull(mBack))
                {
                    showToast("请填写完整的实名信息。");

                    return;
                }

                Map<String, String> params = new HashMap<String, String>();

                params.put("strUserId", getLoginUserId());

                params.put("strIDCard", ((EditText) findViewById(R.id.edt_id_card)).getText().toString());

                params.put("strRealName", ((EditText) findViewById(R.id.edt_real_name)).getText().toString());

                params.put("strIDBackPic", mBack);

                params.put("strIDFrontPic", mFront);

                params.put("strLoginfo", getLogInfo("实名认证"));

                // Action 0 is the only call this activity makes, which is why the callback does
                // not branch on it.
                mWebService.call(0, "SubmitRealIdentity", params);
                break;
            case R.id.ll_front:
                // Both dialogs share the fragment tag "dialog" and differ only in the flag and the
                // prefix string.
                dialog = new SelectModeFragment(getLoginPhone(), 0, "IdFront_", this);

                dialog.setStyle(DialogFragment.STYLE_NO_TITLE,0);

                dialog.show(getFragmentManager(), "dialog");
                break;
            case R.id.ll_back:
                dialog = new SelectModeFragment(getLoginPhone(), 1, "IdBack_", this);

                dialog.setStyle(DialogFragment.STYLE_NO_TITLE,0);

                dialog.show(getFragmentManager(), "dialog");
                break;
        }
    }
}
