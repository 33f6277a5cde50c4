/*
 * Collects a consignee's name, phone, province-city-district and street, either for a new address
 * or to edit one passed in through the launching Intent's extras. The "type" extra decides the
 * path: "create" hands the fields back to the caller with setResult, while "edit" posts them with
 * the consignee_id extra and finishes on success. On start, the user's saved consignees are
 * fetched so that the button for picking an earlier contact shows only in create mode and only
 * when some exist. A contact picked there in BeforeRecipientActivity is passed straight back as
 * this screen's result.
 */
package com.sellerio.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.citypicker.CityPicker;
import com.sellerio.entity.Consignee;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.SelleRioRequest.SelleRioListener;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FillInReceiveInfoActivity extends BaseActivity {

	/**
	 * Tag for the consignee-list request, so onDestroy can cancel it if the screen closes first.
	 */
	private final String TAG = "FillInReceiveInfoActivity";
	/**
	 * Request code for the BeforeRecipientActivity pick; onActivityResult acts only on this code.
	 */
	private final int BEFORE_RECEIPTION = 1;
	private Context mContext;
	private EditText recipient_et;
	private EditText contact_et;
	private EditText pro_city_dis_et;
	private EditText detail_address_et;
	private CityPicker citypicker;
	private AlertDialog alertDialog;
	/**
	 * Compared against "create" and "edit"; read from the Intent in initView and used later by
	 * getConsignee's callback and by ClickConfirm.
	 */
	private String type;
	/**
	 * Set only on the edit path and sent as consigneeId by updateConsignee.
	 */
	private String consignee_id;
	private Button select_gwlxr_btn;
	private Gson gson = new Gson();
	private Type listType;
	/**
	 * Created and shown by ClickConfirm just before updateConsignee, and dismissed by each of that
	 * request's callbacks.
	 */
	private LoadingDialogFragment mLoadingDialogFragment;

	/**
	 * initTitle must run first because it binds the views that initView fills; getConsignee then
	 * starts the load that sets the pick button's visibility.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_in_receive_info);
		mContext = this;
		initTitle();
		initView();
		getConsignee();
	}

	private void initTitle() {
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		Button confirm_btn = (Button) findViewById(R.id.confirm_btn);
		select_gwlxr_btn = (Button) findViewById(R.id.select_gwlxr_btn);
		recipient_et = (EditText) findViewById(R.id.recipient_et);
		contact_et = (EditText) findViewById(R.id.contact_et);
		pro_city_dis_et = (EditText) findViewById(R.id.pro_city_dis_et);
		detail_address_et = (EditText) findViewById(R.id.detail_address_et);
		cancel_btn.setOnClickListener(new ClickCancel());
		confirm_btn.setOnClickListener(new ClickConfirm());
		pro_city_dis_et.setOnClickListener(new ClickProCityDis());
		select_gwlxr_btn.setOnClickListener(new ClickGwlxr());
		select_gwlxr_btn.setOnTouchListener(new TouchGwlxr());
	}

	private void initView() {
		// TYPE_NULL keeps the soft keyboard from opening, so the region is set only through the
		// picker dialog that a click opens.
		pro_city_dis_et.setInputType(InputType.TYPE_NULL);
		contact_et.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// onTextChanged runs before afterTextChanged, so temp already holds the new text
				// when the length check reads it.
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = contact_et.getSelectionStart();
				selectionEnd = contact_et.getSelectionEnd();
				// Caps the phone at 11 characters by removing the character just before the
				// cursor, i.e. the one just typed; e.g. typing a 12th digit at the end leaves the
				// cursor at 12, and delete(11, 12) drops it.
				if (temp.length() > 11) {
					s.delete(selectionStart - 1, selectionEnd);
					// The delete re-ran this watcher, which put the cursor it left in selectionStart.
					int tempSelection = selectionStart;
					// setText can move the cursor, so it is put back at the saved position
					// afterwards.
					contact_et.setText(s);
					contact_et.setSelection(tempSelection);
				}
			}
		});

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		recipient_et.setText(intent.getStringExtra("receive_name"));
		contact_et.setText(intent.getStringExtra("receive_phone"));
		// Without a province the field stays empty, so ClickConfirm asks for a region; otherwise
		// the three parts are joined by single spaces, the format that ClickConfirm and
		// updateConsignee split on.
		if (intent.getStringExtra("province") != null) {
			pro_city_dis_et.setText(intent.getStringExtra("province") + " "
					+ intent.getStringExtra("city") + " "
					+ intent.getStringExtra("district"));
		} else {
			pro_city_dis_et.setText("");
		}

		detail_address_et.setText(intent.getStringExtra("street"));
		if (type.equals("edit")) {
			consignee_id = intent.getStringExtra("consignee_id");
		}

		initDialog();
	}

	/**
	 * Builds the region dialog once for reuse; its negative button only closes it, and its
	 * positive button copies the picker's text into the region field.
	 */
	public void initDialog() {

		View customView = LayoutInflater.from(mContext).inflate(
				R.layout.city_picker_dialog, null);
		citypicker = (CityPicker) customView.findViewById(R.id.citypicker);
		alertDialog = new AlertDialog.Builder(mContext)
				.setView(customView)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pro_city_dis_et.setText(citypicker.getCity_string());
					}
				}).create();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards a contact picked in BeforeRecipientActivity as this screen's own result, with
		// the same extra keys as ClickConfirm's create path, then closes; a cancelled pick leaves
		// the form open.
		switch (requestCode) {
		case BEFORE_RECEIPTION:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("recipient", data.getStringExtra("recipient"));
				intent.putExtra("tel", data.getStringExtra("tel"));
				intent.putExtra("province", data.getStringExtra("province"));
				intent.putExtra("city", data.getStringExtra("city"));
				intent.putExtra("district", data.getStringExtra("district"));
				intent.putExtra("street", data.getStringExtra("street"));
				intent.putExtra("type", data.getStringExtra("type"));
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	/**
	 * Posts the stored phone and token to fetch the saved consignees; only how many there are is
	 * used here.
	 */
	private void getConsignee() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone",
				IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token",
				IOUtil.getInstance(getApplicationContext()).getToken());
		SelleRioRequest getConsigneeReq = new SelleRioRequest(Method.POST,
				false, VolleyUtil.basicURL
						+ "/homebox/user/getConsignees.app", params,
				new SelleRioListener() {

					@Override
					public void onSuccess(Object data) {
						JSONTokener data_tmp = new JSONTokener(data.toString());
						JSONObject obj;
						try {
							// The response is an object whose consigneeList string holds the JSON
							// array that Gson maps to Consignee objects.
							obj = (JSONObject) data_tmp.nextValue();
							listType = new TypeToken<LinkedList<Consignee>>() {

							}.getType();
							LinkedList<Consignee> consignees = gson.fromJson(
									obj.getString("consigneeList"), listType);
							// The pick button appears only when at least one consignee exists and
							// the form is creating a new address; in every other case it is
							// hidden.
							if (consignees.size() != 0
									&& type.equals("create")) {
								select_gwlxr_btn.setVisibility(View.VISIBLE);
							} else {
								select_gwlxr_btn.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String message) {
						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(String message) {
						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_SHORT).show();
						// An expired token is recognised by comparing the message with the
						// token_invalid string, and App.tokenFailed is then called with this
						// activity.
						if (message.equals(getResources().getString(
								R.string.token_invalid))) {
							App.tokenFailed(FillInReceiveInfoActivity.this);
						}
					}
				});
		getConsigneeReq.setTag(TAG);
		VolleyUtil.getRequestQueue().add(getConsigneeReq);
	}

	/**
	 * Posts the edited fields for consignee_id. Region parts that the text lacks are sent empty,
	 * as the create path does.
	 */
	private void updateConsignee() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone",
				IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token",
				IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("consigneeId", consignee_id);
		params.put("receiverName", recipient_et.getText().toString());
		params.put("receiverPhone", contact_et.getText().toString());
		// Splitting the region on spaces gives province, city and district in that order, e.g. "P
		// C D" gives P, C and D, and "P C " gives P, C and "".
		String[] region = pro_city_dis_et.getText().toString().split(" ");
		params.put("province", region[0]);
		params.put("city", region.length > 1 ? region[1] : "");
		params.put("district", region.length > 2 ? region[2] : "");
		params.put("detail", detail_address_et.getText().toString());
		// Each callback dismisses the loading dialog that ClickConfirm showed; only success closes
		// the screen, while an error or failure keeps the form open with a toast.
		SelleRioRequest updateConsigneeReq = new SelleRioRequest(Method.POST,
				false, VolleyUtil.basicURL
						+ "/homebox/user/updateConsignee.app", params,
				new SelleRioListener() {

					@Override
					public void onSuccess(Object data) {
						// 对话框消失
						mLoadingDialogFragment.dismiss();
						finish();
					}

					@Override
					public void onError(String message) {
						// 对话框消失
						mLoadingDialogFragment.dismiss();
						Toast.makeText(FillInReceiveInfoActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(String message) {
						// 对话框消失
						mLoadingDialogFragment.dismiss();
						Toast.makeText(FillInReceiveInfoActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				});
		updateConsigneeReq.setTag(this);
		VolleyUtil.getRequestQueue().add(updateConsigneeReq);
	}

	/**
	 * Swaps the pick button's background on press, release or cancel; returning false lets the
	 * button still handle the touch, so ClickGwlxr still fires.
	 */
	protected class TouchGwlxr implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				select_gwlxr_btn
						.setBackgroundResource(R.drawable.btn_gwlxr_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				select_gwlxr_btn
						.setBackgroundResource(R.drawable.btn_gwlxr_normal);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				select_gwlxr_btn
						.setBackgroundResource(R.drawable.btn_gwlxr_normal);
			}
			return false;
		}

	}

	/**
	 * Opens BeforeRecipientActivity for a result under BEFORE_RECEIPTION; the answer arrives in
	 * onActivityResult.
	 */
	protected class ClickGwlxr implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(FillInReceiveInfoActivity.this,
					BeforeRecipientActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, BEFORE_RECEIPTION);
		}

	}

	protected class ClickCancel implements OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}

	}

	protected class ClickProCityDis implements OnClickListener {

		@Override
		public void onClick(View v) {
			alertDialog.show();
		}

	}

	/**
	 * Checks the name, phone, region and street in that order, and stops at the first failing
	 * field with a toast.
	 */
	protected class ClickConfirm implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (recipient_et.getText().toString().equals("")) {
				Toast.makeText(FillInReceiveInfoActivity.this, "请输入收件人姓名",
						Toast.LENGTH_SHORT).show();
			} else if (contact_et.getText().length() != 11
					|| !isMobileNO(contact_et.getText().toString())) {
				Toast.makeText(FillInReceiveInfoActivity.this, "请输入11位正确手机号",
						Toast.LENGTH_SHORT).show();
			} else if (pro_city_dis_et.getText().toString().equals("")) {
				Toast.makeText(FillInReceiveInfoActivity.this, "请选择省市区",
						Toast.LENGTH_SHORT).show();
			} else if (detail_address_et.getText().toString().equals("")) {
				Toast.makeText(FillInReceiveInfoActivity.this, "请输入详细地址",
						Toast.LENGTH_SHORT).show();
			} else {
				// Edit mode shows the loading dialog before posting, since updateConsignee's
				// callbacks are what dismiss it.
				if (type.equals("edit")) {
					mLoadingDialogFragment = new LoadingDialogFragment();
					mLoadingDialogFragment.show(getFragmentManager(),
							"LoadingDialogFragment");
					updateConsignee();
				} else {
					Intent intent = new Intent();
					intent.putExtra("recipient", recipient_et.getText()
							.toString());
					intent.putExtra("tel", contact_et.getText().toString());
					// Region text with no space, such as a lone province, is sent as the province
					// with an empty city and district; otherwise parts 0, 1 and 2 of the split are
					// sent as province, city and district.
					if (pro_city_dis_et.getText().toString().split(" ").length == 1) {
						intent.putExtra("province", pro_city_dis_et.getText().toString());
						intent.putExtra("city", "");
						intent.putExtra("district", "");
					}else {
						intent.putExtra("province", pro_city_dis_et.getText()
							.toString().split(" ")[0]);
						intent.putExtra("city", pro_city_dis_et.getText()
							.toString().split(" ")[1]);
						intent.putExtra("district", pro_city_dis_et.getText()
							.toString().split(" ")[2]);
					}
					
					intent.putExtra("street", detail_address_et.getText()
							.toString());
					intent.putExtra("type", "create");
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}

	}

	/**
	 * Accepts 11 digits that begin with 13x, 15x (x any digit but 4), 18x or 177, followed by
	 * eight digits; e.g. "13812345678" passes and "15412345678" fails.
	 */
	public boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(177))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent's onResume and onPause are paired so Umeng analytics records this screen's
		// sessions.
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
		// Cancels the consignee-list request tagged TAG so its callback does not reach a destroyed
		// screen, and dismisses the region dialog in case it is still showing.
		VolleyUtil.getRequestQueue().cancelAll(TAG);
		alertDialog.dismiss();
	}
}
