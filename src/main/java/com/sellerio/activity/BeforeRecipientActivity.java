/*
 * Lists the user's earlier consignees fetched from getConsignees.app and returns the tapped one to
 * the calling screen as an activity result. A fetch runs each time the screen resumes, and
 * pull-to-refresh runs it again unless edit mode is on. mData is the one list shared by the
 * adapter, the item click handler and the edit toggle. The adapter is created on the first
 * successful response and is only notified after that. edit_flag controls whether items can be
 * picked and whether refresh is enabled, and it switches each Consignee's delete and edit buttons.
 */
package com.sellerio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.adapter.BeforeRecipientListAdapter;
import com.sellerio.entity.Consignee;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BeforeRecipientActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = "BeforeRecipientActivity";
    /**
     * Holds the most recent list request; when it is non-null an earlier fetch may still be
     * pending, so a new fetch cancels by tag first.
     */
    private SelleRioRequest beforeReceiptionListRequest;

    private BeforeRecipientListAdapter mAdapter;
    private ListView mListView;
    private TextView title_right;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean edit_flag = false;
    private Gson gson = new Gson();
    /**
     * True until the first successful response has created the adapter; after that the adapter is
     * only notified.
     */
    private boolean isFirst = true;
    /**
     * Backing list for the adapter; it is cleared and refilled in place, so the adapter keeps the
     * same reference.
     */
    private List<Consignee> mData = new ArrayList<Consignee>();
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_before_receipient);
        mContext = this;

        initTitle();
        initView();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        ImageView right = (ImageView) findViewById(R.id.iv_title_function);
        title_right = (TextView) findViewById(R.id.tv_title_function);

        title.setText(getResources().getString(R.string.before_recipient));

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeforeRecipientActivity.this.finish();
            }
        });

        right.setVisibility(View.GONE);
        title_right.setVisibility(View.VISIBLE);
        title_right.setText(getResources().getString(R.string.edit));
        title_right.setTextColor(getResources().getColor(R.color.dark_black));

        title_right.setOnClickListener(new ClickEdit());
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview_before_receiption);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_before_receiption);

        // Rows fade in over 500 ms, and the 0.3 delay makes each row start 0.3 × 500 = 150 ms
        // after the one before it.
        AnimationSet set = new AnimationSet(false);
        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        set.addAnimation(alphaAnimation);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.3f);
        mListView.setLayoutAnimation(controller);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.cadetblue, R.color.red, R.color.green, R.color.yellow);

        mListView.setOnItemClickListener(new ClickItem());
    }

    @Override
    public void onRefresh() {
        // Swipe refresh is turned off in edit mode, and this guard also keeps a refresh from
        // replacing mData while its items show their delete and edit buttons.
        if (!edit_flag) {
            queryReceiveRecordListData();
        }
    }

    private void queryReceiveRecordListData() {
        if (beforeReceiptionListRequest != null) {
            // Cancels every request tagged TAG, so a slow earlier response cannot arrive after the
            // new one and overwrite it.
            VolleyUtil.getRequestQueue().cancelAll(TAG);
        }

        // Posted to the view's queue rather than called directly, so the indicator is turned on
        // after any pending layout, which matters for the call from onResume on first show.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());

        beforeReceiptionListRequest = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/getConsignees.app",
                params, new SelleRioRequest.SelleRioListener() {

            @Override
            public void onSuccess(Object data) {
                JSONObject jsonObject = (JSONObject) data;
                // A TypeToken is needed because the generic element type of LinkedList<Consignee>
                // is erased at runtime and Gson would not know it otherwise.
                Type listType = new TypeToken<LinkedList<Consignee>>() {
                }.getType();

                try {
                    // Requires a "consigneeList" array; if the key is missing, JSONException is
                    // thrown before mData is cleared, leaving the old list shown and the spinner
                    // stopped.
                    LinkedList<Consignee> consignees = gson.fromJson(jsonObject.getString("consigneeList"), listType);
                    // Cleared and refilled rather than reassigned, because the adapter and the
                    // click handlers all read this same list object.
                    mData.clear();
                    mData.addAll(consignees);
                    if (isFirst) {
                        mAdapter = new BeforeRecipientListAdapter(mContext, mData);
                        mListView.setAdapter(mAdapter);
                        isFirst = false;
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }

                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onError(String errInfo) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getApplicationContext(), errInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String errInfo) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(getApplicationContext(), errInfo, Toast.LENGTH_SHORT).show();

                // Only the token-invalid message leads to App.tokenFailed; other failures just
                // stop the spinner and show a toast.
                if (errInfo.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(BeforeRecipientActivity.this);
                }
            }
        });

        beforeReceiptionListRequest.setTag(TAG);
        VolleyUtil.getRequestQueue().add(beforeReceiptionListRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads on every resume, including the first, so the list reflects any changes made on
        // screens opened from here.
        queryReceiveRecordListData();
        // Leaves edit mode when the screen resumes, resetting the title text and each item's
        // buttons and turning swipe refresh back on.
        if (edit_flag) {
            title_right.setText("编辑");
            edit_flag = false;
            for (Consignee consignee : mData) {
                consignee.setShowDeleteBtn(false);
                consignee.setShowEditBtn(false);
            }
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VolleyUtil.getRequestQueue().cancelAll(TAG);
    }

    /**
     * Ignores taps in edit mode; otherwise copies the tapped consignee's name, phone, province,
     * city, district and detail into result extras, with type "not_create", and finishes with
     * RESULT_OK.
     */
    protected class ClickItem implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (!edit_flag) {
                Intent intent = new Intent();
                intent.putExtra("recipient", mData.get(position).getReceiverName());
                intent.putExtra("tel", mData.get(position).getReceiverPhone());
                intent.putExtra("province", mData.get(position).getProvince());
                intent.putExtra("city", mData.get(position).getCity());
                intent.putExtra("district", mData.get(position).getDistrict());
                intent.putExtra("street", mData.get(position).getDetail());
                intent.putExtra("type", "not_create");

                BeforeRecipientActivity.this.setResult(Activity.RESULT_OK, intent);
                BeforeRecipientActivity.this.finish();
            }
        }
    }

    /**
     * Toggles edit mode: the title button reads "完成" while editing and "编辑" otherwise. Entering
     * edit mode shows each item's delete and edit buttons and turns off swipe refresh; leaving it
     * reverses both.
     */
    protected class ClickEdit implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (!edit_flag) {
                title_right.setText("完成");
                edit_flag = true;
                for (Consignee consignee : mData) {
                    consignee.setShowDeleteBtn(true);
                    consignee.setShowEditBtn(true);
                }
                // Before the first list arrives there is no adapter, and nothing to show yet.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(false);
            } else {
                title_right.setText("编辑");
                edit_flag = false;
                for (Consignee consignee : mData) {
                    consignee.setShowDeleteBtn(false);
                    consignee.setShowEditBtn(false);
                }
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setEnabled(true);
            }
        }
    }
}
