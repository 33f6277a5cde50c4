/*
 * Collects a mobile number and posts it to the box-binding endpoint so that it is bound to the box
 * stored for the signed-in user. The text button on the right of the title bar acts as confirm: it
 * checks the number and only then calls boundBox, which builds the request from IOUtil's stored
 * phone, token and box id plus the typed number. A TextWatcher trims input longer than 11
 * characters. Each request carries TAG, so onDestroy can cancel any still pending, and a
 * successful response sets App.setUserFlag and closes the screen.
 */
package com.sellerio.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.sellerio.R;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.EditTextWithDel;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddNewUserActivity extends BaseActivity {

    /**
     * Tag attached to every request sent from this screen, so that cancelAll in onDestroy drops
     * only this screen's pending requests.
     */
    private final String TAG = "AddNewUserActivity";
    private EditTextWithDel mEditTextWithDel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_user);

        mEditTextWithDel = (EditTextWithDel) findViewById(R.id.et_add_new_user);

        initTitle();
        initView();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        ImageView right = (ImageView) findViewById(R.id.iv_title_function);
        TextView title_right = (TextView) findViewById(R.id.tv_title_function);

        title.setText(getResources().getString(R.string.set_user));

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddNewUserActivity.this.finish();
            }
        });

        // The icon slot is hidden and the text slot is shown in its place, which turns the right
        // side of the title into a text confirm button.
        right.setVisibility(View.GONE);
        title_right.setVisibility(View.VISIBLE);
        title_right.setText(getResources().getString(R.string.confirm));
        title_right.setTextColor(getResources().getColor(R.color.dark_black));

        title_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern alone already requires exactly 11 digits, so the length test only
                // skips the regex for short or long input; if either test fails the toast is shown
                // and no request is sent.
                if (mEditTextWithDel.getText().length() == 11 && isMobileNO(mEditTextWithDel.getText().toString())) {
                    boundBox();
                } else {
                    Toast.makeText(getApplicationContext(), "请输入11位正确手机号", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initView() {
        mEditTextWithDel.addTextChangedListener(new TextWatcher() {
            // onTextChanged stores the latest text here so that afterTextChanged can test its
            // length.
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cursor position is read before any deletion, because the deleted range is
                // measured back from it.
                selectionStart = mEditTextWithDel.getSelectionStart();
                selectionEnd = mEditTextWithDel.getSelectionEnd();

                // Limit input to 11 digits by removing the character just typed
                if (temp.length() > 11) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    mEditTextWithDel.setText(s);
                    mEditTextWithDel.setSelection(tempSelection);
                }
            }
        });

        // Asks for the soft keyboard to be shown as soon as the screen opens, so the number can be
        // typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause called in pairs for each screen.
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
        VolleyUtil.getRequestQueue().cancelAll(TAG);
    }

    /**
     * The owner's phone, token and box id all come from IOUtil, so a stored session must exist;
     * boundPhone is the raw text of the field, already checked by the confirm handler.
     */
    private void boundBox() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        params.put("boundPhone", mEditTextWithDel.getText().toString());

        SelleRioRequest boundBoxReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/box/boundBox.app",
                params, new SelleRioRequest.SelleRioListener() {

            @Override
            public void onSuccess(Object data) {
                // Sets the shared static App.setUserFlag before closing the screen.
                App.setUserFlag = true;
                AddNewUserActivity.this.finish();
            }

            @Override
            public void onError(String errInfo) {
                    Toast.makeText(AddNewUserActivity.this.getApplicationContext(), errInfo, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String errInfo) {
                Toast.makeText(AddNewUserActivity.this.getApplicationContext(), errInfo, Toast.LENGTH_SHORT).show();

                // Only the token-invalid message leads to App.tokenFailed; any other failure text
                // is just shown as a toast.
                if (errInfo.equals(getResources().getString(R.string.token_invalid))){
                    App.tokenFailed(AddNewUserActivity.this);
                }
            }
        });

        boundBoxReq.setTag(TAG);
        VolleyUtil.getRequestQueue().add(boundBoxReq);

    }

    /**
     * The number must start with 13x, 15 followed by any digit but 4 (the class excludes '4', ','
     * and non-digits), 18x or 177, then exactly 8 digits: "13812345678" matches, while
     * "15412345678" fails.
     */
    public boolean isMobileNO(String mobiles) {
        Pattern p = Pattern
                .compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(177))\\d{8}$");
        Matcher m = p.matcher(mobiles);

        return m.matches();
    }
}
