/*
 * Drives the app's main screen under Robolectric against an in-process server that is started
 * fresh for each test with seeded users, logging one of them in before MainActivity is built.
 * setUp records the URL of every request the Volley queue finishes, so a test can wait until a
 * given endpoint has answered before acting on its result. Because Volley replies land on the main
 * looper, tests move time on with idle or Helpers.waitFor instead of sleeping. The tests compare
 * what the administrator, a member and a newcomer with no bound box see, and which screen each tap
 * or drawer item starts.
 */
package com.sellerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sellerio.activity.AccountInfoActivity;
import com.sellerio.activity.AdActivity;
import com.sellerio.activity.DoorBellActivity;
import com.sellerio.activity.FillInOrderActivity;
import com.sellerio.activity.HelpActivity;
import com.sellerio.activity.MainActivity;
import com.sellerio.activity.MySelleRioActivity;
import com.sellerio.activity.OrderActivity;
import com.sellerio.activity.ParcelRecordActivity;
import com.sellerio.activity.QrCodeActivity;
import com.sellerio.activity.SettingActivity;
import com.sellerio.activity.StartToBindBoxActivity;
import com.sellerio.fragment.GuideFirstStepFragment;
import com.sellerio.fragment.GuideSecondStepFragment;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.SelleRioSwitch;
import com.youzan.h5.H5Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Started in setUp and stopped in tearDown, so each test begins from the seeded state on its
     * own free port.
     */
    private AppServer server;
    /**
     * URLs of finished requests in finish order, appended on the main looper and read by waitFor
     * conditions; JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() {
        server = Helpers.startServer();
        // The cast gives the lambda a target type for the generic listener method, so r.getUrl()
        // is available.
        VolleyUtil.getRequestQueue().addRequestFinishedListener((RequestQueue.RequestFinishedListener<Object>) r -> finished.add(r.getUrl()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Login comes first so IOUtil already holds phone, token and box when the activity is created;
     * setup() takes it through create, start and resume.
     */
    private MainActivity main(String phone) {
        Helpers.login(phone);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the label inside a switch's own layout, the text the assertions compare.
     */
    private static String state(SelleRioSwitch s) {
        return ((TextView) s.findViewById(R.id.state_tv)).getText().toString();
    }

    /**
     * idleFor advances the looper clock by ms and runs every post that falls due, so delayed work
     * such as a switch animation or the guide's second step fires without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the drawer's slide run to its end (nothing draws here to drive it) and tells if it is open. */
    private static boolean settled(DrawerLayout drawer) {
        // Fifty 16 ms frames, about 800 ms of clock; computeScroll steps the drawer's scroller as
        // a drawing pass would.
        for (int i = 0; i < 50; i++) {
            idle(16);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(Gravity.START);
    }

    /** Drags the upper switch open as a finger does, waits for openBox's answer, then pulls to refresh. */
    private void openUpperAndRefresh(MainActivity a) {
        // The lookup must first put the upper switch in the empty state, where its seek bar is
        // expected to be enabled.
        Helpers.waitFor(() -> a.sellerioSwitch1.getSwitchState() == SelleRioSwitch.SWITCH_EMPTY_STATE);
        SeekBar bar = (SeekBar) a.sellerioSwitch1.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // Progress 20, 40, 60, 80 stands in for the drag; setProgress never ends the touch, so
        // onStopTrackingTouch is called by hand on the next line.
        for (int p = 20; p <= 80; p += 20) {
            bar.setProgress(p);
        }
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // 300 ms lets the switch finish moving before getOpenState is checked.
        idle(300);
        assertTrue(a.sellerioSwitch1.getOpenState());
        // Waiting on finished rather than a flag makes the refresh read the box only after the
        // openBox reply is in.
        Helpers.waitFor(() -> finished.stream().anyMatch(u -> u.endsWith("/homebox/box/openBox.app")));
        a.onRefresh();
    }

    @Test
    public void boxStatesShowOnTheTwoSwitches() {
        Helpers.login(Helpers.ADMIN);
        // a refresh while the first lookup is under way (the queue held) cancels it: its spinner goes too
        VolleyUtil.getRequestQueue().stop();
        // With the queue stopped the lookups sent during setup() stay pending, so onRefresh below
        // meets them still in flight.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onRefresh();
        // Restarting lets the held and the refreshed requests go out.
        VolleyUtil.getRequestQueue().start();
        Helpers.waitFor(() -> a.sellerioSwitch2.getSwitchState() == SelleRioSwitch.SWITCH_SEND_STATE);
        // Gives the dismissal of the loading dialog time to commit before checking that no
        // fragment holds its tag.
        idle(10);
        assertNull(a.getFragmentManager().findFragmentByTag("LoadingDialogFragment"));
        assertEquals("空箱", state(a.sellerioSwitch1));
        assertEquals("待寄件", state(a.sellerioSwitch2));
        assertTrue(a.sellerioSwitch1.findViewById(R.id.seekbar).isEnabled());
        assertFalse(a.sellerioSwitch2.findViewById(R.id.seekbar).isEnabled());
        // A bound box hides the unbind layout; the send button stays invisible while no
        // compartment is open.
        assertEquals(View.GONE, a.findViewById(R.id.unbind_layout).getVisibility());
        assertEquals(View.INVISIBLE, a.sendBtn.getVisibility());
        NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
        // The header name comes from its own request, so it is waited on rather than read at once.
        Helpers.waitFor(() -> "张三".equals(((TextView) nav.getHeaderView(0).findViewById(R.id.name)).getText().toString()));
        // the "no box" state closes the switch and keeps it locked
        a.sellerioSwitch1.setSwitchState(SelleRioSwitch.SWITCH_NULL_STATE);
        // Lets the switch settle into the closed state before its bar is checked.
        idle(300);
        assertFalse(a.sellerioSwitch1.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void sendWithOneCompartmentOpenFillsAnOrderForIt() {
        MainActivity a = main(Helpers.ADMIN);
        openUpperAndRefresh(a);
        // Both the flag and the button are set by the asynchronous refresh, so both are waited on.
        Helpers.waitFor(() -> a.case_up_is_open_flag && a.sendBtn.getVisibility() == View.VISIBLE);
        assertTrue(a.sellerioSwitch1.getOpenState());
        assertFalse(a.case_down_is_open_flag);
        a.sendBtn.performClick();
        Intent order = Helpers.nextStarted(a);
        assertEquals(FillInOrderActivity.class.getName(), order.getComponent().getClassName());
        // Index 1 is what the upper compartment maps to here; "create" selects a new order rather
        // than an existing one.
        assertEquals(1, order.getIntExtra("boxIndex", -1));
        assertEquals("create", order.getStringExtra("order_type"));
    }

    @Test
    public void aWaitingCompartmentOpensItsOrder() {
        MainActivity a = main(Helpers.ADMIN);
        Helpers.waitFor(() -> a.sellerioSwitch2.getSwitchState() == SelleRioSwitch.SWITCH_SEND_STATE);
        // The tap goes to the switch's relative_layout, not its seek bar, which is locked in this
        // state.
        a.sellerioSwitch2.findViewById(R.id.relative_layout).performClick();
        Intent order = Helpers.nextStarted(a);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        // expressId "102" and state 1 are the seeded order waiting in the lower compartment.
        assertEquals("102", order.getStringExtra("expressId"));
        assertEquals(1, order.getIntExtra("state", -1));
    }

    @Test
    public void theBellOpensTheGuard() {
        MainActivity a = main(Helpers.ADMIN);
        Helpers.waitFor(() -> a.bellBtn.getVisibility() == View.VISIBLE);
        // Cleared so Helpers.toast returns the toast from this click and not an earlier one.
        ShadowToast.reset();
        a.bellBtn.performClick();
        assertEquals("门禁已打开", Helpers.toast());
    }

    @Test
    public void theBannerShowsTheAdsAndATapOpensThatAd() {
        MainActivity a = main(Helpers.ADMIN);
        ViewPager pager = (ViewPager) a.findViewById(R.id.cycle_view_pager);
        Helpers.waitFor(() -> pager.getAdapter().getCount() == 3);
        // the coupon (position 2) is for the box's administrator only: the member's second picture is the ad at position 3
        MainActivity member = main(Helpers.MEMBER);
        ViewPager memberPager = (ViewPager) member.findViewById(R.id.cycle_view_pager);
        Helpers.waitFor(() -> memberPager.getAdapter() != null && memberPager.getAdapter().getCount() == 2);
        // Without smooth scrolling the pager jumps straight to the second page; idle(10) lets it
        // lay out.
        memberPager.setCurrentItem(1, false);
        idle(10);
        View shown = null;
        // The pager keeps neighbouring pages as children, so the shown page is the one whose left
        // edge equals scrollX; if none matches, shown stays null and the click throws, failing the
        // test.
        for (int i = 0; i < memberPager.getChildCount(); i++) {
            if (memberPager.getChildAt(i).getLeft() == memberPager.getScrollX()) {
                shown = memberPager.getChildAt(i);
            }
        }
        shown.performClick();
        Intent ad = Helpers.nextStarted(member);
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(3, ad.getIntExtra("adid", -1));
        // Builds the ad screen from the very intent the tap produced, so it loads ad 3's title and
        // content from the server.
        AdActivity page = Robolectric.buildActivity(AdActivity.class, ad).setup().get();
        Helpers.waitFor(() -> Helpers.text(page, R.id.ad_title_tv).equals("门禁联动"));
        assertEquals("绑定门禁后，快递员到达时可远程开门。", Helpers.text(page, R.id.ad_content_tv));
    }

    @Test
    public void noBoundBoxShowsTheUnbindLayoutAndTheGuide() {
        MainActivity a = main(Helpers.NEWCOMER);
        assertEquals(View.VISIBLE, a.findViewById(R.id.unbind_layout).getVisibility());
        // The guide's first step is shown under the tag LoadingDialogFragment, the same tag the
        // loading spinner uses.
        assertTrue(a.getFragmentManager().findFragmentByTag("LoadingDialogFragment") instanceof GuideFirstStepFragment);
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        // 2600 ms of clock passes the delay after which the second step replaces the first.
        idle(2600);
        DialogFragment second = (DialogFragment) a.getFragmentManager().findFragmentByTag("LoadingDialogFragment");
        assertTrue(second instanceof GuideSecondStepFragment);
        // The second step opens the drawer; settled drives its slide to the end. Tapping the
        // step's button then closes both drawer and dialog.
        assertTrue(settled(drawer));
        second.getDialog().findViewById(R.id.guide_i_know_btn).performClick();
        assertFalse(settled(drawer));
        assertTrue(a.getFragmentManager().findFragmentByTag("LoadingDialogFragment") == null);
        // With camera permission granted, the bind tap goes straight to the scanner instead of
        // asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Helpers.click(a, R.id.tv_start_to_bind);
        Intent scan = Helpers.nextStarted(a);
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("qrcode", scan.getStringExtra("type"));
    }

    @Test
    public void theGuidesSecondStepWaitsOutAStoppedScreen() {
        Helpers.login(Helpers.NEWCOMER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Saving state before stop mirrors the framework, so the delayed second step fires while
        // the fragment manager cannot commit.
        c.pause().saveInstanceState(new Bundle()).stop();
        idle(2600);
        // After restart and resume the second step must appear, showing it was deferred rather
        // than dropped.
        c.restart().resume();
        idle(10);
        assertTrue(c.get().getFragmentManager().findFragmentByTag("LoadingDialogFragment") instanceof GuideSecondStepFragment);
    }

    /**
     * performIdentifierAction runs the item's handler as a tap would; getNextStartedActivity
     * removes and returns the next started intent, or null when nothing was started, which the
     * newcomer loop relies on.
     */
    private static Intent pick(MainActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachDrawerItemReachesItsScreen() {
        MainActivity none = main(Helpers.NEWCOMER);
        assertEquals(StartToBindBoxActivity.class.getName(), screen(pick(none, R.id.menu_bind)));
        // Without a box these two items start nothing and toast instead; the toast is reset per
        // item so each one is checked on its own.
        for (int item : new int[]{R.id.menu_record, R.id.menu_entrance_guard}) {
            ShadowToast.reset();
            assertEquals(null, pick(none, item));
            assertEquals("请先绑定箱子", Helpers.toast());
        }
        MainActivity a = main(Helpers.ADMIN);
        // The bell appearing shows the box lookup has answered, so the menu and the hasBindGuard
        // extra reflect a bound box with a guard.
        Helpers.waitFor(() -> a.bellBtn.getVisibility() == View.VISIBLE);
        assertEquals(MySelleRioActivity.class.getName(), screen(pick(a, R.id.menu_bind)));
        assertEquals(ParcelRecordActivity.class.getName(), screen(pick(a, R.id.menu_record)));
        assertEquals(DoorBellActivity.class.getName(), screen(pick(a, R.id.menu_entrance_guard)));
        Intent setting = pick(a, R.id.menu_setting);
        assertEquals(SettingActivity.class.getName(), screen(setting));
        assertTrue(setting.getBooleanExtra("hasBindGuard", false));
        assertEquals(HelpActivity.class.getName(), screen(pick(a, R.id.menu_help)));
        ((NavigationView) a.findViewById(R.id.navigation_view)).getHeaderView(0).performClick();
        assertEquals(AccountInfoActivity.class.getName(), screen(shadowOf(a).getNextStartedActivity()));
        // the door bell item is the administrator's
        assertTrue(((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().getItem(2).isVisible());
        MainActivity member = main(Helpers.MEMBER);
        NavigationView nav = (NavigationView) member.findViewById(R.id.navigation_view);
        // The member's menu hides the item only after its lookup answers, hence the wait.
        Helpers.waitFor(() -> !nav.getMenu().getItem(2).isVisible());
    }

    @Test
    public void theShopBadgeTurnsPlainAfterTheMarketIsVisited() {
        MainActivity a = main(Helpers.ADMIN);
        View market = a.findViewById(R.id.market_btn);
        // getCreatedFromResId tells which drawable the background came from; the red present marks
        // a market not yet visited.
        Helpers.waitFor(() -> shadowOf(market.getBackground()).getCreatedFromResId() == R.drawable.present_red);
        market.performClick();
        Intent shop = Helpers.nextStarted(a);
        assertEquals(H5Activity.class.getName(), screen(shop));
        // Builds the shop screen from that intent to read the URL its WebView loaded.
        assertEquals("https://wap.koudaitong.com/v2/showcase/homepage?alias=YOUR_SHOP_ALIAS",
                shadowOf((WebView) Robolectric.buildActivity(H5Activity.class, shop).setup().get().findViewById(R.id.h5_wv)).getLastLoadedUrl());
        // After the visit, a refresh turns the badge back to the plain present.
        a.onRefresh();
        Helpers.waitFor(() -> shadowOf(market.getBackground()).getCreatedFromResId() == R.drawable.present);
    }

    @Test
    public void connectivityLossAndReturnAreToasted() {
        MainActivity a = main(Helpers.ADMIN);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so the connected state can be restored for the last broadcast.
        NetworkInfo up = cm.getActiveNetworkInfo();
        ShadowToast.reset();
        // A broadcast while still connected toasts nothing; idle(10) delivers it before counting.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
        assertEquals(0, ShadowToast.shownToastCount());
        // A disconnected Wi-Fi info becomes the active network, so the next broadcast reports the
        // loss.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("已经断开网络", Helpers.toast());
        // Restoring the original info makes the following broadcast report the network as back.
        shadowOf(cm).setActiveNetworkInfo(up);
        ShadowToast.reset();
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("已经连接网络", Helpers.toast());
    }
}
