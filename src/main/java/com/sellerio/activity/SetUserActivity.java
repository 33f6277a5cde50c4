/*
 * Shows the users of the current box in a list and lets a box administrator open the screen for
 * adding a new one. Each onResume sends two POST requests through the shared Volley queue. One
 * fetches the box and refills mUserList from its userList field. The other fetches the signed-in
 * user's box permission, which the footer's add row checks when tapped. The static App.setUserFlag
 * decides whether a loading dialog is shown on resume and whether the box callbacks dismiss it.
 * Every request is tagged with this activity so onDestroy can cancel whatever is still pending.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.adapter.UserListAdapter;
import com.sellerio.entity.User;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.Constant;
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
import org.json.JSONTokener;

public class SetUserActivity extends AppCompatActivity {
	
	/**
	 * This one list instance is handed to the adapter and is cleared and refilled in place, so
	 * notifyDataSetChanged can show new data without building a new adapter.
	 */
	private List<User> mUserList = new ArrayList<>();
	private View footerView;
	private ListView listView;
	private UserListAdapter mUserListAdapter;
	private Gson gson = new Gson();
	private LoadingDialogFragment mLoadingDialogFragment;
	private Type listType;
	/**
	 * Filled by getUserInfo and starts at 0; adding a user is allowed only once it equals
	 * Constant.BOX_ADMIN_USER, so a tap before the response arrives gets the no-permission toast.
	 */
	private int permission = 0;
	/**
	 * True until the first successful box response creates and attaches the adapter; later
	 * responses only notify that adapter.
	 */
	private boolean isFirstAdapter = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user);
		
		// Inflated without a parent because initUserList attaches it to the list as a footer.
		footerView = getLayoutInflater().inflate(R.layout.set_user_footview, null);
		//添加按钮添加点击功能
		RelativeLayout add_layout = (RelativeLayout) footerView.findViewById(R.id.ll_add_layout);
		add_layout.setOnClickListener(new ClickAdd());
		initTitle();
		initStepTitle();
		// Must run after footerView is inflated; the footer is added here, before getBoxById ever
		// sets an adapter.
		initUserList();
	}
	
	private void initStepTitle() {
		TextView fourth = (TextView) findViewById(R.id.tv_fourth);
		fourth.setTextColor(getResources().getColor(R.color.orange_light));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The box callbacks dismiss the dialog under the same test. Coming back from the add
		// screen, the flag is false, so no dialog is shown and the callback only sets the flag
		// back to true.
		if (App.setUserFlag) {
			mLoadingDialogFragment = new LoadingDialogFragment();
			mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
		}
		// Both requests rerun on every resume, so the list and the permission are refreshed after
		// returning from the add screen.
		getBoxById();
		getUserInfo();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		VolleyUtil.getRequestQueue().cancelAll(this);
	}
	
	/**
	 * 实现添加用户的功能
	 */
	protected class ClickAdd implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (permission == Constant.BOX_ADMIN_USER) {
				Intent intent = new Intent(SetUserActivity.this, AddNewUserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 1);
				// Clearing the flag makes the next resume skip the loading dialog, and the next
				// box callback re-arms the flag instead of dismissing a dialog.
				App.setUserFlag = false;
			} else
				Toast.makeText(SetUserActivity.this, "您没有权限添加用户", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initTitle() {
        /*初始化Title*/
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		ImageView right = (ImageView) findViewById(R.id.iv_title_function);
		TextView title_right = (TextView) findViewById(R.id.tv_title_function);
		title.setText(getResources().getString(R.string.set_user));
		/*添加左侧返回按钮功能*/
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetUserActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// The result is set before finish so that a caller that started this screen for a
				// result receives RESULT_OK; the finish button below does the same.
				setResult(RESULT_OK);
				finish();
			}
		});
		right.setVisibility(View.GONE);
		title_right.setVisibility(View.VISIBLE);
		title_right.setText(getResources().getString(R.string.finish));
		title_right.setTextColor(getResources().getColor(R.color.dark_black));
		title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetUserActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * 初始化下方listView并添加底部视图
	 */
	public void initUserList() {
		listView = (ListView) findViewById(R.id.listView);
		// Passing false for isSelectable keeps the footer from acting as a list item; taps reach
		// it only through the add layout's own listener.
		listView.addFooterView(footerView, null, false);
	}
	
	/**
	 * 获取盒子里的用户列表
	 */
	private void getBoxById() {
		Map<String, String> params = new HashMap<>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		SelleRioRequest getBoxByIdReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/box/getBoxById.app", params,
				new SelleRioRequest.SelleRioListener() {
					@Override
					public void onSuccess(Object data) {
						if (App.setUserFlag) {
							mLoadingDialogFragment.dismiss();
						} else App.setUserFlag = true;
						JSONTokener data_tmp = new JSONTokener(data.toString());
						try {
							// The response is expected to be a JSON object holding userList as a
							// string. A JSONException from the cast-free parse or from getString
							// is only logged, and the list keeps its old contents.
							JSONObject obj = (JSONObject) data_tmp.nextValue();
							// A TypeToken keeps the generic element type, which erasure would
							// otherwise lose, so Gson can build a LinkedList of User.
							listType = new TypeToken<LinkedList<User>>() {
							}.getType();
							LinkedList<User> users = gson.fromJson(obj.getString("userList"), listType);
							mUserList.clear();
							mUserList.addAll(users);
							if (isFirstAdapter) {
								mUserListAdapter = new UserListAdapter(SetUserActivity.this, mUserList, UserListAdapter.REGISTER_LIST, 0);
								listView.setAdapter(mUserListAdapter);
								isFirstAdapter = false;
							} else mUserListAdapter.notifyDataSetChanged();
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					@Override
					public void onError(String message) {
						if (App.setUserFlag) {
							mLoadingDialogFragment.dismiss();
						} else App.setUserFlag = true;
						Toast.makeText(SetUserActivity.this, message, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFailure(String message) {
						if (App.setUserFlag) {
							mLoadingDialogFragment.dismiss();
						} else App.setUserFlag = true;
						Toast.makeText(SetUserActivity.this, message, Toast.LENGTH_SHORT).show();
						// A token failure is recognised only by comparing the message with the
						// token_invalid string resource, and is then handed to App.tokenFailed.
						if (message.equals(getResources().getString(R.string.token_invalid))) {
							App.tokenFailed(SetUserActivity.this);
						}
					}
				});
		getBoxByIdReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getBoxByIdReq);
	}
	
	/**
	 * 获取个人信息,目的是获取让获取权限
	 */
	private void getUserInfo() {
		Map<String, String> params = new HashMap<>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		SelleRioRequest getUserInfoReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/user/getUserInfo.app", params,
				new SelleRioRequest.SelleRioListener() {
					@Override
					public void onSuccess(Object data) {
						// The whole response is parsed as a User, and only its box permission is
						// kept.
						User user = gson.fromJson(data.toString(), User.class);
						permission = user.getBoxPermission();
					}
					
					@Override
					public void onError(String message) {
						Toast.makeText(SetUserActivity.this, message, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFailure(String message) {
						Toast.makeText(SetUserActivity.this, message, Toast.LENGTH_SHORT).show();
						if (message.equals(getResources().getString(R.string.token_invalid))) {
							App.tokenFailed(SetUserActivity.this);
						}
					}
				});
		getUserInfoReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getUserInfoReq);
	}
}
