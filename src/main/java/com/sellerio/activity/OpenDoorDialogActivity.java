/*
 * Asks the user to confirm opening the gate for the stored box. On confirm, it posts the openGuard
 * request with the saved phone, token and box id. The activity only hosts this dialog: it finishes
 * on cancel, on success and on an error reply, while an invalid-token failure is handed to
 * App.tokenFailed instead.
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

public class OpenDoorDialogActivity extends Activity {

	private String messageId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_box_dialog);

		messageId = getIntent().getStringExtra("amessageId");

		// Not cancelable, so back presses and outside touches are ignored and the activity stays
		// until a button starts a path that ends it.
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("确定开启门禁？")
				.setIcon(R.drawable.ic_launcher)
				.setNegativeButton("取消", new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setPositiveButton("确定", new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes by itself after the click, while the activity waits
						// for the reply before finishing.
						Toast.makeText(OpenDoorDialogActivity.this, "正在开门",
								Toast.LENGTH_SHORT).show();
						openGuard();
					}
				}).setCancelable(false).create();
		alertDialog.show();
	}

	private void openGuard() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone",
				IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token",
				IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("boxId",
				IOUtil.getInstance(getApplicationContext()).getBox());

		SelleRioRequest openGuardReq = new SelleRioRequest(Method.POST, false,
				VolleyUtil.basicURL + "/homebox/box/openGuard.app", params,
				new SelleRioRequest.SelleRioListener() {
					@Override
					public void onSuccess(Object response) {
						finish();
					}

					@Override
					public void onError(String message) {
						Toast.makeText(OpenDoorDialogActivity.this, message,
								Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onFailure(String message) {
						Toast.makeText(OpenDoorDialogActivity.this, message,
								Toast.LENGTH_SHORT).show();
						// On a token-invalid message, finish() is skipped and App.tokenFailed gets
						// the activity; other failures finish after the toast.
						if (message.equals(getResources().getString(
								R.string.token_invalid)))
							App.tokenFailed(OpenDoorDialogActivity.this);
						else
							finish();
					}
				});
		// Tagged so onDestroy can cancel the request if the activity ends before the reply.
		openGuardReq.setTag(this);
		VolleyUtil.getRequestQueue().add(openGuardReq);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the call in onPause.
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
}
