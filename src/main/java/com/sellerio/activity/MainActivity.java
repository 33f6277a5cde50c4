/*
 * Runs the app's main screen: two switches for the box's two compartments, a side drawer menu, an
 * ad carousel, a shop button and a door-guard bell. onCreate wires up the views, registers a
 * network receiver and may start a first-run guide. onResume and pull-to-refresh each reload,
 * through Volley requests, the box state (only while a box id is stored), the guard binding, the
 * user's profile and the shop marker. The profile response then triggers the ad fetch. The stored
 * box id in IOUtil gates most actions, and the open flags and switch states, written both by
 * server responses and by the switch callbacks, decide whether the send button shows.
 */
package com.sellerio.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.R;
import com.sellerio.entity.Advertisement;
import com.sellerio.entity.Box;
import com.sellerio.entity.Express;
import com.sellerio.entity.User;
import com.sellerio.fragment.GuideFirstStepFragment;
import com.sellerio.fragment.GuideSecondStepFragment;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.request.netUtils.NetReceiver;
import com.sellerio.util.ActivityManage;
import com.sellerio.util.App;
import com.sellerio.util.Constant;
import com.sellerio.util.SelleRioSwitch;
import com.sellerio.util.IOUtil;
import com.sellerio.util.ImageCycleView;
import com.sellerio.util.RoundImageView;
import com.sellerio.util.TadaAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.youzan.h5.H5Activity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives pull-to-refresh (onRefresh), the four switch callbacks (open, close, click, change) and
 * the guide's dismissal (iKnow).
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SelleRioSwitch.SwitchListener,
        GuideSecondStepFragment.GuideAlKnowCallback {
    /**
     * Preference key, in the "UPDATE_TIME" preferences, under which update() stores the time of
     * its last update check.
     */
    private static final String KEY_LAST_UPDATE_TIME = "umeng_last_update_time";
    public static final String SHOW_CASE = "show_case";
    /**
     * Created in onCreate and synced on every onResume.
     */
    private FeedbackAgent agent;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LoadingDialogFragment mLoadingDialogFragment;
    /**
     * The last box lookup sent; getBoxById keeps it so it can cancel that lookup before sending
     * another.
     */
    private SelleRioRequest getBoxByIdReq;

    private ImageCycleView mAdView;
    /**
     * mImageUrl holds the pictures from the cached ad string, filled once by loadAdsCache;
     * mImageUrl2 is rebuilt by getAds on each server response, and its order matches adid.
     */
    private List<String> mImageUrl = null;
    private List<String> mImageUrl2 = null;

    /**
     * Both guide steps are created only when no box id is stored, so they stay null otherwise.
     */
    private GuideFirstStepFragment guideFirstStepFragment;
    private GuideSecondStepFragment guideSecondStepFragment;
    /** Runs the guide's second step; what it still holds is dropped in onDestroy. */
    private final Handler guideHandler = new Handler();

    private Toolbar toolbar;
    private Button marketBtn;

    /**
     * Disabled while a switch is being dragged or the carousel is between pages, so those gestures
     * are not taken as a pull; open, close and a settled carousel enable it again.
     */
    public SwipeRefreshLayout mainSwipeRefresh;

    /**
     * Header widgets of the drawer, filled from the getUserInfo response.
     */
    private RoundImageView head_img;
    private TextView name;

    private NavigationView navigationview;

    /**
     * Switch 1 is given index 1 and feeds the case_up_* fields; switch 2 is given index 2 and
     * feeds the case_down_* fields.
     */
    public SelleRioSwitch sellerioSwitch1;
    public SelleRioSwitch sellerioSwitch2;
    public Button sendBtn;

    public Button bellBtn;
    /**
     * Set by getBoundGuard from the server's answer and handed to SettingActivity; false until the
     * first answer arrives.
     */
    private boolean hasBindGuard = false;

    /**
     * Shown while no box id is stored; its text view starts the binding flow.
     */
    private LinearLayout unbindLyout;
    private TextView tvStartToBind;

    /**
     * The open flags are set only from getBoxById responses and cleared in close(); the
     * switch-state fields copy what the switch callbacks report. Together they decide sendBtn's
     * visibility.
     */
    public boolean case_up_is_open_flag = false;
    public boolean case_down_is_open_flag = false;
    private int case_up_switch_state = 0;
    private int case_down_switch_state = 0;

    private Gson gson = new Gson();

    /**
     * Last value returned by getShop; saved on a market click so the next getShop finds a match
     * and clears the red marker.
     */
    private String shopNum;
    /**
     * Compartment picked in the dialog shown when both compartments are open; always 1 or 2 (item
     * index plus one).
     */
    private int boxIndex;
    /**
     * Ad ids by carousel index, one slot for each of the eight ad positions; read when a carousel
     * picture is tapped.
     */
    private int[] adid = new int[8];
    /**
     * Built in initToolbar; the market animation repeats until getShop finds the shop unchanged,
     * and the bell animation plays once per click with one repeat.
     */
    private ObjectAnimator marketTadaAnimator;
    private ObjectAnimator bellTadaAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityManage.getInstance().addMainActivity(this);

        // Checks for an app update at most once an hour: 1000 * 3600 = 3,600,000 ms.
        update(MainActivity.this, 1000 * 3600);
        agent = new FeedbackAgent(this);
        App.invalid_flag = false;

        // The receiver is registered with both actions here and unregistered in onDestroy, so the
        // two calls must stay paired.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mFilter.addAction("com.lydia.service.ACTION_PALY");

        registerReceiver(mReceiver, mFilter);

        // Guard notification info is fetched once per creation, not on each resume.
        getGuardInfo();

        // The order matters: initToolbar builds the bell animator from bellBtn, which initValues
        // finds; the drawer toggle needs the toolbar from initToolbar; and initGuide comes last
        // because its delayed step opens drawerLayout.
        initValues();//控件初始化
        initToolbar();//标题栏初始化
        setupDrawerLayout();

        initGuide();

    }

    /**
     * The guide appears only while no box id is stored. After 2500 ms the first step is dismissed,
     * the drawer is opened, and the second step is shown over it. iKnow() closes the drawer again.
     * The step may come after the screen has stopped, so it allows the loss of that state.
     */
    private void initGuide() {
        // An empty stored box id is how this screen tells that no box is bound.
        boolean showGuide = TextUtils.isEmpty(IOUtil.getInstance(this).getBox());
        if (showGuide) {
            guideFirstStepFragment = new GuideFirstStepFragment();
            guideFirstStepFragment.show(getFragmentManager(), "LoadingDialogFragment");
            guideSecondStepFragment = new GuideSecondStepFragment();

            // Posted on guideHandler rather than a fresh Handler, so onDestroy can drop the step
            // if the screen goes away within 2500 ms.
            guideHandler.postDelayed(new Runnable() {
                public void run() {

                    guideFirstStepFragment.dismissAllowingStateLoss();
                    drawerLayout.openDrawer(Gravity.START);
                    getFragmentManager().beginTransaction().add(guideSecondStepFragment, "LoadingDialogFragment").commitAllowingStateLoss();

                }
            }, 2500);
        }
    }

    private void initValues() {
        mainSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_main);
        mainSwipeRefresh.setColorSchemeResources(R.color.cadetblue, R.color.red, R.color.green, R.color.yellow);
        mainSwipeRefresh.setOnRefreshListener(this);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        mAdView = (ImageCycleView) findViewById(R.id.ad_view);

        // This local shadows the navigationview field, which setupDrawerLayout assigns later from
        // the same id.
        NavigationView navigationview = (NavigationView) findViewById(R.id.navigation_view);
        // Inflated with no parent and then added as the drawer header; tapping it opens the
        // account screen.
        View headerView = LayoutInflater.from(this).inflate(R.layout.drawer_header, null);
        head_img = (RoundImageView) headerView.findViewById(R.id.head_img);
        name = (TextView) headerView.findViewById(R.id.name);
        sellerioSwitch1 = (SelleRioSwitch) findViewById(R.id.sellerio_switch1);
        sellerioSwitch2 = (SelleRioSwitch) findViewById(R.id.sellerio_switch2);
        sendBtn = (Button) findViewById(R.id.send_btn);
        bellBtn = (Button) findViewById(R.id.bell_btn);
        unbindLyout = (LinearLayout) findViewById(R.id.unbind_layout);
        tvStartToBind = (TextView) findViewById(R.id.tv_start_to_bind);
        tvStartToBind.setOnClickListener(new ClickStartToBind());
        // The touch listener only swaps backgrounds and returns false, so the click listener still
        // receives the tap.
        tvStartToBind.setOnTouchListener(new TouchStartToBind());

        mAdView.setImageCycleViewPageListener(imageCycleViewPageListener);

        navigationview.addHeaderView(headerView);
        headerView.setOnClickListener(new ClickInfo());

        // The index set here is the one each switch passes back to open, close, click and change.
        sellerioSwitch1.setSwitchListener(this);
        sellerioSwitch1.setIndex(1);
        sellerioSwitch2.setSwitchListener(this);
        sellerioSwitch2.setIndex(2);
        sendBtn.setOnClickListener(new ClickSend());
        bellBtn.setOnClickListener(new ClickBell());

        // Created before loadAdsCache, which appends to mImageUrl.
        mImageUrl = new LinkedList<String>();
        mImageUrl2 = new LinkedList<String>();

        // The blank banner bitmap is decoded only to learn its size; the stream is closed once the
        // drawable holds it.
        InputStream is = getResources().openRawResource(R.drawable.banner_blank);
        BitmapDrawable bmpDraw = new BitmapDrawable(is);
        Bitmap bmp = bmpDraw.getBitmap();
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); // 获取屏幕分辨率
        int tempWidth = bmp.getWidth();
        int tempHeight = bmp.getHeight();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        // Scales the ad frame's height so the banner keeps its aspect ratio at full screen width;
        // e.g. a 750x300 bitmap on a 1080-pixel-wide screen gives 300 * (1080 / 750) = 432 px.
        // Dividing as doubles keeps the ratio from truncating to an integer.
        params.height = (int) (tempHeight * ((double) dm.widthPixels / (double) tempWidth));
        frameLayout.setLayoutParams(params);

        // Cached ads are shown at once, before getAds can replace them from the server.
        loadAdsCache();

    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        marketBtn = (Button) toolbar.findViewById(R.id.market_btn);
        toolbar.setTitle("");
        toolbar.setBackgroundResource(R.drawable.nav_bg);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Home-as-up gives the toolbar the icon that the drawer toggle drives.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // INFINITE keeps the market button shaking until getShop stops it; a repeat count of 1
        // makes the bell shake twice per click.
        marketTadaAnimator = TadaAnimator.tada(marketBtn);
        marketTadaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bellTadaAnimator = TadaAnimator.tada(bellBtn);
        bellTadaAnimator.setRepeatCount(1);
        marketBtn.setOnClickListener(new ClickMarket());
    }

    @Override
    public void onRefresh() {
        // When no box is bound there is no getBoxById response to stop the spinner, so it is
        // stopped here.
        if (IOUtil.getInstance(getApplicationContext()).getBox().equals("")) {
            unbindLyout.setVisibility(View.VISIBLE);
            mainSwipeRefresh.setRefreshing(false);
        } else {
            unbindLyout.setVisibility(View.GONE);
            sellerioSwitch1.setSwitchEnable(true);
            sellerioSwitch2.setSwitchEnable(true);
            // A lookup still pending is cancelled by the new one, so its dialog goes now.
            if (mLoadingDialogFragment != null)
                mLoadingDialogFragment.dismiss();
            mLoadingDialogFragment = new LoadingDialogFragment();
            mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
            // Index 0 asks getBoxById to update both compartments.
            getBoxById(0);
        }
        // These run whether or not a box is bound.
        getBoundGuard();
        getUserInfo();
        getShop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's icon in step after rotation or other configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void setupDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The open and closed hooks are overridden with empty bodies.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerClosed(View drawerView) {

            }
            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };

        // The toggle listens to the drawer, and syncState sets its icon to the drawer's current
        // state.
        drawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        navigationview = (NavigationView) findViewById(R.id.navigation_view);
        navigationview.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Unbound users go to the binding start screen; bound users go to their box
                    // screen instead.
                    case R.id.menu_bind://绑定箱子
                        if (IOUtil.getInstance(getApplicationContext()).getBox().equals("")) {
                            Intent intent1 = new Intent(MainActivity.this, StartToBindBoxActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent1);
                        } else {
                            Intent intent1 = new Intent(MainActivity.this, MySelleRioActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent1);
                        }
                        break;
                    // The record and guard entries need a bound box; without one only a toast is
                    // shown.
                    case R.id.menu_record://交易记录
                        if (IOUtil.getInstance(getApplicationContext()).getBox().equals("")) {
                            Toast.makeText(MainActivity.this, "请先绑定箱子", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent1 = new Intent(MainActivity.this, ParcelRecordActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent1);
                        }
                        break;
                    case R.id.menu_entrance_guard://门铃
                        if (IOUtil.getInstance(getApplicationContext()).getBox().equals("")) {
                            Toast.makeText(MainActivity.this, "请先绑定箱子", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent1 = new Intent(MainActivity.this, DoorBellActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent1);
                        }
                        break;
                    case R.id.menu_setting://设置
                        Intent intent2 = new Intent(MainActivity.this, SettingActivity.class);
                        // Passes the guard binding as last reported by getBoundGuard.
                        intent2.putExtra("hasBindGuard", hasBindGuard);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                        break;

                    case R.id.menu_help://帮助
                        Intent intent3 = new Intent(MainActivity.this, HelpActivity.class);
                        intent3.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent3);
                        break;
                }
                // Closes the drawer after any item; returning true marks the item as handled.
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    @Override
    public void open(final int index, int switchState, boolean click_with_door_open) {
        if (index == 1 && case_up_is_open_flag) {
            sellerioSwitch1.setAnimEnable(false);
        } else if (index == 2 && case_down_is_open_flag) {
            sellerioSwitch2.setAnimEnable(false);
        } else {
            if (!click_with_door_open) {
                // Throttles open requests to one per second: the first goes out at once and clears
                // oneSecFlag for 1000 ms, and any open in that window is sent 1000 ms later. E.g.
                // opening 1 at 0 s sends at once; opening 2 at 0.4 s is sent at 1.4 s; the flag is
                // back to true at 1.0 s.
                if (oneSecFlag) {
                    oneSecFlag = false;
                    userOpenBox(index);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            oneSecFlag = true;
                        }
                    }, 1000);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            userOpenBox(index);
                        }
                    }, 1000);
                }
            }
        }
        // Records the reported state for this compartment before the send button is recomputed.
        if (index == 1) {
            case_up_switch_state = switchState;
        } else {
            case_down_switch_state = switchState;
        }
        // Shows sendBtn when at least one compartment is flagged open and the two switches are not
        // both in the send state; e.g. up flagged open with up in send and down empty still shows
        // it.
        if ((case_up_is_open_flag || case_down_is_open_flag) && (case_up_switch_state != SelleRioSwitch.SWITCH_SEND_STATE || case_down_switch_state != SelleRioSwitch.SWITCH_SEND_STATE)) {
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.INVISIBLE);
        }
        // Undoes change(), which disabled refresh while the switch moved.
        mainSwipeRefresh.setEnabled(true);
        // Re-enables the other switch, disabled by change(), only when it is closed and not in the
        // send state.
        if (index == 1 && !sellerioSwitch2.getOpenState() && sellerioSwitch2.getSwitchState() != SelleRioSwitch.SWITCH_SEND_STATE) {
            sellerioSwitch2.setSwitchEnable(true);
        } else if (index == 2 && !sellerioSwitch1.getOpenState() && sellerioSwitch1.getSwitchState() != SelleRioSwitch.SWITCH_SEND_STATE) {
            sellerioSwitch1.setSwitchEnable(true);
        }
    }

    @Override
    public void close(int index, int switchState, boolean click_with_door_close) {
        if (index == 1) {
            case_up_is_open_flag = false;
            sellerioSwitch1.setAnimEnable(true);
        } else {
            case_down_is_open_flag = false;
            sellerioSwitch2.setAnimEnable(true);
        }
        if (index == 1) {
            case_up_switch_state = switchState;
        } else {
            case_down_switch_state = switchState;
        }
        if ((case_up_is_open_flag || case_down_is_open_flag) && (case_up_switch_state != SelleRioSwitch.SWITCH_SEND_STATE || case_down_switch_state != SelleRioSwitch.SWITCH_SEND_STATE)) {
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.INVISIBLE);
        }
        mainSwipeRefresh.setEnabled(true);
        if (index == 1 && !sellerioSwitch2.getOpenState() && sellerioSwitch2.getSwitchState() != SelleRioSwitch.SWITCH_SEND_STATE) {
            sellerioSwitch2.setSwitchEnable(true);
        } else if (index == 2 && !sellerioSwitch1.getOpenState() && sellerioSwitch1.getSwitchState() != SelleRioSwitch.SWITCH_SEND_STATE) {
            sellerioSwitch1.setSwitchEnable(true);
        }
    }

    @Override
    public void click(int index, int switchState, boolean state) {
        getExpressByBox(index);
    }

    @Override
    public void change(int index, int switchState, boolean state) {
        mainSwipeRefresh.setEnabled(false);
        if (index == 1) {
            sellerioSwitch2.setSwitchEnable(false);
        } else if (index == 2) {
            sellerioSwitch1.setSwitchEnable(false);
        }
    }

    @Override
    public void iKnow() {
        // Closes the drawer that the guide's delayed step opened.
        drawerLayout.closeDrawer(Gravity.START);
    }

    private void getShop() {
        Map<String, String> params = new HashMap<String, String>();
        // Sent with no parameters and tagged "getShop", so onDestroy's cancelAll(this) does not
        // cancel it.
        SelleRioRequest getShopReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/shop/getShop.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                shopNum = data.toString();
                // A shop value equal to the one saved on the last market click means nothing new:
                // plain icon and the animation stopped. Any other value, including the first one
                // ever, shows the red icon and the endless shake.
                if (data.toString().equals(IOUtil.getInstance(getApplicationContext()).getShop())) {
                    marketBtn.setBackgroundResource(R.drawable.present);
                    if (marketTadaAnimator.isRunning()) {
                        // end() jumps the shake to its final values before cancel(), so the button
                        // is left at rest.
                        marketTadaAnimator.end();
                        marketTadaAnimator.cancel();
                    }
                } else {
                    marketBtn.setBackgroundResource(R.drawable.present_red);
                    if (!marketTadaAnimator.isRunning()) {
                        marketTadaAnimator.start();
                    }
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();

            }
        });
        getShopReq.setTag("getShop");
        VolleyUtil.getRequestQueue().add(getShopReq);
    }

    /**
     * boxIndex 0 updates both switches, 1 only the upper and 2 only the lower; the parameter
     * shadows the field of the same name.
     */
    public void getBoxById(final int boxIndex) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        // The previous lookup is cancelled directly and by its tag, so only the newest response
        // updates the switches; callers dismiss the old dialog because a cancelled request never
        // calls back.
        if (getBoxByIdReq != null) {
            getBoxByIdReq.cancel();
            VolleyUtil.getRequestQueue().cancelAll("getBoxByIdReq");
        }
        getBoxByIdReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/box/getBoxById.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // Every callback dismisses mLoadingDialogFragment, so a caller must show that
                // dialog before calling this method, as onRefresh and onResume do.
                mLoadingDialogFragment.dismiss();
                mainSwipeRefresh.setRefreshing(false);
                // The response is parsed again as JSON; its "box" field is then read as a string
                // and handed to Gson.
                JSONTokener data_tmp = new JSONTokener(data.toString());
                try {
                    JSONObject obj = (JSONObject) data_tmp.nextValue();
                    Box box = gson.fromJson(obj.getString("box"), Box.class);
                    if (boxIndex == 0 || boxIndex == 1) {
                        // Server state 0 maps to empty, 1 to full and 2 to send; any other value
                        // leaves the switch as it was.
                        if (box.getBox1State() == 0)
                            sellerioSwitch1.setSwitchState(SelleRioSwitch.SWITCH_EMPTY_STATE);
                        else if (box.getBox1State() == 1)
                            sellerioSwitch1.setSwitchState(SelleRioSwitch.SWITCH_FULL_STATE);
                        else if (box.getBox1State() == 2)
                            sellerioSwitch1.setSwitchState(SelleRioSwitch.SWITCH_SEND_STATE);

                        // A compartment counts as open only when it is open (1) and not in the
                        // send state (2); open while in send state is shown as closed. An open
                        // value other than 0 or 1 leaves the flag and switch unchanged.
                        if (box.getBox1IsOpen() == 0) {
                            case_up_is_open_flag = false;
                            sellerioSwitch1.setOpenState(false);
                        } else if (box.getBox1IsOpen() == 1 && box.getBox1State() != 2) {
                            case_up_is_open_flag = true;
                            sellerioSwitch1.setOpenState(true);
                        } else if (box.getBox1IsOpen() == 1 && box.getBox1State() == 2) {
                            case_up_is_open_flag = false;
                            sellerioSwitch1.setOpenState(false);
                        }
                    }
                    if (boxIndex == 0 || boxIndex == 2) {
                        if (box.getBox2State() == 0)
                            sellerioSwitch2.setSwitchState(SelleRioSwitch.SWITCH_EMPTY_STATE);
                        else if (box.getBox2State() == 1)
                            sellerioSwitch2.setSwitchState(SelleRioSwitch.SWITCH_FULL_STATE);
                        else if (box.getBox2State() == 2)
                            sellerioSwitch2.setSwitchState(SelleRioSwitch.SWITCH_SEND_STATE);

                        if (box.getBox2IsOpen() == 0) {
                            case_down_is_open_flag = false;
                            sellerioSwitch2.setOpenState(false);
                        } else if (box.getBox2IsOpen() == 1 && box.getBox2State() != 2) {
                            case_down_is_open_flag = true;
                            sellerioSwitch2.setOpenState(true);
                        } else if (box.getBox2IsOpen() == 1 && box.getBox2State() == 2) {
                            case_down_is_open_flag = false;
                            sellerioSwitch2.setOpenState(false);
                        }
                    }

                } catch (JSONException e1) {
                    // On a parse error the switches keep their previous states; the dialog and
                    // spinner are already stopped.
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                mLoadingDialogFragment.dismiss();
                mainSwipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                mLoadingDialogFragment.dismiss();
                mainSwipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                // The failure message is compared with the token_invalid resource text; a match
                // hands the activity to App.tokenFailed. The other requests repeat this check.
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        getBoxByIdReq.setTag("getBoxByIdReq");
        VolleyUtil.getRequestQueue().add(getBoxByIdReq);
    }

    public void getExpressByBox(int boxIndex) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        // The compartment index travels as text, 1 or 2, as passed by the switch.
        params.put("boxIndex", String.valueOf(boxIndex));
        SelleRioRequest getExpressByBoxReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/express/getExpressByBox.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // The response body is read as one Express; its id and state 1 go to the order
                // screen.
                Express express = gson.fromJson(data.toString(), Express.class);
                Intent intent1 = new Intent(MainActivity.this, OrderActivity.class);
                intent1.putExtra("expressId", String.valueOf(express.getExpressId()));
                intent1.putExtra("state", 1);
                intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent1);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        // Tagged with the activity, so onDestroy's cancelAll(this) cancels it if still pending.
        getExpressByBoxReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getExpressByBoxReq);
    }

    /**
     * True when no open request went out in the last second; see open().
     */
    private boolean oneSecFlag = true;

    private void userOpenBox(int upOrDown) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        // type and messageId are sent as fixed values; only the compartment varies between calls.
        params.put("type", String.valueOf(2));
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        params.put("upOrDown", String.valueOf(upOrDown));
        params.put("messageId", String.valueOf(0));
        SelleRioRequest userOpenBoxReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/box/openBox.app", params, new SelleRioRequest.SelleRioListener() {
            // Success has no handler; the switches change only when a later getBoxById reports the
            // new state.
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        userOpenBoxReq.setTag(this);
        VolleyUtil.getRequestQueue().add(userOpenBoxReq);

    }

    private void getUserInfo() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());

        SelleRioRequest getUserInfoReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/user/getUserInfo.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                User user = gson.fromJson(data.toString(), User.class);
                // An empty photo path shows the default avatar and clears the cached one;
                // otherwise the cached avatar is the full image URL.
                if (TextUtils.isEmpty(user.getHeadPhoto())) {
                    head_img.setImageResource(R.drawable.head_default);
                    IOUtil.getInstance(getApplicationContext()).saveUserAvatar("");
                } else {
                    ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + user.getHeadPhoto(), head_img);
                    IOUtil.getInstance(getApplicationContext()).saveUserAvatar(VolleyUtil.imgURL + user.getHeadPhoto());
                }
                // An empty name shows a prompt text and caches an empty name.
                if (!TextUtils.isEmpty(user.getUserName())) {
                    name.setText(user.getUserName());
                    IOUtil.getInstance(getApplicationContext()).saveUserName(user.getUserName());
                } else {
                    name.setText("请填写姓名");
                    IOUtil.getInstance(getApplicationContext()).saveUserName("");

                }
                // Any sex type other than GENDER_MALE is saved as the other gender.
                if (user.getSexType() == Constant.GENDER_MALE) {
                    IOUtil.getInstance(getApplicationContext()).saveUserGender("男");
                } else {
                    IOUtil.getInstance(getApplicationContext()).saveUserGender("女");
                }
                // Saved as text; read below and in getAds, which compares it with "1" and "0".
                IOUtil.getInstance(getApplicationContext()).saveUserBoxPermission(String.valueOf(user.getBoxPermission()));

                String localBoxId = IOUtil.getInstance(getApplicationContext()).getBox();
                String serverBoxId = user.getBoxId();
                Log.i("qqq", "localBoxId = " + localBoxId + " serverBoxId= " + serverBoxId);
                // Reconciles the stored box id with the server's: local empty and server set
                // adopts the server id, local set and server empty clears it, and any other pair
                // leaves the local id. getBoxById was already sent, or skipped, using the old id,
                // so the switches follow a new id only on the next refresh.
                if (TextUtils.isEmpty(localBoxId) && !TextUtils.isEmpty(serverBoxId)) {
                    Toast.makeText(getApplicationContext(), "您绑定了箱子", Toast.LENGTH_SHORT).show();
                    IOUtil.getInstance(getApplicationContext()).saveBox(serverBoxId);
                }

                if (!TextUtils.isEmpty(localBoxId) && TextUtils.isEmpty(serverBoxId)) {
                    Toast.makeText(getApplicationContext(), "您解绑了当前箱子", Toast.LENGTH_SHORT).show();
                    IOUtil.getInstance(getApplicationContext()).saveBox("");
                }

                // Ads are fetched only after this response because getAds filters on the box
                // permission saved just above.
                getAds();
                if (!IOUtil.getInstance(getApplicationContext()).getUserBoxPermission().equals("1")) {
                    // Any permission other than "1" hides the third menu item; nothing here shows
                    // it again.
                    navigationview.getMenu().getItem(2).setVisible(false);
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        getUserInfoReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getUserInfoReq);
    }

    private void getBoundGuard() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        SelleRioRequest getBoundGuardReq = new SelleRioRequest(Request.Method.GET, false, VolleyUtil.basicURL + "/homebox/box/getBoundGuard.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // "1" means a guard is bound and shows the bell; any other answer hides it.
                if (data.toString().equals("1")) {
                    bellBtn.setVisibility(View.VISIBLE);
                    hasBindGuard = true;
                } else {
                    bellBtn.setVisibility(View.INVISIBLE);
                    hasBindGuard = false;
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        getBoundGuardReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getBoundGuardReq);
    }

    private void openGuard() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        SelleRioRequest openGuardReq = new SelleRioRequest(Request.Method.GET, false, VolleyUtil.basicURL + "/homebox/box/openGuard.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // The toast shows the server's own success text.
                Toast.makeText(getApplicationContext(), data.toString(), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        openGuardReq.setTag(this);
        VolleyUtil.getRequestQueue().add(openGuardReq);
    }

    private void getGuardInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());

        SelleRioRequest getGuardInfoReq = new SelleRioRequest(Request.Method.GET, false, VolleyUtil.basicURL + "/homebox/user/getGuardInfo.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // The raw response is stored as it is; this screen does not read it back.
                IOUtil.getInstance(MainActivity.this).saveGuardNotify(data.toString());
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        getGuardInfoReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getGuardInfoReq);
    }

    private void loadAdsCache() {
        // The cached string has toStr's format, eight comma-separated fields with " " for an empty
        // slot, so split gives eight entries even when the trailing ones are empty; e.g. "a, ,c, ,
        // , , , " yields a and c. The loop reads exactly eight fields.
        String[] adsCache = IOUtil.getInstance(getApplicationContext()).getAds().split(",");
        for (int i = 0; i < 8; i++) {
            if (!adsCache[i].equals(" ") && adsCache[i] != null) {
                mImageUrl.add(adsCache[i]);
            }
        }
        // The carousel is set only when the cache held at least one URL; otherwise it keeps its
        // initial content.
        if (mImageUrl.size() != 0) {
            mAdView.setImageResources(mImageUrl, mAdCycleViewListener);
        }
    }

    private void getAds() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        SelleRioRequest getAdsReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/advertisement/getAdvertisementList.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // Unlike the other endpoints, this response is used directly as a JSONObject.
                JSONObject jsonObject = (JSONObject) data;
                Type listType = new TypeToken<LinkedList<Advertisement>>() {
                }.getType();
                try {
                    // modify holds URLs by ad position for the cache, while mImageUrl2 holds them
                    // in the order the server lists them, which is the order the carousel shows.
                    String[] modify = new String[8];
                    mImageUrl2.clear();
                    LinkedList<Advertisement> advertisements = gson.fromJson(jsonObject.getString("advertisementList"), listType);
                    // E.g. ads arriving at positions 3 and then 1 give adid[0] = the position-3 id
                    // and adid[1] = the position-1 id, mImageUrl2 = [url3, url1], and modify[0] =
                    // url1, modify[2] = url3.
                    for (Advertisement ad : advertisements) {
                        // An ad with that title is left out for users whose box permission is "0".
                        if (ad.getTitle().equals("优惠券") && IOUtil.getInstance(getApplicationContext()).getUserBoxPermission().equals("0")) {
                            continue;
                        }
                        // Ad position 1 to 8 maps to slot 0 to 7 in modify; adid keeps each id at
                        // the index of its picture in mImageUrl2. Other positions are ignored.
                        switch (ad.getPosition()) {
                            case 1:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[0] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                            case 2:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[1] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                            case 3:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[2] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                            case 4:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[3] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                            case 5:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[4] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                            case 6:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[5] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                            case 7:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[6] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                            case 8:
                                adid[mImageUrl2.size()] = ad.getAdvertisementId();
                                modify[7] = VolleyUtil.imgURL + ad.getThumbnail();
                                mImageUrl2.add(VolleyUtil.imgURL + ad.getThumbnail());
                                break;
                        }
                    }
                    // The carousel is replaced and the cache rewritten only when the
                    // position-ordered string differs from the cache; otherwise the pictures
                    // loaded by loadAdsCache stay.
                    if (!IOUtil.getInstance(getApplicationContext()).getAds().equals(toStr(modify))) {
                        mAdView.setImageResources(mImageUrl2, mAdCycleViewListener);
                        IOUtil.getInstance(getApplicationContext()).saveAds(toStr(modify));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(MainActivity.this);
                }
            }
        });
        getAdsReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getAdsReq);
    }

    /**
     * Handles taps on and image loading for the ad carousel.
     */
    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {
        @Override
        public void onImageClick(int position, View imageView) {
            // The ad screen is started for every tap, whatever the position.
            Intent intent1 = new Intent(MainActivity.this, AdActivity.class);

            // The clicked image's index in mImageUrl2 selects its ad's id. Positions outside 0 to 7
            // start the activity without an "adid" extra.
            switch (position) {
                case 0:
                    intent1.putExtra("adid", adid[0]);
                    break;
                case 1:
                    intent1.putExtra("adid", adid[1]);
                    break;
                case 2:
                    intent1.putExtra("adid", adid[2]);
                    break;
                case 3:
                    intent1.putExtra("adid", adid[3]);
                    break;
                case 4:
                    intent1.putExtra("adid", adid[4]);
                    break;
                case 5:
                    intent1.putExtra("adid", adid[5]);
                    break;
                case 6:
                    intent1.putExtra("adid", adid[6]);
                    break;
                case 7:
                    intent1.putExtra("adid", adid[7]);
                    break;
            }
            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent1);
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            // Pictures are loaded through ImageLoader from the full URLs built in getAds or read
            // from the cache.
            ImageLoader.getInstance().displayImage(imageURL, imageView);
        }
    };
    /**
     * A non-zero offset means the carousel is between pages, so pull-to-refresh is off until it
     * settles.
     */
    private ImageCycleView.ImageCycleViewPageListener imageCycleViewPageListener = new ImageCycleView.ImageCycleViewPageListener() {
        @Override
        public void change(float positionOffset) {
            if (positionOffset != 0) {
                mainSwipeRefresh.setEnabled(false);
            } else {
                mainSwipeRefresh.setEnabled(true);
            }
        }
    };

    // Joins the eight ad URLs with commas; empty slots are stored as " "
    private String toStr(String[] mod) {
        // Always yields eight fields; e.g. {"u1", null, "u3", null, null, null, null, null}
        // becomes "u1, ,u3, , , , , ", which loadAdsCache can split back into slots.
        String res = mod[0] != null ? mod[0] : " ";
        for (int i = 1; i < 8; i++) {
            if (mod[i] != null) {
                res = res + "," + mod[i];
            } else {
                res = res + ", ";
            }
        }
        return res;
    }

    /**
     * internal is the minimum gap in milliseconds between update checks.
     */
    public void update(Context context, long internal) {
        // A null context returns before any check or timestamp is written.
        if (context == null) {
            System.out.println("unexpected null Context");
            return;
        }

        // The preferences come from this activity, whatever context is passed.
        SharedPreferences preference = getSharedPreferences("UPDATE_TIME", Context.MODE_PRIVATE);
        long lastUpdateTime = preference.getLong(KEY_LAST_UPDATE_TIME, 0);
        long now = System.currentTimeMillis();
        // The first run reads 0 for the last time and always checks. After a check the time is
        // saved with apply(), so the onResume call that follows onCreate finds it fresh and skips.
        if (now - lastUpdateTime > internal) {
            UmengUpdateAgent.update(context);

            preference.edit().putLong(KEY_LAST_UPDATE_TIME, now).apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwards the result so the PermissionsManager request made in ClickStartToBind reaches
        // its callback.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        boolean result;
        // 点击返回键,退出应用
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open drawer; otherwise only the first down event (repeat count
            // 0) counts toward exit, so holding the key or its up event does not.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                exitApp();
            }
            // Every back event is consumed, so the default handling never finishes the activity;
            // only exitApp does.
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    private void exitApp() {
        // Needs two presses within 2000 ms: exitTime starts at 0, so the first press always shows
        // the hint and records the time, and a second press within 2 s finishes the activity.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            // Lets the analytics agent save its session before the activity finishes.
            MobclickAgent.onKillProcess(this);
            finish();
        }
    }

    private long exitTime = 0;

    /**
     * Registered with mFilter in onCreate and unregistered in onDestroy.
     */
    NetReceiver mReceiver = new NetReceiver();
    IntentFilter mFilter = new IntentFilter();
    public int index = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
        // Drops the guide's delayed step if it has not run yet.
        guideHandler.removeCallbacksAndMessages(null);
        // Cancels only requests tagged with the activity; getShop and getBoxById use string tags
        // and are not cancelled here.
        VolleyUtil.getRequestQueue().cancelAll(this);
        // Stops the carousel, which also stops in onPause.
        mAdView.pushImageCycle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the hourly update check each time the screen returns to the front.
        update(MainActivity.this, 1000 * 3600);
        // Same box reload as onRefresh, so the switches are refreshed whenever the screen returns
        // from another activity.
        if (IOUtil.getInstance(getApplicationContext()).getBox().equals("")) {
            unbindLyout.setVisibility(View.VISIBLE);
        } else {
            unbindLyout.setVisibility(View.GONE);
            sellerioSwitch1.setSwitchEnable(true);
            sellerioSwitch2.setSwitchEnable(true);
            // A lookup still pending is cancelled by the new one, so its dialog goes now.
            if (mLoadingDialogFragment != null)
                mLoadingDialogFragment.dismiss();
            mLoadingDialogFragment = new LoadingDialogFragment();
            mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
            getBoxById(0);
        }
        getBoundGuard();
        getUserInfo();
        getShop();
        // Syncs the feedback agent created in onCreate.
        agent.sync();
        // Restarts the carousel that onPause stopped.
        mAdView.startImageCycle();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the carousel while the screen is hidden; onResume starts it again.
        mAdView.pushImageCycle();
        MobclickAgent.onPause(this);
    }

    protected class ClickSend implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the switches' own open states: one open compartment goes straight to the order
            // form with its index, both open ask which one, and none open does nothing.
            if (sellerioSwitch1.getOpenState() && !sellerioSwitch2.getOpenState()) {
                Intent intent = new Intent(MainActivity.this, FillInOrderActivity.class);
                intent.putExtra("order_type", "create");
                intent.putExtra("boxIndex", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (!sellerioSwitch1.getOpenState() && sellerioSwitch2.getOpenState()) {
                Intent intent = new Intent(MainActivity.this, FillInOrderActivity.class);
                intent.putExtra("order_type", "create");
                intent.putExtra("boxIndex", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else if (sellerioSwitch1.getOpenState() && sellerioSwitch2.getOpenState()) {
                // Reset to 1 so that confirming without a tap matches the preselected first item.
                boxIndex = 1;
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setSingleChoiceItems(R.array.boxIndex, 0,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item positions 0 and 1 become compartments 1 and 2.
                                boxIndex = which + 1;
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, FillInOrderActivity.class);
                                intent.putExtra("order_type", "create");
                                // Reads boxIndex when confirmed, so the last item tapped wins.
                                intent.putExtra("boxIndex", boxIndex);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        }).setTitle("请选择将拖寄物放入的箱子").setIcon(R.drawable.ic_launcher).show();
            }
        }
    }

    protected class ClickStartToBind implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Asks for the camera only if it is not already granted; once granted, the QR code
            // scanner opens to bind a box.
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(MainActivity.this, new String[]{Manifest.permission.CAMERA},
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(MainActivity.this, QrCodeActivity.class);
                            intent.putExtra("type", "qrcode");
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }

                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(MainActivity.this, "抱歉，您未授予相机权限", Toast.LENGTH_SHORT).show();
                        }
                    });

        }
    }

    protected class TouchStartToBind implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Swaps the pressed background on down and restores it on up or cancel; returning
            // false lets the click still fire.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tvStartToBind.setBackgroundResource(R.drawable.next_btn_pressed);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                tvStartToBind.setBackgroundResource(R.drawable.next_btn_normal);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                tvStartToBind.setBackgroundResource(R.drawable.next_btn_normal);
            }
            return false;
        }
    }

    protected class ClickInfo implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the account screen from the drawer header.
            Intent intent1 = new Intent(MainActivity.this, AccountInfoActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent1);
        }
    }

    protected class ClickBell implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The shake plays on every click, before and whatever the result of the guard request.
            bellTadaAnimator.start();
            openGuard();
        }
    }

    protected class ClickMarket implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Saving shopNum makes the getShop call in onResume find a match and clear the red
            // marker on return.
            IOUtil.getInstance(getApplicationContext()).saveShop(shopNum);
            // Opens the shop page inside H5Activity.
            Intent intent = new Intent(MainActivity.this, H5Activity.class);
            intent.putExtra("url", "https://wap.koudaitong.com/v2/showcase/homepage?alias=YOUR_SHOP_ALIAS");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
