/*
 * Collects the details of a delivery order and either passes them to the next screen or saves
 * changes to an existing order, depending on the "order_type" extra. The creating screen must pass
 * "create" or "edit". In both modes two server requests fill the sender name, phone and address.
 * The recipient comes from FillInReceiveInfoActivity, and the goods type comes from a picker
 * dialog. The recipient values are kept in fields so they can be forwarded to later screens. On
 * "next", create mode opens ExpressListActivity for a result, and edit mode posts the update to
 * the server.
 */
package com.sellerio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.sellerio.R;
import com.sellerio.entity.Box;
import com.sellerio.entity.User;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.SelleRioRequest.SelleRioListener;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Behaves as two screens chosen once in initView: "create" starts empty, and "edit" starts
 * prefilled from the intent and sends its changes straight to the server.
 */
public class FillInOrderActivity extends BaseActivity
{
	private Button next_btn;
	private EditText remark_et;
	private LoadingDialogFragment mLoadingDialogFragment;
	
	private Gson gson = new Gson();
	private TextView goods_tv;
	
	private TextView sender_name_tv;
	private TextView sender_phone_tv;
	private TextView sender_address_tv;
	
	private TextView receive_info_tv;
	private TextView receive_name_tv;
	private TextView receive_phone_tv;
	private TextView receive_address_tv;
	
	/**
	 * Request codes that onActivityResult uses to tell the recipient screen's reply from the
	 * express list's reply.
	 */
	private static final int RECEIVE_INFO = 1;
	private static final int FILL_ORDER = 10;
	/**
	 * Recipient values forwarded to the next screens; they are set from the intent in edit mode or
	 * from the recipient screen's reply.
	 */
	private String receive_name;
	private String receive_phone;
	private String province;
	private String city;
	private String district;
	private String street;
	/**
	 * Filled only by the recipient screen's reply, so it stays null in edit mode until the
	 * recipient is picked again.
	 */
	private String type;
	/**
	 * Read from the intent only in create mode (default 0) and forwarded unchanged to
	 * ExpressListActivity.
	 */
	private int boxIndex;
	private String order_type;
	private String expressId;
	
	private TextView title_tv;
	private TextView modify_hint;
	
	/**
	 * Its visibility, paired with receive_info_tv, doubles as the "recipient filled" flag:
	 * ClickNext refuses to go on while the placeholder receive_info_tv is visible.
	 */
	private LinearLayout receive_info_tv_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fill_in_order);
		
		initTitle();
		initView();
	}

	/**
	 * Binds every view and listener. It must run before initView, which writes into title_tv,
	 * next_btn and the recipient views found here.
	 */
	private void initTitle()
	{
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		next_btn = (Button) findViewById(R.id.next_btn);
		
		remark_et = (EditText) findViewById(R.id.remark_et);
		goods_tv = (TextView) findViewById(R.id.goods_tv);
		
		sender_name_tv = (TextView) findViewById(R.id.sender_name_tv);
		sender_phone_tv = (TextView) findViewById(R.id.sender_phone_tv);
		sender_address_tv = (TextView) findViewById(R.id.sender_address_tv);
		
		receive_info_tv = (TextView) findViewById(R.id.receive_info_tv);
		receive_name_tv = (TextView) findViewById(R.id.receive_name_tv);
		receive_phone_tv = (TextView) findViewById(R.id.receive_phone_tv);
		receive_address_tv = (TextView) findViewById(R.id.receive_address_tv);
		
		RelativeLayout goods_layout = (RelativeLayout) findViewById(R.id.goods_layout);
		RelativeLayout receive_info_layout = (RelativeLayout) findViewById(R.id.receive_info_layout);
		receive_info_tv_layout = (LinearLayout) findViewById(R.id.receive_info_tv_layout);
		
		title_tv = (TextView) findViewById(R.id.title_tv);
		modify_hint = (TextView) findViewById(R.id.modify_hint);
		
		cancel_btn.setOnClickListener(new ClickCancel());
		receive_info_layout.setOnClickListener(new ClickReceiveInfo());
		next_btn.setOnClickListener(new ClickNext());
		
		// Added beside the click listener only to swap the button's background while it is
		// pressed.
		next_btn.setOnTouchListener(new TouchNext());
		goods_layout.setOnClickListener(new ClickGoods());
	}
	
	/**
	 * Chooses the mode from "order_type". Any value other than "create" or "edit" leaves the
	 * titles as laid out, and the two sender requests still run.
	 */
	private void initView()
	{
		Intent intent = getIntent();
		order_type = intent.getStringExtra("order_type");
		if(order_type.equals("create"))
		{
			boxIndex = intent.getIntExtra("boxIndex", 0);
			title_tv.setText("填写订单");
			next_btn.setText("下一步");
			modify_hint.setVisibility(View.GONE);
		}
		else if(order_type.equals("edit"))
		{
			title_tv.setText("修改订单");
			next_btn.setText("完成");
			modify_hint.setVisibility(View.VISIBLE);
			
			expressId = intent.getStringExtra("expressId");
			receive_name_tv.setText(intent.getStringExtra("receive_name"));
			receive_phone_tv.setText(intent.getStringExtra("receive_phone"));
			receive_address_tv.setText(intent.getStringExtra("receive_address"));
			goods_tv.setText(intent.getStringExtra("goods"));
			remark_et.setText(intent.getStringExtra("remark"));
			
			receive_name = intent.getStringExtra("receive_name");
			receive_phone = intent.getStringExtra("receive_phone");
			// The displayed address has two lines, the joined region on the first and the street
			// on the second. For example, "ABC\nD" gives province "ABC" and street "D". City and
			// district are emptied so the region is not repeated when the fields are joined again.
			province = intent.getStringExtra("receive_address").split("\n")[0];
			city = "";
			district = "";
			street = intent.getStringExtra("receive_address").split("\n")[1];
			
			// Marks the recipient as already filled, so ClickNext lets an edited order through
			// without reopening the recipient screen.
			receive_info_tv.setVisibility(View.GONE);
			receive_info_tv_layout.setVisibility(View.VISIBLE);
		}
		// Both requests are queued at once and answer asynchronously, so the sender views may
		// still be empty for a moment after the screen appears.
		getBoxById();
		getUserInfo();
	}
	
	/**
	 * Results whose code is not OK, such as a back press, leave the screen unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case RECEIVE_INFO:
				if(resultCode == RESULT_OK)
				{
					receive_info_tv.setVisibility(View.GONE);
					receive_info_tv_layout.setVisibility(View.VISIBLE);
					receive_name_tv.setText(data.getStringExtra("recipient"));
					receive_phone_tv.setText(data.getStringExtra("tel"));
					// The three region parts are joined without separators above the street. For
					// example, province "A", city "B", district "C" and street "D" display as
					// "ABC\nD", the same form the edit-mode split expects.
					receive_address_tv.setText(data.getStringExtra("province")+data.getStringExtra("city")+data.getStringExtra("district")+"\n"+data.getStringExtra("street"));
					
					receive_name = data.getStringExtra("recipient");
					receive_phone = data.getStringExtra("tel");
					province = data.getStringExtra("province");
					city = data.getStringExtra("city");
					district = data.getStringExtra("district");
					street = data.getStringExtra("street");
					type = data.getStringExtra("type");
				}
				break;
				
			// The express list finished the order, so the OK result is passed to this screen's
			// caller and this step closes too.
			case FILL_ORDER:
				if(resultCode == RESULT_OK)
				{
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}
	
	// 下一步/完成
	protected class ClickNext implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The recipient is checked before the goods, so only the first missing item is
			// reported.
			if(receive_info_tv.getVisibility() == View.VISIBLE)
				Toast.makeText(FillInOrderActivity.this, "请填写收件人信息", Toast.LENGTH_SHORT).show();
			else if((goods_tv.getText().toString()).equals(""))
				Toast.makeText(FillInOrderActivity.this, "请填写拖寄物类型", Toast.LENGTH_SHORT).show();
			else
			{
				if(order_type.equals("create"))
				{
					// Sender values are read from the views at tap time, so they carry whatever
					// the two server requests have filled in by then.
					Intent intent = new Intent(FillInOrderActivity.this, ExpressListActivity.class);
					intent.putExtra("sender_name", sender_name_tv.getText().toString());
					intent.putExtra("sender_phone", sender_phone_tv.getText().toString());
					intent.putExtra("sender_address", sender_address_tv.getText().toString());
					intent.putExtra("recipient", receive_name);
					intent.putExtra("tel", receive_phone);
					intent.putExtra("province", province);
					intent.putExtra("city", city);
					intent.putExtra("district", district);
					intent.putExtra("street", street);
					intent.putExtra("goods", goods_tv.getText().toString());
					intent.putExtra("remark", remark_et.getText().toString());
					intent.putExtra("type", type);
					intent.putExtra("boxIndex", boxIndex);
					// SINGLE_TOP reuses an ExpressListActivity that is already on top instead of
					// stacking a second copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(intent, FILL_ORDER);
				}
				else if(order_type.equals("edit"))
				{
					// Kept in a field so that each of the three updateExpress callbacks can
					// dismiss it once the server answers.
					mLoadingDialogFragment = new LoadingDialogFragment();
					mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
					updateExpress();
				}
			}
		}
	}
	
	/**
	 * Shows the pressed drawable on ACTION_DOWN and restores the normal drawable on ACTION_UP or
	 * ACTION_CANCEL, so a drag off the button also resets it.
	 */
	protected class TouchNext implements OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				next_btn.setBackgroundResource(R.drawable.next_btn_pressed);
			else if(event.getAction() == MotionEvent.ACTION_UP)
				next_btn.setBackgroundResource(R.drawable.next_btn_normal);
			else if(event.getAction() == MotionEvent.ACTION_CANCEL)
				next_btn.setBackgroundResource(R.drawable.next_btn_normal);
			// Returning false leaves the event unconsumed, so ClickNext still receives the click.
			return false;
		}
	}
	
	// 拖寄物
	private AlertDialog alertDialog;
	/**
	 * Each fixed category button puts its own label into goods_tv, so the stored goods text is
	 * exactly the button's text. The handler closes whichever dialog alertDialog currently holds.
	 */
	protected class ClickGoodsBtn implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Button goods_btn = (Button) v;
			goods_tv.setText(goods_btn.getText().toString());
			alertDialog.cancel();
		}
	}
	protected class ClickGoods implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Each tap builds a fresh dialog and overwrites the shared alertDialog field that
			// ClickGoodsBtn closes. show() runs before the window content is replaced, so the
			// dialog's own layout is already installed when the picker layout takes over.
			alertDialog = new AlertDialog.Builder(FillInOrderActivity.this).create();
			alertDialog.show();
			alertDialog.getWindow().setGravity(Gravity.FILL);
			Window window = alertDialog.getWindow();
			// AlertDialog blocks the soft keyboard when it holds no text field of its own;
			// clearing the flag lets goods_et, added by the custom layout, bring up the keyboard.
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setBackgroundDrawableResource(android.R.color.transparent);
			window.setContentView(R.layout.select_goods_alert_dialog);
			
			Button cancel_alert_btn = (Button) window.findViewById(R.id.cancel_alert_btn);
			
			final Button living_btn = (Button) window.findViewById(R.id.living_btn);
			final Button digital_btn = (Button) window.findViewById(R.id.digital_btn);
			final Button clothing_btn = (Button) window.findViewById(R.id.clothing_btn);
			final Button food_btn = (Button) window.findViewById(R.id.food_btn);
			final Button file_btn = (Button) window.findViewById(R.id.file_btn);
			final Button other_btn = (Button) window.findViewById(R.id.other_btn);
			final RelativeLayout other_layout = (RelativeLayout) window.findViewById(R.id.other_layout);
			final EditText goods_et = (EditText) window.findViewById(R.id.goods_et);
			final Button confirm_btn = (Button) window.findViewById(R.id.confirm_btn);
			
			RelativeLayout dialog_layout = (RelativeLayout) window.findViewById(R.id.dialog_layout);
			
			cancel_alert_btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alertDialog.cancel();
				}
			});
			// Tapping the dimmed area around the picker closes it, the same as the cancel button.
			dialog_layout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alertDialog.cancel();
				}
			});
			
			living_btn.setOnClickListener(new ClickGoodsBtn());
			digital_btn.setOnClickListener(new ClickGoodsBtn());
			clothing_btn.setOnClickListener(new ClickGoodsBtn());
			food_btn.setOnClickListener(new ClickGoodsBtn());
			file_btn.setOnClickListener(new ClickGoodsBtn());
			// "Other" sets no goods by itself; it only highlights the button and reveals the
			// free-text row, whose confirm button supplies the value.
			other_btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					other_btn.setBackgroundResource(R.drawable.goods_btn_pressed);
					other_btn.setTextColor(getResources().getColor(R.color.white));
					other_layout.setVisibility(View.VISIBLE);
				}
			});
			confirm_btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// An empty entry keeps the dialog open with a prompt, so goods_tv never
					// receives an empty free-text value.
					if(goods_et.getText().toString().equals(""))
						Toast.makeText(FillInOrderActivity.this, "请告诉快递小哥您寄的是什么？", Toast.LENGTH_SHORT).show();
					else
					{
						goods_tv.setText(goods_et.getText().toString());
						alertDialog.cancel();
					}
				}
			});
		}
	}
	
	// 填写收件人信息
	protected class ClickReceiveInfo implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Passes the current recipient values so the next screen can prefill them. In edit
			// mode city and district arrive as empty strings because the region sits whole in
			// province. "type" is always sent as "create".
			Intent intent = new Intent(FillInOrderActivity.this, FillInReceiveInfoActivity.class);
			intent.putExtra("type", "create");
			intent.putExtra("receive_name", receive_name);
			intent.putExtra("receive_phone", receive_phone);
			intent.putExtra("province", province);
			intent.putExtra("city", city);
			intent.putExtra("district", district);
			intent.putExtra("street", street);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intent, RECEIVE_INFO);
		}
	}
	
	// 取消，返回上一级界面
	protected class ClickCancel implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			FillInOrderActivity.this.finish();
		}
	}
	
	// HomeCase服务器请求
	private void getBoxById()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
		
		SelleRioRequest getBoxByIdReq = new SelleRioRequest(Method.POST, false, VolleyUtil.basicURL + "/homebox/box/getBoxById.app", params, new SelleRioListener()
		{
			@Override
			public void onSuccess(Object data)
			{
				JSONTokener data_tmp = new JSONTokener(data.toString());
				Box box = null;
				try
				{
					JSONObject obj = (JSONObject) data_tmp.nextValue();
					box = gson.fromJson(obj.getString("box"), Box.class);
				}
				catch (JSONException e1)
				{
					// A parse failure is only logged, which leaves box null, and the null check
					// below then skips the address.
					e1.printStackTrace();
				}
				
				// Uses the same two-line address form as the recipient: the region on the first
				// line, street, community and detail on the second. An answer without a box
				// leaves the sender address empty.
				if (box != null)
					sender_address_tv.setText(box.getProvince() + box.getCity() + box.getDistrict() + "\n" + box.getStreet() + box.getCommunity() + box.getDetail());
			}
			
			@Override
			public void onError(String message)
			{
				Toast.makeText(FillInOrderActivity.this, message, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String message)
			{
				Toast.makeText(FillInOrderActivity.this, message, Toast.LENGTH_SHORT).show();
				// The session is handed to App.tokenFailed only when the failure text matches the
				// token_invalid string resource exactly. Any other failure just shows its message.
				if(message.equals(getResources().getString(R.string.token_invalid)))
					App.tokenFailed(FillInOrderActivity.this);
			}
		});
		// Tagging with the activity lets onDestroy cancel this request together with the other
		// two.
		getBoxByIdReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getBoxByIdReq);
	}
	
	private void getUserInfo()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		
		SelleRioRequest getUserInfoReq = new SelleRioRequest(Method.POST, false, VolleyUtil.basicURL + "/homebox/user/getUserInfo.app", params, new SelleRioListener()
		{
			@Override
			public void onSuccess(Object data)
			{
				// Unlike the box answer, the payload is read directly as a User with no wrapping
				// object.
				User user = gson.fromJson(data.toString(), User.class);
				sender_name_tv.setText(user.getUserName());
				sender_phone_tv.setText(user.getPhone());
			}
			
			@Override
			public void onError(String message)
			{
				Toast.makeText(FillInOrderActivity.this, message, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String message)
			{
				Toast.makeText(FillInOrderActivity.this, message, Toast.LENGTH_SHORT).show();
				if(message.equals(getResources().getString(R.string.token_invalid)))
					App.tokenFailed(FillInOrderActivity.this);
			}
		});
		getUserInfoReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getUserInfoReq);
	}
	
	/**
	 * Sends the recipient and goods exactly as the views show them, so the address goes out in its
	 * two-line display form rather than as separate fields.
	 */
	private void updateExpress()
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
		params.put("expressId", expressId);
		params.put("receiverName", receive_name_tv.getText().toString());
		params.put("receiverPhone", receive_phone_tv.getText().toString());
		params.put("receiverAddress", receive_address_tv.getText().toString());
		params.put("depositum", goods_tv.getText().toString());
		params.put("description", remark_et.getText().toString());
		
		SelleRioRequest updateExpressReq = new SelleRioRequest(Method.POST, false, VolleyUtil.basicURL + "/homebox/express/updateExpress.app", params, new SelleRioListener()
		{
			@Override
			public void onSuccess(Object data)
			{
				mLoadingDialogFragment.dismiss();
				Intent intent = new Intent(FillInOrderActivity.this, OrderCreatedActivity.class);
				intent.putExtra("type", "modify");
				intent.putExtra("expressId", expressId);
				// The server's message is the order's state; OrderCreatedActivity reads it as an int.
				intent.putExtra("state", Integer.parseInt(data.toString()));
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// The result screen replaces this one, and no result is sent back to this screen's
				// caller.
				finish();
			}
			
			@Override
			public void onError(String message)
			{
				mLoadingDialogFragment.dismiss();
				Toast.makeText(FillInOrderActivity.this, message, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(String message)
			{
				mLoadingDialogFragment.dismiss();
				Toast.makeText(FillInOrderActivity.this, message, Toast.LENGTH_SHORT).show();
				if(message.equals(getResources().getString(R.string.token_invalid)))
					App.tokenFailed(FillInOrderActivity.this);
			}
		});
		updateExpressReq.setTag(this);
		VolleyUtil.getRequestQueue().add(updateExpressReq);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Starts and ends the analytics session together with the activity's visible lifetime.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops any request still queued with this activity's tag, so no callback touches views
		// after the screen is destroyed.
		VolleyUtil.getRequestQueue().cancelAll(this);
	}
}
