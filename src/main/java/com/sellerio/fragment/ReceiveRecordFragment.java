/*
 * Shows the receive records for a box in a paged list with pull-to-refresh. onCreateView inflates
 * the view once and initView starts loading page 1. Pull-to-refresh goes back to page 1, and
 * stopping a scroll with the last row in view moves pageNum on by one and loads the next page.
 * Each load cancels requests tagged with this fragment and posts the stored phone, token and box
 * id with pageNum. setData then replaces the list for page 1 or appends to it otherwise. The swipe
 * indicator also works as a busy flag: paging stays blocked until a response turns it off.
 */
package com.sellerio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.SelleRioApp;
import com.sellerio.R;
import com.sellerio.adapter.ReceiveRecordListAdapter;
import com.sellerio.entity.Receive;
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

public class ReceiveRecordFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * Set from getActivity() each time the view is created; used to read stored credentials, show
     * toasts and build the adapter.
     */
    private Context context;

    /**
     * Inflated once and kept, so a recreated view returns the same list, adapter and page state
     * without a new query.
     */
    private View rootView;
    private SwipeRefreshLayout mSwipeRefresh;
    private ListView mListView;

    /**
     * Page last requested, starting at 1 and sent as pageStart; setData clears the list only when
     * it is 1.
     */
    private int pageNum = 1;
    /**
     * True when the last adapter row is on screen, recomputed on every onScroll call.
     */
    private boolean isPageDiv;

    private boolean isFirst = true;

    private ReceiveRecordListAdapter mAdapter;
    private List<Receive> mData = new ArrayList<Receive>();
    private ViewStub viewStubEmpty;

    private Gson gson = new Gson();
    /**
     * Most recent request; once it is non-null, each new query first cancels anything still queued
     * under this fragment's tag.
     */
    private SelleRioRequest receiveRecordListRequest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        if (rootView == null) {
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

        // Rows fade in from transparent over 500 ms, and each row starts 0.3 of that duration (150
        // ms) after the one before.
        AnimationSet set = new AnimationSet(false);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.3f);
        mListView.setLayoutAnimation(controller);

        pageNum = 1;
        queryReceiveRecordList();
    }

    @Override
    public void onRefresh() {
        pageNum = 1;
        queryReceiveRecordList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every stop with the last row visible advances the page and queries again, unless a load
        // is still pending. This includes a list short enough to fit on screen.
        if (isPageDiv && scrollState == SCROLL_STATE_IDLE && !mSwipeRefresh.isRefreshing()) {
            pageNum++;
            queryReceiveRecordList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, 10 rows visible from row 10 of 20 gives 10 + 10 == 20, so the list is at
        // its end; an empty list gives 0 + 0 == 0, which is also true.
        isPageDiv = firstVisibleItem + visibleItemCount == totalItemCount;

        // Pull-to-refresh is enabled only at the very top, so a downward swipe in mid-list scrolls
        // instead of refreshing; a missing child, as in an empty list, counts as the top.
        View firstView = view.getChildAt(firstVisibleItem);
        if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
            mSwipeRefresh.setEnabled(true);
        } else {
            mSwipeRefresh.setEnabled(false);
        }
    }

    private void queryReceiveRecordList() {
        if (receiveRecordListRequest != null) {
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
        receiveRecordListRequest = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/box/getReceiveRecords.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object o) {
                JSONObject jsonObject = (JSONObject) o;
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
        receiveRecordListRequest.setTag(this);
        // 将请求加入全局队列中
        VolleyUtil.getRequestQueue().add(receiveRecordListRequest);
    }

    private void setData(JSONObject jsonObject) {
        try {
            // The TypeToken keeps the Receive element type at runtime so Gson can build the list.
            Type type = new TypeToken<LinkedList<Receive>>() {
            }.getType();
            // getString throws JSONException when recordList is absent, before mData is touched,
            // so the rows already shown stay as they were.
            LinkedList<Receive> newData = gson.fromJson(jsonObject.getString("recordList"), type);
            if (pageNum == 1) {
                mData.clear();
            }
            mData.addAll(newData);
            // The adapter is built once, around mData, and later pages only notify it; the empty
            // view is attached at the same time, so it can appear only after the first successful
            // load.
            if (isFirst) {
                mAdapter = new ReceiveRecordListAdapter(context, mData);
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
        // Reports the page's resume, and below its pause, to the analytics SDK.
        MobclickAgent.onResume(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests still tagged with this fragment, so their callbacks do not reach its
        // views after destruction.
        VolleyUtil.getRequestQueue().cancelAll(this);
        // Hands the fragment to LeakCanary, which reports it if it stays reachable after being
        // destroyed.
        RefWatcher refWatcher = SelleRioApp.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }
}
