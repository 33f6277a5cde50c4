/*
 * Drives the account screens end to end under Robolectric against an AppServer started before each
 * test: welcome, login, registration, password reset, the first profile, profile edits, logout and
 * expired tokens. Tests build real activities, type into their fields, click, then follow the
 * intent each screen started and build the next screen from it. Results that Android would pass
 * between screens are handed back by hand with receiveResult. Most checks look in two places: what
 * IOUtil now holds on the device, and what the server answers to getUserInfo with the stored phone
 * and token. setUp records the URL of every finished Volley request, which the logout test uses to
 * wait for the logout call.
 */
package com.sellerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.sellerio.activity.AccountInfoActivity;
import com.sellerio.activity.LoginActivity;
import com.sellerio.activity.MainActivity;
import com.sellerio.activity.ModNickNameActivity;
import com.sellerio.activity.ModSexActivity;
import com.sellerio.activity.OpenDoorDialogActivity;
import com.sellerio.activity.QrCodeActivity;
import com.sellerio.activity.RegisterActivity;
import com.sellerio.activity.ResetPasswordActivity;
import com.sellerio.activity.SetUserProfileActivity;
import com.sellerio.activity.SettingActivity;
import com.sellerio.activity.WelcomeActivity;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.ActivityManage;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The registration test creates an account with this number and then logs in with it.
     */
    private static final String NEW_PHONE = "13900000009";
    private AppServer server;
    /**
     * URLs of finished Volley requests in the order they finished, filled by the listener added in
     * setUp and read by the logout test.
     */
    private final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() {
        server = Helpers.startServer();
        // Volley calls this listener when a request finishes, whether it succeeded or failed, so
        // the list shows that a call is over rather than that it worked; the cast selects the
        // listener's generic type.
        VolleyUtil.getRequestQueue().addRequestFinishedListener((RequestQueue.RequestFinishedListener<Object>) r -> finished.add(r.getUrl()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * IOUtil bound to the Robolectric application; tests read the stored user, token, name, avatar
     * and box through it.
     */
    private static IOUtil io() {
        return IOUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * start-up requests have been sent before it is returned.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The login screen as WelcomeActivity opens it, filled in and sent. */
    private static LoginActivity login(String phone, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LoginActivity login = start(LoginActivity.class, intent);
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pw, password);
        // The click sends the login request; callers then read the toast or the next started
        // activity to see the outcome.
        Helpers.click(login, R.id.btn_login);
        return login;
    }

    /** getUserInfo with the given credentials: the user object, or "fail:" and the message. */
    private static Object userInfo(String phone, String token) {
        // A one-element array lets the anonymous listener hand its answer back to this method,
        // which polls it below.
        final Object[] answer = new Object[1];
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("token", token);
        VolleyUtil.getRequestQueue().add(new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/user/getUserInfo.app", params,
                new SelleRioRequest.SelleRioListener() {
                    public void onSuccess(Object data) { answer[0] = data; }
                    // The "fail:" prefix marks a refusal from the server, so the logout test can
                    // compare against it exactly; "error:" marks a failed request instead.
                    public void onFailure(String message) { answer[0] = "fail:" + message; }
                    public void onError(String error) { answer[0] = "error:" + error; }
                }));
        Helpers.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static JSONObject storedUserInfo() {
        // The cast means a refused lookup, which comes back as a String, throws ClassCastException
        // here instead of failing an assert.
        return (JSONObject) userInfo(io().getUser(), io().getToken());
    }

    @Test
    public void welcomeWithAStoredUserGoesOnToMainAndWithAStaleTokenShowsTheButtons() {
        Helpers.login(Helpers.ADMIN);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Advances the main looper's clock by 1.6 s, so work the welcome screen posted with a
        // delay up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = Helpers.nextStarted(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("type"));
        assertTrue(welcome.isFinishing());

        // Only the token changes; the user stays stored, so the test isolates the server's token
        // check.
        io().saveToken("stale");
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(welcome.getString(R.string.token_invalid), Helpers.toast());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_btn).getVisibility());
        // The stale token must leave the user on the welcome screen: nothing is started.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void welcomeWithAStoredNameButNoneOnTheServerOpensTheFirstProfile() {
        Helpers.login(Helpers.NEWCOMER);
        // The name saved on the device says a profile exists, yet the test expects the
        // first-profile screen, so the server's answer for this account decides.
        io().saveUserName("某人");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = Helpers.nextStarted(welcome);
        assertEquals(SetUserProfileActivity.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing USER_TYPE extra fail the assert instead of passing as
        // 0.
        assertEquals(1, next.getIntExtra(SetUserProfileActivity.USER_TYPE, -1));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void loginReachesMainAndStoresUserAndToken() throws Exception {
        LoginActivity login = login(Helpers.ADMIN, Helpers.PASSWORD);
        Intent next = Helpers.nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertEquals(Helpers.ADMIN, io().getUser());
        assertEquals("张三", io().getUserName());
        // storedUserInfo asks the server with the token login just saved, so this also proves that
        // token is accepted.
        assertEquals("张三", storedUserInfo().getString("userName"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = login(Helpers.ADMIN, "");
        assertEquals("请输入密码", Helpers.toast());
        // Clears the recorded toasts, so the next check reads the server's message and not the one
        // from the empty password.
        ShadowToast.reset();
        type(login, R.id.et_pw, "wrong1");
        Helpers.click(login, R.id.btn_login);
        assertEquals("手机号或密码错误", Helpers.toast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves the stored token as the empty string, not null.
        assertEquals("", io().getToken());
    }

    @Test
    public void registerWithTheTextedCodeLogsInAndOpensTheFirstProfile() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        RegisterActivity register = start(RegisterActivity.class, intent);
        type(register, R.id.et_phone, NEW_PHONE);
        Helpers.click(register, R.id.tv_get_code);
        assertEquals("发送成功", Helpers.toast());
        // Takes the code the server issued for this number, as the user would read it from the
        // text message.
        type(register, R.id.et_code, server.smsCode(NEW_PHONE));
        type(register, R.id.et_pw, "abcd12");
        Helpers.click(register, R.id.btn_register);
        Intent next = Helpers.nextStarted(register);
        assertEquals(SetUserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(SetUserProfileActivity.USER_TYPE, -1));
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(NEW_PHONE, io().getUser());
        assertEquals(NEW_PHONE, storedUserInfo().getString("phone"));
        // Dropping the stored user makes the following login prove that the password set at
        // registration works on its own.
        io().clearUser();
        Helpers.nextStarted(login(NEW_PHONE, "abcd12"));
        assertEquals(NEW_PHONE, io().getUser());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LoginActivity login = start(LoginActivity.class, intent);
        Helpers.click(login, R.id.tv_forget_password);
        // The reset screen is built from the intent the login screen started, so the test also
        // checks the "forgot password" link.
        Intent resetIntent = shadowOf(login).getNextStartedActivity();
        ResetPasswordActivity reset = start(ResetPasswordActivity.class, resetIntent);
        type(reset, R.id.et_phone, Helpers.MEMBER);
        Helpers.click(reset, R.id.tv_get_code);
        assertEquals("发送成功", Helpers.toast());
        type(reset, R.id.et_code, server.smsCode(Helpers.MEMBER));
        type(reset, R.id.et_pw, "new123");
        Helpers.click(reset, R.id.btn_register_now);
        // The reset screen closes only after the server's answer, so the test waits for it before
        // reading the toast.
        Helpers.waitFor(reset::isFinishing);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The old password must now be refused.
        login(Helpers.MEMBER, Helpers.PASSWORD);
        assertEquals("手机号或密码错误", Helpers.toast());
        Intent next = Helpers.nextStarted(login(Helpers.MEMBER, "new123"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void grantCameraAndStorage() {
        // Granting on the shadow application makes permission checks pass without a system dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes a 40 by 40 JPEG of one opaque colour under external storage and returns its file; a
     * nested name such as "Pictures/a.jpg" needs its parent folder made first.
     */
    private static File picture(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the avatar and the dialog's camera or gallery button, returns the request the screen made. */
    private static Intent pickAvatar(SetUserProfileActivity profile, int button) {
        // Tapping the avatar opens a dialog; the chosen button in it makes the screen start the
        // camera or the gallery.
        Helpers.click(profile, R.id.iv_user_avatar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return shadowOf(profile).getNextStartedActivity();
    }

    @Test
    public void theFirstProfileSavesNameSexAndAvatarFromTheCamera() throws Exception {
        grantCameraAndStorage();
        // A newcomer's login leads to the first-profile screen, marked by USER_TYPE 1.
        Intent profileIntent = Helpers.nextStarted(login(Helpers.NEWCOMER, Helpers.PASSWORD));
        assertEquals(1, profileIntent.getIntExtra(SetUserProfileActivity.USER_TYPE, -1));
        SetUserProfileActivity profile = start(SetUserProfileActivity.class, profileIntent);
        type(profile, R.id.et_user_name, "王五");
        Helpers.click(profile, R.id.radio_f);
        Intent camera = pickAvatar(profile, R.id.camera_btn);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result below carries no data, so the picture is put on disk first, under the
        // name the test expects the screen to read.
        picture("image.jpg");
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        Helpers.click(profile, R.id.tv_edit_next);
        Intent qr = Helpers.nextStarted(profile);
        assertEquals(QrCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("qrcode", qr.getStringExtra("type"));
        assertEquals("王五", io().getUserName());
        JSONObject user = storedUserInfo();
        assertEquals("王五", user.getString("userName"));
        // Choosing radio_f is expected to store sexType 1.
        assertEquals(1, user.getInt("sexType"));
        // The actual headPhoto is the failure message; a value under "upload/" shows the avatar
        // reached the server.
        assertTrue(user.getString("headPhoto"), user.getString("headPhoto").startsWith("upload/"));
    }

    @Test
    public void theFirstProfileRefusesAMissingNameOrAvatarAndTakesAGalleryPictureForLater() throws Exception {
        grantCameraAndStorage();
        Helpers.login(Helpers.NEWCOMER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetUserProfileActivity.class).putExtra(SetUserProfileActivity.USER_TYPE, 1);
        SetUserProfileActivity profile = start(SetUserProfileActivity.class, intent);
        // tv_bind_not_now checks the name first and the avatar second, so each missing field gets
        // its own toast in that order.
        Helpers.click(profile, R.id.tv_bind_not_now);
        assertEquals("请填写个人姓名昵称", Helpers.toast());
        type(profile, R.id.et_user_name, "赵六");
        Helpers.click(profile, R.id.tv_bind_not_now);
        assertEquals("请完善个人头像", Helpers.toast());
        Intent gallery = pickAvatar(profile, R.id.local_btn);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answer carries a file Uri for a picture written just now.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("Pictures/a.jpg"))));
        Helpers.click(profile, R.id.tv_bind_not_now);
        Intent main = Helpers.nextStarted(profile);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Skipping the bind step opens the main screen with show_case set.
        assertTrue(main.getBooleanExtra("show_case", false));
        JSONObject user = storedUserInfo();
        assertEquals("赵六", user.getString("userName"));
        // No sex was chosen, so the server keeps sexType 0.
        assertEquals(0, user.getInt("sexType"));
        assertTrue(user.getString("headPhoto").startsWith("upload/"));
    }

    @Test
    public void bindNowWaitsForTheCameraPermissionThenOpensTheScan() throws Exception {
        // Storage is granted but the camera is not, so continuing to the scan must ask for the
        // camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SetUserProfileActivity profile = start(SetUserProfileActivity.class, Helpers.nextStarted(login(Helpers.NEWCOMER, Helpers.PASSWORD)));
        type(profile, R.id.et_user_name, "孙七");
        Intent gallery = pickAvatar(profile, R.id.local_btn);
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("Pictures/b.jpg"))));
        Helpers.click(profile, R.id.tv_edit_next);
        // The permission request may come only after the profile is saved on the server, so the
        // test waits for it.
        Helpers.waitFor(() -> shadowOf(profile).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertFalse(profile.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and then delivers the result with the same request code and permissions.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent qr = Helpers.nextStarted(profile);
        assertEquals(QrCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("qrcode", qr.getStringExtra("type"));
        assertEquals("孙七", io().getUserName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void accountInfoChangesTheNameAndTheSex() throws Exception {
        Helpers.login(Helpers.ADMIN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountInfoActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        AccountInfoActivity info = start(AccountInfoActivity.class, intent);
        // The stored avatar path ending in the account's picture shows the screen has loaded the
        // user from the server.
        Helpers.waitFor(() -> io().getUserAvatar().endsWith("avatar/zhangsan.png"));
        assertEquals(Helpers.ADMIN, Helpers.text(info, R.id.tv_phone));

        Helpers.click(info, R.id.rl_nickname);
        Intent modName = shadowOf(info).getNextStartedActivity();
        assertEquals("张三", modName.getStringExtra("nickname"));
        ModNickNameActivity nick = start(ModNickNameActivity.class, modName);
        type(nick, R.id.mod_nickname_et, "张三丰");
        Helpers.click(nick, R.id.tv_title_function);
        // The nickname screen's result is handed back to the account screen by hand, with the same
        // intent, code and data Android would deliver.
        shadowOf(info).receiveResult(modName, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("修改成功", Helpers.toast());
        assertEquals("张三丰", Helpers.text(info, R.id.tv_nickname));
        assertEquals("张三丰", storedUserInfo().getString("userName"));
        assertEquals("张三丰", io().getUserName());

        // Clears the earlier toast, so the next check sees only the toast from the sex change.
        ShadowToast.reset();
        Helpers.click(info, R.id.rl_sex);
        Intent modSex = shadowOf(info).getNextStartedActivity();
        assertEquals("男", modSex.getStringExtra("sex"));
        ModSexActivity sex = start(ModSexActivity.class, modSex);
        Helpers.click(sex, R.id.female_layout);
        Helpers.click(sex, R.id.tv_title_function);
        shadowOf(info).receiveResult(modSex, shadowOf(sex).getResultCode(), shadowOf(sex).getResultIntent());
        assertEquals("修改成功", Helpers.toast());
        assertEquals("女", Helpers.text(info, R.id.tv_sex));
        JSONObject user = storedUserInfo();
        // The female choice is stored as sexType 1, and the earlier name change is kept.
        assertEquals(1, user.getInt("sexType"));
        assertEquals("张三丰", user.getString("userName"));
    }

    @Test
    public void logOutClearsIOUtilAndReturnsToWelcome() {
        Helpers.login(Helpers.ADMIN);
        String token = io().getToken();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = new Intent(main, SettingActivity.class).putExtra("hasBindGuard", true);
        SettingActivity setting = start(SettingActivity.class, intent);
        Helpers.click(setting, R.id.logout_btn);
        // button2 is the dialog's negative button: cancelling must keep the user stored and start
        // nothing.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertEquals(Helpers.ADMIN, io().getUser());
        assertNull(shadowOf(setting).getNextStartedActivity());

        Helpers.click(setting, R.id.logout_btn);
        // button1 is the positive button, which logs out.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Intent next = Helpers.nextStarted(setting);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setting.isFinishing());
        // Logging out from settings is expected to close the main screen as well.
        assertTrue(main.isFinishing());
        assertEquals("", io().getUser());
        assertEquals("", io().getToken());
        assertEquals("", io().getUserName());
        // Waits until the logout request has finished; checking the old token earlier could race
        // that call.
        Helpers.waitFor(() -> finished.stream().anyMatch(u -> u.contains("/user/logout.app")));
        // The server must now refuse the token the account held before logout.
        assertEquals("fail:" + main.getString(R.string.token_invalid), userInfo(Helpers.ADMIN, token));
    }

    @Test
    public void anExpiredTokenOnTheMainScreenOpensLogin() {
        Helpers.login(Helpers.ADMIN);
        // A token the server refuses, seen by the main screen at start, must send the user to
        // login.
        io().saveToken("stale");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Helpers.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.token_invalid), Helpers.toast());
    }

    @Test
    public void anExpiredTokenInACourierDialogWithNoMainScreenOpensLogin() {
        // Resets the ActivityManage singleton and App.invalid_flag, so screens or a flag left by
        // earlier tests cannot change which screen handles the expired token.
        Helpers.resetSingleton(ActivityManage.class);
        App.invalid_flag = false;
        Helpers.login(Helpers.ADMIN);
        io().saveToken("stale");
        // The dialog screen runs alone, with no main screen open; amessageId names the message it
        // acts on.
        Intent host = new Intent(RuntimeEnvironment.getApplication(), OpenDoorDialogActivity.class).putExtra("amessageId", "1");
        OpenDoorDialogActivity openDoor = Robolectric.buildActivity(OpenDoorDialogActivity.class, host).setup().get();
        // Confirming sends the request with the stale token, which must lead to the login screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Intent next = Helpers.nextStarted(openDoor);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(openDoor.isFinishing());
    }
}
