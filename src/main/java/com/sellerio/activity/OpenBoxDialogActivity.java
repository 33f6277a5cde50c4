/*
 * Shows a non-cancelable confirm dialog and, on confirm, posts an openBox request for the stored
 * box and the message id from the starting intent. Cancel, success and error each finish the
 * activity. A failure also finishes it, except for the invalid-token message, which goes to
 * App.tokenFailed instead. Requests are tagged with this activity and cancelled in onDestroy.
 */
package com.sellerio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.sellerio.R;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/** 为快递员开箱 **/
public class OpenBoxDialogActivity extends Activity {
	/**
	 * Read from the "amessageId" extra; if the extra is absent, null is sent as messageId.
	 */
	private String messageId;// 快递信息的ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_box_dialog);
		// 取到上个页面传下来的数据
		messageId  = getIntent().getStringExtra("amessageId");
		// setCancelable(false) blocks back and outside touches, so only the two buttons close the
		// dialog.
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("确定为快递员开箱吗？")
				.setIcon(R.drawable.ic_launcher)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					/** 点击取消之后 **/
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					/** 点击确定之后执行 **/
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(OpenBoxDialogActivity.this, "正在开箱",
								Toast.LENGTH_SHORT).show();
						// The dialog closes on the click, but the activity stays open until the
						// request's callback finishes it.
						userOpenBox();
					}
				}).setCancelable(false).create();
		alertDialog.show();
	}

	/** 为快递员开箱  userOpenBox**/
	private void userOpenBox() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		// type and upOrDown are sent as the fixed string "1" on every call.
		params.put("type", String.valueOf(1));
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		params.put("upOrDown", String.valueOf(1));
		params.put("messageId", messageId);
		SelleRioRequest userOpenBoxReq = new SelleRioRequest(Method.POST, false, VolleyUtil.basicURL
				+ "/homebox/box/openBox.app", params,
				new SelleRioRequest.SelleRioListener() {

					@Override
					public void onSuccess(Object data) {
						finish();
					}

					@Override
					public void onError(String message) {
						Toast.makeText(OpenBoxDialogActivity.this, message,
								Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onFailure(String message) {
						Toast.makeText(OpenBoxDialogActivity.this, message,
								Toast.LENGTH_SHORT).show();
						if (message.equals(getResources().getString(R.string.token_invalid))) {
							App.tokenFailed(OpenBoxDialogActivity.this);
						} else {
							finish();
						}
					}
				});
		// Tagged with the activity instance so onDestroy's cancelAll(this) drops this request if
		// it is still pending.
		userOpenBoxReq.setTag(this);
		VolleyUtil.getRequestQueue().add(userOpenBoxReq);
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	/** 取消本页面的请求 ***/
	public void onDestroy() {
		super.onDestroy();
		VolleyUtil.getRequestQueue().cancelAll(this);
	}
}
