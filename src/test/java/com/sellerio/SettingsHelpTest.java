/*
 * Robolectric tests that drive the settings, feedback and help screens against a local AppServer
 * that is started and signed in as ADMIN before each test and stopped after it. Each test builds a
 * screen, clicks its views through Helpers and checks toasts, labels and list rows. It then
 * follows the started intent to the next screen with start(), so one test walks a whole path such
 * as help, fault types and the repair form. The guard-notify test also checks the stored setting
 * through io, and the repair test reads the server's stored reports.
 */
package com.sellerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenbetec.WheelView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sellerio.activity.FaultDescriptionActivity;
import com.sellerio.activity.FeedbackActivity;
import com.sellerio.activity.GuaranteeActivity;
import com.sellerio.activity.HelpActivity;
import com.sellerio.activity.MainActivity;
import com.sellerio.activity.SettingActivity;
import com.sellerio.util.IOUtil;
import com.youzan.h5.H5Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import server.AppServer;

/** Settings (cache, guard notify, update, feedback), help (repair, how to use) and the shop page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    /**
     * Each test gets a fresh server; the repair test reads this server's private db field to see
     * what was saved.
     */
    private AppServer server;
    private IOUtil io;

    @Before
    public void setUp() {
        server = Helpers.startServer();
        // Login comes after the server is up and before any screen is built, so every test runs as
        // ADMIN.
        Helpers.login(Helpers.ADMIN);
        // The guard-notify test waits on and overwrites the stored setting through this object.
        io = IOUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The settings screen as the drawer opens it for a user whose box has a door guard. */
    private SettingActivity settings() {
        // hasBindGuard true makes the guard-notify row visible; a SettingActivity built without
        // the extra hides it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("hasBindGuard", true);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checking the target class first makes a wrong navigation fail here instead of building
        // the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list as laid out on the screen, and its row's text. */
    private static String row(ListView list, int position, int textId) {
        // A ListView has no child views until it is measured and laid out, so getChildAt would
        // return null without this pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The adapter position becomes a child index by subtracting the first visible position,
        // e.g. position 1 with row 0 at the top is child 1.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private static String submit(Activity activity) {
        // Clearing earlier toasts makes the returned text belong to this submit click only.
        ShadowToast.reset();
        Helpers.click(activity, R.id.tv_title_function);
        return Helpers.toast();
    }

    @Test
    public void cacheSizeIsShownAndClearingEmptiesTheCache() throws Exception {
        // 300 * 1024 = 307200 bytes, which the screen shows as 307200 / 1024 = 300.0KB.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img.bin");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(new byte[300 * 1024]);
        out.close();
        SettingActivity setting = settings();
        assertEquals("300.0KB", Helpers.text(setting, R.id.cache_size_tv));
        Helpers.click(setting, R.id.clear_cache_layout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog deletes the file, reports the freed size in a toast and resets the
        // label to 0KB.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("已清除300.0KB缓存", Helpers.toast());
        assertEquals("0KB", Helpers.text(setting, R.id.cache_size_tv));
        assertFalse(cached.exists());
    }

    @Test
    public void guardNotifyToggleIsSentToTheServerAndKept() {
        SettingActivity setting = settings();
        assertEquals(View.VISIBLE, setting.findViewById(R.id.guard_notify_layout).getVisibility());
        ToggleButton toggle = setting.findViewById(R.id.guard_notify_btn);
        assertTrue(toggle.isChecked());
        // The toggle starts checked; the click unchecks it, and the stored value becomes "1", so
        // "1" goes with an unchecked toggle.
        toggle.performClick();
        Helpers.waitFor(() -> io.getGuardNotify().equals("1"));
        // a fresh main screen reads the setting back from the server
        io.saveGuardNotify("0");
        Robolectric.buildActivity(MainActivity.class).setup();
        Helpers.waitFor(() -> io.getGuardNotify().equals("1"));
        // The settings screen builds its toggle from the stored value, so "1" leaves it unchecked.
        assertFalse(((ToggleButton) settings().findViewById(R.id.guard_notify_btn)).isChecked());
        // without a bound guard the row is hidden
        SettingActivity noGuard = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, noGuard.findViewById(R.id.guard_notify_layout).getVisibility());
    }

    @Test
    public void checkUpdateReportsNoUpdate() {
        Helpers.click(settings(), R.id.check_update_layout);
        assertEquals("当前为最新版本 v1.0", Helpers.toast());
    }

    @Test
    public void feedbackShowsTheSentReplyAndKeepsIt() {
        SettingActivity setting = settings();
        Helpers.click(setting, R.id.feedback_layout);
        FeedbackActivity feedback = start(FeedbackActivity.class, Helpers.nextStarted(setting));
        // Sending with empty text is refused with a toast and adds no row.
        Helpers.click(feedback, R.id.fb_send_btn);
        assertEquals("请输入反馈内容", Helpers.toast());
        ListView list = feedback.findViewById(R.id.fb_reply_list);
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) feedback.findViewById(R.id.fb_send_content)).setText("箱子很好用");
        Helpers.click(feedback, R.id.fb_send_btn);
        assertEquals("", Helpers.text(feedback, R.id.fb_send_content));
        assertEquals("箱子很好用", row(list, 0, R.id.fb_reply_content));
        // A fresh FeedbackActivity still lists the reply, so it was kept by the server and not
        // only by the first screen.
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("箱子很好用", row(again.findViewById(R.id.fb_reply_list), 0, R.id.fb_reply_content));
    }

    @Test
    public void repairReportIsCheckedAndSavedWithThePickedDay() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Helpers.click(help, R.id.guarantee_layout);
        GuaranteeActivity types = start(GuaranteeActivity.class, Helpers.nextStarted(help));
        ListView list = types.findViewById(R.id.list_guide);
        // The adapter is set only after the guide list loads, so the test waits before laying out
        // rows.
        Helpers.waitFor(() -> list.getAdapter() != null);
        assertEquals("网关离线", row(list, 1, R.id.tv_guide_name));
        // Clicking list position 1 opens the repair form for that row, whose saved report later
        // has type "2".
        list.performItemClick(list.getChildAt(1), 1, 1);
        FaultDescriptionActivity fault = start(FaultDescriptionActivity.class, Helpers.nextStarted(types));

        assertEquals("请输入手机号", submit(fault));
        ((EditText) fault.findViewById(R.id.et_contact)).setText("1391234567");
        assertEquals("手机号格式有误", submit(fault));
        ((EditText) fault.findViewById(R.id.et_contact)).setText("13912345678");
        assertEquals("请输入故障说明", submit(fault));
        ((EditText) fault.findViewById(R.id.et_fault)).setText("网关灯不亮");
        assertEquals("请选择故障发生时间", submit(fault));

        Helpers.click(fault, R.id.rl_time_layout);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        WheelView day = picker.getContentView().findViewById(R.id.day);
        assertEquals(15, day.getCurrentItem()); // DayArrayAdapter's "今天"
        // Moving the wheel from item 15 to 13 picks the day two days before today.
        day.setCurrentItem(day.getCurrentItem() - 2);
        picker.getContentView().findViewById(R.id.tv_date_picker_confirm).performClick();
        String time = Helpers.text(fault, R.id.tv_fault_time);
        Calendar twoDaysAgo = Calendar.getInstance(Locale.CHINA);
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        // The label must be that day as yyyy/MM/dd followed by a two-digit hour and minute.
        assertTrue(time, time.matches(new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(twoDaysAgo.getTime()) + " \\d\\d:\\d\\d"));

        assertEquals("提交成功", submit(fault));
        // A successful submit closes the form.
        assertTrue(fault.isFinishing());
        Field db = AppServer.class.getDeclaredField("db");
        db.setAccessible(true);
        // The server keeps its data in a Gson object; guarantees holds one entry per submitted
        // report.
        JsonArray saved = ((JsonObject) db.get(server)).getAsJsonArray("guarantees");
        assertEquals(1, saved.size());
        JsonObject report = saved.get(0).getAsJsonObject();
        assertEquals("2", report.get("type").getAsString());
        assertEquals("1001", report.get("boxId").getAsString());
        assertEquals("13912345678", report.get("linkPhone").getAsString());
        assertEquals("网关灯不亮", report.get("description").getAsString());
        // The saved happenTime equals the label text exactly.
        assertEquals(time, report.get("happenTime").getAsString());
    }

    @Test
    public void howToUseOpensTheItemsPageAfterTheShopSignIn() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Helpers.click(help, R.id.how_to_use_layout);
        GuaranteeActivity guide = start(GuaranteeActivity.class, Helpers.nextStarted(help));
        ListView list = guide.findViewById(R.id.list_guide);
        Helpers.waitFor(() -> list.getAdapter() != null);
        assertEquals("如何寄快递", row(list, 1, R.id.tv_guide_name));
        list.performItemClick(list.getChildAt(1), 1, 1);
        H5Activity page = start(H5Activity.class, Helpers.nextStarted(guide));
        // The page URL is built from the test server's port, so the help page comes from the local
        // server.
        assertEquals("http://127.0.0.1:" + server.port() + "/help/2.html",
                shadowOf((WebView) page.findViewById(R.id.h5_wv)).getLastLoadedUrl());
        // The shop cookie holds the ADMIN user, showing the shop sign-in ran before the page
        // loaded.
        assertTrue(CookieManager.getInstance().getCookie("http://koudaitong.com").contains(Helpers.ADMIN));
    }
}
