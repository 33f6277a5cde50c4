/*
 * Shows one delivery order and lets the user act on it according to its state. The order id and a
 * starting state come from the launching intent, and setState draws the layout for that state. On
 * every onResume, getExpressById fetches the order, fills the fields, re-runs setState with the
 * server's state and, if a courier phone is present, asks getCourierInfo for the courier card. The
 * button listeners hand the cached order data to the edit, pay and tracking screens, or send a
 * cancel or delete request. Every request is tagged with this activity so that onDestroy can drop
 * the ones still pending.
 */
package com.sellerio.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.gson.Gson;
import com.sellerio.R;
import com.sellerio.entity.Courier;
import com.sellerio.entity.Express;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.SelleRioRequest.SelleRioListener;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.sellerio.util.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OrderActivity extends BaseActivity {
	private Button back_btn, edit_btn, cancel_btn, delete_btn, pay_btn, check_express_btn;
	private TextView recipient_name, recipient_address, recipient_phone, goods, remark, company_name, pay_state, fare_tv, remain_tv,
			express_fare, express_courier_name, express_courier_company, express_courier_no,time_tv;
	private RoundImageView express_courier_icon;
	private RelativeLayout express_company_layout, express_fare_layout, express_courier_layout;
	private LinearLayout state_layout;
	private TextView state_tv;
	private ImageView state_img, phone_img;
	/**
	 * Copied from the last order response so the click handlers can pass them on to other screens.
	 * They stay null until the first successful fetch.
	 */
	private String recipient, tel, remark_str, companyName, courierPhone, trackNumber, abbreviation, logo, company,contact1;
	/**
	 * Order fare from the server. It is shown in the fare views and passed as a string to the pay
	 * screen.
	 */
	private double fare;
	/**
	 * Order state code. setState handles 0 to 4; any other value leaves every view as it was.
	 */
	private int state;
	private Gson gson = new Gson();
	private LoadingDialogFragment mLoadingDialogFragment;
	/**
	 * Order id, parsed from the intent's string extra and sent back as a string in every request.
	 */
	private int expressId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		// initTitle must run before initView, because setState in initView writes to views that
		// initTitle looks up.
		initTitle();
		initView();
	}

	private void initTitle() {
		back_btn = (Button) findViewById(R.id.back_btn);
		edit_btn = (Button) findViewById(R.id.edit_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		delete_btn = (Button) findViewById(R.id.delete_btn);
		pay_btn = (Button) findViewById(R.id.pay_btn);
		check_express_btn = (Button) findViewById(R.id.check_express_btn);
		recipient_name = (TextView) findViewById(R.id.recipient_name);
		recipient_address = (TextView) findViewById(R.id.recipient_address);
		recipient_phone = (TextView) findViewById(R.id.recipient_phone);
		goods = (TextView) findViewById(R.id.goods);
		company_name = (TextView) findViewById(R.id.company_name);
		time_tv = (TextView) findViewById(R.id.time_tv);
		remark = (TextView) findViewById(R.id.remark);

		fare_tv = (TextView) findViewById(R.id.fare_tv);
		express_fare = (TextView) findViewById(R.id.express_fare);
		express_courier_name = (TextView) findViewById(R.id.express_courier_name);
		express_courier_company = (TextView) findViewById(R.id.express_courier_company);
		express_courier_no = (TextView) findViewById(R.id.express_courier_no);
		pay_state = (TextView) findViewById(R.id.pay_state);
		remain_tv = (TextView) findViewById(R.id.remain_tv);
		express_courier_icon = (RoundImageView) findViewById(R.id.express_courier_icon);
		phone_img = (ImageView) findViewById(R.id.phone_img);

		express_company_layout = (RelativeLayout) findViewById(R.id.express_company_layout);
		express_fare_layout = (RelativeLayout) findViewById(R.id.express_fare_layout);
		express_courier_layout = (RelativeLayout) findViewById(R.id.express_courier_layout);
		state_tv = (TextView) findViewById(R.id.state_tv);
		state_img = (ImageView) findViewById(R.id.state_img);
		state_layout = (LinearLayout) findViewById(R.id.state_layout);

		// Every action button except back also gets a touch listener that swaps its pressed
		// background; the pay button uses the orange set and the others the black set.
		back_btn.setOnClickListener(new ClickBack());
		edit_btn.setOnClickListener(new ClickEdit());
		edit_btn.setOnTouchListener(new TouchBlack());
		cancel_btn.setOnClickListener(new ClickCancel());
		cancel_btn.setOnTouchListener(new TouchBlack());
		delete_btn.setOnClickListener(new ClickDelete());
		delete_btn.setOnTouchListener(new TouchBlack());
		pay_btn.setOnClickListener(new ClickPay());
		pay_btn.setOnTouchListener(new TouchOrange());
		check_express_btn.setOnClickListener(new ClickCheckExpress());
		check_express_btn.setOnTouchListener(new TouchBlack());

		phone_img.setOnClickListener(new ClickPhone());
		// The fare row opens the fare detail.
		express_fare_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OrderActivity.this, PriceDetailActivity.class));
			}
		});

	}

	private void initView() {
		Intent intent = getIntent();
		// The launching intent must carry expressId as a decimal string; a missing or non-numeric
		// extra makes parseInt throw and the activity fails to start.
		expressId = Integer.parseInt(intent.getStringExtra("expressId"));
		// The intent state only sets the first layout; defaulting to 0 shows the "waiting for
		// acceptance" layout until getExpressById replaces it with the server's state.
		state = intent.getIntExtra("state", 0);
		setState();
	}
	
	private void setState(){
		// 依据订单状态，调整ui
		if (state == 0) {
			// State 0, waiting for acceptance: only edit and cancel are offered, and the company
			// row stands in for the courier card.
			state_tv.setVisibility(View.VISIBLE);
			state_tv.setText("等待接单");
			state_img.setImageResource(R.drawable.img_express);
			state_layout.setVisibility(View.GONE);
			pay_state.setText("未支付");
			express_company_layout.setVisibility(View.VISIBLE);
			express_fare_layout.setVisibility(View.GONE);
			express_courier_layout.setVisibility(View.GONE);
			edit_btn.setVisibility(View.VISIBLE);
			cancel_btn.setVisibility(View.VISIBLE);
			delete_btn.setVisibility(View.GONE);
			pay_btn.setVisibility(View.GONE);
			check_express_btn.setVisibility(View.GONE);
			fare_tv.setVisibility(View.GONE);
		} else if (state == 1) {
			// State 1, waiting for courier pickup: the plain status text is hidden and
			// state_layout is shown instead, with the courier card and no action buttons.
			state_tv.setVisibility(View.GONE);
			state_tv.setText("等待快递员取件");
			state_img.setImageResource(R.drawable.img_courier);
			state_layout.setVisibility(View.VISIBLE);
			pay_state.setText("未支付");
			express_company_layout.setVisibility(View.GONE);
			express_fare_layout.setVisibility(View.GONE);
			express_courier_layout.setVisibility(View.VISIBLE);
			edit_btn.setVisibility(View.GONE);
			cancel_btn.setVisibility(View.GONE);
			delete_btn.setVisibility(View.GONE);
			pay_btn.setVisibility(View.GONE);
			check_express_btn.setVisibility(View.GONE);
			fare_tv.setVisibility(View.GONE);
		} else if (state == 2) {
			// State 2, awaiting payment: the fare row, the fare text and the pay button appear.
			state_tv.setVisibility(View.VISIBLE);
			state_tv.setText("请支付订单");
			state_img.setImageResource(R.drawable.img_money);
			state_layout.setVisibility(View.GONE);
			pay_state.setText("未支付");
			express_company_layout.setVisibility(View.GONE);
			express_fare_layout.setVisibility(View.VISIBLE);
			express_courier_layout.setVisibility(View.VISIBLE);
			edit_btn.setVisibility(View.GONE);
			cancel_btn.setVisibility(View.GONE);
			delete_btn.setVisibility(View.GONE);
			pay_btn.setVisibility(View.VISIBLE);
			check_express_btn.setVisibility(View.GONE);
			fare_tv.setVisibility(View.VISIBLE);
		} else if (state == 3) {
			// State 3, shipped and paid: the tracking button replaces the pay button.
			state_tv.setVisibility(View.VISIBLE);
			state_tv.setText("快件已发出");
			state_img.setImageResource(R.drawable.img_truck);
			state_layout.setVisibility(View.GONE);
			pay_state.setText("已支付");
			express_company_layout.setVisibility(View.GONE);
			express_fare_layout.setVisibility(View.VISIBLE);
			express_courier_layout.setVisibility(View.VISIBLE);
			edit_btn.setVisibility(View.GONE);
			cancel_btn.setVisibility(View.GONE);
			delete_btn.setVisibility(View.GONE);
			pay_btn.setVisibility(View.GONE);
			check_express_btn.setVisibility(View.VISIBLE);
			fare_tv.setVisibility(View.GONE);
		} else if (state == 4) {
			// State 4, cancelled: only delete is offered.
			state_tv.setVisibility(View.VISIBLE);
			state_tv.setText("订单已取消");
			state_img.setImageResource(R.drawable.img_cancel);
			state_layout.setVisibility(View.GONE);
			pay_state.setText("未支付");
			express_company_layout.setVisibility(View.VISIBLE);
			express_fare_layout.setVisibility(View.GONE);
			express_courier_layout.setVisibility(View.GONE);
			edit_btn.setVisibility(View.GONE);
			cancel_btn.setVisibility(View.GONE);
			delete_btn.setVisibility(View.VISIBLE);
			pay_btn.setVisibility(View.GONE);
			check_express_btn.setVisibility(View.GONE);
			fare_tv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
			@NonNull final int[] grantResults) {
		// Passes the system's answer on to the permissions library, which then calls the onGranted
		// or onDenied callback registered in ClickPhone.
		PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
	}

	/**
	 * Loads the order with the stored user phone and token. Runs on every onResume and after a
	 * successful cancel, so the screen always reflects the server copy.
	 */
	private void getExpressById() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("expressId", String.valueOf(expressId));

		SelleRioRequest getExpressByIdReq = new SelleRioRequest(Method.POST, false, VolleyUtil.basicURL
				+ "/homebox/express/getExpressById.app", params, new SelleRioListener() {

			@Override
			public void onSuccess(Object response) {
				// The response text is parsed as JSON into an Express.
				Express express = gson.fromJson(response.toString(), Express.class);

				recipient = express.getReceiverName();
				tel = express.getReceiverPhone();
				remark_str = express.getDescription();
				companyName = express.getCompanyName();
				fare = express.getFare();

				// fare_tv formats the fare through a string resource, while express_fare shows the
				// raw String.valueOf of the double, so 12.5 shows as "12.5".
				fare_tv.setText(getString(R.string.express_fare, fare));// 运费
				express_fare.setText(String.valueOf(fare));// 运费
				state = express.getState();

				// Runs before the text fields are filled so the layout matches the server state,
				// which may differ from the intent's state.
				setState();

				// Keeps the first 16 characters; for a value in the yyyy-MM-dd HH:mm:ss form that
				// diffTime parses, that drops the seconds. A shorter string throws here.
				time_tv.setText(express.getCreatedTime().substring(0, 16));
				recipient_name.setText(recipient);
				recipient_address.setText(express.getReceiverAddress());
				recipient_phone.setText(tel);
				goods.setText(express.getDepositum());
				remark.setText(remark_str);
				company_name.setText(companyName);

				trackNumber = express.getTrackNumber();
				abbreviation = express.getAbbreviation();
				logo = express.getLogo();
				company = express.getCompanyName();
				contact1 = express.getContact1();

				// The courier lookup runs only when the order has a non-empty courier phone;
				// otherwise courierPhone keeps its earlier value, which is null on a first load.
				if (express.getCourierPhone() != null && !express.getCourierPhone().equals("")) {
					courierPhone = express.getCourierPhone();
					getCourierInfo(express.getCourierPhone());
				}

				// An empty result from diffTime leaves this view blank.
				remain_tv.setText(diffTime(express.getReceiveOrderTime()));

			}

			@Override
			public void onError(String error) {
				Toast.makeText(OrderActivity.this, error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String result) {
				Toast.makeText(OrderActivity.this, result, Toast.LENGTH_SHORT).show();
				// Only a message equal to the token_invalid resource triggers the token-failure
				// handling; any other failure text is just shown.
				if (result.equals(getResources().getString(R.string.token_invalid))) {
					App.tokenFailed(OrderActivity.this);
				}
			}
		});

		// The activity is the tag, so cancelAll(this) in onDestroy discards responses that would
		// otherwise touch views after the screen is gone.
		getExpressByIdReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getExpressByIdReq);
	}

	/**
	 * Fills the courier card. Its only caller is getExpressById, so it never runs before the order
	 * is known.
	 */
	private void getCourierInfo(String courierPhone) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("courierPhone", courierPhone);

		SelleRioRequest getCourierInfoReq = new SelleRioRequest(Method.POST, false, VolleyUtil.basicURL
				+ "/homebox/courier/getCourierInfo.app", params, new SelleRioListener() {

			@Override
			public void onSuccess(Object response) {
				Courier courier = gson.fromJson(response.toString(), Courier.class);
				// The head photo field is a path appended to the image base URL, not a full
				// address.
				ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + courier.getHeadPhoto(), express_courier_icon);

				express_courier_name.setText(courier.getCourierName());
				express_courier_company.setText(courier.getCompanyName());
				express_courier_no.setText("工号：" + courier.getJobNumber());
			}

			@Override
			public void onError(String error) {
				Toast.makeText(OrderActivity.this, error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String result) {
				Toast.makeText(OrderActivity.this, result, Toast.LENGTH_SHORT).show();
				if (result.equals(getResources().getString(R.string.token_invalid))) {
					App.tokenFailed(OrderActivity.this);
				}
			}
		});

		getCourierInfoReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getCourierInfoReq);
	}

	/**
	 * btn_text is the literal label passed by ClickCancel or ClickDelete, not read from a button;
	 * it picks the endpoint and also what happens on success.
	 */
	private void cancleOrDeleteOrder(final String btn_text, String expressId) {
		Map<String, String> params = new HashMap<String, String>();
		String additionURL = null;
		if (btn_text.equals("取消订单")) {
			additionURL = "/homebox/box/cancleOrder.app";
		} else if (btn_text.equals("删除订单")) {
			additionURL = "/homebox/box/deleteOrder.app";
		}

		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("expressId", expressId);

		SelleRioRequest cancleOrDeleteOrderReq = new SelleRioRequest(Method.POST, false, VolleyUtil.basicURL
				+ additionURL, params, new SelleRioListener() {

			@Override
			public void onSuccess(Object response) {
				// Each callback dismisses the loading dialog, so mLoadingDialogFragment must be
				// created and shown before this method is called, as the dialog handlers do.
				mLoadingDialogFragment.dismiss();
				// A cancelled order stays viewable and is reloaded, so the screen can switch to
				// its new state; a deleted order closes the screen.
				if (btn_text.equals("取消订单")) {
					Toast.makeText(OrderActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
					getExpressById();
				} else if (btn_text.equals("删除订单")) {
					Toast.makeText(OrderActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			@Override
			public void onError(String error) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(OrderActivity.this, error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String result) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(OrderActivity.this, result, Toast.LENGTH_SHORT).show();
				if (result.equals(getResources().getString(R.string.token_invalid))) {
					App.tokenFailed(OrderActivity.this);
				}
			}
		});

		cancleOrDeleteOrderReq.setTag(this);
		VolleyUtil.getRequestQueue().add(cancleOrDeleteOrderReq);

	}

	/**
	 * Formats the time elapsed since startDate as "order accepted N days N hours N minutes",
	 * leaving out leading units that are zero.
	 */
	private String diffTime(String startDate) {
		// The pattern is fixed with an explicit locale, so parsing does not depend on the device
		// language.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String res = "";
		try {
			Date d1 = df.parse(startDate);
			Date d2 = new Date(System.currentTimeMillis());
			// 毫秒ms
			long diff = d2.getTime() - d1.getTime();

			// Integer division gives whole days; each later unit uses only the remainder. Example:
			// diff 90,061,000 ms gives days 1, hours (90,061,000 − 86,400,000) / 3,600,000 = 1,
			// minutes (3,661,000 − 3,600,000) / 60,000 = 1, so "1天1小时1分钟".
			long days = diff / (1000 * 60 * 60 * 24);

			long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);

			long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);

			if (days != 0) {
				res = "已接单" + days + "天" + hours + "小时" + minutes + "分钟";
			} else if (hours != 0) {
				res = "已接单" + hours + "小时" + minutes + "分钟";
			} else {
				res = "已接单" + minutes + "分钟";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Fetching here rather than in onCreate reloads the order each time the screen returns to
		// the foreground, for example after the edit or pay screens close.
		getExpressById();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops every request tagged with this activity.
		VolleyUtil.getRequestQueue().cancelAll(this);
	}

	/**
	 * Shows the pressed orange background on touch down and restores the normal one on up or
	 * cancel. Returning false lets the click listener still receive the event.
	 */
	protected class TouchOrange implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_pay_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_pay_normal);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.btn_pay_normal);
			}
			return false;
		}

	}

	/**
	 * Same press feedback as TouchOrange, using the black button drawables.
	 */
	protected class TouchBlack implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_express_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.btn_express_normal);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setBackgroundResource(R.drawable.btn_express_normal);
			}
			return false;
		}

	}

	protected class ClickBack implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}

	}

	/**
	 * Opens the order form in edit mode, filled from the texts currently on screen rather than
	 * from a fresh fetch.
	 */
	protected class ClickEdit implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(OrderActivity.this, FillInOrderActivity.class);
			intent.putExtra("order_type", "edit");
			intent.putExtra("expressId", String.valueOf(expressId));
			intent.putExtra("receive_name", recipient_name.getText().toString());
			intent.putExtra("receive_phone", recipient_phone.getText().toString());
			intent.putExtra("receive_address", recipient_address.getText().toString());
			intent.putExtra("goods", goods.getText().toString());
			intent.putExtra("remark", remark.getText().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Asks for confirmation first. setCancelable(false) means the back key cannot dismiss the
	 * dialog, so the user must pick one of its two buttons.
	 */
	protected class ClickCancel implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).setTitle("确定取消该订单？")
					.setIcon(R.drawable.ic_launcher).setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The loading dialog is created here because cancleOrDeleteOrder
							// dismisses it in every callback.
							mLoadingDialogFragment = new LoadingDialogFragment();
							mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
							cancleOrDeleteOrder("取消订单", "" + expressId);
						}
					}).setCancelable(false).create();
			alertDialog.show();

		}
	}

	/**
	 * Same confirmation flow as ClickCancel, leading to the delete endpoint, which closes the
	 * screen on success.
	 */
	protected class ClickDelete implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			AlertDialog alertDialog = new AlertDialog.Builder(OrderActivity.this).setTitle("确定删除该订单？")
					.setIcon(R.drawable.ic_launcher).setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).setPositiveButton("删除", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mLoadingDialogFragment = new LoadingDialogFragment();
							mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
							cancleOrDeleteOrder("删除订单", "" + expressId);
						}
					}).setCancelable(false).create();
			alertDialog.show();

		}
	}

	/**
	 * Passes the id and the fare from the last fetch as strings.
	 */
	protected class ClickPay implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(OrderActivity.this, PayOrderActivity.class);
			intent.putExtra("expressId", String.valueOf(expressId));
			intent.putExtra("fare", String.valueOf(fare));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

		}

	}

	/**
	 * Passes tracking data cached by the last getExpressById; before the first successful fetch
	 * these extras are null.
	 */
	protected class ClickCheckExpress implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(OrderActivity.this, ExpressDetailActivity.class);
			intent.putExtra("trackNumber", trackNumber);
			intent.putExtra("abbreviation", abbreviation);
			intent.putExtra("logo", logo);
			intent.putExtra("company", company);
			intent.putExtra("contact1", contact1);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

		}

	}

	/**
	 * Calls the courier once CALL_PHONE is granted. A denial shows a toast asking the user to
	 * allow the permission in settings.
	 */
	protected class ClickPhone implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(OrderActivity.this,
					new String[] { Manifest.permission.CALL_PHONE, }, new PermissionsResultAction() {

						@Override
						public void onGranted() {
							// Checks the permission again right before starting ACTION_CALL, which
							// needs it at the moment of the call.
							if (ActivityCompat.checkSelfPermission(OrderActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
								// Dials the courierPhone stored by getExpressById, not a number
								// read from the card's text views.
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + courierPhone));
								startActivity(intent);
							}
						}

						@Override
						public void onDenied(String permission) {
							Toast.makeText(OrderActivity.this, "抱歉，请您在设置中允许拨打电话权限", Toast.LENGTH_SHORT).show();
						}

					});

		}

	}

}
