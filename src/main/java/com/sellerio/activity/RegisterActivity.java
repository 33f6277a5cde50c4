/*
 * Checks phone, SMS code and password, asks for the code and registers the account.
 * ClickGetAuthCode checks the phone, starts the 60-second countdown on the get-code text and posts
 * getCode.app. That request's parseNetworkResponse keeps the session cookie in the static cookies
 * field, and register.app sends it back in a cookie header. On success the answer is stored
 * through LoginActivity.saveAccount before the profile screen opens.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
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
 * @describe 注册界面
 * Started for result by WelcomeActivity (RESULT_OK closes it). The SMS code comes from getCode.app
 * the way ResetPasswordActivity asks for one (its session cookie goes back with register.app);
 * a registered user is logged in and goes on to SetUserProfileActivity.
 */
public class RegisterActivity extends BaseActivity {
    /** getCode.app's type for a new account (ResetPasswordActivity sends 2 for a password reset) */
    private static final String CODE_TYPE_REGISTER = "1";

    private EditText et_phone; //电话输入框
    private EditText et_code; //验证码输入框
    private EditText et_pw; //密码输入框
    private TextView tv_get_code; //获取验证码
    private TimeCount mTimeCount; //倒计时
    private InputMethodManager manager;//输入法管理
    private LoadingDialogFragment mLoadingDialogFragment;

    /**
     * Exactly six digits, e.g. "123456"; "12345" or "12345a" fail.
     */
    private final Pattern code_pattern = Pattern.compile("[0-9]{6}");
    private final Pattern phone_pattern = Pattern.compile("1[1-9][0-9]{9}");
    /**
     * 4 to 32 characters, each a letter, a digit or one of the listed symbols; a space or a
     * Chinese character anywhere makes the whole password fail.
     */
    private final Pattern password_pattern = Pattern.compile("[A-Z0-9a-z~`!@#$%^&*()_=+{}|;:’\"<,>.?/\\\\\\[\\]-]{4,32}");

    /**
     * Static and volatile: it is written in parseNetworkResponse, which Volley runs off the main
     * thread, and read in getHeaders. It is kept for every later instance of this activity in the
     * same process.
     */
    private volatile static String cookies;//getCode.app的Cookie

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_code = (EditText) findViewById(R.id.et_code);
        et_pw = (EditText) findViewById(R.id.et_pw);
        tv_get_code = (TextView) findViewById(R.id.tv_get_code);
        Button register_btn = (Button) findViewById(R.id.btn_register);
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 60 seconds with one tick per second; the same text view is both the countdown and the
        // button.
        mTimeCount = new TimeCount(60000, 1000, tv_get_code);
        tv_get_code.setOnClickListener(new ClickGetAuthCode());
        register_btn.setOnClickListener(new ClickRegister());
        initTitle();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.register));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getAuthCode() {
        Map<String, String> params = new HashMap<>();
        // The phone is sent as typed, untrimmed, together with the new-account code type.
        params.put("phone", et_phone.getText().toString());
        params.put("type", CODE_TYPE_REGISTER);
        // An anonymous subclass so that the raw response headers can be read; the listener sees
        // only the parsed answer.
        SelleRioRequest getAuthCodeReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/getCode.app", params, new SelleRioRequest.SelleRioListener() {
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
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> str = super.parseNetworkResponse(response);
                // Only the name=value part before the first ';' is kept: "JSESSIONID=abc; Path=/"
                // becomes "JSESSIONID=abc", a value without ';' is kept whole, and an answer
                // without the header leaves the previous cookie in place.
                String rawCookie = response.headers.get("Set-Cookie");
                if (!TextUtils.isEmpty(rawCookie)) {
                    int end = rawCookie.indexOf(";");
                    cookies = end < 0 ? rawCookie : rawCookie.substring(0, end);
                }
                return str;
            }
        };
        getAuthCodeReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getAuthCodeReq);
    }

    /**
     * 注册，成功后即为登录
     */
    private void register(final String phone, String code, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("passwd", Encryption.md5(password));
        SelleRioRequest registerReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/register.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                // The returned User is not needed: a new account always goes to
                // SetUserProfileActivity with USER_TYPE 1.
                LoginActivity.saveAccount(getApplicationContext(), phone, data);
                Intent intent = new Intent(RegisterActivity.this, SetUserProfileActivity.class);
                intent.putExtra(SetUserProfileActivity.USER_TYPE, 1);
                startActivity(intent);
                // RESULT_OK is set before finish so that the activity which started this one for
                // result receives it.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }) {
            // The cookie header is added here, for register.app only.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // With no cookie from getCode.app yet, the request goes out with the default
                // headers.
                if (cookies != null && cookies.length() > 0) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("cookie", cookies);
                    return headers;
                }
                return super.getHeaders();
            }
        };
        registerReq.setTag(this);
        VolleyUtil.getRequestQueue().add(registerReq);
    }

    //倒计时计时器类
    private class TimeCount extends CountDownTimer {
        private TextView v;

        public TimeCount(long millisInFuture, long countDownInterval, TextView tv) {
            super(millisInFuture, countDownInterval);
            v = tv;
        }

        @Override
        public void onFinish() {
            // After 60 seconds the text becomes clickable again and reads 重新发送 (resend).
            v.setClickable(true);
            v.setText("重新发送");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The text is disabled from the first tick on; e.g. 42,300 ms left shows 42 through
            // the reget_code format.
            v.setClickable(false);
            v.setText(getResources().getString(R.string.reget_code, (int) (millisUntilFinished / 1000)));
        }
    }

    /**
     * 获取验证码
     */
    protected class ClickGetAuthCode implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden only if some view has focus, since getCurrentFocus can be
            // null.
            if (getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            String mTel = et_phone.getText().toString();
            if (TextUtils.isEmpty(mTel)) {
                Toast.makeText(RegisterActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
            } else if (!phone_pattern.matcher(mTel).matches()) {
                Toast.makeText(RegisterActivity.this, "手机号格式有误", Toast.LENGTH_SHORT).show();
            } else {
                // The countdown starts when the request is sent, not when it is answered, so the
                // text stays disabled for 60 seconds either way.
                mTimeCount.start();
                getAuthCode();
            }
        }
    }

    /**
     * 点击注册
     */
    protected class ClickRegister implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String mTel = et_phone.getText().toString().trim();
            String mAuthCode = et_code.getText().toString().trim();
            String mPwd = et_pw.getText().toString().trim();
            if (TextUtils.isEmpty(mTel)) {
                Toast.makeText(RegisterActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else if (!phone_pattern.matcher(mTel).matches()) {
                Toast.makeText(RegisterActivity.this, "手机号格式有误", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(mAuthCode)) {
                Toast.makeText(RegisterActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            } else if (!code_pattern.matcher(mAuthCode).matches()) {
                Toast.makeText(RegisterActivity.this, "请输入6位数字验证码", Toast.LENGTH_SHORT).show();
            } else if (!password_pattern.matcher(mPwd).matches()) {
                Toast.makeText(RegisterActivity.this, "请输入4-32位密码", Toast.LENGTH_SHORT).show();
            } else {
                // A fresh loading dialog for each attempt; register's callbacks dismiss it.
                mLoadingDialogFragment = new LoadingDialogFragment();
                mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
                register(mTel, mAuthCode, et_pw.getText().toString());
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

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onTick from writing to the view after the activity is
        // destroyed, and requests still queued with this tag are dropped.
        mTimeCount.cancel();
        VolleyUtil.getRequestQueue().cancelAll(this);
        super.onDestroy();
    }
}
