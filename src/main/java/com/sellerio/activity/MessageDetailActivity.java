/*
 * Shows one message fetched from the server, using the id passed in the launching Intent's "id"
 * extra. onCreate binds the three text views, sets up the title bar, shows a loading dialog and
 * queues a POST request. Each of the three listener callbacks dismisses that dialog before doing
 * anything else. The request is tagged with the activity so that onDestroy can cancel it, and
 * onResume and onPause report analytics sessions.
 */
package com.sellerio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.sellerio.R;
import com.sellerio.entity.Message;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class MessageDetailActivity extends BaseActivity{
	
	private Gson gson=new Gson();
	/**
	 * Read once in onCreate from the "id" extra and sent as the messageId form parameter; it is
	 * null if the extra is absent.
	 */
	private String messageId;
	
	private TextView title;
	private TextView time;
	private TextView content;
	private LoadingDialogFragment mLoadingDialogFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		
		messageId=this.getIntent().getStringExtra("id");
		
		title=(TextView) this.findViewById(R.id.title);
		time=(TextView) this.findViewById(R.id.time);
		content=(TextView) this.findViewById(R.id.content);
		
		initTitle();
		
		// Shown here and dismissed by whichever of onSuccess, onFailure or onError runs for the
		// request queued below.
		mLoadingDialogFragment=new LoadingDialogFragment();
		mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
		
		getMessageById();
		
	}
	
	private void initTitle(){
		
		TextView title=(TextView)this.findViewById(R.id.iv_title);
		ImageView iv_left=(ImageView)this.findViewById(R.id.iv_title_return);
		title.setText(this.getResources().getString(R.string.message_detail));
		iv_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MessageDetailActivity.this.finish();
			}
		});
	}
	
	private void getMessageById(){
		Map<String,String> params = new HashMap<String, String>();
		params.put("messageId", messageId);
		
		// Sends the single messageId parameter; the callbacks below split the reply into success,
		// failure with a server message, and error.
		SelleRioRequest getMessageByIdReq=new SelleRioRequest(Request.Method.POST,false, VolleyUtil.basicURL+"/homebox/message/getMessageById.app",params, new SelleRioRequest.SelleRioListener() {
			
			@Override
			public void onSuccess(Object jo) {
				mLoadingDialogFragment.dismiss();
				// jo.toString() is re-parsed, so the success payload must be JSON that matches
				// Message's fields; below, a created time of 24 characters is cut to its first 19.
				Message msg=gson.fromJson(jo.toString(), Message.class);
				title.setText(msg.getTitle());
				// drop the last five characters of the timestamp
				time.setText(msg.getCreatedTime().substring(0,msg.getCreatedTime().length()-5));
				content.setText(msg.getContent());
			}
			
			@Override
			public void onFailure(String message) {
				mLoadingDialogFragment.dismiss();
				Toast.makeText(MessageDetailActivity.this, message, Toast.LENGTH_SHORT).show();
				// Only a failure message exactly equal to the token_invalid string resource calls
				// App.tokenFailed; any other wording only shows the toast.
				if(message.equals(MessageDetailActivity.this.getResources().getString(R.string.token_invalid))){
					App.tokenFailed(MessageDetailActivity.this);
				}
			}

			@Override
			public void onError(String message) {
				// Shows the toast but, unlike onFailure, never checks for the token case.
				mLoadingDialogFragment.dismiss();
				Toast.makeText(MessageDetailActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
		// Using the activity as the tag lets cancelAll(this) in onDestroy drop the request, so a
		// late reply is not delivered to destroyed views.
		getMessageByIdReq.setTag(this);
		VolleyUtil.getRequestQueue().add(getMessageByIdReq);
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


}
