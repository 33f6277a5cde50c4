/*
 * A breakdown of the courier fare: total, first-weight price, additional-weight price and weight.
 * The data comes from one POST to getFareDetail carrying the stored phone and token. Gson parses
 * the reply into a FareDetail, and each number is written to its TextView as a truncated integer.
 * The request is tagged with this activity and cancelled in onDestroy. The title bar's objection
 * text button has an empty click handler.
 */
package com.sellerio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.sellerio.R;
import com.sellerio.entity.FareDetail;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PriceDetailActivity extends BaseActivity{
	private TextView price_sum;
	private TextView first_weight;
	private TextView additional_weight;
	private TextView sum_weight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_detail);
		price_sum=(TextView)findViewById(R.id.price_sum);
		first_weight=(TextView)findViewById(R.id.first_weight);
		additional_weight=(TextView)findViewById(R.id.additional_weight);
		sum_weight=(TextView)findViewById(R.id.sum_weight);
		initTitle();
		// The four TextViews are looked up before the request is queued, because the success
		// callback writes to them.
		getFareDetail();
	}

	private void initTitle() {
		TextView title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		ImageView right = (ImageView) findViewById(R.id.iv_title_function);
		TextView title_right=(TextView)findViewById(R.id.tv_title_function);
		
		title.setText(getResources().getString(R.string.price_detail));
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PriceDetailActivity.this.finish();
			}
		});
		right.setVisibility(View.GONE);
		title_right.setVisibility(View.VISIBLE);
		title_right.setText(getResources().getString(R.string.objection));
		title_right.setTextColor(getResources().getColor(R.color.dark_black));
		title_right.setOnClickListener(new ClickObjection());
	}
	
	//快递费明细
	private void getFareDetail(){	
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
		params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());

		SelleRioRequest getFareDetailReq=new SelleRioRequest(Method.POST,false,VolleyUtil.basicURL+"/homebox/express/getFareDetail.app",params,new SelleRioRequest.SelleRioListener(){
			@Override
			public void onSuccess(Object data) {
				//gson解析json对象
				Gson gson = new Gson();
				// The success payload's string form must be JSON whose fields map onto FareDetail.
				FareDetail fareDetail= gson.fromJson(data.toString(),FareDetail.class);
				
				//解析并设置数据
				price_sum.setText(""+(int)fareDetail.getFare());
				first_weight.setText(""+(int)fareDetail.getFirstWeightPrice());
				additional_weight.setText(""+(int)fareDetail.getLeftWeightPrice());
				sum_weight.setText(""+(int)fareDetail.getWeight());
			}
			@Override
			public void onError(String message) {
				// onError only shows the message; unlike onFailure, it never ends the session.
				Toast.makeText(PriceDetailActivity.this,message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(String message) {
				Toast.makeText(PriceDetailActivity.this,message, Toast.LENGTH_SHORT).show();
				// Compares the message text with the token_invalid string, so only that exact
				// wording sends the user through App.tokenFailed; other failures only toast.
				if(message.equals(PriceDetailActivity.this.getResources().getString(R.string.token_invalid))){
					App.tokenFailed(PriceDetailActivity.this);
				}
			}
		});
		
		// The tag lets cancelAll(this) in onDestroy drop this request, so Volley does not deliver
		// a reply to a destroyed screen.
		getFareDetailReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getFareDetailReq);		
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
		VolleyUtil.getRequestQueue().cancelAll(this);
	}
	
	/**
	 * onClick is empty, so tapping the objection button in the title bar does nothing.
	 */
	protected class ClickObjection implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
		}
	}
}
