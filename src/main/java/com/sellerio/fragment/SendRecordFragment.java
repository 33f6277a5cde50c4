/*
 * Shows the send records for a box in a paged list with pull-to-refresh; tapping a row opens
 * OrderActivity for that record. onCreateView inflates the view once and initView starts loading
 * page 1. Pull-to-refresh, every onResume and the adapter's ListRefresh callback all return to
 * page 1. Stopping a scroll with the last row in view moves pageNum on and loads the next page.
 * Each load cancels requests tagged with this fragment, posts the stored phone, token and box id
 * with pageNum, and hands the JSON to setData. setData replaces the rows for page 1 and appends
 * them otherwise. The swipe indicator blocks paging until a response turns it off.
 */
package com.sellerio.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.SelleRioApp;
import com.sellerio.R;
import com.sellerio.activity.OrderActivity;
import com.sellerio.adapter.SendRecordListAdapter;
import com.sellerio.entity.Record;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRecordFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * Set from getActivity() on each onCreateView; used for stored credentials, toasts, the
     * adapter and the OrderActivity intent.
     */
    private Context context;

    /**
     * Inflated once and kept, so a recreated view gets back the same list and page state.
     */
    private View rootView;
    private SwipeRefreshLayout mSwipeRefresh;
    private ListView mListView;

    /**
     * Page last requested, starting at 1 and sent as pageStart; only page 1 clears mData in
     * setData.
     */
    private int pageNum = 1;
    /**
     * True when the last adapter row is on screen, recomputed on every onScroll call.
     */
    private boolean isPageDiv;

    /**
     * True until the first successful response builds the adapter and wires its refresh callback.
     */
    private boolean isFirst = true;

    private SendRecordListAdapter mAdapter;
    /**
     * Rows of every page loaded so far, in order; ClickItem reads a record from here by list
     * position.
     */
    private List<Record> mData = new ArrayList<Record>();
    private ViewStub viewStubEmpty;

    private Gson gson = new Gson();
    /**
     * Most recent request; once it is non-null, each new query first cancels anything queued under
     * this fragment's tag.
     */
    private SelleRioRequest sendRecordListRequest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        if (rootView == null) {
            // Uses the same layout and view ids as ReceiveRecordFragment.
            rootView = inflater.inflate(R.layout.fragment_receive_record, container, false);
            mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_receive_record);
            mListView = (ListView) rootView.findViewById(R.id.list_receive_record);
            viewStubEmpty = (ViewStub) rootView.findViewById(R.id.viewstub_empty);
            initView();
        }
        return rootView;
    }

    private void initView() {
        mSwipeRefresh.setColorSchemeResources(R.color.cadetblue, R.color.red, R.color.green, R.color.yellow);
        mSwipeRefresh.setOnRefreshListener(this);
        mListView.setOnScrollListener(this);

        // Rows fade in over 500 ms, and each row starts 0.3 of that duration (150 ms) after the
        // previous one.
        AnimationSet set = new AnimationSet(false);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.3f);
        mListView.setLayoutAnimation(controller);
        mListView.setOnItemClickListener(new ClickItem());

        pageNum = 1;
        queryOrderListData();
    }

    /**
     * Opens the order screen for the tapped record, passing its expressId and state; the list
     * position is used directly as an index into mData.
     */
    protected class ClickItem implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(context, OrderActivity.class);
            intent.putExtra("expressId", mData.get(position).getExpressId());
            intent.putExtra("state", mData.get(position).getState());
            // With SINGLE_TOP, an OrderActivity already on top of the task receives the intent
            // instead of a second one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        pageNum = 1;
        queryOrderListData();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every stop with the last row visible advances the page and queries again, unless a load
        // is still pending. This includes a list short enough to fit on screen.
        if (isPageDiv && scrollState == SCROLL_STATE_IDLE && !mSwipeRefresh.isRefreshing()) {
            pageNum++;
            queryOrderListData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, 8 rows visible from row 12 of 20 gives 12 + 8 == 20, so the list is at its
        // end; an empty list also gives true.
        isPageDiv = firstVisibleItem + visibleItemCount == totalItemCount;

        // Refresh by swiping is allowed only when the first row sits flush at the top; with no
        // child, as in an empty list, it stays allowed.
        View firstView = view.getChildAt(firstVisibleItem);
        if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
            mSwipeRefresh.setEnabled(true);
        } else {
            mSwipeRefresh.setEnabled(false);
        }
    }

    private void queryOrderListData() {
        if (sendRecordListRequest != null) {
            VolleyUtil.getRequestQueue().cancelAll(this);
        }
        // While this indicator is on, onScrollStateChanged will not start another page.
        mSwipeRefresh.setRefreshing(true);
        // 请求参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(context).getUser());
        params.put("token", IOUtil.getInstance(context).getToken());
        params.put("boxId", IOUtil.getInstance(context).getBox());
        params.put("pageStart", String.valueOf(pageNum));
        sendRecordListRequest = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/box/getSendRecords.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object o) {
                JSONObject jsonObject = (JSONObject) o;
                Log.i("qqq", "send RecordFragment ======" + o);
                setData(jsonObject);
            }

            @Override
            public void onError(String msg) {
                // A next page that didn't come is asked for again on the next scroll to the end.
                if (pageNum > 1) pageNum--;
                mSwipeRefresh.setRefreshing(false);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String msg) {
                if (pageNum > 1) pageNum--;
                mSwipeRefresh.setRefreshing(false);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                // A failure whose message equals the token_invalid string is also passed to
                // App.tokenFailed.
                if (msg.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(context);
                }
            }
        });
        // The tag lets cancelAll(this), here and in onDestroy, drop only this fragment's requests.
        sendRecordListRequest.setTag(this);
        // 将请求加入全局队列中
        VolleyUtil.getRequestQueue().add(sendRecordListRequest);
    }

    private void setData(JSONObject jsonObject) {
        try {
            // The TypeToken keeps the Record element type at runtime so Gson can build the list.
            Type type = new TypeToken<LinkedList<Record>>() {
            }.getType();
            // If recordList is absent, getString throws before mData is cleared, so the rows
            // already shown stay as they were.
            LinkedList<Record> newData = gson.fromJson(jsonObject.getString("recordList"), type);
            if (pageNum == 1) {
                mData.clear();
            }
            mData.addAll(newData);
            // The adapter is created only once, around mData; later pages just notify it, and the
            // empty view is attached with it after the first load.
            if (isFirst) {
                mAdapter = new SendRecordListAdapter(context, mData);
                // Lets the adapter ask for a reload from page 1 through this fragment's onRefresh.
                mAdapter.setListRefresh(new SendRecordListAdapter.ListRefresh() {
                    @Override
                    public void onRefreshList() {
                        onRefresh();
                    }
                });
                mListView.setAdapter(mAdapter);
                mListView.setEmptyView(viewStubEmpty);
                isFirst = false;
            } else {
                mAdapter.notifyDataSetChanged();
            }
            mSwipeRefresh.setRefreshing(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        // Reloads page 1 on every resume. On first display this follows the query from initView,
        // which the new query cancels because sendRecordListRequest is already set.
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests still tagged with this fragment, so no callback touches its views after
        // destruction.
        VolleyUtil.getRequestQueue().cancelAll(this);
        // Hands the fragment to LeakCanary, which reports it if it stays reachable after being
        // destroyed.
        RefWatcher refWatcher = SelleRioApp.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }
}
