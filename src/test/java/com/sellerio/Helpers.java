package com.sellerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.Encryption;
import com.sellerio.util.IOUtil;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** The tests' one helper: the server stand-in in-process, a seeded user logged in, waiting on the main looper. */
public final class Helpers {

    public static final String ADMIN = "13800000001";
    public static final String MEMBER = "13800000002";
    public static final String NEWCOMER = "13800000003";
    public static final String PASSWORD = "123456";

    private Helpers() {
    }

    /** A fresh server (seeded state) on a free port, with the app pointed at it. */
    public static AppServer startServer() {
        resetSingleton(IOUtil.class);
        AppServer server = AppServer.start(0);
        VolleyUtil.setServer("http://127.0.0.1:" + server.port());
        return server;
    }

    /** Logs the seeded user in as the login screen does: IOUtil holds phone, token and box. */
    public static void login(String phone) {
        final Object[] answer = new Object[1];
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("passwd", Encryption.md5(PASSWORD));
        VolleyUtil.getRequestQueue().add(new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/user/login.app", params,
                new SelleRioRequest.SelleRioListener() {
                    public void onSuccess(Object data) { answer[0] = data; }
                    public void onFailure(String message) { answer[0] = message; }
                    public void onError(String error) { answer[0] = error; }
                }));
        waitFor(() -> answer[0] != null);
        try {
            JSONObject user = (JSONObject) answer[0];
            IOUtil io = IOUtil.getInstance(RuntimeEnvironment.getApplication());
            io.saveUser(phone);
            io.saveToken(user.getString("token"));
            io.saveBox(user.optString("boxId"));
            io.saveUserName(user.isNull("userName") ? "" : user.getString("userName"));
        } catch (Exception e) {
            throw new AssertionError("login failed: " + answer[0], e);
        }
    }

    /** Drops a singleton's static "instance" as a fresh process has it (IOUtil keeps the first Context it is given). */
    public static void resetSingleton(Class<?> singleton) {
        try {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (Volley answers arrive there) until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until the activity has started another screen, and returns its intent. */
    public static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for a toast and returns its text. */
    public static String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
