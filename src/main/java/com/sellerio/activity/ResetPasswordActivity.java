/*
 * Drives the forgotten-password flow: the user types a phone number, asks for an SMS code, then
 * submits the code with a new password. Tapping the get-code text checks the phone, starts a
 * 60-second countdown that keeps the text unclickable, and posts the phone with type 2 to
 * getCode.app. The first Set-Cookie segment of that response is kept in the static cookies field.
 * Submitting checks all three fields, shows a loading dialog, and sends the phone, the code and
 * the MD5 of the password to updatePasswd.app with that cookie attached. Both requests are tagged
 * with the activity so onDestroy can cancel them along with the timer.
 */
package com.sellerio.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sellerio.R;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.Encryption;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * @describe 重设密码界面
 */
public class ResetPasswordActivity extends BaseActivity {
    private Button next_btn; //下一步
    private EditText et_phone; //电话输入框
    private EditText et_code; //验证码输入框
    private EditText et_pw; //密码输入框
    private TextView tv_get_code; //获取验证码
    /**
     * Created in initView with a 60 s span and a 1 s step, started by ClickGetAuthCode and
     * cancelled in onDestroy.
     */
    private TimeCount mTimeCount; //倒计时

    /**
     * Exactly six digits; matches() tests the whole string, so "123456" passes and "1234567" or
     * "12a456" fail.
     */
    private final Pattern code_pattern = Pattern.compile("[0-9]{6}");
    /**
     * Eleven digits: a 1, then a non-zero digit, then nine more, e.g. "13812345678"; "10812345678"
     * and any 10-digit entry fail.
     */
    private final Pattern phone_pattern = Pattern.compile("1[1-9][0-9]{9}");
    /**
     * The whole password must be 4 to 32 characters drawn from letters, digits and the listed
     * symbols; a space or a 33rd character makes it fail.
     */
    private final Pattern password_pattern = Pattern.compile("[A-Z0-9a-z~`!@#$%^&*()_=+{}|;:’\"<,>.?/\\\\\\[\\]-]{4,32}");

    private InputMethodManager manager;//输入法管理

    private Context mContext;
    /**
     * Created afresh on each valid submit in ClickSubmit and dismissed by every resetPsd callback,
     * so it must be assigned before resetPsd runs.
     */
    private LoadingDialogFragment mLoadingDialogFragment;


    /**
     * Static, so it outlives this instance; holds only the name=value part of the last Set-Cookie
     * from the get-code response, and the reset request reads it to stay in the same server
     * session.
     */
    public volatile static String cookies;//Cookie

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        mContext = this;
        initTitle();
        next_btn = (Button) findViewById(R.id.btn_register_now);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_code = (EditText) findViewById(R.id.et_code);
        et_pw = (EditText) findViewById(R.id.et_pw);
        tv_get_code = (TextView) findViewById(R.id.tv_get_code);
        manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); //软件盘输入管理
        // initView needs the views above already looked up, because it attaches listeners and
        // hands tv_get_code to the timer.
        initView();
        initTitle();
    }

    private void initTitle() {
        TextView title = (TextView)findViewById(R.id.iv_title);
        ImageView left = (ImageView)findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.forget_password));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView(){
        // 60000 ms in total, ticking every 1000 ms, with the remaining seconds written into
        // tv_get_code.
        mTimeCount = new TimeCount(60000,1000,tv_get_code); //倒计时
        tv_get_code.setOnClickListener(new ClickGetAuthCode());
        next_btn.setOnClickListener(new ClickSubmit());
        // Caps the phone field at 11 characters by removing the character just typed before the
        // cursor.
        et_phone.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = et_phone.getSelectionStart();
                selectionEnd = et_phone.getSelectionEnd();
                // temp is the text seen in onTextChanged; with 12 characters and the cursor at 12,
                // delete(11, 12) removes the 12th.
                if (temp.length() > 11) {
                    s.delete(selectionStart - 1, selectionEnd);
                    // The delete re-ran this watcher, which put the cursor it left in selectionStart.
                    int tempSelection = selectionStart;
                    // Restoring the saved position after setText keeps the cursor at the edit
                    // point.
                    et_phone.setText(s);
                    et_phone.setSelection(tempSelection);
                }
            }
        });
        // The same cap for the code field, at 6 characters to match code_pattern.
        et_code.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = et_code.getSelectionStart();
                selectionEnd = et_code.getSelectionEnd();
                if (temp.length() > 6) {
                    s.delete(selectionStart - 1, selectionEnd);
                    // The delete re-ran this watcher, which put the cursor it left in selectionStart.
                    int tempSelection = selectionStart;
                    et_code.setText(s);
                    et_code.setSelection(tempSelection);
                }
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getAuthCode(){
        Map<String,String> params = new HashMap<>();
        // Raw, untrimmed text is sent; ClickGetAuthCode has already checked it against
        // phone_pattern.
        params.put("phone", et_phone.getText().toString());
        params.put("type",String.valueOf(2));
        // The three listener methods only show toasts, so a failed send still leaves the countdown
        // running.
        SelleRioRequest getAuthCodeReq = new SelleRioRequest(
                Request.Method.POST,
                false,
                VolleyUtil.basicURL+"/homebox/user/getCode.app",
                params,
                new SelleRioRequest.SelleRioListener() {
                    @Override
                    public void onSuccess(Object response) {
                        Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String message) {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
        ){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Parsing is left to the superclass; this override only captures the cookie before
                // returning the same result.
                Response<String> parsed = super.parseNetworkResponse(response);
                String rawCookie = response.headers.get("Set-Cookie");
                if (!TextUtils.isEmpty(rawCookie)){
                    // Keeps only the part before the first ';', so "a=1; Path=/" stores "a=1", and
                    // a header with no ';' is stored whole; an empty or missing header leaves the
                    // previous value.
                    int end = rawCookie.indexOf(";");
                    cookies = end < 0 ? rawCookie : rawCookie.substring(0, end);
                }
                return parsed;
            }
        };
        // Tagging with the activity lets onDestroy drop this request through cancelAll(this).
        getAuthCodeReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getAuthCodeReq);
    }

    /**
     * 重置密码
     */
    private void resetPsd(){
        Map<String,String> params = new HashMap<>();
        params.put("phone", et_phone.getText().toString());
        params.put("code", et_code.getText().toString());
        // Only the MD5 digest of the new password is sent; the text is not trimmed here, although
        // ClickSubmit checked the trimmed text.
        params.put("password", Encryption.md5(et_pw.getText().toString()));
        SelleRioRequest resetPsdReq = new SelleRioRequest(
                Request.Method.GET,
                false,
                VolleyUtil.basicURL+"/homebox/user/updatePasswd.app",
                params,
                new SelleRioRequest.SelleRioListener() {
                    @Override
                    public void onSuccess(Object response) {
                        // Each of the three callbacks dismisses the dialog ClickSubmit showed
                        // before calling resetPsd; only success closes the screen.
                        mLoadingDialogFragment.dismiss();
                        Toast.makeText(ResetPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        mLoadingDialogFragment.dismiss();
                        Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String message) {
                        mLoadingDialogFragment.dismiss();
                        Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (cookies!=null && cookies.length() > 0){
                    Map<String,String> headers = new HashMap<>();
                    headers.put("cookie",cookies);
                    return headers;
                }
                return super.getHeaders();
            }
        };
        resetPsdReq.setTag(this);
        VolleyUtil.getRequestQueue().add(resetPsdReq);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from touching tv_get_code after the
        // activity is gone.
        mTimeCount.cancel();
        // Drops every request tagged with this activity, so no listener shows a toast or dismisses
        // a dialog on a destroyed screen.
        VolleyUtil.getRequestQueue().cancelAll(this);
        super.onDestroy();
    }


    //倒计时计时器类
    private class TimeCount extends CountDownTimer {
        /**
         * The timer's target text: unclickable while ticking, clickable again with a resend label
         * at the end.
         */
        private TextView v;
        //构造函数
        public TimeCount(long millisInFuture, long countDownInterval,TextView tv) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
            v = tv;
        }
        //计时完毕
        @Override
        public void onFinish() {
            // The text becomes clickable again only here, so a new code can be requested once the
            // full 60 s have run.
            v.setClickable(true);
            v.setText("重新发送");
        }
        //计时过程
        @Override
        public void onTick(long millisUntilFinished) {
            v.setClickable(false);
            // Whole seconds left, truncated: 59400 ms gives 59, and 999 ms gives 0.
            int time = (int)(millisUntilFinished/1000);
            // reget_code is a format string that receives the seconds count.
            v.setText(getResources().getString(R.string.reget_code,time));
        }
    }

    /**
     * 点击重设密码请求处理
     */
    protected class ClickSubmit implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // All three inputs are trimmed before checking, so leading or trailing spaces never
            // fail a pattern.
            String mTel = et_phone.getText().toString().trim();
            String mAuthCode = et_code.getText().toString().trim();
            String mPwd = et_pw.getText().toString().trim();


            // The checks run in this order and only the first one that fails shows a toast;
            // nothing is sent unless every check passes.
            if (TextUtils.isEmpty(mTel)) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else if (!phone_pattern.matcher(mTel).matches()) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "手机号格式有误", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(mAuthCode)) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
            } else if (!code_pattern.matcher(mAuthCode).matches()) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "请输入6位数字验证码", Toast.LENGTH_SHORT).show();
            } else if (!password_pattern.matcher(mPwd).matches()) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "请输入4-32位密码", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(mPwd)) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "请输入密码", Toast.LENGTH_SHORT).show();
            }else {
                // A new dialog is made on each submit and must exist before resetPsd, whose
                // callbacks dismiss it.
                mLoadingDialogFragment = new LoadingDialogFragment();
                mLoadingDialogFragment.show(getFragmentManager(),"LoadingDialogFragment");
                resetPsd();
            }
        }
    }


    /**
     * 获取验证码
     */
    protected class ClickGetAuthCode implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Hides the keyboard from the focused view unless the window's soft input mode is
            // exactly STATE_HIDDEN; with nothing focused there is no window token to pass.
            if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN){
                if(getCurrentFocus() != null){
                    manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
            // Untrimmed here, unlike in ClickSubmit, so a trailing space fails phone_pattern.
            String mTel = et_phone.getText().toString();
            if (TextUtils.isEmpty(mTel)) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "请输入手机号码", Toast.LENGTH_SHORT).show();
            } else if (!phone_pattern.matcher(et_phone.getText()).matches()) {
                Toast.makeText(ResetPasswordActivity.this.mContext, "手机号格式有误", Toast.LENGTH_SHORT).show();
            } else {
                //执行获取验证码操作
                mTimeCount.start();
                // The countdown starts before the request is queued, so the text stays locked for
                // 60 s even if the send fails.
                getAuthCode();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's resume to Umeng analytics, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
