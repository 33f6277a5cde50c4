/*
 * Activity that shows web pages in a WebView driven by the SDK bridge. onCreate sets up the views,
 * then the bridge, then registers the locally stored user with the SDK. The intent's "url" page
 * loads only after that registration succeeds. The web client blocks tel: and mailto: links and
 * records each finished page's URL and title. The title-bar back button compares that URL with the
 * start URL to choose between closing and navigating back.
 */
package com.youzan.h5;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerio.R;
import com.sellerio.activity.BaseActivity;
import com.sellerio.util.IOUtil;
import com.youzan.sdk.YouzanBridge;
import com.youzan.sdk.YouzanSDK;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;
import com.youzan.sdk.web.plugin.YouzanWebClient;

public class H5Activity extends BaseActivity {
	/**
	 * 设置起始页的url
	 */
	public static final String     SIGN_URL = "url";

	/**
	 * Set in initBridge and null before it, which is why onBackPressed checks it.
	 */
	private YouzanBridge           bridge;
	
	/**
	 * 起始页
	 */
	public String START_URL = SIGN_URL;
	/**
	 * 当前页
	 */
	public String CUR_URL = SIGN_URL;
	TextView title = null;
	private WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// iniView must run before initBridge, since the bridge wraps the web field that iniView
		// fills.
		iniView();
		initBridge();
		registerYouzanUser();
	}
	
	private void registerYouzanUser(){
		YouzanUser user = new YouzanUser();
		user.setUserId(IOUtil.getInstance(getApplicationContext()).getUser());
		user.setAvatar(IOUtil.getInstance(getApplicationContext()).getUserAvatar());
		// A stored gender of "男" maps to 1, and any other value maps to 2.
		user.setGender(IOUtil.getInstance(getApplicationContext()).getUserGender().equals("男")?1:2);
		user.setNickName(IOUtil.getInstance(getApplicationContext()).getUserName());
		// Telephone comes from the same stored value as the user id.
		user.setTelephone(IOUtil.getInstance(getApplicationContext()).getUser());
		user.setUserName(IOUtil.getInstance(getApplicationContext()).getUserName());
		
		YouzanSDK.asyncRegisterUser(user, new OnRegister() {

			@Override
			public void onFailed(QueryError queryError) {
				// On failure only the SDK message is shown, and no page is loaded.
				Toast.makeText(H5Activity.this, queryError.getMsg(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess() {
				openWebview();
				
			}
			
		});
	}

	// 界面控件初始化
	private void iniView() {
		setContentView(R.layout.activity_h5);
		title = (TextView) findViewById(R.id.iv_title);
		ImageView left = (ImageView) findViewById(R.id.iv_title_return);
		web = (WebView) findViewById(R.id.h5_wv);
		web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);   
		web.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API 功能
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (CUR_URL.split("\\u003F")[0].equals(START_URL.split("\\u003F")[0])) {
					finish();
				} else {
					bridge.pageGoBack();// 回退上一页
				}
			}
		});
	}

	private void openWebview() {
		String url = getIntent().getStringExtra(SIGN_URL);
		if (url != null) {
			loadPage(url);
			// START_URL changes only when the extra exists; otherwise it stays "url".
			START_URL = url;
		}
	}

	private void initBridge(){
		bridge = YouzanBridge.build(this, web).setWebClient(new WebClient()).create();

	}
	
	private void loadPage(String url) {
		// A null WebView or an empty URL means no load.
		if (web != null && !TextUtils.isEmpty(url))
			web.loadUrl(url);
	}
	
	@Override
	public void onBackPressed() {
		// A false result from pageGoBack, or no bridge, falls through to the default back
		// handling.
		if (bridge == null || !bridge.pageGoBack()) {
			super.onBackPressed();
		}
	}
	
	private final class WebClient extends YouzanWebClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The SDK client decides first. Only URLs it leaves unhandled are checked,
			// case-insensitively, so "TEL:123" is also blocked.
			boolean isDeal = super.shouldOverrideUrlLoading(view, url);
			if(!isDeal && !TextUtils.isEmpty(url)){
				if(url.toLowerCase().startsWith("tel:")){
					isDeal = true;
					Toast.makeText(getActivity(), "禁止打电话", Toast.LENGTH_SHORT).show();
				}else if(url.toLowerCase().startsWith("mailto:")){
					isDeal = true;
					Toast.makeText(getActivity(), "禁止发邮件", Toast.LENGTH_SHORT).show();
				}
			}
			// True means the WebView does not load the URL.
			return isDeal;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			title.setText(view.getTitle());
			// This value feeds the title-bar back button's comparison.
			CUR_URL = url;
		}
	}
	
}
