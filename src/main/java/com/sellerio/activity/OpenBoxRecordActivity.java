/*
 * Shows the current box's open records in a sticky-header list, fetched from the server a page of
 * 20 at a time. onCreate wires the views, and initView asks for page 1. Pull-to-refresh resets to
 * page 1, and stopping a scroll at the list's end asks for the next page. Every fetch goes through
 * queryBoxRecordList. Its success path, setData, either replaces the list (page 1) or appends to
 * it, while the error paths roll pageNum back. pageNum, mData and the refresh spinner are state
 * shared by these callbacks.
 */
package com.sellerio.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.adapter.OpenBoxRecordListAdapter;
import com.sellerio.entity.BoxRecord;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OpenBoxRecordActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener
{
	/**
	 * Sent as pageSize; pageNum is sent as pageStart, counting from 1.
	 */
	private static final int PAGE_SIZE = 20;

	private Context context;

	private SwipeRefreshLayout mSwipeRefresh;
	private OpenBoxRecordListAdapter mAdapter;
	private StickyListHeadersListView mListView;
	private ViewStub viewStubEmpty;

	private SelleRioRequest boxRecordListRequest;

	/**
	 * Page of the latest request; setData reads it when the reply arrives to choose between
	 * clearing and appending.
	 */
	private int pageNum = 1;
	/**
	 * True while the last row is visible; set by onScroll and read by onScrollStateChanged.
	 */
	private boolean isPageDiv;
	/**
	 * No adapter exists until the first reply; setData builds it once and afterwards only notifies
	 * it.
	 */
	private boolean isFirst = true;
	/**
	 * Handed to the adapter, so it is changed in place with clear and addAll rather than replaced.
	 */
	private List<BoxRecord> mData = new ArrayList<>();

	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_box);

		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_open_record);
		mListView = (StickyListHeadersListView) findViewById(R.id.list_open_record);
		viewStubEmpty = (ViewStub) findViewById(R.id.viewstub_empty_open);
		context = this;

		initTitle();
		initView();
	}

	private void initTitle()
	{
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);

		title.setText(getResources().getString(R.string.open_box_record));

		left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OpenBoxRecordActivity.this.finish();
			}
		});
	}

	private void initView()
	{
		mSwipeRefresh.setColorSchemeResources(R.color.cadetblue, R.color.red, R.color.green, R.color.yellow);
		mSwipeRefresh.setOnRefreshListener(this);
		
		mListView.setOnScrollListener(this);

		// Each row fades in over 500 ms, with the next row starting 0.3 of that duration (150 ms)
		// later.
		AnimationSet set = new AnimationSet(false);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.3f);
		mListView.setLayoutAnimation(controller);

		pageNum = 1;
		queryBoxRecordList();
	}

	@Override
	public void onRefresh()
	{
		pageNum = 1;
		queryBoxRecordList();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// load the next page once scrolling stops at the end of the list, unless a load is pending
		if (isPageDiv && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !mSwipeRefresh.isRefreshing())
		{
			pageNum++;
			queryBoxRecordList();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The last row counts as visible when first plus visible reaches total; for example, a
		// short list of five rows gives 0 + 5 == 5 and an empty list gives 0 + 0 == 0, so both
		// count as being at the end.
		isPageDiv = firstVisibleItem + visibleItemCount == totalItemCount;

		View firstView = view.getChildAt(firstVisibleItem);
		// Pull-to-refresh is enabled only while the list sits at its very top, so a downward drag
		// mid-list scrolls instead of reloading page 1.
		if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0))
			mSwipeRefresh.setEnabled(true);
		else
			mSwipeRefresh.setEnabled(false);
	}

	private void queryBoxRecordList()
	{
		// Cancels every request tagged with this activity, so only the newest page request can
		// reach the listener.
		if (boxRecordListRequest != null)
			VolleyUtil.getRequestQueue().cancelAll(this);
		
		// The spinner doubles as a busy flag: onScrollStateChanged won't page while it shows, and
		// the reply paths turn it off.
		mSwipeRefresh.setRefreshing(true);
		Map<String, String> params = new HashMap<>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		params.put("pageStart", String.valueOf(pageNum));
		params.put("pageSize", String.valueOf(PAGE_SIZE));

		boxRecordListRequest = new SelleRioRequest(Method.GET, false, VolleyUtil.basicURL + "/homebox/box/getBoxRecords.app",
				params, new SelleRioRequest.SelleRioListener()
				{
					@Override
					public void onSuccess(Object response)
					{
						JSONObject jsonObject = (JSONObject) response;
						setData(jsonObject);
					}

					@Override
					public void onError(String message)
					{
						// A next page that didn't come is asked for again on the next scroll to the end.
						if (pageNum > 1)
							pageNum--;
						mSwipeRefresh.setRefreshing(false);
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(String message)
					{
						if (pageNum > 1)
							pageNum--;
						mSwipeRefresh.setRefreshing(false);
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						// An invalid token is also passed to App.tokenFailed after the toast.
						if (message.equals(getResources().getString(R.string.token_invalid)))
							App.tokenFailed(context);
					}
				});
		// The tag is what cancelAll in queryBoxRecordList and onDestroy matches on.
		boxRecordListRequest.setTag(this);
		VolleyUtil.getRequestQueue().add(boxRecordListRequest);
	}

	private void setData(JSONObject jsonObject)
	{
		try
		{
			// The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
			// build BoxRecord objects.
			Type type = new TypeToken<LinkedList<BoxRecord>>()
			{
			}.getType();
			LinkedList<BoxRecord> newData = gson.fromJson(jsonObject.getString("boxRecordList"), type);

			// Page 1 replaces the list, whether on first load or on refresh; later pages append,
			// so page 3 adds up to 20 rows after the first 40.
			if (pageNum == 1)
				mData.clear();
			mData.addAll(newData);

			if (isFirst)
			{
				mAdapter = new OpenBoxRecordListAdapter(context, mData);
				mListView.setAdapter(mAdapter);
				// The stub stands in for the list while mData is empty.
				mListView.setEmptyView(viewStubEmpty);
				isFirst = false;
			}
			else
				mAdapter.notifyDataSetChanged();

			mSwipeRefresh.setRefreshing(false);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Umeng analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(context);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(context);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancels any page request still tagged with this activity once it is destroyed.
		VolleyUtil.getRequestQueue().cancelAll(this);
	}
}
