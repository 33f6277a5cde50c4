/*
 * Shows one of two server lists in a single ListView, chosen by the int extra under "page_type":
 * guarantee types by default, or how-to-use entries for any other value. initTitle and initView
 * both branch on that value to set the title and start the matching GET request. Each response is
 * parsed with Gson into a backing list, which is bound to an adapter with an item-click listener
 * that opens the tapped row's detail: FaultDescriptionActivity with the guarantee type, or
 * H5Activity with the entry's URL. Both requests are tagged with the activity and cancelled in
 * onDestroy.
 */
package com.sellerio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.adapter.GuaranteeListAdapter;
import com.sellerio.adapter.GuideListAdapter;
import com.sellerio.entity.GuaranteeType;
import com.sellerio.entity.UseCase;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.SelleRioRequest.SelleRioListener;
import com.sellerio.request.VolleyUtil;
import com.umeng.analytics.MobclickAgent;
import com.youzan.h5.H5Activity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GuaranteeActivity extends BaseActivity {
	
	public static final int GUARANTEE = 10;
	public static final int HOW_TO_USE = 11;
	/**
	 * Extra key read in onCreate; a missing extra falls back to GUARANTEE.
	 */
	public final String PAGE_TYPE = "page_type";
	private Context mContext;
	/**
	 * GUARANTEE selects the guarantee list; any other value selects the how-to-use list.
	 */
	private int type;
	private ListView mListView;
	/**
	 * Names shown by the how-to-use adapter, in the same order as the parsed records.
	 */
	private List<String> mData = new ArrayList<String>();
	private List<GuaranteeType> typeList = new ArrayList<GuaranteeType>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guarantee);
		mContext = this;
		mListView = (ListView) findViewById(R.id.list_guide);
		type = getIntent().getIntExtra(PAGE_TYPE, GUARANTEE);
		initTitle();
		initView();
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if(type == GUARANTEE){
			title.setText(R.string.guarantee);
		} else  {
			title.setText(R.string.how_to_use);
		}
	}

	private void initView() {
		if(type == GUARANTEE){
			getGuaranteeList();
		} else{
			getHowToUseList();
		}
	}

	/**
	 * Fetches the guarantee types; the response body is itself the JSON array of GuaranteeType.
	 */
	private void getGuaranteeList() {
		SelleRioRequest selleRioRequest = new SelleRioRequest(Method.GET,
				false, VolleyUtil.basicURL
						+ "/homebox/guarantee/getGuaranteeType.app", null,
				new SelleRioListener() {
					@Override
					public void onSuccess(Object data) {

						Type listType = new TypeToken<LinkedList<GuaranteeType>>() {
						}.getType();
						Gson gson = new Gson();
						LinkedList<GuaranteeType> records = gson.fromJson(
								data.toString(), listType);
						// Clearing before adding keeps typeList equal to this response alone, so a
						// row position indexes the same entry that the adapter shows.
						typeList.clear();
						typeList.addAll(records);
						GuaranteeListAdapter mAdapter = new GuaranteeListAdapter(
								GuaranteeActivity.this, typeList);
						mListView.setAdapter(mAdapter);
						mListView
								.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										Intent intent = new Intent(
												GuaranteeActivity.this,
												FaultDescriptionActivity.class);
										// The tapped position indexes typeList, the list the
										// adapter was built from; that entry's guarantee type goes
										// to FaultDescriptionActivity as "type".
										intent.putExtra(
												"type",
												typeList.get(position)
														.getGuaranteeType());
										startActivity(intent);
									}
								});
					}

					@Override
					public void onError(String message) {
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(String message) {
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}
				});
		selleRioRequest.setTag(this);
		VolleyUtil.getRequestQueue().add(selleRioRequest);

	}
	
	/**
	 * 获取使用说明列表
	 */
	private void getHowToUseList() {
		SelleRioRequest selleRioRequest = new SelleRioRequest(Method.GET,
				false, VolleyUtil.basicURL
						+ "/homebox/box/getHowToUse.app", null,
				new SelleRioListener() {
					@Override
					public void onSuccess(Object data) {

						Type listType = new TypeToken<LinkedList<UseCase>>() {
						}.getType();
						Gson gson = new Gson();
						// Final so that the click listener below can read each entry's URL by row
						// position.
						final LinkedList<UseCase> records = gson.fromJson(
								data.toString(), listType);
						mData.clear();
						// Names are added in record order, so row i of the list shows
						// records.get(i).
						for(UseCase x : records){
							mData.add(x.getName());
						}
						GuideListAdapter mAdapter = new GuideListAdapter(
								GuaranteeActivity.this, mData);
						mListView.setAdapter(mAdapter);
						mListView.setOnItemClickListener(new OnItemClickListener() {
							
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
								Intent intent = new Intent(GuaranteeActivity.this, H5Activity.class);
								intent.putExtra("url", records.get(position).getUrl());
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						});
					}

					@Override
					public void onError(String message) {
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(String message) {
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}
				});
		selleRioRequest.setTag(this);
		VolleyUtil.getRequestQueue().add(selleRioRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any list request still queued under this activity's tag, so that no response is
		// delivered after the screen is gone.
		VolleyUtil.getRequestQueue().cancelAll(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
