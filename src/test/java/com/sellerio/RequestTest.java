package com.sellerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.IOUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import server.AppServer;

/** SelleRioRequest's routing of the server's envelope {result, message, data}. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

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

    /** Sends one request the way the screens do and returns "ok:"/"fail:"/"error:" and what the listener got. */
    private Object send(int method, String url, String... keysAndValues) {
        final Object[] answer = new Object[1];
        Map<String, String> params = new HashMap<String, String>();
        IOUtil io = IOUtil.getInstance(RuntimeEnvironment.getApplication());
        params.put("phone", io.getUser());
        params.put("token", io.getToken());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        VolleyUtil.getRequestQueue().add(new SelleRioRequest(method, false, url, params, new SelleRioRequest.SelleRioListener() {
            public void onSuccess(Object data) { answer[0] = data; }
            public void onFailure(String message) { answer[0] = "fail:" + message; }
            public void onError(String error) { answer[0] = "error:" + error; }
        }));
        Helpers.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void eachPathIsReadFromItsPartOfTheAnswer() throws Exception {
        // on the "message" list
        assertEquals("1", send(Request.Method.GET, VolleyUtil.basicURL + "/homebox/box/getBoundGuard.app", "boxId", "1001"));
        // on the whole-object list
        JSONObject whole = (JSONObject) send(Request.Method.POST, VolleyUtil.basicURL + "/homebox/user/update.app", "userName", "张三丰");
        assertTrue(whole.getBoolean("result"));
        // the rest: "data"
        JSONObject user = (JSONObject) send(Request.Method.POST, VolleyUtil.basicURL + "/homebox/user/getUserInfo.app");
        assertEquals("张三丰", user.getString("userName"));
        // the tracking service: the whole object, with no "result"
        JSONObject track = (JSONObject) send(Request.Method.GET, VolleyUtil.trackURL, "key", "k", "order", "TRACK001", "id", "shunfeng");
        assertEquals(0, track.getInt("errCode"));
        // result false: the message goes to onFailure
        assertEquals("fail:" + RuntimeEnvironment.getApplication().getString(R.string.token_invalid),
                send(Request.Method.POST, VolleyUtil.basicURL + "/homebox/user/getUserInfo.app", "token", "stale"));
        // an answer that isn't the envelope (a picture, 200): onError, not silence
        assertEquals("error:数据解析异常", send(Request.Method.GET, VolleyUtil.imgURL + "avatar/zhangsan.png"));
    }
}
