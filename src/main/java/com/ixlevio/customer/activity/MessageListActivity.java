/*
 * Lists the logged-in user's messages from the MessageManage service in a pull-to-refresh list.
 * Paging, deleting and marking a message read all go through action codes on web-service calls,
 * and onWebServiceCallBack decides what to do from the action and whether the reply array is
 * empty. Each row is a JSONObject in mMessageModellList with local "checked" and "editFlg" keys
 * added. The adapter reads that shared list directly, so replacing or appending to it and calling
 * notifyDataSetChanged is how the view is refreshed. mSelectedMsgId carries the tapped message
 * from a row click to the callback that opens MessageDetailActivity.
 */
package com.ixlevio.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevio.customer.R;
import com.ixlevio.customer.pullrefresh.PullToRefreshListView;
import com.ixlevio.customer.util.StringUtils;
import com.ixlevio.customer.webservice.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity
{
    private PullToRefreshListView mLvMessage;

    /**
     * Created only when an action 0 reply has data; later refreshes reuse it.
     */
    private MessageListAdapter mMessagesAdapter = null;

    /**
     * Shared row data read by the adapter on every draw and rewritten by the select-all box, the
     * edit toggle and each row checkbox.
     */
    private List<JSONObject> mMessageModellList = null;

    private WebService mWebService;

    /**
     * Edit state shared with every row through its editFlg key; it controls checkbox and
     * delete-bar visibility.
     */
    private boolean editMode = false;

    /**
     * Inclusive-looking start of the requested range, sent as strStartNumber; reset to 1 by
     * actions 0 and 3.
     */
    private int mStartNumber = 1;

    /**
     * End of the requested range, sent as strEndNumber; the next load-more range starts just after
     * it.
     */
    private int mEndNumber = 10;

    /**
     * Added to the new start to give the new end when loading more, so after 1 to 10 the next
     * range is 11 to 16.
     */
    private int mAddCount = 5;

    /**
     * Set by a row click and read when the status-update reply (action 4) comes back empty.
     */
    private String mSelectedMsgId;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_list);

        mWebService = new WebService(this, "MessageManage");

        findViewById(R.id.btn_return).setOnClickListener(this);

        findViewById(R.id.btn_delete).setOnClickListener(this);

        findViewById(R.id.btn_edit).setOnClickListener(this);

        mLvMessage = (PullToRefreshListView) findViewById(R.id.lst_messages);

        setRefreshListner(mLvMessage);

        CheckBox chkSelectAll = (CheckBox) findViewById(R.id.chk_select_all);

        chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try
                {
                    for (JSONObject obj : mMessageModellList)
                    {
                        // Every row's checked key is overwritten, and notifyDataSetChanged redraws
                        // the row checkboxes from it; a failure, such as the list not loaded yet,
                        // is reported through showSysErr.
                        obj.put("checked", isChecked);
                    }

                    mMessagesAdapter.notifyDataSetChanged();
                }
                catch (Exception e)
                {
                    showSysErr(e);
                }
            }
        });

        search(0);
    }

    @Override
    protected void endPositionEvent(int id)
    {
        // Triggered when the list end is reached; action 1 advances the range and appends the
        // result.
        search(1);
    }

    private Map<String, String> makeSearchParams()
    {
        Map<String, String> params = new HashMap<String, String>();

        params.put("strUserId", getLoginUserId());

        params.put("strStartNumber", String.valueOf(mStartNumber));

        params.put("strEndNumber", String.valueOf(mEndNumber));

        return params;
    }

    @Override
    public void onWebServiceCallBack(int action, Object data)
    {
        try
        {
            JSONArray objAry = (JSONArray) data;
            // Reply actions: 0 first page, 1 next range, 2 delete, 3 reload after delete, 4 status
            // update. Data-bearing replies are handled only for 0, 1 and 3.
            if (objAry != null && objAry.length() > 0)
            {
                JSONObject obj;
                List<JSONObject> lst = new ArrayList<JSONObject>();
                for (int i = 0; i < objAry.length(); i++)
                {
                    obj = objAry.getJSONObject(i);

                    // Server rows get local flags: unchecked, and editFlg copied from the current
                    // mode.
                    obj.put("checked", false);

                    // Rows follow the edit mode, so rows loaded while editing show checkboxes too.
                    obj.put("editFlg", editMode);

                    lst.add(obj);
                }

                switch (action)
                {
                    case 0:
                        mMessageModellList = lst;

                        // A fresh adapter is set on each action 0 reply with data; the previous
                        // list and adapter are dropped.
                        mMessagesAdapter = new MessageListAdapter(this);

                        mLvMessage.setAdapter(mMessagesAdapter);

                        break;
                    case 1:
                        if (lst != null && !lst.isEmpty())
                        {
                            mMessageModellList.addAll(lst);

                            mMessagesAdapter.notifyDataSetChanged();
                        }

                        // Only the data-bearing path closes the refresh indicator here.
                        mLvMessage.onRefreshComplete();
                        break;
                    case 3:
                        mMessageModellList = lst;

                        // The existing adapter already reads the mMessageModellList field, so
                        // swapping the list and notifying is enough to show the reloaded page.
                        mMessagesAdapter.notifyDataSetChanged();
                        break;
                }
            }
            else
            {
                // An empty reply drives follow-up steps: after a delete the first page is reloaded
                // with action 3; after a status update the detail screen opens; an empty reload
                // clears the list. Any other empty reply sets the load-more footer to status "2".
                if (action == 2)
                {
                    search(3);
                }
                else if (action == 4)
                {
                    Intent i = new Intent();

                    i.putExtra("MessageId", mSelectedMsgId);

                    forward(MessageDetailActivity.class, i);
                }
                else if (action == 3)
                {
                    mMessageModellList = new ArrayList<JSONObject>();

                    mMessagesAdapter.notifyDataSetChanged();
                }
                else
                {
                    setLoadMoreFooterStatus("2");
                }
            }
        }
        catch (Exception e)
        {
            showSysErr(e);
        }
    }

    private void search(int action)
    {
        switch (action)
        {
            case 0:
                mStartNumber = 1;

                mEndNumber = 10;
                break;
            case 1:
                // Example: after the range 1 to 10, start becomes 11 and end 11 + 5 = 16; a
                // further call gives 17 to 22.
                mStartNumber = mEndNumber + 1;

                mEndNumber = mStartNumber + mAddCount;
                break;
            case 3:
                // Action 3 resets to the first range like action 0, but its reply reuses the
                // adapter.
                mStartNumber = 1;

                mEndNumber = 10;
                break;
        }

        mWebService.call(action, "GetMessageInfo", makeSearchParams());
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            switch (v.getId())
            {
                case R.id.btn_return:
                    backward();

                    break;
                case R.id.btn_delete:
                    String msgIds = "";
                    JSONObject obj;
                    // Walking from the last row to the first, checked ids are joined in reverse
                    // list order; checked ids "7" at position 0 and "9" at position 2 become
                    // "9,7," and then "9,7" after the trailing comma is cut.
                    for (int i = mMessageModellList.size() - 1; i >= 0; i--)
                    {
                        obj = mMessageModellList.get(i);
                        if (obj.getBoolean("checked"))
                        {
                            msgIds += obj.getString("MessageId") + ",";
                        }
                    }

                    // The trailing comma is cut only when StringUtils.isNull says the string is
                    // not empty, so substring never runs on "".
                    msgIds = StringUtils.isNull(msgIds) ? msgIds : msgIds.substring(0, msgIds.length() - 1);

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("strMessageIds", msgIds);

                    params.put("strUserId", getLoginUserId());

                    params.put("strLoginfo", getLogInfo("消息中心"));

                    // A separate WebService instance is used with action 2 so its empty reply
                    // triggers the reload.
                    new WebService(this, "MessageManage").call(2, "DeleteMessageInfo", params);

                    break;
                case R.id.btn_edit:
                    // With no rows, edit mode is left unchanged.
                    if (mMessageModellList == null || mMessageModellList.isEmpty())
                        return;

                    editMode = !editMode;

                    for (JSONObject message : mMessageModellList)
                    {
                        // Existing rows are updated in place; rows loaded later take editMode in
                        // onWebServiceCallBack.
                        message.put("editFlg", editMode);
                    }

                    findViewById(R.id.ll_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);

                    ((TextView) findViewById(R.id.btn_edit)).setText(editMode ? R.string.cmm_btn_cancel
                            : R.string.cmm_btn_edit);

                    mMessagesAdapter.notifyDataSetChanged();

                    break;
            }
        }
        catch (Exception e)
        {
            showSysErr(e);
        }
    }

    /**
     * Draws rows straight from the activity's mMessageModellList.
     */
    class MessageListAdapter extends BaseAdapter
    {
        private final Context mContext;

        public MessageListAdapter(Context context)
        {
            mContext = context;
        }

        public int getCount()
        {
            return mMessageModellList.size();
        }

        public Object getItem(int position)
        {
            // Returns the position itself, not the row's JSONObject.
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                final JSONObject model = mMessageModellList.get(position);

                // A new row view is built on every call; convertView is only returned when
                // building fails.
                MessageListItem curView = new MessageListItem(mContext, model);

                curView.setMessage(model.getString("MessageTitle"));

                curView.setMessageStatus(model.getString("MessageStatus"));

                curView.setDate(model.getString("CreateTime"));

                curView.setEditFlg(model.getBoolean("editFlg"));

                CheckBox chkEdit = (CheckBox) curView.findViewById(R.id.chk_edit);

                chkEdit.setChecked(model.getBoolean("checked"));

                // Writing the box state back into the model keeps the selection across redraws and
                // lets the delete button find it.
                chkEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        try
                        {
                            model.put("checked", isChecked);
                        }
                        catch (JSONException e)
                        {
                            showSysErr(e);
                        }
                    }
                });

                // Row height is one seventh of the list's measured height; a 1400-pixel list gives
                // 200-pixel rows.
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        parent.getMeasuredHeight() / 7);

                curView.setLayoutParams(layoutParams);

                return curView;
            }
            catch (Exception e)
            {
                showSysErr(e);
            }

            return convertView;
        }
    }

    /**
     * One list row, inflated from item_message; its click either marks the message read first or
     * opens it directly.
     */
    class MessageListItem extends LinearLayout
    {
        public MessageListItem(Context context, final JSONObject model)
        {
            super(context);

            View.inflate(getContext(), R.layout.item_message, this);

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        mSelectedMsgId = model.getString("MessageId");

                        String strMsgStatus = model.getString("MessageStatus");

                        // Unless the status is "2", the message is first sent to
                        // UpdateMessageStatus with action 4. Its empty reply then opens the detail
                        // screen with mSelectedMsgId, so the id must be set before this call.
                        if (!"2".equals(strMsgStatus))
                        {
                            Map<String, String> params = new HashMap<String, String>();

                            params.put("strMessageIds", mSelectedMsgId);

                            params.put("strUserId", getLoginUserId());

                            params.put("strLoginfo", getLogInfo("消息列表"));

                            mWebService.call(4, "UpdateMessageStatus", params);
                        }
                        else
                        {
                            Intent i = new Intent();

                            i.putExtra("MessageId", mSelectedMsgId);

                            forward(MessageDetailActivity.class, i);
                        }
                    }
                    catch (Exception e)
                    {
                        showSysErr(e);
                    }
                }
            });
        }

        public void setMessage(String message)
        {
            ((TextView) findViewById(R.id.txt_msg)).setText(message);
        }

        public void setMessageStatus(String messageStatus)
        {
            // Status "2" leaves txt_go in its layout colour; any other status turns it red. Since
            // rows are rebuilt each time, no colour carries over.
            if (!"2".equals(messageStatus))
            {
                ((TextView) findViewById(R.id.txt_go)).setTextColor(getResources().getColor(R.color.txt_red));
            }
        }

        public void setDate(String date)
        {
            // A null or empty date leaves the layout's text in place.
            if (!(date == null || "".equals(date)))
                ((TextView) findViewById(R.id.txt_msg_date)).setText(date);
        }

        public void setEditFlg(boolean editFlg)
        {
            // Visibility follows the row's editFlg, which mirrors editMode.
            if (editFlg)
            {
                findViewById(R.id.chk_edit).setVisibility(View.VISIBLE);
            }
            else
            {
                findViewById(R.id.chk_edit).setVisibility(View.GONE);
            }
        }
    }
}
