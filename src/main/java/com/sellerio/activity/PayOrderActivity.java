/*
 * A payment screen for an order's courier fare, with Alipay and WeChat as the options. It reads
 * expressId and fare from the intent and shows the fare. The two payment rows share one listener
 * that toggles select_payment and its check icons. The confirm button then dispatches on
 * select_payment to Alipay, to WxPayUtile, or to a prompt when nothing is chosen. The activity
 * registers itself with ActivityManage when created.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerio.R;
import com.sellerio.alipay.Alipay;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.ActivityManage;
import com.sellerio.wxapi.WxPayUtile;
import com.umeng.analytics.MobclickAgent;

public class PayOrderActivity extends BaseActivity{
	private ImageView ali_pay_select;
	private ImageView wechat_pay_select;
	private String fare;
	private String expressId;
	/**
	 * Starts at 1, so confirming without touching either row pays by Alipay.
	 */
	private int select_payment=1;//0:未选择 1:支付宝 2：微信
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_order);
		// Registers this instance with the shared ActivityManage singleton.
		ActivityManage.getInstance().addPayOrderActivity(this);
		initTitle();
		initView();
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		
		title.setText(getResources().getString(R.string.pay_order));
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PayOrderActivity.this.finish();
			}
		});
	}
	
	private void initView(){	
		//获取intent
		Intent intent=getIntent();
		expressId=intent.getStringExtra("expressId");
		// The fare is kept as the intent's string: it is displayed and sent to Alipay as is, and
		// parsed only on the WeChat path.
		fare=intent.getStringExtra("fare");
		
		Button comfirm_pay_btn=(Button)findViewById(R.id.comfirm_pay_btn);
		TextView money_tv=(TextView)findViewById(R.id.money_tv);
		RelativeLayout ali_pay_layout=(RelativeLayout)findViewById(R.id.ali_pay_layout);
		RelativeLayout wechat_pay_layout=(RelativeLayout)findViewById(R.id.wechat_pay_layout);
		ali_pay_select=(ImageView)findViewById(R.id.ali_pay_select);
		wechat_pay_select=(ImageView)findViewById(R.id.wechat_pay_select);

		comfirm_pay_btn.setOnClickListener(new ClickConfirmPay());
		comfirm_pay_btn.setOnTouchListener(new TouchConfirmPay());
		ali_pay_layout.setOnClickListener(new ClickSelectPayment());
		// Both rows use the same listener class, which tells them apart by view id.
		wechat_pay_layout.setOnClickListener(new ClickSelectPayment());
		
		// Prefixes a yuan sign to the raw fare string, so "12.5" shows as "￥12.5".
		money_tv.setText("￥"+fare);	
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
	
	//支付
	protected class ClickConfirmPay implements View.OnClickListener{
		@Override
		public void onClick(View v) {	
			// When select_payment is 0, a toast prompts for a method and no payment starts.
			switch(select_payment){
			case 0:
				Toast.makeText(PayOrderActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Alipay.getInstance(PayOrderActivity.this).pay(expressId,fare);
				break;
			case 2:
				// WeChat takes the amount as a whole number of hundredths in a string, e.g. fare
				// "12.5" becomes "1250", rounded to the nearest hundredth ("2.1" gives "210"). Alipay
				// receives the fare string unchanged. Fare must parse as a float, or this throws
				// NumberFormatException.
				WxPayUtile wxPayUtile=WxPayUtile.getInstance(PayOrderActivity.this,Math.round(Float.parseFloat(fare)*100)+"",VolleyUtil.basicURL+"/homebox/weixinpay/notify.app" ,"家箱寄件",expressId);
				wxPayUtile.doPay();
				break;
			}	
		}
	}

	protected class TouchConfirmPay implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.next_btn_pressed);
			} else if (event.getAction() == MotionEvent.ACTION_UP){
				v.setBackgroundResource(R.drawable.next_btn_normal);
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL){
				v.setBackgroundResource(R.drawable.next_btn_normal);
			}	
			// Returns false so ClickConfirmPay still receives the click after the background swap.
			return false;
		}
	}
	
	//选择支付方式
	protected class ClickSelectPayment implements View.OnClickListener{
		@Override
		public void onClick(View v) {	
			// Tapping the chosen row clears the choice to 0, and tapping the other row selects it
			// and swaps both icons. For example, from 1, tapping WeChat gives 2 with only the
			// WeChat icon selected, and tapping WeChat again gives 0 with both icons unselected.
			switch(v.getId()){
			case R.id.ali_pay_layout:
				if(select_payment==1){
					select_payment=0;
					// Only the Alipay icon is reset here; a WeChat icon set earlier through this
					// listener is already unselected when select_payment is 1.
					ali_pay_select.setImageResource(R.drawable.icon_pay_unselect);
				}else{
					select_payment=1;
					ali_pay_select.setImageResource(R.drawable.icon_pay_selected);
					wechat_pay_select.setImageResource(R.drawable.icon_pay_unselect);
				}
				break;
			case R.id.wechat_pay_layout:
				if(select_payment==2){
					select_payment=0;
					wechat_pay_select.setImageResource(R.drawable.icon_pay_unselect);
				}else{
					select_payment=2;
					ali_pay_select.setImageResource(R.drawable.icon_pay_unselect);
					wechat_pay_select.setImageResource(R.drawable.icon_pay_selected);
				}
				break;
			}
		}
	}
			
}
