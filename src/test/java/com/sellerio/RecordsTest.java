/*
 * Checks the parcel record screens against the local AppServer: the received and sent tabs of
 * ParcelRecordActivity, paging of the sent list, the open-box record screen reached through its
 * title button, and the message detail. setUp starts a fresh server and logs in as the admin
 * before each test, and tearDown stops it. list waits until a tab's fragment view and adapter hold
 * an expected number of rows, and row scrolls a position into view before reading it. Extra server
 * data is made with send, which posts a SelleRioRequest carrying the stored phone and token and
 * fails the test unless the answer is a success.
 */
package com.sellerio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellerio.activity.ExpressDetailActivity;
import com.sellerio.activity.FillInOrderActivity;
import com.sellerio.activity.MainActivity;
import com.sellerio.activity.MessageDetailActivity;
import com.sellerio.activity.OpenBoxRecordActivity;
import com.sellerio.activity.OrderActivity;
import com.sellerio.activity.ParcelRecordActivity;
import com.sellerio.activity.PayOrderActivity;
import com.sellerio.adapter.SendRecordListAdapter;
import com.sellerio.entity.Record;
import com.sellerio.fragment.ReceiveRecordFragment;
import com.sellerio.fragment.SendRecordFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.IOUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Server for the current test; setUp replaces it and tearDown stops it.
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

    /** As MainActivity's drawer starts it: no extras. */
    private ParcelRecordActivity records() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParcelRecordActivity.class);
        return Robolectric.buildActivity(ParcelRecordActivity.class, intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup().get();
    }

    /** The list of that tab once it holds that many rows. */
    private ListView list(ParcelRecordActivity activity, Class<? extends Fragment> tab, int rows) {
        // A one-slot array lets the lambda store the list it finds, since a captured local must be
        // effectively final.
        ListView[] list = new ListView[1];
        Helpers.waitFor(() -> {
            // The fragments are searched again on each check, because a tab's fragment and its
            // view may not exist yet. Both tabs use the same list id, so the class check decides
            // which tab is meant.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (tab.isInstance(f) && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.list_receive_record);
                }
            }
            // True only when the count is exactly the given number, so asking for one row more
            // than is shown also waits for the next page to arrive.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == rows;
        });
        return list[0];
    }

    /** The row on screen at that position, scrolled into view. */
    private View row(ListView list, int position) {
        // setSelection scrolls the position into view, and idling runs the layout that creates its
        // child view.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Subtracting the first visible position turns the adapter position into a child index.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the positive button of the most recent support AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Sends one request with the stored phone and token, as the screens do. */
    private void send(String path, String... keysAndValues) {
        // One-slot holder that the listener fills with "ok" or with the server's message.
        Object[] answer = new Object[1];
        IOUtil io = IOUtil.getInstance(RuntimeEnvironment.getApplication());
        Map<String, String> params = new HashMap<>();
        // Phone and token go in first, so a later pair with the same key replaces them.
        params.put("phone", io.getUser());
        params.put("token", io.getToken());
        // The varargs are read as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        VolleyUtil.getRequestQueue().add(new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + path, params,
                new SelleRioRequest.SelleRioListener() {
                    // A failure or an error stores its message, so the assert below shows the
                    // server's reason instead of a bare mismatch.
                    public void onSuccess(Object data) { answer[0] = "ok"; }
                    public void onFailure(String message) { answer[0] = message; }
                    public void onError(String error) { answer[0] = error; }
                }));
        // Waits for any of the three callbacks before asserting.
        Helpers.waitFor(() -> answer[0] != null);
        assertEquals(path, "ok", answer[0]);
    }

    @Test
    public void receivedTabListsTheBoxParcelsPickedOrNot() {
        ParcelRecordActivity activity = records();
        // The page opens on the first tab, the received parcels.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager_records)).getCurrentItem());
        ListView list = list(activity, ReceiveRecordFragment.class, 3);
        View waiting = row(list, 0);
        assertEquals("2024-05-22 10:45", text(waiting, R.id.tv_arrive_time));
        assertEquals("未取走", text(waiting, R.id.tv_record_status));
        // A parcel not yet picked up shows the no-pick-time placeholder.
        assertEquals("暂无取件时间信息", text(waiting, R.id.tv_pick_time));
        View picked = row(list, 1);
        assertEquals("已取走", text(picked, R.id.tv_record_status));
        assertEquals("李四", text(picked, R.id.tv_receiver_name));
        assertEquals("2024-05-20 19:10", text(picked, R.id.tv_pick_time));
    }

    @Test
    public void sentTabListsTheOrdersAndARowOpensItsOrder() {
        ParcelRecordActivity activity = records();
        // The tab strip's first child holds one view per tab; child 1 is the sent tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("寄件", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager_records)).getCurrentItem());
        // Five seeded orders.
        ListView list = list(activity, SendRecordFragment.class, 5);
        View first = row(list, 0);
        assertEquals("待接单", text(first, R.id.tv_record_status));
        assertEquals("收件人：王五", text(first, R.id.tv_receive_name));
        assertEquals("北京市北京市朝阳区建国路88号", text(first, R.id.tv_receive_address));
        assertEquals("2024-05-22 09:12", text(first, R.id.tv_record_time));
        View second = row(list, 1);
        assertEquals("待取件", text(second, R.id.tv_record_status));
        // express_info is formatted from the company name and the courier's number.
        assertEquals(activity.getString(R.string.express_info, "顺丰速运", "SF1024"), text(second, R.id.tv_express_info));
        // Clicking row 1 opens its order, 102, in state 1, and the detail screen then loads its
        // recipient.
        list.performItemClick(second, 1, 1);
        Intent order = Helpers.nextStarted(activity);
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("102", order.getStringExtra("expressId"));
        assertEquals(1, order.getIntExtra("state", -1));
        OrderActivity shown = Robolectric.buildActivity(OrderActivity.class, order).setup().get();
        Helpers.waitFor(() -> Helpers.text(shown, R.id.recipient_name).equals("赵六"));
        assertEquals("等待快递员取件", Helpers.text(shown, R.id.state_tv));
    }

    @Test
    public void cancelThenDeleteFromTheSentList() {
        ParcelRecordActivity activity = records();
        ListView list = list(activity, SendRecordFragment.class, 5);
        // Row 0's cancel action brings up a confirm dialog.
        row(list, 0).findViewById(R.id.tv_cancel_order).performClick();
        confirm();
        assertEquals("操作成功", Helpers.toast());
        // row(list, 0) is read again on each check, because the list rebuilds its row views after
        // the change.
        Helpers.waitFor(() -> text(row(list, 0), R.id.tv_record_status).equals("已取消"));
        View cancelled = row(list, 0);
        assertEquals(View.GONE, cancelled.findViewById(R.id.tv_cancel_order).getVisibility());
        // A cancelled row hides cancel, and its second action becomes delete.
        assertEquals("删除订单", text(cancelled, R.id.tv_modify_order));
        cancelled.findViewById(R.id.tv_modify_order).performClick();
        confirm();
        // the list reloaded from the server no longer holds the order
        Helpers.waitFor(() -> list.getAdapter().getCount() == 4 && text(row(list, 0), R.id.tv_record_status).equals("待取件"));
    }

    @Test
    public void eachOrderStateHasItsOwnRowAction() {
        ParcelRecordActivity activity = records();
        ListView list = list(activity, SendRecordFragment.class, 5);
        // Row 1, waiting for pickup, has neither action.
        View taken = row(list, 1);
        assertEquals(View.GONE, taken.findViewById(R.id.tv_cancel_order).getVisibility());
        assertEquals(View.GONE, taken.findViewById(R.id.tv_modify_order).getVisibility());
        // labels is indexed by row; slot 1 is null because that row is skipped.
        String[] labels = {activity.getString(R.string.modify_order), null, activity.getString(R.string.pay_order),
                activity.getString(R.string.check_express)};
        Intent[] started = new Intent[4];
        // Rows 0, 2 and 3 each start one screen, captured in turn by nextStarted.
        for (int i : new int[]{0, 2, 3}) {
            View row = row(list, i);
            assertEquals(labels[i], text(row, R.id.tv_modify_order));
            row.findViewById(R.id.tv_modify_order).performClick();
            started[i] = Helpers.nextStarted(activity);
        }
        assertEquals(FillInOrderActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("edit", started[0].getStringExtra("order_type"));
        assertEquals("101", started[0].getStringExtra("expressId"));
        assertEquals("北京市北京市朝阳区\n建国路88号", started[0].getStringExtra("receive_address"));
        assertEquals(PayOrderActivity.class.getName(), started[2].getComponent().getClassName());
        assertEquals("103", started[2].getStringExtra("expressId"));
        // The fare goes to the pay screen as the string "30.0".
        assertEquals("30.0", started[2].getStringExtra("fare"));
        assertEquals(ExpressDetailActivity.class.getName(), started[3].getComponent().getClassName());
        assertEquals("TRACK001", started[3].getStringExtra("trackNumber"));
        assertEquals("shunfeng", started[3].getStringExtra("abbreviation"));
    }

    @Test
    public void pagingLoadsTheNextPageAtTheEndOfTheList() {
        // Six new orders plus the five seeded make eleven, one more than the first page of ten.
        for (int i = 0; i < 6; i++) {
            send("/homebox/express/saveExpress.app", "receiverName", "收件人" + i, "receiverPhone", "1370000001" + i,
                    "receiverAddress", "北京市北京市朝阳区\n建国路" + i + "号", "senderName", "张三", "senderPhone", Helpers.ADMIN,
                    "senderAddress", "浙江省杭州市西湖区\n文三路", "depositum", "文件", "description", "", "companyId", "1",
                    "boxId", "1001", "boxIndex", "1");
            // the courier takes it, the upper compartment is empty again
            send("/homebox/box/openBox.app", "type", "1", "boxId", "1001", "upOrDown", "1", "messageId", "1");
        }
        ParcelRecordActivity activity = records();
        ListView list = list(activity, SendRecordFragment.class, 10);
        // Scrolls to the last loaded row before the drag.
        row(list, 9);
        dragDown(list);
        // Waits for the eleventh row, which arrives with the second page.
        list(activity, SendRecordFragment.class, 11);
        View last = row(list, 10);
        // The row on the second page is a seeded cancelled order.
        assertEquals("已取消", text(last, R.id.tv_record_status));
        assertEquals("2024-05-16 14:00", text(last, R.id.tv_record_time));
    }

    @Test
    public void aRecycledRowShowsTheStateAndAddressOfItsNewRecord() {
        ParcelRecordActivity activity = records();
        // Two records, one in state 0 and one in state 5; the second has an empty street after its
        // newline.
        List<Record> records = new Gson().fromJson("[{\"expressId\": \"1\", \"state\": 0, \"address\": \"北京市\\n建国路\"},"
                + " {\"expressId\": \"2\", \"state\": 5, \"address\": \"A\\n\"}]", new TypeToken<List<Record>>() {
                }.getType());
        // The adapter is built on its own and is not attached to any list; the sent tab's list
        // only serves as the parent for inflating rows.
        SendRecordListAdapter adapter = new SendRecordListAdapter(activity, records);
        ListView parent = list(activity, SendRecordFragment.class, 5);
        // A null convertView makes the adapter inflate a new row, which for state 0 shows cancel.
        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_cancel_order).getVisibility());
        // the state-5 record bound into the state-0 row's view
        row = adapter.getView(1, row, parent);
        // Both actions must be hidden in the reused view, and the empty street adds nothing after
        // "A".
        assertEquals(View.GONE, row.findViewById(R.id.tv_cancel_order).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tv_modify_order).getVisibility());
        assertEquals("A", text(row, R.id.tv_receive_address));
    }

    @Test
    public void aStopAtTheEndWhileTheListReloadsStillShowsTheFreshFirstPage() {
        ParcelRecordActivity activity = records();
        ((ViewPager) activity.findViewById(R.id.pager_records)).setCurrentItem(1);
        ListView list = list(activity, SendRecordFragment.class, 5);
        SendRecordFragment sent = (SendRecordFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(SendRecordFragment.class::isInstance).findFirst().get();
        // The cancel is sent first, so the reloaded first page differs from the one on screen: row
        // 0 turns cancelled.
        send("/homebox/box/cancleOrder.app", "expressId", "101");
        // a pull-down reload and, before it answers, a stop at the end of the list
        sent.onRefresh();
        // first 0, visible 5, total 5 reports the end of the list, and the idle state that follows
        // is the stop that asks for another page while the reload is still pending.
        sent.onScroll(list, 0, 5, 5);
        sent.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        SwipeRefreshLayout swipe = sent.getView().findViewById(R.id.swipe_receive_record);
        Helpers.waitFor(() -> !swipe.isRefreshing());
        // After the reload the list holds exactly the five orders, and row 0 shows the
        // cancellation.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("已取消", text(row(list, 0), R.id.tv_record_status));
    }

    /** A short slow drag with the finger, ending at rest. */
    private static void dragDown(AbsListView list) {
        // The event times begin at zero; only the gaps between them matter.
        long t = 0;
        int x = list.getWidth() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        // Six moves of 10 px, 200 ms apart, make a slow 60 px drag.
        for (int y = 110; y <= 160; y += 10) {
            t += 200;
            list.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // A one-second pause before the finger lifts leaves no fling speed, so the list ends at
        // rest.
        t += 1000;
        list.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_UP, x, 160, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openBoxRecordsAreGroupedByDateWithACompartmentOpenedOnTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until compartment 1's switch shows its empty state before sliding it.
        Helpers.waitFor(() -> text(main.sellerioSwitch1, R.id.state_tv).equals("空箱"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SeekBar slider = main.sellerioSwitch1.findViewById(R.id.seekbar);
        for (int progress = 30; progress <= 90; progress += 30) {
            // Progress is stepped up to 90, then the stop-tracking callback is called directly,
            // because setProgress on its own does not call it.
            slider.setProgress(progress);
        }
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ParcelRecordActivity records = records();
        Helpers.click(records, R.id.tv_title_function);
        OpenBoxRecordActivity open = Robolectric.buildActivity(OpenBoxRecordActivity.class, Helpers.nextStarted(records)).setup().get();
        StickyListHeadersListView list = open.findViewById(R.id.list_open_record);
        // Four records: the opening just made plus three from the seed.
        Helpers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // null marks a row that shares the header of the row above and has none of its own.
        String[] headers = {today, "2024-05-21", "2024-05-20", null};
        String[] names = {"张三", "李四", "王师傅", "张三"};
        String[] infos = {"管理员", "用户", open.getString(R.string.express_info, "顺丰速运", "SF1024"), "管理员"};
        String[] boxes = {"上箱", "下箱", "上箱", "上箱"};
        for (int i = 0; i < 4; i++) {
            // Rows are read from the wrapped ListView, where each child is a WrapperView holding
            // an optional header and the item.
            WrapperView wrapper = (WrapperView) row(list.getWrappedList(), i);
            assertEquals(headers[i] != null, wrapper.hasHeader());
            if (headers[i] != null) {
                assertEquals(headers[i], text(wrapper.getHeader(), R.id.tv_open_date));
            }
            assertEquals(names[i], text(wrapper.getItem(), R.id.tv_open_name));
            assertEquals(infos[i], text(wrapper.getItem(), R.id.tv_open_info));
            assertEquals(boxes[i], text(wrapper.getItem(), R.id.tv_open_index));
        }
    }

    @Test
    public void twoStopsAtTheEndBeforeTheNextPageAnswersStillLoadIt() {
        // 18 openings more than the seed's 3: one record past the first page of 20
        for (int i = 0; i < 18; i++) {
            // Type 2 openings of the upper compartment, with no message id.
            send("/homebox/box/openBox.app", "type", "2", "boxId", "1001", "upOrDown", "1");
        }
        ParcelRecordActivity records = records();
        Helpers.click(records, R.id.tv_title_function);
        OpenBoxRecordActivity open = Robolectric.buildActivity(OpenBoxRecordActivity.class, Helpers.nextStarted(records)).setup().get();
        StickyListHeadersListView list = open.findViewById(R.id.list_open_record);
        SwipeRefreshLayout swipe = open.findViewById(R.id.swipe_open_record);
        // Twenty rows and no refresh running mean the first page has fully loaded.
        Helpers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20 && !swipe.isRefreshing());
        for (int i = 0; i < 2; i++) {
            // Two end-of-list stops are reported before the next page answers; afterwards the
            // count must be exactly 21, with the one remaining record loaded once.
            open.onScroll(list.getWrappedList(), 0, 20, 20);
            open.onScrollStateChanged(list.getWrappedList(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        Helpers.waitFor(() -> !swipe.isRefreshing());
        assertEquals(21, list.getAdapter().getCount());
    }

    @Test
    public void messageDetailShowsTheMessageNamedById() {
        // The message id travels as a string extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class).putExtra("id", "1");
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        Helpers.waitFor(() -> Helpers.text(detail, R.id.title).equals("快递员请求开箱"));
        assertEquals("2024-05-20 10:18", Helpers.text(detail, R.id.time));
        assertEquals("顺丰速运快递员王师傅（工号SF1024）已到达您的家箱，请求开启上箱。", Helpers.text(detail, R.id.content));
    }
}
