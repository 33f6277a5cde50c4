/*
 * Shows whether the stored home box has a door-access guard bound, and lets the user bind one by
 * scanning a QR code or unbind the current one. Each onResume shows a loading dialog and posts
 * getBoundGuard with the stored phone, token and box id. The reply decides the icon, the labels
 * and what the action button does. Unbinding runs its own request and then repeats the query, so
 * the screen always redraws from the server's answer. The one shared piece of state is the current
 * loading dialog in mLoadingDialogFragment, which every callback dismisses.
 */
package com.sellerio.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.sellerio.R;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class DoorBellActivity extends BaseActivity {
	/**
	 * Replaced by each onResume and each unbind. A callback dismisses whatever instance the field
	 * holds when it runs, so the dialog created by unboundGuard stays up through the re-query it
	 * triggers and is closed by that query's onSuccess.
	 */
	private LoadingDialogFragment mLoadingDialogFragment;
	private TextView tv_start_to_bind, tv_bind_state;
	private ImageView iv_back,iv_icon;
	/**
	 * Held in a field so the listeners of the dialog's own buttons can cancel it.
	 */
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbell);
		tv_start_to_bind = (TextView) findViewById(R.id.tv_start_to_bind);
		tv_bind_state = (TextView) findViewById(R.id.tv_bind_state);
		iv_back = (ImageView) findViewById(R.id.iv_title_return);
		iv_icon = (ImageView)findViewById(R.id.iv_icon);
		initView();
	}
	 private void initView() {
			TextView title = (TextView) findViewById(R.id.iv_title);
			title.setText(getResources().getString(R.string.doorbell));
			iv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}
	/**
	 * Posts the bound-state query. Its callbacks run on the main thread, where they rebuild the
	 * action button. The caller must have put a loading dialog in mLoadingDialogFragment first,
	 * because every outcome dismisses it.
	 */
	private void getBoundGuard() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		SelleRioRequest getBoundGuardReq = new SelleRioRequest(
				Method.POST,
				false,
				VolleyUtil.basicURL + "/homebox/box/getBoundGuard.app",
				params, new SelleRioRequest.SelleRioListener() {

					@Override
					public void onSuccess(Object data) {
						mLoadingDialogFragment.dismiss();
						// Only the exact text "1" counts as bound. Any other reply, such as "0" or
						// an empty string, takes the unbound branch.
						if (data.toString().equals("1")) {
							iv_icon.setImageResource(R.drawable.bell);
							tv_bind_state.setText("已绑定门禁");
							tv_start_to_bind.setText("解绑");
							tv_start_to_bind
									.setBackgroundResource(R.drawable.selector_bg_btn_unbind_doorbell);
							// The listener is replaced on every successful query, so a click
							// always acts on the most recent state and not on an earlier one.
							tv_start_to_bind.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									alertDialog = new AlertDialog.Builder(
											DoorBellActivity.this).create();
									// The dialog is shown before its window content is set,
									// because AlertDialog installs its own layout when it is first
									// shown, and that would overwrite an earlier setContentView.
									alertDialog.show();
									alertDialog.setCanceledOnTouchOutside(true);
									Window window = alertDialog.getWindow();
									window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
									// With a transparent window background, only the shape drawn
									// by the custom layout is visible.
									window.setBackgroundDrawableResource(android.R.color.transparent);
									window.setContentView(R.layout.doorbell_alert_dialog);

									Button cancel_alert_btn = (Button) window
											.findViewById(R.id.cancel_alert_btn);
									Button yes_btn = (Button) window
											.findViewById(R.id.yes_btn);
									Button no_btn = (Button) window
											.findViewById(R.id.no_btn);

									cancel_alert_btn
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													alertDialog.cancel();
												}
											});
									yes_btn.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											alertDialog.cancel();
											// The dialog is closed before the request starts, so
											// the loading dialog that unboundGuard opens is not
											// stacked under it.
											unboundGuard();
										}
									});
									no_btn.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											alertDialog.cancel();
										}
									});

								}
							});
						} else {
							iv_icon.setImageResource(R.drawable.bell_grey);
							tv_bind_state.setText("未绑定门禁");
							tv_start_to_bind.setText("绑定门禁");
							tv_start_to_bind
									.setBackgroundResource(R.drawable.selector_bg_btn_bind_doorbell);
							tv_start_to_bind.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// If the camera permission is already held, onGranted runs at
									// once. Otherwise the answer arrives through
									// onRequestPermissionsResult, which must pass it back to the
									// manager.
									PermissionsManager mPermissionManager = PermissionsManager.getInstance();
									mPermissionManager.requestPermissionsIfNecessaryForResult(DoorBellActivity.this, new String[]{Manifest.permission.CAMERA}, new PermissionsResultAction() {
										@Override
										public void onGranted() {
											Intent mIntent = new Intent(DoorBellActivity.this, QrCodeActivity.class);
											// The scan screen gets the purpose tag and the box id.
											// SINGLE_TOP reuses that screen if it is already on
											// top instead of stacking a second copy.
											mIntent.putExtra("type","qrcode_doorbell");
											mIntent.putExtra("boxId", IOUtil.getInstance(DoorBellActivity.this).getBox());
											mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(mIntent);
										}

										@Override
										public void onDenied(String permission) {
											Toast.makeText(DoorBellActivity.this, "抱歉，您未授予相机权限", Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
						}
					}


					@Override
					public void onError(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(DoorBellActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(String message) {
						mLoadingDialogFragment.dismiss();
						Toast.makeText(DoorBellActivity.this, message,
								Toast.LENGTH_SHORT).show();
						// A failure whose message equals the token_invalid resource text is handed
						// to App.tokenFailed. Any other text only shows the toast.
						if (message.equals(getResources().getString(R.string.token_invalid))) {
							App.tokenFailed(DoorBellActivity.this);
						}
					}

				});
		// 将请求加入全局队列中
		getBoundGuardReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getBoundGuardReq);
	}
	/**
	 * Sends the unbind request and keeps its loading dialog up on success. Dismissing it is left
	 * to the getBoundGuard call that follows, so the screen never appears unblocked in a stale
	 * state.
	 */
	private void unboundGuard() {
		mLoadingDialogFragment = new LoadingDialogFragment();
		mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		SelleRioRequest unboundGuardReq = new SelleRioRequest(
				Method.GET,
				false,
				VolleyUtil.basicURL + "/homebox/box/unboundGuard.app",
				params, new SelleRioRequest.SelleRioListener() {

			@Override
			public void onSuccess(Object data) {
				Toast.makeText(getApplicationContext(), data.toString(),
						Toast.LENGTH_SHORT).show();
				getBoundGuard();
			}

			@Override
			public void onError(String message) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String message) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
				if (message.equals(getResources().getString(R.string.token_invalid))) {
					App.tokenFailed(DoorBellActivity.this);
				}
			}

		});
		unboundGuardReq.setTag(this);
		VolleyUtil.getRequestQueue().add(unboundGuardReq);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		//显示dialog; one still up from a query that hasn't answered goes first
		if (mLoadingDialogFragment != null)
			mLoadingDialogFragment.dismiss();
		mLoadingDialogFragment = new LoadingDialogFragment();
		mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
		getBoundGuard();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Passes the system's answer to the permissions library so the pending onGranted or
		// onDenied from the bind button gets called.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
	}
}
