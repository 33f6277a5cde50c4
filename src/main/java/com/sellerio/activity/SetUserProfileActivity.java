/*
 * Collects a nickname, a gender and an avatar for the signed-in user, uploads them, and then moves
 * on to the next setup screen. The USER_TYPE extra picks which buttons are shown and, after a
 * successful update, where the flow goes next. For type 1, "next" starts a QR-code scan once
 * camera permission is granted, and "not now" goes to the main screen; for type 0, "finish" opens
 * the bind-success screen. The avatar comes back through onActivityResult from the camera or the
 * gallery, and hasUserHead blocks the upload until one is set. Runtime permission answers are
 * forwarded to PermissionsManager so its pending callbacks can run.
 */
package com.sellerio.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.sellerio.R;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.Constant;
import com.sellerio.util.DensityUtil;
import com.sellerio.util.EditTextWithDel;
import com.sellerio.util.IOUtil;
import com.sellerio.util.ImageUtil;
import com.sellerio.util.PermissionUtil;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class SetUserProfileActivity extends AppCompatActivity {
	
	/**
	 * Request code for the next screen; when that screen returns RESULT_OK, this one finishes too.
	 */
	private static final int GO_REGISTER = 14;
	/**
	 * Passed to updateUserInfo to choose what happens after a successful update.
	 */
	public static final int BIND_NOW = 20;
	public static final int BIND_LATER = 21;
	public static final String USER_TYPE = "user_type";
	private CircleImageView mCircleImageView;
	private EditTextWithDel et_user_name;
	private TextView tv_edit_next;
	private TextView tv_bind_not_now;
	/**
	 * Assigned only in onActivityResult, in the same branches that set hasUserHead.
	 */
	private Bitmap myBitmap = null;
	private RadioGroup mRadioGroup;
	private RadioButton male;
	/**
	 * Keeps its default 0 until a radio button is checked, and is sent as "0" if none ever is.
	 */
	private int gender;
	private boolean hasUserHead = false;
	private int userType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_user_profile);
		mCircleImageView = (CircleImageView) findViewById(R.id.iv_user_avatar);
		et_user_name = (EditTextWithDel) findViewById(R.id.et_user_name);
		tv_edit_next = (TextView) findViewById(R.id.tv_edit_next);
		tv_bind_not_now = (TextView) findViewById(R.id.tv_bind_not_now);
		mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
		male = (RadioButton) findViewById(R.id.radio_m);
		// Defaults to 0 when the extra is missing.
		userType = getIntent().getIntExtra(USER_TYPE, 0);
		initTitle();
		initView();
	}
	
	private void initTitle() {
        /*初始化Title*/
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		title.setText(getResources().getString(R.string.set_user_title));
		/*添加左侧返回按钮功能*/
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initView() {
		// For any other value neither branch runs, so the layout's own visibility and text stay as
		// they are.
		if (userType == 1) {
			tv_edit_next.setVisibility(View.VISIBLE);
			tv_bind_not_now.setVisibility(View.VISIBLE);
		} else if (userType == 0) {
			tv_bind_not_now.setVisibility(View.GONE);
			tv_edit_next.setText(getString(R.string.finish));
		}
		//sex选择
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the male button is compared, so any other checked id, including -1 after a
				// cleared check, maps to female.
				if (checkedId == male.getId()) {
					gender = Constant.GENDER_MALE;
				} else
					gender = Constant.GENDER_FEMALE;
			}
		});
		//更新用户信息
		tv_edit_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons apply the same checks in the same order, the name first and then
				// the avatar, and send the request only when both pass.
				if (TextUtils.isEmpty(et_user_name.getText())) {
					Toast.makeText(getApplicationContext(), "请填写个人姓名昵称", Toast.LENGTH_SHORT).show();
				} else if (!hasUserHead) {
					Toast.makeText(getApplicationContext(), "请完善个人头像", Toast.LENGTH_SHORT).show();
				} else {
					updateUserInfo(BIND_NOW);
				}
			}
		});
		tv_bind_not_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(et_user_name.getText())) {
					Toast.makeText(getApplicationContext(), "请填写个人姓名昵称", Toast.LENGTH_SHORT).show();
				} else if (!hasUserHead) {
					Toast.makeText(getApplicationContext(), "请完善个人头像", Toast.LENGTH_SHORT).show();
				} else {
					updateUserInfo(BIND_LATER);
				}
			}
		});
		//添加头像点击事件
		mCircleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                /* Dialog对话框设置头像 */
				final AlertDialog alertDialog = new AlertDialog.Builder(SetUserProfileActivity.this).create();
				alertDialog.show();
				// FILL gravity with a transparent background lets the custom layout cover the
				// window, and a tap on dialog_layout closes the dialog like a tap outside it.
				alertDialog.getWindow().setGravity(Gravity.FILL);
				Window window = alertDialog.getWindow();
				window.setBackgroundDrawableResource(android.R.color.transparent);
				// The content is replaced after show(), once the dialog's window exists.
				window.setContentView(R.layout.select_img_alert_dialog);
				
				Button camera_btn = (Button) window.findViewById(R.id.camera_btn);
				Button local_btn = (Button) window.findViewById(R.id.local_btn);
				Button cancel_btn = (Button) window.findViewById(R.id.cancel_btn);
				RelativeLayout dialog_layout = (RelativeLayout) window.findViewById(R.id.dialog_layout);
                /* 点击相机拍摄图片并更換照片 */
				camera_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taking a photo asks for both camera and external-storage access;
						// PermissionUtil.takePhotos runs only from onGranted.
						PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(SetUserProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, new PermissionsResultAction() {
							@Override
							public void onGranted() {
								PermissionUtil.takePhotos(SetUserProfileActivity.this);
							}
							
							@Override
							public void onDenied(String permission) {
								Toast.makeText(getApplicationContext(), "抱歉，您未授予相机权限", Toast.LENGTH_SHORT).show();
							}
						});
						// The dialog is closed at once rather than after the permission answer,
						// which arrives later through onRequestPermissionsResult.
						alertDialog.cancel();
					}
				});
                /* 点击本地图库读取图片并更換照片 */
				local_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(SetUserProfileActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, new PermissionsResultAction() {
							@Override
							public void onGranted() {
								PermissionUtil.readPhotos(SetUserProfileActivity.this);
							}
							
							@Override
							public void onDenied(String permission) {
								Toast.makeText(getApplicationContext(), "抱歉，您未授予读取本地图片的权限", Toast.LENGTH_SHORT).show();
							}
						});
						alertDialog.cancel();
					}
				});
                /* 点击取消按钮 */
				cancel_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});
				dialog_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.cancel();
					}
				});
			}
		});
	}
	
	/**
	 * 更新用户头像，姓名，性别
	 */
	private void updateUserInfo(final int bindType) {
		Map<String, String> params = new HashMap<>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		// The avatar is sent as a Base64 string of myBitmap. The click guards reach this method
		// only when hasUserHead is true, and hasUserHead is set only where myBitmap is assigned.
		params.put("headPhoto", ImageUtil.Bitmap2StrByBase64(myBitmap));
		params.put("userName", et_user_name.getText().toString());
		params.put("sexType", String.valueOf(gender));
		SelleRioRequest updateUserInfoReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/user/update.app", params,
				new SelleRioRequest.SelleRioListener() {
					@Override
					public void onSuccess(Object data) {
						// BIND_NOW comes from the next or finish button, and BIND_LATER from the
						// not-now button.
						if (bindType == BIND_NOW) {
							if (userType == 1) {
								//扫描二维码
								PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(SetUserProfileActivity.this, new String[]{Manifest.permission.CAMERA
										}, new PermissionsResultAction() {
									@Override
									public void onGranted() {
										// The name is stored locally only when camera access is
										// granted, just before the scan screen opens; the
										// BIND_LATER path stores it too.
										IOUtil.getInstance(getApplicationContext()).saveUserName(et_user_name.getText().toString());
										Intent intent = new Intent(SetUserProfileActivity.this, QrCodeActivity.class);
										intent.putExtra("type", "qrcode");
										intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivityForResult(intent, GO_REGISTER);
										finish();
									}
									
									@Override
									public void onDenied(String permission) {
										Toast.makeText(SetUserProfileActivity.this, "抱歉，您未授予相机权限", Toast.LENGTH_SHORT).show();
									}
								});
							} else if (userType == 0) {
								// Type 0 passes USER_TYPE 0 on to the bind-success screen, and its
								// result returns here as GO_REGISTER.
								Intent intent = new Intent(SetUserProfileActivity.this, BindBoxSuccessActivity.class);
								intent.putExtra(USER_TYPE, 0);
								startActivityForResult(intent, GO_REGISTER);
							}
							// Type 1 stays for the camera permission's answer and closes once the
							// scan is started; after a refusal the user can try again. Type 0 closes
							// right after starting the next activity.
							if (userType != 1)
								finish();
						} else if (bindType == BIND_LATER) {
							IOUtil.getInstance(getApplicationContext()).saveUserName(et_user_name.getText().toString());
							Intent intent = new Intent(SetUserProfileActivity.this, MainActivity.class);
							// MainActivity is started with the show_case flag set to true, and
							// this screen closes.
							intent.putExtra("show_case", true);
							startActivity(intent);
							finish();
						}
					}
					
					@Override
					public void onError(String message) {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFailure(String message) {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						// A token failure is recognised by its message text and handed to
						// App.tokenFailed.
						if (message.equals(getResources().getString(R.string.token_invalid))) {
							App.tokenFailed(SetUserProfileActivity.this);
						}
					}
				});
		updateUserInfoReq.setTag(this);
		VolleyUtil.getRequestQueue().add(updateUserInfoReq);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result, such as a cancelled camera or picker, is ignored, so the previous
		// avatar and hasUserHead stay unchanged.
		if (resultCode == RESULT_OK) {
			Uri originalUri;
			String imgPath;
			switch (requestCode) {
				// A camera result is read from the fixed file image.jpg at the root of external
				// storage, decoded down toward 70 dp in both dimensions.
				case 3:
					/* 取得設置的缩略图 */
					myBitmap = ImageUtil.decodeSampledBitmapFromFile(Environment.getExternalStorageDirectory() + "/image.jpg", DensityUtil.dip2px(this, 70), DensityUtil.dip2px(this, 70));
					mCircleImageView.setImageBitmap(myBitmap);
					hasUserHead = true;
					break;
				case 4:
					/* 取得設置的相冊圖 */
					originalUri = data.getData(); // 取得設定截取的Url路徑
					// The picked Uri is turned into a file path; an empty path shows a toast and
					// leaves the avatar unchanged.
					imgPath = ImageUtil.getPath(this, originalUri);//获取图片本地地址
					if (!TextUtils.isEmpty(imgPath)) {
						myBitmap = ImageUtil.decodeSampledBitmapFromFile(imgPath, DensityUtil.dip2px(this, 70), DensityUtil.dip2px(this, 70));
						mCircleImageView.setImageBitmap(myBitmap);
						hasUserHead = true;
					} else
						Toast.makeText(getApplicationContext(), "请选择图片格式上传", Toast.LENGTH_SHORT).show();
					break;
				
				// Reached only when the next screen returns RESULT_OK, since other result codes
				// are filtered out above.
				case GO_REGISTER:
					finish();
					break;
				
				default:
					break;
			}
		}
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
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the pending update request, found by its activity tag, so no callback runs after
		// the activity is gone.
		VolleyUtil.getRequestQueue().cancelAll(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// Without this forwarding, PermissionsManager would never call the onGranted or onDenied
		// actions registered above.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
	}
}
