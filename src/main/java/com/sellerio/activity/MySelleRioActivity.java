/*
 * Shows the current user's box: the users bound to it, its address and an unbind action, with
 * extra controls for admins. Each onResume shows a loading dialog and calls getUserInfo. On
 * success, getUserInfo sets permission and phone, adjusts the footer for admin or common users,
 * and then calls getBoxById. getBoxById fills mUserList, the address text and a new adapter, and
 * dismisses the dialog. Row, add, address and popup clicks read those fields, so they rely on both
 * requests having finished; all requests share TAG and are cancelled in onDestroy.
 */
package com.sellerio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.adapter.UserListAdapter;
import com.sellerio.entity.Box;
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

public class MySelleRioActivity extends BaseActivity {
	private LinearLayout add_layout;
	private LinearLayout rootView;
	private ListView listView;
	private View footerView;
	private View headerView;
	private PopupWindow mPopupWindow;
	private Context mContext;// 上下文
	private final String TAG = "MySelleRioActivity";// log
	private UserListAdapter mUserListAdapter;
	/**
	 * Owned by this activity and handed to each new UserListAdapter; getBoxById clears and refills
	 * it in place rather than replacing it.
	 */
	private List<User> mUserList = new ArrayList<User>();
	private Type listType;
	private Gson gson = new Gson();
	private LoadingDialogFragment mLoadingDialogFragment;
	/**
	 * Stays 0 until getUserInfo succeeds, so the admin-only checks against Constant.BOX_ADMIN_USER
	 * in row clicks and ClickAdd compare against 0 until then.
	 */
	private int permission = 0;
	/**
	 * Null until getBoxById succeeds; ClickMap returns early while it is null.
	 */
	private Box box;
	private String boxAddress;
	/**
	 * The signed-in user's own phone from getUserInfo; the popup's confirm button sends it as
	 * unboundPhone.
	 */
	private String phone;
	private TextView tv_boxLocation;
	private LinearLayout ll_box_address;
	private TextView tv_unbind_box;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_my_sellerio);
		rootView = (LinearLayout) findViewById(R.id.rootview);
		// 用户列表
		listView = (ListView) findViewById(R.id.list_users);
		// Header and footer are inflated before initView runs, because initView looks up the
		// footer's children and attaches both views to the list.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.list_user_header, null);
		footerView = LayoutInflater.from(this).inflate(
				R.layout.list_user_footer_with_add, null);
		initTitle();
		initView();
	}

	protected void onResume() {
		super.onResume();
		// A new dialog is created on every resume; getBoxById's callbacks dismiss it, and so do
		// getUserInfo's error and failure callbacks.
		mLoadingDialogFragment = new LoadingDialogFragment();
		mLoadingDialogFragment.show(getFragmentManager(),
				"LoadingDialogFragment");
		// Runs on every resume, so user, permission and box changes made in the activities started
		// from here appear on return.
		getUserInfo();
		MobclickAgent.onResume(this);
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		ImageView right = (ImageView) findViewById(R.id.iv_title_function);
		TextView title_right = (TextView) findViewById(R.id.tv_title_function);
		title.setText(getResources().getString(R.string.my_case));
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right.setVisibility(View.GONE);
		title_right.setVisibility(View.GONE);

	}

	private void initView() {
		add_layout = (LinearLayout) footerView
				.findViewById(R.id.ll_add_layout);
		add_layout.setOnClickListener(new ClickAdd());

		tv_boxLocation = (TextView) footerView.findViewById(R.id.tv_box_address);
		tv_unbind_box = (TextView) footerView.findViewById(R.id.tv_unbind_box);
		ll_box_address = (LinearLayout) footerView.findViewById(R.id.ll_box_address);

		tv_unbind_box.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// mPopupWindow is built by initPopupWindow at the end of initView, before any
				// click can reach this listener.
				mPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
			}
		});
		// Header and footer are attached here, before getBoxById sets an adapter, so list
		// positions always include them.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		// 转让用户
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header and the footer follows the last user. With 3 users,
				// positions 1–3 map to pos 0–2, and the footer at position 4 gives pos 3, which
				// equals size() and is skipped.
				int pos = position - 1;
				boolean isCommonUser = false;
				if (pos >= 0 && pos != mUserList.size() && permission == Constant.BOX_ADMIN_USER) {
					isCommonUser = mUserList.get(pos).getBoxPermission() == Constant.BOX_COMMON_USER;
					if (isCommonUser) {
						Intent intent = new Intent(mContext,
								TransferUserActivity.class);
						// Only the tapped user's phone is passed on; TransferUserActivity gets
						// nothing else from this screen.
						intent.putExtra("phone", mUserList.get(pos).getPhone());
						mContext.startActivity(intent);
					}
				}
			}
		});
		initPopupWindow();
	}

	/** 初始化PopupWindow **/
	private void initPopupWindow() {
		LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.popup_window_transfer_user, null);
		mPopupWindow = new PopupWindow(linearLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		mPopupWindow.update();
		TextView cancel = (TextView) linearLayout
				.findViewById(R.id.tv_popup_cancel);
		TextView popup_text = (TextView) linearLayout
				.findViewById(R.id.tv_text);
		popup_text.setText(R.string.unbind_self_info);
		TextView confirm = (TextView) linearLayout
				.findViewById(R.id.tv_popup_confirm);
		// 取消
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		// 确定
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current user's phone, which stays null if getUserInfo has not
				// succeeded. The popup closes at once, without waiting for the response.
				unboundBox(phone);
				mPopupWindow.dismiss();
			}
		});

	}

	/** 获取箱子信息 **/
	private void getBoxById() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone",
				IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token",
				IOUtil.getInstance(getApplicationContext()).getToken());
		// The box id comes from local storage; unboundBox clears it with saveBox("").
		params.put("boxId",
				IOUtil.getInstance(getApplicationContext()).getBox());
		SelleRioRequest getBoxByIdReq = new SelleRioRequest(
				Method.POST,
				false,
				VolleyUtil.basicURL + "/homebox/box/getBoxById.app",
				params,
				new SelleRioRequest.SelleRioListener() {

					@Override
					public void onSuccess(Object data) {
						// The dialog is dismissed before parsing, so it also closes when a
						// JSONException is caught below.
						mLoadingDialogFragment.dismiss();
						JSONObject jsonObject = (JSONObject) data;
						try {
							// A TypeToken keeps the generic LinkedList<User> type, which a plain
							// class literal would lose to erasure.
							listType = new TypeToken<LinkedList<User>>() {
							}.getType();
							LinkedList<User> users = gson.fromJson(
									jsonObject.getString("userList"), listType);
							box = gson.fromJson(jsonObject.getString("box"),
									Box.class);
							// The five parts are joined without separators. For example, province
							// "A", city "B" and empty others give "AB". The placeholder text shows
							// only when the joined string is empty.
							boxAddress = box.getProvince() + box.getCity()
									+ box.getDistrict() + box.getStreet()
									+ box.getDetail();
							mUserList.clear();
							mUserList.addAll(users);
							if (!TextUtils.isEmpty(boxAddress)) {
								tv_boxLocation.setText(boxAddress);
							} else {
								tv_boxLocation.setText("请点击设置箱子的地址");
							}
							// A new adapter is built on every success using the permission set
							// just before by getUserInfo, since getBoxById runs only from there.
							mUserListAdapter = new UserListAdapter(mContext,
									mUserList, UserListAdapter.MY_SELLERIO, permission);
							listView.setAdapter(mUserListAdapter);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

					@Override
					public void onError(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
						// Only this exact server message triggers App.tokenFailed; any other
						// failure just shows the toast.
						if (message.equals(getResources().getString(
								R.string.token_invalid))) {
							App.tokenFailed(mContext);
						}
					}
				});
		getBoxByIdReq.setTag(TAG);
		VolleyUtil.getRequestQueue().add(getBoxByIdReq);
	}

	// 获取用户信息
	private void getUserInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone",
				IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token",
				IOUtil.getInstance(getApplicationContext()).getToken());
		SelleRioRequest getUserInfoReq = new SelleRioRequest(Method.POST,
				false, VolleyUtil.basicURL + "/homebox/user/getUserInfo.app",
				params, new SelleRioRequest.SelleRioListener() {
					@Override
					public void onSuccess(Object data) {
						// The response is read as a single User, through its string form.
						User user = gson.fromJson(data.toString(), User.class);
						permission = user.getBoxPermission();
						phone = user.getPhone();
						// Only admins get a clickable address row; for everyone else the listener
						// is cleared, so a role change takes effect on the next resume.
						if (permission == Constant.BOX_ADMIN_USER) {
							ll_box_address.setOnClickListener(new ClickMap());
						} else {
							ll_box_address.setOnClickListener(null);
						}
						if (permission == Constant.BOX_ADMIN_USER) {
							add_layout.setVisibility(View.VISIBLE);// 添加用户
							tv_unbind_box.setText(R.string.unbind_box);// 解绑箱子
						} else {
							add_layout.setVisibility(View.GONE);
							tv_unbind_box.setText(R.string.unbind_cur_box);
						} // 管理员和普通用户的解绑不同
						// Chained here so the adapter and row clicks see the new permission. The
						// loading dialog stays up until getBoxById answers.
						getBoxById();
					}

					@Override
					public void onError(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
						if (message.equals(getResources().getString(
								R.string.token_invalid))) {
							App.tokenFailed(mContext);
						}
					}
				});
		getUserInfoReq.setTag(TAG);
		VolleyUtil.getRequestQueue().add(getUserInfoReq);
	}

	/**
	 * 解绑箱子
	 * 
	 * @param unboundPhone
	 *            要解绑的用户手机号
	 * 
	 */
	private void unboundBox(String unboundPhone) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone",
				IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token",
				IOUtil.getInstance(getApplicationContext()).getToken());
		// phone identifies the caller and unboundPhone identifies whose binding is removed. The
		// popup passes the caller's own phone for both.
		params.put("unboundPhone", unboundPhone);
		SelleRioRequest unboundBoxReq = new SelleRioRequest(Method.POST, false,
				VolleyUtil.basicURL + "/homebox/box/unboundBox.app", params,
				new SelleRioRequest.SelleRioListener() {

					@Override
					public void onSuccess(Object data) {
						mLoadingDialogFragment.dismiss();
						// Clears the stored box id before finishing, so later requests reading
						// getBox() send an empty id.
						IOUtil.getInstance(getApplicationContext()).saveBox("");
						Toast.makeText(getApplicationContext(), "解绑成功!",
								Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onError(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFailure(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();
						if (message.equals(getResources().getString(
								R.string.token_invalid))) {
							App.tokenFailed(mContext);
						}
					}
				});
		unboundBoxReq.setTag(TAG);
		VolleyUtil.getRequestQueue().add(unboundBoxReq);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every pending request from this screen, since all three share TAG, so no
		// callback touches views after destruction.
		VolleyUtil.getRequestQueue().cancelAll(TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected class ClickAdd implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The add row is hidden for non-admins, but this check also blocks taps made before
			// getUserInfo has set permission.
			if (permission == Constant.BOX_ADMIN_USER) {
				Intent intent = new Intent(mContext, AddNewUserActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Any refresh after AddNewUserActivity returns comes from onResume re-running
				// getUserInfo.
				startActivityForResult(intent, 1);
			}
		}
	}

	protected class ClickMap implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Without the box (its request failed) there is no address to edit yet.
			if (box == null)
				return;
			// Passes every box address field plus coordinates, so SetAddressActivity starts from
			// the current values; is_login is always true here.
			Intent intent = new Intent(mContext, SetAddressActivity.class);
			intent.putExtra("is_login", true);
			intent.putExtra("province", box.getProvince());
			intent.putExtra("city", box.getCity());
			intent.putExtra("district", box.getDistrict());
			intent.putExtra("street", box.getStreet());
			intent.putExtra("community", box.getCommunity());
			intent.putExtra("detail", box.getDetail());
			intent.putExtra("longitude", box.getLongitude());
			intent.putExtra("latitude", box.getLatitude());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
}
