/*
 * A confirmation screen shown after an order is created or modified. It reads the order's
 * expressId, state and a type flag from the launching intent, and shows a message that depends on
 * the type. Close simply finishes the screen. Check-detail forwards expressId and state to
 * OrderActivity and then finishes this screen. onCreate must look up the views in initTitle before
 * initView writes to them.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

public class OrderCreatedActivity extends BaseActivity{
	/**
	 * Copied from the incoming intent in initView and passed unchanged to OrderActivity by
	 * ClickCheckDetail.
	 */
	private String expressId;
	private TextView notify_tv;
	private int state;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_created);
		// initTitle must run first, because initView sets text on notify_tv, which initTitle looks
		// up.
		initTitle();
		initView();
	}

	private void initTitle(){
		Button close_btn=(Button)findViewById(R.id.close_btn);
		Button check_detail_btn=(Button)findViewById(R.id.check_detail_btn);
		notify_tv=(TextView)findViewById(R.id.notify_tv);
		
		close_btn.setOnClickListener(new ClickClose());
		check_detail_btn.setOnClickListener(new ClickCheckDetail());
		check_detail_btn.setOnTouchListener(new TouchCheckDetail());
	}
	
	private void initView(){
		Intent intent=getIntent();
		expressId=intent.getStringExtra("expressId");
		// Defaults to 0 when the launching intent has no state extra.
		state=intent.getIntExtra("state",0);
		// The caller must supply a type extra. "create" and "modify" each pick a message, and any
		// other value leaves the layout's own text in notify_tv.
		if(intent.getStringExtra("type").equals("create")){
			notify_tv.setText("已通知快递员");
		}else if(intent.getStringExtra("type").equals("modify")){
			notify_tv.setText("订单修改完成");
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so Umeng analytics can time this screen's
		// session.
		MobclickAgent.onResume(this);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	//关闭页面
	protected class ClickClose implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			OrderCreatedActivity.this.finish();
		}
	}

	//查看订单
	protected class ClickCheckDetail implements View.OnClickListener{
		@Override
		public void onClick(View v) {	
			Intent intent = new Intent(OrderCreatedActivity.this,OrderActivity.class);
			intent.putExtra("expressId",expressId);
			intent.putExtra("state",state);
			// CLEAR_TOP with SINGLE_TOP goes back to the order screen that an edit started from,
			// instead of stacking a second one. This screen then finishes, so Back does not return
			// to it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			OrderCreatedActivity.this.finish();
		}
	}
	
	protected class TouchCheckDetail implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.btn_check_order_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.btn_check_order_normal);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL){
				v.setBackgroundResource(R.drawable.btn_check_order_normal);
			}  
			// Returning false leaves the event unconsumed, so ClickCheckDetail still gets the tap;
			// this listener only swaps the pressed and normal backgrounds.
			return false;
		}
	}
}
