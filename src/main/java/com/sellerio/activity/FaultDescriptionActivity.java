/*
 * Screen where the user writes a fault description, gives a contact phone and picks when the fault
 * happened, then posts it as a report. onCreate wires up the title bar, two text watchers and a
 * popup time picker that opens from the bottom. The picker's wheel listeners keep the day, hour
 * and minute strings current, and its confirm button writes them into the time label. Submitting
 * runs ClickSubmit, which validates the form, shows a progress dialog and calls reportFault, whose
 * callbacks dismiss that dialog. Requests carry TAG so onDestroy can cancel any still pending.
 */
package com.sellerio.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.sellerio.R;
import com.sellerio.adapter.DayArrayAdapter;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;
import com.fenbetec.OnWheelChangedListener;
import com.fenbetec.WheelView;
import com.fenbetec.adapters.NumericWheelAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FaultDescriptionActivity extends BaseActivity {

    /**
     * Description box, limited to 120 characters by textWatcher, with tv_left_words showing how
     * many characters remain.
     */
    private EditText et_content;
    private TextView tv_left_words;
    /**
     * Contact phone box, capped at 11 characters by phoneWatcher and checked against phone_pattern
     * on submit.
     */
    private EditText et_phone;
    /**
     * Holds the chosen fault time; it stays empty until the picker's confirm button is pressed,
     * and submit refuses to send while it is empty.
     */
    private TextView tv_fault_time;
    private LinearLayout rootView;
    private PopupWindow mTimePicker;
    private RelativeLayout rl_time_layout;
    private Context mContext;
    /** Shown while a report is sent, so it can't be sent twice. */
    private ProgressDialog mProgressDialog;

    /**
     * Set on each report request so onDestroy can cancel the ones still queued.
     */
    private final String TAG = "FaultDescriptionActivity";
    /**
     * Accepts exactly 11 digits: a leading 1, then a digit from 1 to 9, then nine more digits; a
     * second digit of 0 or a length of 10 fails.
     */
    private final Pattern phone_pattern = Pattern.compile("1[1-9][0-9]{9}");
    /**
     * Report category taken from the launching intent's "type" extra, 0 when absent, and sent
     * unchanged as the type parameter.
     */
    private int type;

    /**
     * Pieces of the displayed fault time, concatenated on confirm; initTimePicker seeds them with
     * the current time and the wheel listeners overwrite them.
     */
    private String dayString = "";
    private String hourString = "";
    private String minString = "";
    private String ampmStrng = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_description);
        et_content = (EditText) findViewById(R.id.et_fault);
        tv_left_words = (TextView) findViewById(R.id.tv_left_size);
        et_phone = (EditText) findViewById(R.id.et_contact);
        tv_fault_time = (TextView) findViewById(R.id.tv_fault_time);
        rootView = (LinearLayout) findViewById(R.id.rootview);
        rl_time_layout = (RelativeLayout) findViewById(R.id.rl_time_layout);
        // Used for toasts, the progress dialog and the analytics calls made from inside listeners,
        // where this would refer to the listener.
        mContext = this;

        initTitle();
        initView();

        // Read after the views are set up, since it is only needed later when reportFault builds
        // its parameters.
        type = getIntent().getIntExtra("type", 0);
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        ImageView right = (ImageView) findViewById(R.id.iv_title_function);
        TextView title_right = (TextView) findViewById(R.id.tv_title_function);
        title.setText(getResources().getString(R.string.fault_description));// 设置标题文字
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        right.setVisibility(View.GONE);

        // The text button on the right of the title bar acts as submit; the image button in the
        // same place is hidden so only the text shows.
        title_right.setVisibility(View.VISIBLE);
        title_right.setTextColor(getResources().getColor(R.color.dark_black));
        title_right
                .setText(getResources().getString(R.string.reset_submit));
        title_right.setOnClickListener(new ClickSubmit());

    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Opens the picker from the bottom of the root layout; mTimePicker is created by
        // initTimePicker below, within the same initView call, so it exists before any tap
        // arrives.
        rl_time_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTimePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }
        });
        et_content.addTextChangedListener(textWatcher);
        et_phone.addTextChangedListener(phoneWatcher);
        initTimePicker();
    }

    /**
     * 初始化日期选择界面
     */
    private void initTimePicker() {

        LinearLayout pickDate = (LinearLayout) getLayoutInflater().inflate(
                R.layout.popup_window_pick_time, null);
        mTimePicker = new PopupWindow(pickDate, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives touch and key events while shown; it uses the
        // input-method slide animation.
        mTimePicker.setFocusable(true);
        mTimePicker.setOutsideTouchable(true);
        mTimePicker.setAnimationStyle(android.R.style.Animation_InputMethod);
        mTimePicker.update();

        TextView cancelTV = (TextView) pickDate
                .findViewById(R.id.tv_date_picker_cancel);
        TextView confirmTV = (TextView) pickDate
                .findViewById(R.id.tv_date_picker_confirm);

        // 设置小时 选择
        WheelView hours = (WheelView) pickDate
                .findViewById(R.id.hour);
        // Hours run 0 to 23 and minutes 0 to 59, both cyclic, so a wheel index equals the value it
        // shows, which lets the listeners format newValue directly.
        NumericWheelAdapter hoursAdapter = new NumericWheelAdapter(this, 0, 23,
                "%d时");
        hoursAdapter.setItemResource(R.layout.wheel_text_item);
        hoursAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hoursAdapter);
        hours.setCyclic(true);

        // 设置分钟 选择
        WheelView mins = (WheelView) pickDate
                .findViewById(R.id.mins);
        NumericWheelAdapter minsAdapter = new NumericWheelAdapter(this, 0, 59,
                "%02d分");
        minsAdapter.setItemResource(R.layout.wheel_text_item);
        minsAdapter.setItemTextResource(R.id.text);
        mins.setViewAdapter(minsAdapter);
        mins.setCyclic(true);

        // set current time
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd ", Locale.CHINA);
        dayString = dateFormat.format(calendar.getTime());
        hourString = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":";
        minString = String.format("%02d", calendar.get(Calendar.MINUTE));

        // Because index equals value on these wheels, the current hour and minute are selected
        // directly.
        hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        mins.setCurrentItem(calendar.get(Calendar.MINUTE));

        hours.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                hourString = String.format("%02d", newValue) + ":";
            }
        });
        mins.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                minString = String.format("%02d", newValue);
            }
        });

        // set view for day array days
        final WheelView day = (WheelView) pickDate.findViewById(R.id.day);
        // Index 15 is the base day, because the day listener adds newValue minus 15 days to
        // calendar; index 13 is two days earlier and index 17 is two days later.
        DayArrayAdapter adapter = new DayArrayAdapter(this, calendar);
        day.setViewAdapter(adapter);
        day.setCurrentItem(15);
        day.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd ",
                        Locale.CHINA);
                // Cloned so each change starts from the fixed base date instead of piling offsets
                // onto the shared calendar.
                Calendar newCalendar = (Calendar) calendar.clone();
                newCalendar.add(Calendar.DAY_OF_YEAR, newValue - 15);
                dayString = dateFormat.format(newCalendar.getTime());
            }
        });

        cancelTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTimePicker.dismiss();
            }
        });

        // Only confirm writes the label; cancel leaves the previous text, and the strings keep
        // their wheel values for the next opening.
        confirmTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tv_fault_time.setText(dayString + ampmStrng + hourString + minString);
                mTimePicker.dismiss();
            }
        });
    }

    /**
     * 上传报修信息
     */
    private void reportFault() {
        Map<String, String> params = new HashMap<String, String>();
        // Account phone, token and box id come from IOUtil; the last three entries are form values
        // that ClickSubmit has already checked are non-empty.
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        params.put("type", String.valueOf(type));
        params.put("description", et_content.getText().toString().trim());// 不为空
        // Sent exactly as the label shows it, in the yyyy/MM/dd HH:mm layout built by the picker.
        params.put("happenTime", tv_fault_time.getText().toString());// 不为空
        params.put("linkPhone", et_phone.getText().toString().trim());// 不为空

        // Posts to the guarantee save endpoint. Each callback dismisses the dialog that
        // ClickSubmit showed just before calling here, and only success closes the screen.
        SelleRioRequest selleRioRequest = new SelleRioRequest(
                Method.POST, false, VolleyUtil.basicURL + "/homebox/guarantee/save.app", params,
                new SelleRioRequest.SelleRioListener() {

                    @Override
                    public void onSuccess(Object data) {
                        mProgressDialog.dismiss();
                        Toast.makeText(mContext, "提交成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        mProgressDialog.dismiss();
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String message) {
                        mProgressDialog.dismiss();
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        // When the failure message equals the token_invalid string,
                        // App.tokenFailed is called in addition to the toast.
                        if (message.equals(getResources().getString(
                                R.string.token_invalid))) {
                            App.tokenFailed(mContext);
                        }
                    }

                });
        selleRioRequest.setTag(TAG);
        VolleyUtil.getRequestQueue().add(selleRioRequest);
    }

    /**
     * 计算剩余输入字符
     */
    private TextWatcher textWatcher = new TextWatcher() {

        // Holds the text that onTextChanged receives, so afterTextChanged can read its length.
        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectionStart = et_content.getSelectionStart();
            selectionEnd = et_content.getSelectionEnd();

            int len = temp.length();
            int maxLen = 120;
            // Past 120 characters, the character just before the cursor is removed and the text is
            // set again with the cursor returned to the saved start.
            if (len > maxLen) {
                s.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionStart;
                et_content.setText(s);
                et_content.setSelection(tempSelection);
            }
            // Shows the remaining allowance; for example, 30 characters shows 90.
            tv_left_words.setText(String.valueOf(maxLen - len));
        }
    };

    /**
     * 限制用户输入长度
     */
    private TextWatcher phoneWatcher = new TextWatcher() {

        private CharSequence temp;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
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

            // Past 11 characters, the character just before the cursor is removed; for example,
            // typing a twelfth digit at the end deletes it again.
            if (temp.length() > 11) {
                s.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionStart;
                et_phone.setText(s);
                et_phone.setSelection(tempSelection);
            }

        }
    };

    protected class ClickSubmit implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Checks run in the order phone present, phone format, description present, time
            // chosen. The first failing check shows its toast and stops, and a request is made
            // only when all four pass.
            String tel = et_phone.getText().toString().trim();
            String content = et_content.getText().toString().trim();

            if (TextUtils.isEmpty(tel)) {
                Toast.makeText(mContext, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else {
                if (!phone_pattern.matcher(tel).matches()) {
                    Toast.makeText(mContext, "手机号格式有误", Toast.LENGTH_SHORT).show();
                } else {
                    if (TextUtils.isEmpty(content)) {
                        Toast.makeText(mContext, "请输入故障说明", Toast.LENGTH_SHORT).show();
                    } else {
                        if (TextUtils.isEmpty(tv_fault_time.getText())) {
                            Toast.makeText(mContext, "请选择故障发生时间", Toast.LENGTH_SHORT).show();
                        } else {
                            // The dialog is created before reportFault because every request
                            // callback dismisses it.
                            mProgressDialog = new ProgressDialog(mContext);
                            mProgressDialog.setMessage("正在提交");
                            mProgressDialog.show();
                            reportFault();
                        }
                    }
                }

            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent can measure time spent on this
        // screen.
        MobclickAgent.onResume(mContext); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending report requests tagged with TAG so their callbacks are not delivered
        // after the screen is gone.
        VolleyUtil.getRequestQueue().cancelAll(TAG);
    }

}
