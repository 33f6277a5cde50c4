/*
 * Lets the user choose between two sex options and returns the choice to the caller. The incoming
 * "sex" extra decides which tick shows first, and any value other than "男" selects the female
 * tick. Taps on either row move the tick, and the finish text returns "男" or "女" under the "sex"
 * extra with RESULT_OK. The visibility of the two tick views is the only selection state, so the
 * result is read back from tick_male.
 */
package com.sellerio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

public class ModSexActivity extends BaseActivity{
	
	/**
	 * Exactly one of these two ticks is VISIBLE at any time, and that one is the current choice.
	 */
	private ImageView tick_male;
	private ImageView tick_female;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mod_sex);
		
		tick_male=(ImageView)this.findViewById(R.id.tick_male);
		tick_female=(ImageView)this.findViewById(R.id.tick_female);
		RelativeLayout male_layout=(RelativeLayout)this.findViewById(R.id.male_layout);
		RelativeLayout female_layout=(RelativeLayout)this.findViewById(R.id.female_layout);
		
		// The "sex" extra must be present, since equals is called on it.
		if(this.getIntent().getStringExtra("sex").equals("男")){
			tick_male.setVisibility(View.VISIBLE);
			tick_female.setVisibility(View.GONE);
		}else{
			tick_male.setVisibility(View.GONE);
			tick_female.setVisibility(View.VISIBLE);
		}
		
		male_layout.setOnClickListener(new ClickSelect());
		female_layout.setOnClickListener(new ClickSelect());
		
		initTitle();

	}
	
	private void initTitle(){
		TextView title=(TextView)this.findViewById(R.id.iv_title);
		ImageView iv_left=(ImageView)this.findViewById(R.id.iv_title_return);
		ImageView iv_right=(ImageView)this.findViewById(R.id.iv_title_function);
		TextView tv_right=(TextView)this.findViewById(R.id.tv_title_function);
		title.setText(this.getResources().getString(R.string.sex));
		iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ModSexActivity.this.finish();
			}
		});
		iv_right.setVisibility(View.GONE);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText(this.getResources().getString(R.string.finish));
		tv_right.setOnClickListener(new ClickFinish());
	}
	
	protected class ClickFinish implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent =new Intent();
			// A VISIBLE male tick gives "男"; GONE or INVISIBLE gives "女".
			intent.putExtra("sex", tick_male.getVisibility()==View.VISIBLE?"男":"女");
			ModSexActivity.this.setResult(Activity.RESULT_OK, intent);
			ModSexActivity.this.finish();
		}
		
	}
	
	/**
	 * Shared by both rows, which it tells apart by view id. Tapping the row that is already
	 * selected changes nothing. Deselected ticks become INVISIBLE here, whereas onCreate uses
	 * GONE, but both count as not visible in ClickFinish.
	 */
	protected class ClickSelect implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(tick_male.getVisibility()==View.VISIBLE && v.getId()==R.id.female_layout){
				tick_male.setVisibility(View.INVISIBLE);
				tick_female.setVisibility(View.VISIBLE);
			}else if(tick_female.getVisibility()==View.VISIBLE && v.getId()==R.id.male_layout){
				tick_male.setVisibility(View.VISIBLE);
				tick_female.setVisibility(View.INVISIBLE);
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
}
