/*
 * Drives the order screens end to end under Robolectric against a local AppServer, which is
 * started before each test with the admin logged in and stopped after it. Each test builds the
 * next activity itself from the intent the previous screen started: nextStarted captures that
 * intent, start checks that it names the expected class, and returnResult hands the called
 * screen's result back to its caller. Server answers arrive asynchronously and are awaited with
 * waitFor, while idle and laidOut advance the main looper's clock so that dialog clicks, layout
 * passes and wheel animations can run. The tests cover creating an order with a new or a
 * previously used recipient, form validation, editing and deleting recipients, the order detail in
 * each state, cancel, edit, pay, tracking and the fare detail.
 */
package com.sellerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.sellerio.Helpers.click;
import static com.sellerio.Helpers.nextStarted;
import static com.sellerio.Helpers.text;
import static com.sellerio.Helpers.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fenbetec.WheelView;
import com.sellerio.activity.*;
import com.sellerio.citypicker.CityPicker;
import com.sellerio.request.VolleyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** Orders: create an order, previous recipients, order detail, pay, track, fare detail. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Server for the current test; setUp replaces it, tearDown stops it, and some tests stop it
     * earlier so that later requests fail with a network error.
     */
    private AppServer server;

    @Before
    public void setUp() {
        server = Helpers.startServer();
        Helpers.login(Helpers.ADMIN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds an explicit intent for the given activity class, with the Robolectric application as
     * its context.
     */
    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * The class check makes a screen that starts the wrong activity fail here rather than at a
     * later assert. setup() runs the usual lifecycle up to resume before the instance is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void set(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String toastOf(Activity activity, int id) {
        return toastOf(activity.findViewById(id));
    }

    /**
     * Toasts are reset before the click, so the toast read afterwards is the one this click raised
     * and not one left over from an earlier step.
     */
    private static String toastOf(View view) {
        ShadowToast.reset();
        view.performClick();
        return Helpers.toast();
    }

    /** The support dialog hands a button's click on through the looper. */
    private static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idling for zero time runs the posted click handler without moving the clock forward.
        idle(0);
    }

    /** Waits while the clock runs, so that layout passes happen. */
    private static void laidOut(BooleanSupplier condition) {
        waitFor(() -> {
            // Each check advances the clock by 16 ms, about one frame, before it tests the
            // condition, so layout passes queued on the main looper get to run between checks.
            idle(16);
            return condition.getAsBoolean();
        });
    }

    private static void idle(long millis) {
        // idleFor runs every main-looper task that falls due within the given time, and moves the
        // fake clock forward by that amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The order form as MainActivity's send button starts it for compartment 1, sender loaded. */
    private static FillInOrderActivity newOrder() {
        FillInOrderActivity form = start(FillInOrderActivity.class,
                intent(FillInOrderActivity.class).putExtra("order_type", "create").putExtra("boxIndex", 1));
        // Sender name and address are filled in from the server, so both must be non-empty before
        // later asserts read them.
        waitFor(() -> text(form, R.id.sender_name_tv).length() > 0 && text(form, R.id.sender_address_tv).length() > 0);
        return form;
    }

    private static void goods(Activity form, int button) {
        // The goods type buttons belong to the dialog's layout, so they are found through the
        // dialog's window and not through the activity.
        click(form, R.id.goods_layout);
        ShadowDialog.getLatestDialog().getWindow().findViewById(button).performClick();
    }

    private static void returnResult(Activity called, Activity caller, Intent request) {
        // The called screen must already be finishing. Its result code and data then reach the
        // caller as the answer to the given request intent.
        assertTrue(called.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Taps the wheel the given number of items below its centre and lets it settle. */
    private static void tap(CityPicker picker, int wheel, int items) {
        WheelView view = (WheelView) picker.getChildAt(wheel);
        // A wheel has no height until a layout pass has run, and the tap position below is
        // computed from that height.
        laidOut(() -> view.getHeight() > 0);
        // The wheel is taken to show five items, so one item is a fifth of its height. For a 500
        // px wheel and items = 2, y = 250 + 2 * 100 = 450.
        float y = view.getHeight() / 2f + items * view.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // A full second gives the wheel's scroll time to finish and settle before the next wheel
        // is tapped.
        idle(1000);
    }

    /** Next, a company picked, submit, then "check the order". */
    private static OrderActivity submit(FillInOrderActivity form, int company) {
        click(form, R.id.next_btn);
        Intent toList = nextStarted(form);
        ExpressListActivity list = start(ExpressListActivity.class, toList);
        ListView companies = list.findViewById(R.id.listview_before_receiption);
        // The company list loads from the server; three rows is what the seeded data returns.
        laidOut(() -> companies.getChildCount() == 3);
        // The same value is passed as position and id, so the row at that index is the one picked.
        companies.performItemClick(companies.getChildAt(company), company, company);
        click(list, R.id.submit_btn);
        Intent created = nextStarted(list);
        // The list hands its result back to the order form, and the form must then be finishing as
        // well, leaving the created screen as the next step.
        returnResult(list, form, toList);
        assertTrue(form.isFinishing());
        OrderCreatedActivity done = start(OrderCreatedActivity.class, created);
        // The created screen reports that the courier was notified, which is the message for a new
        // order.
        assertEquals("已通知快递员", text(done, R.id.notify_tv));
        click(done, R.id.check_detail_btn);
        return order(nextStarted(done));
    }

    private static OrderActivity order(Intent intent) {
        OrderActivity order = start(OrderActivity.class, intent);
        // The recipient name shows only after the order detail has loaded from the server.
        waitFor(() -> text(order, R.id.recipient_name).length() > 0);
        return order;
    }

    /** The order screen as the sent-records list starts it. */
    private static OrderActivity order(int expressId, int state) {
        // The id is sent as a string and the state as an int, the same extras that the
        // sent-records list puts on the intent.
        return order(intent(OrderActivity.class).putExtra("expressId", String.valueOf(expressId)).putExtra("state", state));
    }

    private static ListView recipients() {
        return recipients(start(BeforeRecipientActivity.class, intent(BeforeRecipientActivity.class)));
    }

    private static ListView recipients(Activity screen) {
        ListView rows = screen.findViewById(R.id.listview_before_receiption);
        // Waits until the adapter is set and every item has a child view, so row can index
        // children by position. This holds only while all rows fit on the screen.
        laidOut(() -> rows.getAdapter() != null && rows.getChildCount() == rows.getAdapter().getCount());
        return rows;
    }

    private static String row(ListView rows, int position, int id) {
        // The child index equals the adapter position only while the list is scrolled to its top.
        return ((TextView) rows.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void createOrderWithANewRecipientShowsTheOrderAndSavesTheRecipient() {
        FillInOrderActivity form = newOrder();
        // The sender address shows the region with no spaces, then a newline, then the street.
        assertEquals("浙江省杭州市西湖区\n文三路学院小区3幢2单元501", text(form, R.id.sender_address_tv));
        goods(form, R.id.digital_btn);
        assertEquals("数码产品", text(form, R.id.goods_tv));

        click(form, R.id.receive_info_layout);
        Intent request = nextStarted(form);
        FillInReceiveInfoActivity info = start(FillInReceiveInfoActivity.class, request);
        set(info, R.id.recipient_et, "孙七");
        set(info, R.id.contact_et, "13912345678");
        click(info, R.id.pro_city_dis_et);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CityPicker picker = dialog.findViewById(R.id.citypicker);
        // The province, city and district wheels are tapped in turn. Each tap idles for a second,
        // so a wheel has settled before the next one is touched.
        tap(picker, 0, 2);
        tap(picker, 1, 1);
        tap(picker, 2, 2);
        // button1 is the dialog's positive button.
        press(dialog, android.R.id.button1);
        assertEquals("广东省 深圳市 罗湖区", text(info, R.id.pro_city_dis_et));
        set(info, R.id.detail_address_et, "深南东路1号");
        click(info, R.id.confirm_btn);
        returnResult(info, form, request);
        // Back on the order form, the region from the picker is shown without spaces, followed by
        // the street on the next line.
        assertEquals("广东省深圳市罗湖区\n深南东路1号", text(form, R.id.receive_address_tv));
        set(form, R.id.remark_et, "轻放");

        OrderActivity order = submit(form, 0);
        assertEquals("等待接单", text(order, R.id.state_tv));
        assertEquals("孙七", text(order, R.id.recipient_name));
        assertEquals("广东省深圳市罗湖区\n深南东路1号", text(order, R.id.recipient_address));
        assertEquals("数码产品", text(order, R.id.goods));
        assertEquals("轻放", text(order, R.id.remark));
        assertEquals("顺丰速运", text(order, R.id.company_name));

        ListView saved = recipients();
        // Three saved recipients: the new one is in row 0, in front of the two the server already
        // held (the next test sees two).
        assertEquals(3, saved.getAdapter().getCount());
        assertEquals("孙七", row(saved, 0, R.id.receiption_name));
        assertEquals("13912345678", row(saved, 0, R.id.receiption_phone));
        // In the saved list, the region and the street are joined without a newline.
        assertEquals("广东省深圳市罗湖区深南东路1号", row(saved, 0, R.id.receiption_address));
    }

    @Test
    public void createOrderWithAPreviousRecipientShowsTheOrderAndSavesNoCopy() {
        FillInOrderActivity form = newOrder();
        goods(form, R.id.file_btn);
        click(form, R.id.receive_info_layout);
        Intent request = nextStarted(form);
        FillInReceiveInfoActivity info = start(FillInReceiveInfoActivity.class, request);
        View pick = info.findViewById(R.id.select_gwlxr_btn);
        // Waits until the button is shown before clicking it.
        waitFor(() -> pick.getVisibility() == View.VISIBLE);
        pick.performClick();
        Intent toList = nextStarted(info);
        BeforeRecipientActivity before = start(BeforeRecipientActivity.class, toList);
        ListView rows = recipients(before);
        assertEquals("王五", row(rows, 1, R.id.receiption_name));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Results go back innermost first: the recipient list to the recipient form, then that
        // form to the order form.
        returnResult(before, info, toList);
        returnResult(info, form, request);
        assertEquals("13700000001", text(form, R.id.receive_phone_tv));

        OrderActivity order = submit(form, 1);
        assertEquals("王五", text(order, R.id.recipient_name));
        assertEquals("北京市北京市朝阳区\n建国路88号", text(order, R.id.recipient_address));
        assertEquals("文件", text(order, R.id.goods));
        assertEquals("圆通速递", text(order, R.id.company_name));
        // Still two rows, so picking an earlier recipient did not save a duplicate.
        assertEquals(2, recipients().getAdapter().getCount());
    }

    @Test
    public void orderFormRefusesAMissingRecipientOrGoodsAndTheListRefusesWithoutAgreement() {
        FillInOrderActivity form = newOrder();
        // With no recipient set, Next is refused first.
        assertEquals("请填写收件人信息", toastOf(form, R.id.next_btn));
        click(form, R.id.receive_info_layout);
        Intent request = nextStarted(form);
        // A RESULT_OK recipient result is delivered straight to the form, skipping the recipient
        // screen, so only the goods check is left to fail.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("recipient", "孙七").putExtra("tel", "13912345678")
                .putExtra("province", "北京市").putExtra("street", "1号").putExtra("type", "create"));
        assertEquals("请填写拖寄物类型", toastOf(form, R.id.next_btn));
        click(form, R.id.goods_layout);
        Dialog goods = ShadowDialog.getLatestDialog();
        goods.getWindow().findViewById(R.id.other_btn).performClick();
        // Choosing the other goods type and confirming without typing anything is refused.
        assertEquals("请告诉快递小哥您寄的是什么？", toastOf(goods.getWindow().findViewById(R.id.confirm_btn)));
        ((EditText) goods.getWindow().findViewById(R.id.goods_et)).setText("茶叶");
        goods.getWindow().findViewById(R.id.confirm_btn).performClick();
        assertEquals("茶叶", text(form, R.id.goods_tv));

        click(form, R.id.next_btn);
        ExpressListActivity list = start(ExpressListActivity.class, nextStarted(form));
        ListView companies = list.findViewById(R.id.listview_before_receiption);
        laidOut(() -> companies.getChildCount() == 3);
        companies.performItemClick(companies.getChildAt(2), 2, 2);
        click(list, R.id.select_agree_btn);
        // After the agreement button is clicked, submit is refused and the list stays open.
        assertEquals("请先同意《快递运单契约条款》", toastOf(list, R.id.submit_btn));
        assertFalse(list.isFinishing());
        companies.performItemClick(companies.getChildAt(2), 2, 2);
        // Tapping the picked row again unpicks it and hides the submit bar.
        assertEquals(View.GONE, list.findViewById(R.id.submit_layout).getVisibility());
        // a refresh brings unpicked rows: tapping the row picked before picks it again
        companies.performItemClick(companies.getChildAt(2), 2, 2);
        // onRefresh is called directly, without a swipe gesture; the wait below lasts until the
        // reload has answered.
        list.onRefresh();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_before_receiption);
        waitFor(() -> !swipe.isRefreshing());
        companies.performItemClick(companies.getChildAt(2), 2, 2);
        // After the reload, a single tap on that row shows the submit bar again.
        assertEquals(View.VISIBLE, list.findViewById(R.id.submit_layout).getVisibility());
    }

    @Test
    public void aRecipientThatCantBeSavedAfterTheOrderTakesTheSpinnerDown() {
        FillInOrderActivity form = newOrder();
        click(form, R.id.receive_info_layout);
        shadowOf(form).receiveResult(nextStarted(form), Activity.RESULT_OK, new Intent().putExtra("recipient", "孙七")
                .putExtra("tel", "13912345678").putExtra("province", "北京市").putExtra("street", "1号").putExtra("type", "create"));
        goods(form, R.id.file_btn);
        click(form, R.id.next_btn);
        ExpressListActivity list = start(ExpressListActivity.class, nextStarted(form));
        ListView companies = list.findViewById(R.id.listview_before_receiption);
        laidOut(() -> companies.getChildCount() == 3);
        companies.performItemClick(companies.getChildAt(0), 0, 0);
        // the order is saved; the network is gone by the time the recipient is sent
        VolleyUtil.getRequestQueue().addRequestEventListener((request, event) -> {
            // The stop is tied to the moment the recipient-save request is queued, so every
            // earlier request in this test reaches the server and only this one fails.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/addConsignee.app")) {
                server.stop();
            }
        });
        assertEquals("网络连接异常", toastOf(list, R.id.submit_btn));
        idle(10);
        // After a short idle the loading dialog fragment must be gone, and the list must not have
        // finished.
        assertNull(list.getFragmentManager().findFragmentByTag("LoadingDialogFragment"));
        assertFalse(list.isFinishing());
    }

    @Test
    public void recipientFormRefusesAWrongPhoneAndEachMissingField() {
        FillInReceiveInfoActivity info = start(FillInReceiveInfoActivity.class, intent(FillInReceiveInfoActivity.class).putExtra("type", "create"));
        // Each missing or wrong field is refused in the order in which the form checks them,
        // starting with the name.
        assertEquals("请输入收件人姓名", toastOf(info, R.id.confirm_btn));
        set(info, R.id.recipient_et, "孙七");
        for (String wrong : new String[] {"1391234567", "15412345678"}) {
            set(info, R.id.contact_et, wrong);
            // The wrong number is also the assert message, so a failure names the value that got
            // through. Both a ten-digit number and an eleven-digit one with this prefix are
            // refused.
            assertEquals(wrong, "请输入11位正确手机号", toastOf(info, R.id.confirm_btn));
        }
        set(info, R.id.contact_et, "17712345678");
        assertEquals("请选择省市区", toastOf(info, R.id.confirm_btn));
        click(info, R.id.pro_city_dis_et);
        // Confirming the picker without tapping any wheel keeps its starting selection, which
        // shows up in the result below.
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertEquals("请输入详细地址", toastOf(info, R.id.confirm_btn));
        assertFalse(info.isFinishing());
        set(info, R.id.detail_address_et, "1号");
        click(info, R.id.confirm_btn);
        assertTrue(info.isFinishing());
        Intent result = shadowOf(info).getResultIntent();
        // Concatenating tel, city and district checks three result extras in one assert.
        assertEquals("17712345678北京市东城区", result.getStringExtra("tel") + result.getStringExtra("city") + result.getStringExtra("district"));
    }

    @Test
    public void recipientEditSavesARegionWithoutDistrict() {
        FillInReceiveInfoActivity edit = start(FillInReceiveInfoActivity.class, intent(FillInReceiveInfoActivity.class).putExtra("type", "edit")
                .putExtra("consignee_id", "2").putExtra("receive_name", "赵六").putExtra("receive_phone", "13700000002")
                .putExtra("province", "上海市").putExtra("city", "上海市").putExtra("district", "").putExtra("street", "世纪大道100号"));
        click(edit, R.id.confirm_btn);
        waitFor(edit::isFinishing);
        // The saved address has no district between the city and the street.
        assertEquals("上海市上海市世纪大道100号", row(recipients(), 0, R.id.receiption_address));
    }

    @Test
    public void editTappedWhenTheListCouldntBeLoadedStillSwitchesTheEditMode() {
        // Stopped before the screen starts, so its first list load fails.
        server.stop();
        BeforeRecipientActivity before = start(BeforeRecipientActivity.class, intent(BeforeRecipientActivity.class));
        assertEquals("网络连接异常", Helpers.toast());
        click(before, R.id.tv_title_function);
        // The title button still switches to its done label even though there are no rows to edit.
        assertEquals("完成", text(before, R.id.tv_title_function));
    }

    @Test
    public void previousRecipientEditKeepsItsPhoneAndDeleteRemovesTheRow() {
        // The controller is kept so the screen can be paused and resumed after the edit; the test
        // then waits for the edited name to appear.
        ActivityController<BeforeRecipientActivity> controller = Robolectric.buildActivity(BeforeRecipientActivity.class,
                intent(BeforeRecipientActivity.class)).setup();
        BeforeRecipientActivity before = controller.get();
        ListView rows = recipients(before);
        click(before, R.id.tv_title_function);
        // Idling lets the edit-mode switch reach the rows, so that their edit and delete buttons
        // are in place before they are clicked.
        idle(100);
        rows.getChildAt(0).findViewById(R.id.bianji_btn).performClick();
        FillInReceiveInfoActivity edit = start(FillInReceiveInfoActivity.class, nextStarted(before));
        assertEquals("赵六", text(edit, R.id.recipient_et));
        assertEquals("13700000002", text(edit, R.id.contact_et));
        assertEquals("上海市 上海市 浦东新区", text(edit, R.id.pro_city_dis_et));
        set(edit, R.id.recipient_et, "赵六六");
        click(edit, R.id.confirm_btn);
        waitFor(edit::isFinishing);
        controller.pause().resume();
        laidOut(() -> "赵六六".equals(row(rows, 0, R.id.receiption_name)));
        // The phone number is unchanged by a name-only edit, and the address is rebuilt from
        // region and street.
        assertEquals("13700000002", row(rows, 0, R.id.receiption_phone));
        assertEquals("上海市上海市浦东新区世纪大道100号", row(rows, 0, R.id.receiption_address));

        click(before, R.id.tv_title_function);
        idle(100);
        rows.getChildAt(1).findViewById(R.id.delete_btn).performClick();
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        // The open list drops to one row, and a freshly started screen loads that same single row
        // from the server.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        ListView again = recipients();
        assertEquals(1, again.getAdapter().getCount());
    }

    @Test
    public void orderDetailShowsEachStatesButtonsAndCallsTheCourier() {
        int[] buttons = {R.id.edit_btn, R.id.cancel_btn, R.id.pay_btn, R.id.check_express_btn, R.id.delete_btn};
        // Each string has one digit per button, in the order of buttons, with 1 for visible. For
        // example "11000" for state 0 means only edit and cancel are shown.
        String[] shown = {"11000", "00000", "00100", "00010", "00001"};
        String[] states = {"等待接单", "等待快递员取件", "请支付订单", "快件已发出", "订单已取消"};
        for (int state = 0; state < 5; state++) {
            // Orders 101 to 105 are opened with states 0 to 4 in turn.
            OrderActivity order = order(101 + state, state);
            assertEquals(states[state], text(order, R.id.state_tv));
            StringBuilder visible = new StringBuilder();
            for (int button : buttons) {
                visible.append(order.findViewById(button).getVisibility() == View.VISIBLE ? '1' : '0');
            }
            assertEquals("state " + state, shown[state], visible.toString());
        }
        OrderActivity taken = order(102, 1);
        // The courier's name and number are shown once an order has been taken.
        waitFor(() -> text(taken, R.id.express_courier_name).equals("王师傅"));
        assertEquals("工号：SF1024", text(taken, R.id.express_courier_no));
        // The call permission is granted before the click, so the phone icon starts a direct
        // ACTION_CALL with the courier's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(taken, R.id.phone_img);
        Intent call = nextStarted(taken);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
    }

    @Test
    public void cancelShowsTheCancelledOrderAndDeleteRemovesIt() {
        OrderActivity order = order(101, 0);
        click(order, R.id.cancel_btn);
        // Reset before the confirm, so the toast read next is the one from the cancel request.
        ShadowToast.reset();
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertEquals("操作成功", Helpers.toast());
        waitFor(() -> text(order, R.id.state_tv).equals("订单已取消"));
        assertEquals(View.VISIBLE, order.findViewById(R.id.delete_btn).getVisibility());
        // Once cancelled, delete is offered in place of cancel.
        assertEquals(View.GONE, order.findViewById(R.id.cancel_btn).getVisibility());

        click(order, R.id.delete_btn);
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        waitFor(order::isFinishing);
        ShadowToast.reset();
        start(OrderActivity.class, intent(OrderActivity.class).putExtra("expressId", "101").putExtra("state", 4));
        // Opening the deleted order again brings up the not-found toast.
        assertEquals("订单不存在", Helpers.toast());
    }

    @Test
    public void editThroughUpdateExpressReachesTheCreatedScreenAndTheOrderInItsState() {
        OrderActivity order = order(101, 0);
        click(order, R.id.edit_btn);
        FillInOrderActivity form = start(FillInOrderActivity.class, nextStarted(order));
        assertEquals("北京市北京市朝阳区\n建国路88号", text(form, R.id.receive_address_tv));
        goods(form, R.id.food_btn);
        set(form, R.id.remark_et, "冷藏");
        click(form, R.id.next_btn);
        Intent created = nextStarted(form);
        // The edited order keeps state 0 all the way to the detail screen, where edit is still
        // offered.
        assertEquals(0, created.getIntExtra("state", -1));
        OrderCreatedActivity done = start(OrderCreatedActivity.class, created);
        // After an edit, the created screen shows its edit message instead of the courier notice.
        assertEquals("订单修改完成", text(done, R.id.notify_tv));
        click(done, R.id.check_detail_btn);
        Intent detail = nextStarted(done);
        assertEquals(0, detail.getIntExtra("state", -1));
        OrderActivity edited = order(detail);
        assertEquals("食品", text(edited, R.id.goods));
        assertEquals("冷藏", text(edited, R.id.remark));
        assertEquals(View.VISIBLE, edited.findViewById(R.id.edit_btn).getVisibility());
    }

    @Test
    public void payTellsTheOrderIsUnpaidAndSendsTheFareInFen() {
        OrderActivity order = order(103, 2);
        // The detail screen shows the fare with two decimals, while the pay screen below shows
        // "30.0".
        assertEquals("待支付运费：30.00元", text(order, R.id.fare_tv));
        click(order, R.id.pay_btn);
        PayOrderActivity pay = start(PayOrderActivity.class, nextStarted(order));
        assertEquals("￥30.0", text(pay, R.id.money_tv));
        // Each confirm shows a different refusal depending on the payment layout clicked last, and
        // the amount always has two decimals.
        assertEquals("支付已取消，订单未支付（￥30.00）", toastOf(pay, R.id.comfirm_pay_btn));
        click(pay, R.id.ali_pay_layout);
        assertEquals("请选择支付方式", toastOf(pay, R.id.comfirm_pay_btn));
        click(pay, R.id.wechat_pay_layout);
        assertEquals("微信支付未完成，订单未支付（￥30.00）", toastOf(pay, R.id.comfirm_pay_btn));

        // A fare passed as "2.1" comes back as 2.10 in the message.
        PayOrderActivity small = start(PayOrderActivity.class, intent(PayOrderActivity.class).putExtra("expressId", "103").putExtra("fare", "2.1"));
        click(small, R.id.wechat_pay_layout);
        assertEquals("微信支付未完成，订单未支付（￥2.10）", toastOf(small, R.id.comfirm_pay_btn));
    }

    @Test
    public void trackingShowsTheSeededStepsANewNumbersNoRecordAndAnUnknownNumbersError() {
        OrderActivity order = order(104, 3);
        click(order, R.id.check_express_btn);
        ExpressDetailActivity track = start(ExpressDetailActivity.class, nextStarted(order));
        ListView steps = track.findViewById(R.id.listView);
        // The tracked order has three seeded steps, and the newest one is shown in state1 and
        // time1.
        waitFor(() -> steps.getAdapter().getCount() == 3);
        assertEquals("运单编号：TRACK001", text(track, R.id.express_id));
        assertEquals("物流状态：在途中", text(track, R.id.express_state));
        assertEquals("快件已到达【上海浦东集散中心】", text(track, R.id.state1));
        assertEquals("2024-05-19 07:30:00", text(track, R.id.time1));

        ExpressDetailActivity unknown = start(ExpressDetailActivity.class, intent(ExpressDetailActivity.class)
                .putExtra("trackNumber", "TRACK103").putExtra("abbreviation", "shunfeng").putExtra("company", "顺丰速运"));
        waitFor(() -> text(unknown, R.id.state1).length() > 0);
        // For a number the tracking query rejects, its error text is placed in state1 and the step
        // list stays empty.
        assertEquals("查询服务器返回错误即返回状态码非200", text(unknown, R.id.state1));
        assertEquals(0, ((ListView) unknown.findViewById(R.id.listView)).getAdapter().getCount());

        ShadowToast.reset();
        ExpressDetailActivity fresh = start(ExpressDetailActivity.class, intent(ExpressDetailActivity.class)
                .putExtra("trackNumber", "TRACK102").putExtra("abbreviation", "shunfeng").putExtra("company", "顺丰速运"));
        waitFor(() -> text(fresh, R.id.express_state).length() > 0);
        assertEquals("物流状态：暂无记录", text(fresh, R.id.express_state));
        assertEquals("", text(fresh, R.id.state1));
        // A number that has no steps yet shows the no-record state in the fields and raises no
        // toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void fareDetailShowsTheServersNumbers() {
        OrderActivity order = order(103, 2);
        click(order, R.id.express_fare_layout);
        PriceDetailActivity price = start(PriceDetailActivity.class, nextStarted(order));
        waitFor(() -> text(price, R.id.price_sum).length() > 0);
        // order 103: 顺丰 18 for the first kg + 6 for each of the other 2 of its 3 kg
        assertEquals("30", text(price, R.id.price_sum));
        assertEquals("18", text(price, R.id.first_weight));
        assertEquals("6", text(price, R.id.additional_weight));
        assertEquals("3", text(price, R.id.sum_weight));
    }
}
