/*
 * Lets the user edit a nickname and returns it to the caller as an activity result. The incoming
 * "nickname" extra prefills the field unless it equals the fixed literal compared in onCreate. A
 * text watcher keeps the weighted length at most 15, where each character in U+4E00 to U+9FA5
 * weighs two and any other weighs one. Tapping the title bar's finish text returns the field's
 * text under the "nickname" extra with RESULT_OK when it is non-empty. Otherwise it finishes
 * without a result, the same as the back icon.
 */
package com.sellerio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.R;
import com.sellerio.util.EditTextWithDel;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModNickNameActivity extends BaseActivity{
	private EditTextWithDel mod_nickname_et;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mod_nickname);
		
		mod_nickname_et=(EditTextWithDel)this.findViewById(R.id.mod_nickname_et);
		
		Intent intent=this.getIntent();
		// The extra must be present, since equals is called on it.
		if(!intent.getStringExtra("nickname").equals("用户昵称")){
			mod_nickname_et.setText(intent.getStringExtra("nickname"));
			// Places the cursor after the prefilled text so that typing continues at the end.
			mod_nickname_et.setSelection(mod_nickname_et.getText().length());
		}
		
		mod_nickname_et.addTextChangedListener(new TextWatcher() {
			// Weighted length, recomputed from zero on each afterTextChanged.
			private int charNum;
			// Latest text passed to onTextChanged; afterTextChanged measures this rather than its
			// own argument.
			private CharSequence temp;
			private int selectionStart ;   
	        private int selectionEnd ; 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp=s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Chinese characters count as two, others as one; limit is 15
				charNum=0;
				 selectionStart = mod_nickname_et.getSelectionStart();   
	             selectionEnd = mod_nickname_et.getSelectionEnd();  
				// Example: "ab中文" gives 1+1+2+2 = 6, and seven Chinese characters give 14. Typing
				// an eighth one gives 16, which exceeds 15 and triggers the trim.
				for(int i=0;i<temp.length();i++){
					if(isChinese(temp.subSequence(i, i+1))){
						charNum+=2;
					}else{
						charNum++;
					}
				}
				if(charNum>15){
					// This removes the character before the cursor, or the selection plus that
					// character. setText below re-runs this watcher, so the check repeats until
					// the weight is at most 15. The delete re-runs it too, which puts the cursor it
					// left in selectionStart.
					s.delete(selectionStart - 1, selectionEnd);  
					// Copied first because the nested afterTextChanged run that setText causes
					// overwrites the shared selectionStart field.
					int tempSelection = selectionStart;  
					mod_nickname_et.setText(s);   
					mod_nickname_et.setSelection(tempSelection);  
				}
			}
			
			// Checks one character: matches() needs the whole sequence to be a single char in the
			// range U+4E00 to U+9FA5, and anything else weighs one.
			public boolean isChinese(CharSequence str){
				Pattern p=Pattern.compile("[\u4e00-\u9fa5]");
				Matcher m=p.matcher(str);
				if(m.matches()){
					return true;
				}else{
					return false;
				}
			}
		});
		
		//弹出键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		initTitle();
	}
	
	private void initTitle(){
		TextView title=(TextView)this.findViewById(R.id.iv_title);
		ImageView iv_left=(ImageView)this.findViewById(R.id.iv_title_return);
		ImageView iv_right=(ImageView)this.findViewById(R.id.iv_title_function);
		TextView tv_right=(TextView)this.findViewById(R.id.tv_title_function);
		title.setText(this.getResources().getString(R.string.nickname));
		iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ModNickNameActivity.this.finish();
			}
		});
		// The image slot on the right is hidden and replaced by a text button labelled with the
		// finish string.
		iv_right.setVisibility(View.GONE);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText(this.getResources().getString(R.string.finish));
		tv_right.setOnClickListener(new ClickFinish());
	}
	
	/**
	 * Handles the finish button. With an empty field it finishes without calling setResult, so the
	 * caller gets RESULT_CANCELED and no "nickname" extra.
	 */
	protected class ClickFinish implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(!ModNickNameActivity.this.mod_nickname_et.getText().toString().equals("")){
				Intent intent =new Intent();
				intent.putExtra("nickname", ModNickNameActivity.this.mod_nickname_et.getText().toString());
				ModNickNameActivity.this.setResult(Activity.RESULT_OK, intent);
				ModNickNameActivity.this.finish();
			}else{
				ModNickNameActivity.this.finish();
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
