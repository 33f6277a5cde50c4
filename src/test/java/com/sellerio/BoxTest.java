/*
 * Drives the box, user-management, door-guard and courier screens under Robolectric with native
 * drawing against AppServer. A QR scan is faked: shoot() answers the screen's camera intent by
 * drawing a real QR code into a PNG at the intent's EXTRA_OUTPUT location. Tests move between
 * screens by building the activity that each started intent names, hand results back by hand, and
 * force list reloads with pause and resume. State is then checked on the device through IOUtil and
 * on the server through ask(), which queries it with the stored phone and token.
 */
package com.sellerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sellerio.activity.*;
import com.sellerio.entity.User;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.IOUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxTest {

    /**
     * The number two tests add to a box as a new user.
     */
    private static final String NEW_PHONE = "13912345678";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    /** The media provider the SDK 35 camera intent calls for its file:// output. */
    public static class FakeMedia extends ContentProvider {
        public boolean onCreate() { return true; }
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The provider is registered before any activity starts, so the first camera intent
        // already finds it.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        server = Helpers.startServer();
        // Camera and both location permissions are granted up front, so scans and the map start
        // without permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Answers the camera intent the screen started with a picture of the QR code (none when null). */
    private static void shoot(Activity qr, String text) throws Exception {
        // The two shadow reads take from separate queues; asserting they are equal checks it is
        // one intent and removes it from both, so later reads see only newer intents.
        ShadowActivity.IntentForResult shot = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(shot.intent, shadowOf(qr).getNextStartedActivity());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        if (text != null) {
            // The 300 by 300 matrix is copied pixel by pixel, black on white, so the screen
            // decodes a real QR code from the file.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) if (m.get(x, y)) bmp.setPixel(x, y, Color.BLACK);
        }
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes to the path the screen asked for in EXTRA_OUTPUT; the result below
        // carries no data.
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        shadowOf(qr).receiveResult(shot.intent, Activity.RESULT_OK, null);
    }

    /** The stored user's answer from the server stand-in ("data"). */
    private JSONObject ask(String path) {
        // Failure and error store a String, so the cast at the end throws for them instead of
        // returning null.
        Object[] answer = new Object[1];
        Map<String, String> p = new HashMap<>();
        p.put("phone", IOUtil.getInstance(app).getUser());
        p.put("token", IOUtil.getInstance(app).getToken());
        VolleyUtil.getRequestQueue().add(new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + path, p,
                new SelleRioRequest.SelleRioListener() {
                    public void onSuccess(Object data) { answer[0] = data; }
                    public void onFailure(String message) { answer[0] = message; }
                    public void onError(String error) { answer[0] = error; }
                }));
        Helpers.waitFor(() -> answer[0] != null);
        return (JSONObject) answer[0];
    }

    private <T extends Activity> T start(Class<T> c, Intent i) {
        // A screen that started a different activity fails here, not later at a confusing step.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Index of the User row with this phone, or -1 when absent; rows that are not a User are
     * skipped.
     */
    private static int row(ListView list, String phone) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof User && phone.equals(((User) item).getPhone())) return i;
        }
        return -1;
    }

    private void confirmPopup() {
        // Confirms the latest PopupWindow, which the unbind and transfer actions show before
        // acting.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_popup_confirm).performClick();
    }

    @Test
    public void scanningABoxWalksGatewayAddressAndUsersToTheMainScreen() throws Exception {
        Helpers.login(Helpers.NEWCOMER);
        StartToBindBoxActivity begin = Robolectric.buildActivity(StartToBindBoxActivity.class).setup().get();
        Helpers.click(begin, R.id.tv_start_to_bind);
        Intent q = shadowOf(begin).getNextStartedActivity();
        assertEquals("qrcode", q.getStringExtra("type"));
        QrCodeActivity boxScan = start(QrCodeActivity.class, q);
        // Scanning "BOX-2002" is expected to store box 2002 on the device.
        shoot(boxScan, "BOX-2002");
        ScanFinishActivity step1 = start(ScanFinishActivity.class, Helpers.nextStarted(boxScan));
        assertEquals("2002", IOUtil.getInstance(app).getBox());
        Helpers.click(step1, R.id.tv_start_bind_gate);
        Intent q2 = shadowOf(step1).getNextStartedActivity();
        assertEquals("qrcode2", q2.getStringExtra("type"));
        QrCodeActivity gateScan = start(QrCodeActivity.class, q2);
        // The gateway code's number is checked on the server's box at the end.
        shoot(gateScan, "GW-3003");
        BindBoxSuccessActivity step2 = start(BindBoxSuccessActivity.class, Helpers.nextStarted(gateScan));
        Helpers.click(step2, R.id.tv_agreement);
        TextActivity agreement = start(TextActivity.class, shadowOf(step2).getNextStartedActivity());
        assertEquals("服务条例", Helpers.text(agreement, R.id.iv_title));
        Helpers.click(step2, R.id.tv_bind_next);
        // Going on before ticking the agreement shows a toast; only the second attempt, after
        // cb_agree, starts the address step.
        assertEquals("您还未同意服务条例", ShadowToast.getTextOfLatestToast());
        Helpers.click(step2, R.id.cb_agree);
        Helpers.click(step2, R.id.tv_bind_next);
        SetAddressActivity step3 = start(SetAddressActivity.class, shadowOf(step2).getNextStartedActivity());

        Helpers.click(step3, R.id.address_layout);
        Intent toMap = shadowOf(step3).getNextStartedActivity();
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5486);
        here.setLongitude(113.9440);
        here.setTime(System.currentTimeMillis());
        // A last known GPS fix is set before the map screen starts; the test then expects city
        // code "0755" for it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        SetAddressMapActivity map = start(SetAddressMapActivity.class, toMap);
        Intent toSearch = Helpers.nextStarted(map);
        assertEquals("0755", toSearch.getStringExtra("cityCode"));
        SearchAddressActivity search = start(SearchAddressActivity.class, toSearch);
        ListView places = search.findViewById(R.id.listView);
        // With no keyword the search lists three places; "社区" narrows them to two, and clearing it
        // restores three.
        Helpers.waitFor(() -> places.getCount() == 3);
        EditText keyword = search.findViewById(R.id.edit_view);
        keyword.setText("社区");
        Helpers.waitFor(() -> places.getCount() == 2);
        keyword.setText("");
        Helpers.waitFor(() -> true);
        assertEquals(3, places.getCount());
        places.performItemClick(null, 0, 0);
        // Results are handed back by hand in order: the search answers the map, then the map
        // answers the address step.
        shadowOf(map).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(step3).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("广东省深圳市南山区科苑路15号", Helpers.text(step3, R.id.address_tv));
        assertEquals("科兴科学园", Helpers.text(step3, R.id.detail_et));
        Helpers.click(step3, R.id.tv_title_function);

        ActivityController<SetUserActivity> step4c = Robolectric.buildActivity(SetUserActivity.class, Helpers.nextStarted(step3)).setup();
        SetUserActivity step4 = step4c.get();
        ListView users = step4.findViewById(R.id.listView);
        // The newcomer is expected as the first row once the list loads.
        Helpers.waitFor(() -> users.getAdapter() != null && row(users, Helpers.NEWCOMER) == 0);
        Helpers.waitFor(() -> {
            // The click is repeated until the screen has started something, since a single early
            // click may start nothing.
            Helpers.click(step4, R.id.ll_add_layout);
            return shadowOf(step4).peekNextStartedActivity() != null;
        });
        AddNewUserActivity add = start(AddNewUserActivity.class, shadowOf(step4).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.et_add_new_user)).setText(NEW_PHONE);
        Helpers.click(add, R.id.tv_title_function);
        Helpers.waitFor(add::isFinishing);
        // Pausing and resuming makes the screen reload its user list, which now holds the added
        // number.
        step4c.pause().resume();
        // The row is read only once the loading dialog is gone.
        Helpers.waitFor(() -> step4.getFragmentManager().findFragmentByTag("LoadingDialogFragment") == null);
        assertEquals(1, row(users, NEW_PHONE));
        Helpers.click(step4, R.id.tv_title_function);
        assertEquals(MainActivity.class.getName(), shadowOf(step4).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2002", IOUtil.getInstance(app).getBox());
        JSONObject box = ask("/homebox/box/getBoxById.app").getJSONObject("box");
        assertEquals("3003", box.getString("gateWayId"));
        assertEquals("科苑路15号", box.getString("street"));
        // The stored latitude is not the GPS fix set above, so it comes from the chosen place.
        assertEquals(22.54846, box.getDouble("latitude"), 1e-6);
    }

    @Test
    public void aPictureWithoutQrCodeOrOfAnOwnedBoxIsRefused() throws Exception {
        Helpers.login(Helpers.NEWCOMER);
        Intent q = new Intent(app, QrCodeActivity.class).putExtra("type", "qrcode");
        QrCodeActivity scan = Robolectric.buildActivity(QrCodeActivity.class, q).setup().get();
        // A blank picture has no code: the screen must show the toast and start nothing.
        shoot(scan, null);
        assertEquals("照片中没有找到二维码，请重新拍照", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).peekNextStartedActivity());
        // The test taps to take another picture, which starts a new camera intent for shoot to
        // answer.
        Helpers.click(scan, R.id.tv_take_picture);
        shoot(scan, "BOX-1001");
        Helpers.waitFor(() -> "该箱子已有管理员，请联系管理员添加您为用户".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(scan).peekNextStartedActivity());
        // A refused box leaves the stored box as the empty string.
        assertEquals("", IOUtil.getInstance(app).getBox());
    }

    @Test
    public void adminAddsAUserUnbindsThemMakesAMemberManagerAndUnbindsSelf() throws Exception {
        Helpers.login(Helpers.ADMIN);
        ActivityController<MySelleRioActivity> myc = Robolectric.buildActivity(MySelleRioActivity.class).setup();
        MySelleRioActivity my = myc.get();
        ListView users = my.findViewById(R.id.list_users);
        Helpers.waitFor(() -> users.getAdapter() != null && row(users, Helpers.MEMBER) > 0);
        Helpers.click(my, R.id.ll_add_layout);
        AddNewUserActivity add = start(AddNewUserActivity.class, shadowOf(my).getNextStartedActivity());
        EditText number = add.findViewById(R.id.et_add_new_user);
        // Eleven digits alone do not pass: the screen refuses this number with a toast and stays
        // open.
        number.setText("12345678901");
        Helpers.click(add, R.id.tv_title_function);
        assertEquals("请输入11位正确手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
        number.setText(NEW_PHONE);
        Helpers.click(add, R.id.tv_title_function);
        Helpers.waitFor(add::isFinishing);
        // Pause and resume reload the list, so the added number appears.
        myc.pause().resume();
        Helpers.waitFor(() -> row(users, NEW_PHONE) > 0);

        // Tapping a user's row opens that user's screen, titled with the phone.
        users.performItemClick(null, row(users, NEW_PHONE), 0);
        TransferUserActivity unbind = start(TransferUserActivity.class, shadowOf(my).getNextStartedActivity());
        assertEquals(NEW_PHONE, Helpers.text(unbind, R.id.iv_title));
        Helpers.click(unbind, R.id.rl_unbind_the_user);
        confirmPopup();
        Helpers.waitFor(unbind::isFinishing);
        myc.pause().resume();
        Helpers.waitFor(() -> row(users, NEW_PHONE) < 0 && row(users, Helpers.MEMBER) > 0);

        users.performItemClick(null, row(users, Helpers.MEMBER), 0);
        TransferUserActivity transfer = start(TransferUserActivity.class, shadowOf(my).getNextStartedActivity());
        // Handing the manager permission to the member; the test then expects boxPermission 1 for
        // them.
        Helpers.click(transfer, R.id.rl_transfer_permission);
        confirmPopup();
        Helpers.waitFor(transfer::isFinishing);
        myc.pause().resume();
        // After the transfer, the box button reads unbind_cur_box, showing this account no longer
        // manages the box.
        Helpers.waitFor(() -> Helpers.text(my, R.id.tv_unbind_box).equals(my.getString(R.string.unbind_cur_box)));
        Helpers.waitFor(() -> row(users, Helpers.MEMBER) > 0
                && ((User) users.getAdapter().getItem(row(users, Helpers.MEMBER))).getBoxPermission() == 1);

        Helpers.click(my, R.id.tv_unbind_box);
        confirmPopup();
        Helpers.waitFor(my::isFinishing);
        assertEquals("解绑成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("", IOUtil.getInstance(app).getBox());
        // Unbinding self clears the box both on the device and in the server's user record.
        assertEquals("", ask("/homebox/user/getUserInfo.app").getString("boxId"));
    }

    @Test
    public void aFailedUserRequestTakesTheLoadingDialogDown() {
        Helpers.login(Helpers.ADMIN);
        // The server is stopped before the screen loads, so its first request fails.
        server.stop();
        MySelleRioActivity my = Robolectric.buildActivity(MySelleRioActivity.class).setup().get();
        assertEquals("网络连接异常", Helpers.toast());
        // Idling the main looper lets the dialog's removal run before the fragment check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(my.getFragmentManager().findFragmentByTag("LoadingDialogFragment"));
    }

    @Test
    public void anAdminWhoseBoxFailsToLoadTapsTheAddressToNoEffect() {
        Helpers.login(Helpers.ADMIN);
        // A box id the server does not know; tapping the address afterwards must start nothing.
        IOUtil.getInstance(app).saveBox("9999");
        MySelleRioActivity my = Robolectric.buildActivity(MySelleRioActivity.class).setup().get();
        assertEquals("箱子不存在", Helpers.toast());
        Helpers.click(my, R.id.ll_box_address);
        assertNull(shadowOf(my).getNextStartedActivity());
    }

    @Test
    public void doorGuardIsUnboundAndBoundByQrCode() throws Exception {
        Helpers.login(Helpers.ADMIN);
        ActivityController<DoorBellActivity> bellc = Robolectric.buildActivity(DoorBellActivity.class).setup();
        DoorBellActivity bell = bellc.get();
        Helpers.waitFor(() -> Helpers.text(bell, R.id.tv_bind_state).equals("已绑定门禁"));
        Helpers.click(bell, R.id.tv_start_to_bind);
        // When the guard is bound, the button asks to unbind; yes_btn confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        Helpers.waitFor(() -> Helpers.text(bell, R.id.tv_bind_state).equals("未绑定门禁"));
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());

        // With no guard bound, the same button starts the scan, typed "qrcode_doorbell".
        Helpers.click(bell, R.id.tv_start_to_bind);
        Intent q = shadowOf(bell).getNextStartedActivity();
        assertEquals("qrcode_doorbell", q.getStringExtra("type"));
        QrCodeActivity scan = start(QrCodeActivity.class, q);
        shoot(scan, "GUARD-4004");
        Helpers.waitFor(scan::isFinishing);
        assertEquals("绑定门禁成功", ShadowToast.getTextOfLatestToast());
        bellc.pause().resume();
        Helpers.waitFor(() -> Helpers.text(bell, R.id.tv_bind_state).equals("已绑定门禁"));
        // The guard code's number must now be stored on the server's box.
        assertEquals("4004", ask("/homebox/box/getBoxById.app").getJSONObject("box").getString("guardId"));
    }

    @Test
    public void courierDialogsOpenTheBoxAndTheGuard() throws Exception {
        Helpers.login(Helpers.ADMIN);
        Intent host = new Intent(app, OpenBoxDialogActivity.class).putExtra("amessageId", "1");
        OpenBoxDialogActivity openBox = Robolectric.buildActivity(OpenBoxDialogActivity.class, host).setup().get();
        // Confirming the courier dialog opens the box; the server then reports box1State 1.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Helpers.waitFor(openBox::isFinishing);
        assertEquals("正在开箱", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ask("/homebox/box/getBoxById.app").getJSONObject("box").getInt("box1State"));

        host = new Intent(app, OpenDoorDialogActivity.class).putExtra("amessageId", "1");
        OpenDoorDialogActivity openDoor = Robolectric.buildActivity(OpenDoorDialogActivity.class, host).setup().get();
        // The door dialog works the same way for the guard, with its own toast.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Helpers.waitFor(openDoor::isFinishing);
        assertEquals("正在开门", ShadowToast.getTextOfLatestToast());
    }
}
