/*
 * Shows one shipment's carrier, tracking number and phone, taken from intent extras, then asks the
 * tracking service at trackURL for its history. The JSON reply is parsed with Gson into ExpressAi.
 * An error code of 0 fills the status line, the top record row and the list. Any other code only
 * puts an error text in the top row. The request is tagged with TAG, which lets onDestroy cancel
 * it if it is still pending.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.google.gson.Gson;
import com.sellerio.R;
import com.sellerio.adapter.ExpressDetailListAdapter;
import com.sellerio.entity.ExpressAi;
import com.sellerio.entity.ExpressRecord;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.NoScrollListView;
import com.sellerio.util.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressDetailActivity extends BaseActivity {
    private TextView express_id, express_state, state1, time1;
    private final String TAG = "ExpressDetailActivity";
    /**
     * Indexed directly by the reply's status. For example, status 2 shows "在途中" (in transit) and
     * status 4 shows "已签收" (signed for).
     */
    private String[] expressStatus = {"查询出错", "暂无记录", "在途中",
            "派送中", "已签收", "拒收", "疑难件", "退回"};
    /**
     * Indexed by the reply's error code when it is not 0. For example, code 2 shows the text for
     * an invalid carrier code.
     */
    private String[] expressErrCode = {"无错误", "快递KEY无效", "快递代号无效",
            "访问次数达到最大额度", "查询服务器返回错误即返回状态码非200", "程序执行出错"};
    private List<ExpressRecord> mData;
    private ExpressDetailListAdapter mAdapter;
    private String trackNumber, abbreviation;
    private LoadingDialogFragment mLoadingDialogFragment;

    /**
     * The list is created once here and passed to the adapter in initView. Later updates change
     * its contents in place, because the adapter keeps this same list.
     */
    public ExpressDetailActivity() {
        super();
        mData = new ArrayList<ExpressRecord>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_detail);
        initTitle();
        initView();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.express_detail));
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        Intent intent = getIntent();
        trackNumber = intent.getStringExtra("trackNumber");
        abbreviation = intent.getStringExtra("abbreviation");
        String logo = intent.getStringExtra("logo");
        String company = intent.getStringExtra("company");
        String contact1 = intent.getStringExtra("contact1");
        //logo,快递公司，运单编号，运单状态，派件时间
        RoundImageView express_icon = (RoundImageView) findViewById(R.id.express_icon);
        TextView express_name = (TextView) findViewById(R.id.express_name);
        express_id = (TextView) findViewById(R.id.express_id);
        express_state = (TextView) findViewById(R.id.express_state);
        TextView company_phone = (TextView) findViewById(R.id.company_phone);
        NoScrollListView listView = (NoScrollListView) findViewById(R.id.listView);
        state1 = (TextView) findViewById(R.id.state1);
        time1 = (TextView) findViewById(R.id.time1);
        // The logo extra is a path that is appended to imgURL, not a full address.
        ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + logo, express_icon);
        express_name.setText("承运公司：" + company);
        express_id.setText("运单编号：" + trackNumber);
        // Without a contact1 extra, the phone line reads "暂无" (none).
        if (contact1 != null) {
            company_phone.setText("官方电话：" + contact1);
        } else {
            company_phone.setText("官方电话：暂无");
        }
        mAdapter = new ExpressDetailListAdapter(this, mData);
        listView.setAdapter(mAdapter);
        // Sent last, after the adapter is attached, so a fast reply can already fill the list.
        getExpressAi();
    }

    private void getExpressAi() {
        mLoadingDialogFragment = new LoadingDialogFragment();
        mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", "YOUR_AIKUAIDI_API_KEY");
        params.put("order", trackNumber);
        params.put("id", abbreviation);
        // The request asks for records in descending order and a JSON reply, so the Gson parse
        // below receives JSON and record 0 is the first one in that order.
        params.put("ord", "desc");
        params.put("show", "json");
        SelleRioRequest getExpressAiReq = new SelleRioRequest(
                Method.GET,
                false,
                VolleyUtil.trackURL,
                params, new SelleRioRequest.SelleRioListener() {

            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                Gson gson = new Gson();
                // A fresh Gson maps the reply text onto ExpressAi. The fields used below are
                // errCode, order, status and the list of ExpressRecord entries.
                ExpressAi express = gson.fromJson(data.toString(), ExpressAi.class);
                if (express.getErrCode() == 0) {
                    express_id.setText("运单编号：" + express.getOrder());
                    express_state.setText("物流状态：" + expressStatus[express.getStatus()]);
                    // A shipment with no records yet leaves the first row empty; its status says so.
                    if (!express.getData().isEmpty()) {
                        state1.setText(express.getData().get(0).getContent());
                        time1.setText(express.getData().get(0).getTime());
                    }
                    // Clearing before copying makes a repeated reply replace the list rather than
                    // append to it. notifyDataSetChanged then redraws the list view from the
                    // updated data.
                    mData.clear();
                    for (ExpressRecord expressrecord : express.getData()) {
                        mData.add(expressrecord);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // On an error, only the top row shows the error text, and the list keeps
                    // whatever it held before.
                    state1.setText(expressErrCode[express.getErrCode()]);
                }
            }

            @Override
            public void onError(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(getApplicationContext());
                }
            }

        });
        // A fixed string tag, rather than the activity instance, is what onDestroy passes to
        // cancelAll.
        getExpressAiReq.setTag(TAG);
        VolleyUtil.getRequestQueue().add(getExpressAiReq);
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
        // Volley does not deliver cancelled requests, so a reply arriving after the screen closes
        // never reaches the callbacks above.
        VolleyUtil.getRequestQueue().cancelAll(TAG);
    }

}
