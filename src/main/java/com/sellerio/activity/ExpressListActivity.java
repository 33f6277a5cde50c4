/*
 * Loads the courier companies near the user's box into a pull-to-refresh list, lets the user pick
 * one, and submits an express order for it. onCreate wires the title bar and submit controls,
 * reads the order details from the launching intent, then calls getNearbyCompanys; pulling to
 * refresh calls it again. ClickItem keeps one picked row in select_position and shows the submit
 * bar, and ClickSubmit throttles taps, checks the agreement toggle, shows a loading dialog and
 * calls saveExpress. For the "create" type a successful save is chained into addConsignee before
 * OrderCreatedActivity opens. Every request is tagged with the activity so onDestroy can cancel
 * whatever is still pending.
 */
package com.sellerio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.adapter.ExpressListAdapter;
import com.sellerio.entity.Company;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
	
	private Context mContext;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ExpressListAdapter mAdapter;
	private LoadingDialogFragment mLoadingDialogFragment;
	
	private RelativeLayout submit_layout;
	
	private Gson gson = new Gson();
	
	/**
	 * Index into mData of the one picked company, or -1 when none is picked; ClickItem keeps
	 * exactly that row's selected flag set, and each successful reload resets it.
	 */
	private int select_position = -1;
	/**
	 * Starts true, so the agreement counts as accepted until ClickSelectAgree toggles it off;
	 * ClickSubmit refuses to submit while it is false.
	 */
	private boolean select_agree_flag = true;
	
	/**
	 * The order fields below are copied from the launching intent in initView and sent as request
	 * params by saveExpress and addConsignee; a missing extra stays null.
	 */
	private String sender_name;
	private String sender_phone;
	private String sender_address;
	private String recipient;
	private String tel;
	private String province;
	private String city;
	private String district;
	private String street;
	private String goods;
	private String remark;
	
	/**
	 * Set by ClickItem from the tapped row and sent as the order's company by saveExpress.
	 */
	private String companyId;
	/**
	 * When this equals "create", a saved express is followed by addConsignee before the order
	 * screen opens.
	 */
	private String type;
	
	/**
	 * Only the first successful load builds the adapter; later loads reuse it and just notify it
	 * of changes.
	 */
	private boolean isFirst = true;
	
	private int boxIndex;
	
	/**
	 * The same list object is handed to the adapter, so loads clear and refill it in place rather
	 * than replacing it.
	 */
	private List<Company> mData = new ArrayList<Company>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_list);
		
		mContext = this;
		initTitle();
		initView();
	}

	private void initTitle() {
		TextView title = (TextView)findViewById(R.id.iv_title);
		ImageView iv = (ImageView)findViewById(R.id.iv_title_return);
		title.setText(getResources().getString(R.string.set_express));
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		submit_layout = (RelativeLayout)findViewById(R.id.submit_layout);
		Button select_agree_btn = (Button)findViewById(R.id.select_agree_btn);
		Button submit_btn = (Button)findViewById(R.id.submit_btn);
		select_agree_btn.setOnClickListener(new ClickSelectAgree());
		submit_btn.setOnClickListener(new ClickSubmit());
		// Returns false from onTouch, so the tap still reaches ClickSubmit; this listener only
		// swaps the pressed and normal backgrounds.
		submit_btn.setOnTouchListener(new TouchSubmit());
	}
	
	private void initView() {
		
		mListView = (ListView)findViewById(R.id.listview_before_receiption);
		mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_before_receiption);
		
		mListView.setOnItemClickListener(new ClickItem());
		
		Intent intent = getIntent();
		sender_name = intent.getStringExtra("sender_name");
		sender_phone = intent.getStringExtra("sender_phone");
		sender_address = intent.getStringExtra("sender_address");
		recipient = intent.getStringExtra("recipient");
		tel = intent.getStringExtra("tel");
		province = intent.getStringExtra("province");
		city = intent.getStringExtra("city");
		district = intent.getStringExtra("district");
		street = intent.getStringExtra("street");
		goods = intent.getStringExtra("goods");
		remark = intent.getStringExtra("remark");
		type = intent.getStringExtra("type");
		// Falls back to 0 when the extra is absent; saveExpress sends it as a string.
		boxIndex = intent.getIntExtra("boxIndex", 0);
			
		AnimationSet set=new AnimationSet(false);
		Animation alphaAnimation=new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(500);
		set.addAnimation(alphaAnimation);
		// Each row fades from 0 to 1 alpha over 500 ms, and the 0.3 delay staggers row starts by
		// 0.3 × 500 = 150 ms: row 0 at 0 ms, row 1 at 150 ms, row 2 at 300 ms.
		LayoutAnimationController controller=new LayoutAnimationController(set, 0.3f);
		mListView.setLayoutAnimation(controller);

		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.cadetblue, 
				R.color.red, R.color.green, R.color.yellow);

		// The same loader runs for pull-to-refresh through onRefresh.
		getNearbyCompanys();
	}

	@Override
	public void onRefresh() {
		getNearbyCompanys();
	}
	
	private void getNearbyCompanys(){
		// Posted to the layout's message queue so the spinner is switched on from a queued
		// UI-thread task rather than inside the current call.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		});
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		
		SelleRioRequest getNearbyCompanysReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL 
				+ "/homebox/box/getNearbyCompanys.app", params, new SelleRioRequest.SelleRioListener() {
			@Override
			public void onSuccess(Object object) {
				JSONObject json = (JSONObject)object;
				
				// TypeToken keeps the generic LinkedList<Company> type that erasure would drop, so
				// Gson builds Company objects instead of raw maps.
				Type listType = new TypeToken<LinkedList<Company>>(){}.getType(); 
				try {
					// The "companyList" value is a JSON string parsed into companies; if the key
					// is missing, getString throws, the catch below leaves mData unchanged, and
					// the spinner is still stopped afterwards.
					LinkedList<Company> companys = gson.fromJson(json.getString("companyList"), listType); 
					
					mData.clear();
					mData.addAll(companys);
					// The new rows are all unpicked, so the pick starts over.
					select_position = -1;
					submit_layout.setVisibility(View.GONE);
					if(isFirst){
						mAdapter = new ExpressListAdapter(mContext, mData);
						mListView.setAdapter(mAdapter);
						isFirst = false;
					} else {
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Placed outside the try block so the spinner stops whether or not parsing
				// succeeded.
				mSwipeRefreshLayout.setRefreshing(false);
			}
			
			@Override
			public void onError(String errorMessage) {
				mSwipeRefreshLayout.setRefreshing(false);
				
				Toast.makeText(ExpressListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String exceptionMessage) {
				mSwipeRefreshLayout.setRefreshing(false);
				
				Toast.makeText(ExpressListActivity.this, exceptionMessage, Toast.LENGTH_SHORT).show();
				// A failure message equal to the token_invalid string is handed to App.tokenFailed
				// in addition to the toast.
				if(exceptionMessage.equals(getResources().getString(R.string.token_invalid))){
					App.tokenFailed(ExpressListActivity.this);
				}
			}
		});
		
		// The activity tag lets cancelAll(this) in onDestroy drop this request if it is still
		// queued.
		getNearbyCompanysReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getNearbyCompanysReq);
	}
	
	/**
	 * Stores the recipient and address as a consignee of the logged-in user; expressId is only
	 * passed through from saveExpress to the order screen.
	 */
	private void addConsignee(final String expressId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("receiverName", recipient);
		params.put("receiverPhone", tel);
		params.put("province", province);
		params.put("city", city);
		params.put("district", district);
		params.put("detail", street);
		
		SelleRioRequest addConsigneeReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL
				+ "/homebox/user/addConsignee.app", params, new SelleRioRequest.SelleRioListener() {
			
			@Override
			public void onSuccess(Object object) {
				mLoadingDialogFragment.dismiss();
				
				Intent intent = new Intent(ExpressListActivity.this, OrderCreatedActivity.class);
				intent.putExtra("type", "create");
				intent.putExtra("expressId", expressId);
				intent.putExtra("state", 0);
				// SINGLE_TOP reuses an OrderCreatedActivity already on top instead of stacking a
				// second one; RESULT_OK is set before finish so the caller sees success.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ExpressListActivity.this.setResult(RESULT_OK);
				startActivity(intent);
				finish();
			}
			@Override
			public void onError(String errorMessage) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(ExpressListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onFailure(String exceptionMessage) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(ExpressListActivity.this, exceptionMessage, Toast.LENGTH_SHORT).show();
			}
		});
		
		addConsigneeReq.setTag(this);
		VolleyUtil.getRequestQueue().add(addConsigneeReq);
	}
	
	private void saveExpress() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		
		params.put("receiverName", recipient);
		// Province, city and district are joined without separators and the street goes on a new
		// line, e.g. "A", "B", "C", "D" gives "AB C" only if the parts carry spaces, otherwise
		// "ABC\nD".
		params.put("receiverAddress", province + city + district + "\n" + street);
		params.put("receiverPhone", tel);
		
		params.put("senderName", sender_name);
		params.put("senderAddress", sender_address);
		params.put("senderPhone", sender_phone);
		
		params.put("depositum", goods);
		params.put("description", remark);
		
		params.put("companyId", companyId);
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		params.put("boxIndex", String.valueOf(boxIndex));
		
		SelleRioRequest saveExpressReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL
				+ "/homebox/express/saveExpress.app", params, new SelleRioRequest.SelleRioListener() {
			
			@Override
			public void onSuccess(Object object) {
				// For "create" orders the consignee is saved next and the loading dialog stays
				// open; addConsignee's handlers then dismiss it, and its success opens the order
				// screen. Other types go to the order screen directly.
				if(type.equals("create")) {
					// The success payload's string form is used as the new express id.
					addConsignee(object.toString());
				} else {
					mLoadingDialogFragment.dismiss();
					
					Intent intent = new Intent(ExpressListActivity.this, OrderCreatedActivity.class);
					intent.putExtra("type", "create");
					intent.putExtra("expressId", object.toString());
					intent.putExtra("state", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ExpressListActivity.this.setResult(RESULT_OK);
					startActivity(intent);
					finish();
				} 
			}
			
			@Override
			public void onError(String errorMessage) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(ExpressListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String exceptionMessage) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(ExpressListActivity.this, exceptionMessage, Toast.LENGTH_SHORT).show();
				if(exceptionMessage.equals(getResources().getString(R.string.token_invalid))){
					App.tokenFailed(ExpressListActivity.this);
				}
			}
		});
		
		saveExpressReq.setTag(this);
		VolleyUtil.getRequestQueue().add(saveExpressReq);
	}
	
	protected void onResume() {
		super.onResume();
		// The analytics session pause in onPause pairs with this resume call.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Cancels every queued request tagged with this activity, so no callbacks arrive after it
		// is destroyed.
		VolleyUtil.getRequestQueue().cancelAll(this);
	}
	
	protected class ClickSelectAgree implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each tap flips both the flag and the button's background, keeping the two in step.
			if(select_agree_flag) {
				v.setBackgroundResource(R.drawable.select_agree_no);
				select_agree_flag = false;
			} else {
				v.setBackgroundResource(R.drawable.select_agree_yes);
				select_agree_flag = true;
			}
		}
		
	}
	
	protected class ClickItem implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Three cases: with nothing picked, tapping row 2 picks it; with row 2 picked, tapping
			// row 4 unpicks 2 and picks 4; tapping row 4 again unpicks it, resets to -1 and hides
			// the submit bar.
			if(select_position == -1) {
				mData.get(position).setItemSelected(true);
				mAdapter.notifyDataSetChanged();
				select_position = position;
				submit_layout.setVisibility(View.VISIBLE);
			} else {
				if(select_position != position) {
					mData.get(select_position).setItemSelected(false);
					mData.get(position).setItemSelected(true);
					mAdapter.notifyDataSetChanged();
					select_position = position;
					submit_layout.setVisibility(View.VISIBLE);
				} else { //select_position == position
					mData.get(select_position).setItemSelected(false);
					mAdapter.notifyDataSetChanged();
					select_position = -1;
					submit_layout.setVisibility(View.GONE);
				}
			}
			// Runs after every branch and records the tapped row's company id as a string.
			companyId = String.valueOf(mData.get(position).getCompanyId());
		}
		
	}
	
	protected class TouchSubmit implements View.OnTouchListener {
		public boolean onTouch(View v,MotionEvent event){
			// Only the background changes here; ACTION_UP and ACTION_CANCEL both restore the
			// normal image so a dragged-off press does not stay highlighted.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_submit_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_submit_normal);
			} else if (event.getAction()==MotionEvent.ACTION_CANCEL){
				v.setBackgroundResource(R.drawable.btn_submit_normal);
			}
			return false;
		}
	}

	/**
	 * 点击提交
	 * */
	protected class ClickSubmit implements View.OnClickListener{
        public static final int MIN_CLICK_DELAY_TIME = 1000;
        /**
         * Starts at 0, so the first tap always passes the delay check.
         */
        private long lastClickTime = 0; 
		public void onClick(View v){
			long currentTime = Calendar.getInstance().getTimeInMillis();
            // Taps closer than 1000 ms to the last accepted tap are ignored and do not move
            // lastClickTime: accepted at t, ignored at t+800, accepted at t+1200.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                if(!select_agree_flag) {
                	Toast.makeText(ExpressListActivity.this, "请先同意《快递运单契约条款》", Toast.LENGTH_SHORT).show();
                } else {
    				// A new dialog is created on each accepted submit; the saveExpress and
    				// addConsignee callbacks dismiss it.
    				mLoadingDialogFragment = new LoadingDialogFragment();
    				mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
    				saveExpress();
                }
            }
		}
	}

}
