/*
 * Stand-in for the SelleRio app server (the "homebox" service behind VolleyUtil.basicURL), which
 * also commands the parcel boxes and door guards and so cannot be had here. It answers every
 * /homebox/... path the app calls, serves images at /img/<path> (VolleyUtil.imgURL), the parcel
 * tracking answer at /www.aikuaidi.cn/rest/ (VolleyUtil.trackURL) and the how-to-use pages at
 * /help/. State lives in memory, built afresh on each start from stubs/server/seed.json. SMS
 * codes are printed on the console.
 * It listens on 127.0.0.1 only.
 *
 * Answers are {"result": true|false, "message": ..., "data": ...}. SelleRioRequest hands the app
 * "message" for the paths on its message list, the whole object for those on its whole-object
 * list, and "data" for the rest; the handlers below answer with msg(..), whole(..) and data(..)
 * to match.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class AppServer {

    /** Equals the app's R.string.token_invalid. */
    static final String TOKEN_INVALID = "登录已失效，请重新登录";
    /** A compartment door left open shuts by itself after this long. */
    static final long DOOR_CLOSE_MS = 60_000;
    /** Fields kept by the server that no answer shows. */
    static final Set<String> PRIVATE = new HashSet<>(java.util.Arrays.asList("passwd", "token", "box1OpenedAt", "box2OpenedAt"));

    interface Handler {
        JsonObject handle(Req r);
    }

    /** Thrown by a handler to answer result:false with this message. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();
    private final JsonObject db;
    private final Set<String> seededImages = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    /** Session cookie value -> the phone getCode.app sent a code to. */
    private final Map<String, String> sessions = new HashMap<>();
    private HttpServer http;
    private boolean verbose;

    public static AppServer start(int port) {
        try {
            AppServer server = new AppServer(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.http.createContext("/", server::serve);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new RuntimeException("AppServer cannot start: " + e, e);
        }
    }

    public static void main(String[] args) {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.verbose = true;
        System.out.println("AppServer listening on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS code sent to that phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    AppServer(String seed) {
        db = new JsonParser().parse(seed).getAsJsonObject();
        collectImages(db);
        userRoutes();
        boxRoutes();
        otherRoutes();
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            if (r.path.startsWith("/img/")) {
                serveImage(ex, r.path.substring(5));
            } else if (r.path.contains("/www.aikuaidi.cn/rest")) {
                send(ex, 200, "application/json;charset=UTF-8", gson.toJson(track(r)).getBytes(StandardCharsets.UTF_8));
            } else if (r.path.startsWith("/help/")) {
                serveHelp(ex, r.path);
            } else {
                Handler h = routes.get(r.path);
                JsonObject answer;
                int status = 200;
                if (h == null) {
                    answer = fail("接口不存在");
                    status = 404;
                } else {
                    try {
                        answer = h.handle(r);
                    } catch (Fail f) {
                        answer = fail(f.getMessage());
                    }
                }
                if (verbose) {
                    System.out.println(ex.getRequestMethod() + " " + r.path + " " + r.params.keySet() + " -> " + answer.get("result"));
                }
                send(ex, status, "application/json;charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8", gson.toJson(fail("服务器错误")).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveImage(HttpExchange ex, String path) throws IOException {
        byte[] img = uploads.get(path);
        if (img == null && seededImages.contains(path)) {
            img = solidPng(0xFF000000 | (path.hashCode() & 0x7F7F7F) + 0x303030);
        }
        if (img == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, (img[0] & 0xFF) == 0x89 ? "image/png" : "image/jpeg", img);
        }
    }

    private void serveHelp(HttpExchange ex, String path) throws IOException {
        for (JsonObject item : list("howToUse")) {
            if (s(item, "url").equals(path)) {
                String html = "<html><head><meta charset=\"utf-8\"><title>" + s(item, "name") + "</title></head><body><h3>"
                        + s(item, "name") + "</h3><p>" + s(item, "content") + "</p></body></html>";
                send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    // ---------------------------------------------------------------- answers

    static JsonObject envelope(boolean result, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("message", message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    /** For the paths SelleRioRequest reads in "data". */
    static JsonObject data(JsonElement data) {
        return envelope(true, "成功", data);
    }

    /** For the paths SelleRioRequest reads in "message". */
    static JsonObject msg(Object message) {
        return envelope(true, String.valueOf(message), null);
    }

    /** For the paths SelleRioRequest hands on whole. */
    static JsonObject whole(String message, JsonElement data) {
        return envelope(true, message, data);
    }

    static JsonObject fail(String message) {
        return envelope(false, message, null);
    }

    // ---------------------------------------------------------------- user

    private void userRoutes() {
        routes.put("/homebox/user/login.app", r -> {
            JsonObject u = find("users", "phone", r.p("phone"));
            if (u == null || s(u, "passwd").isEmpty() || !s(u, "passwd").equalsIgnoreCase(r.p("passwd"))) {
                throw new Fail("手机号或密码错误");
            }
            return data(loggedIn(u));
        });
        routes.put("/homebox/user/register.app", r -> {
            String phone = r.p("phone");
            JsonObject u = find("users", "phone", phone);
            if (!phone.matches("1\\d{10}")) {
                throw new Fail("手机号格式有误");
            }
            if (u != null && !s(u, "passwd").isEmpty()) {
                throw new Fail("该手机号已注册");
            }
            checkCode(phone, r.p("code"));
            if (r.p("passwd").isEmpty()) {
                throw new Fail("请输入密码");
            }
            if (u == null) {
                u = newUser(phone);
            }
            u.addProperty("passwd", r.p("passwd").toLowerCase());
            smsCodes.remove(phone);
            return data(loggedIn(u));
        });
        routes.put("/homebox/user/getCode.app", r -> {
            String phone = r.p("phone");
            if (!phone.matches("1\\d{10}")) {
                throw new Fail("手机号格式有误");
            }
            JsonObject u = find("users", "phone", phone);
            boolean registered = u != null && !s(u, "passwd").isEmpty();
            if (r.p("type").equals("1") && registered) {
                throw new Fail("该手机号已注册");
            }
            if (r.p("type").equals("2") && !registered) {
                throw new Fail("该手机号未注册");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, phone);
            r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            System.out.println("[AppServer] 短信验证码 " + phone + ": " + code);
            return msg("验证码已发送");
        });
        routes.put("/homebox/user/updatePasswd.app", r -> {
            String phone = r.p("phone");
            String session = r.cookie("JSESSIONID");
            if (session == null || !phone.equals(sessions.get(session))) {
                throw new Fail("验证码已失效，请重新获取");
            }
            checkCode(phone, r.p("code"));
            JsonObject u = find("users", "phone", phone);
            if (u == null || r.p("password").isEmpty()) {
                throw new Fail("该手机号未注册");
            }
            u.addProperty("passwd", r.p("password").toLowerCase());
            smsCodes.remove(phone);
            sessions.remove(session);
            return msg("密码修改成功");
        });
        routes.put("/homebox/user/getUserInfo.app", r -> data(pub(user(r))));
        routes.put("/homebox/user/update.app", r -> {
            JsonObject u = user(r);
            if (!r.p("userName").isEmpty()) {
                u.addProperty("userName", r.p("userName"));
            }
            if (r.p("sexType").matches("[01]")) {
                u.addProperty("sexType", Integer.parseInt(r.p("sexType")));
            }
            byte[] photo = r.files.get("headPhoto");
            if (photo == null && !r.p("headPhoto").isEmpty()) {
                photo = Base64.getMimeDecoder().decode(r.p("headPhoto"));
            }
            if (photo != null && photo.length > 0) {
                String path = "upload/" + s(u, "phone") + "_" + (uploads.size() + 1) + ((photo[0] & 0xFF) == 0x89 ? ".png" : ".jpg");
                uploads.put(path, photo);
                u.addProperty("headPhoto", path);
            }
            return whole("修改成功", pub(u));
        });
        routes.put("/homebox/user/logout.app", r -> {
            user(r).remove("token");
            return msg("退出成功");
        });
        routes.put("/homebox/user/getGuardInfo.app", r -> {
            String notify = s(user(r), "guardNotify");
            return msg(notify.isEmpty() ? "0" : notify);
        });
        routes.put("/homebox/user/updateGuardInfo.app", r -> {
            JsonObject u = user(r);
            if (!r.p("guardInfo").matches("[01]")) {
                throw new Fail("参数错误");
            }
            u.addProperty("guardNotify", r.p("guardInfo"));
            return msg("设置成功");
        });
        routes.put("/homebox/user/getConsignees.app", r -> {
            JsonObject u = user(r);
            JsonArray mine = new JsonArray();
            for (JsonObject c : list("consignees")) {
                if (s(c, "phone").equals(s(u, "phone"))) {
                    mine.add(c);
                }
            }
            return data(object("consigneeList", sortDesc(mine, "consigneeId")));
        });
        routes.put("/homebox/user/addConsignee.app", r -> {
            JsonObject u = user(r);
            if (r.p("receiverName").isEmpty() || r.p("receiverPhone").isEmpty()) {
                throw new Fail("请填写收件人信息");
            }
            JsonObject c = new JsonObject();
            c.addProperty("consigneeId", nextId("consignees", "consigneeId"));
            c.addProperty("phone", s(u, "phone"));
            copy(r, c, "receiverName", "receiverPhone", "province", "city", "district", "detail");
            db.getAsJsonArray("consignees").add(c);
            return msg(c.get("consigneeId").getAsString());
        });
        routes.put("/homebox/user/updateConsignee.app", r -> {
            JsonObject c = consignee(user(r), r.p("consigneeId"));
            copyGiven(r, c, "receiverName", "receiverPhone", "province", "city", "district", "detail");
            return msg("修改成功");
        });
        routes.put("/homebox/user/deleteConsignee.app", r -> {
            remove("consignees", consignee(user(r), r.p("consigneeId")));
            return msg("删除成功");
        });
    }

    /** The user object as getUserInfo shows it, plus a fresh token. */
    private JsonObject loggedIn(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        u.addProperty("token", token);
        JsonObject out = pub(u);
        out.addProperty("token", token);
        return out;
    }

    private JsonObject newUser(String phone) {
        JsonObject u = new JsonObject();
        u.addProperty("phone", phone);
        u.add("userName", JsonNull.INSTANCE);
        u.addProperty("headPhoto", "");
        u.addProperty("sexType", 0);
        u.addProperty("boxId", "");
        u.addProperty("boxPermission", 0);
        u.addProperty("guardNotify", "0");
        db.getAsJsonArray("users").add(u);
        return u;
    }

    private void checkCode(String phone, String code) {
        String sent = smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) {
            throw new Fail("验证码错误");
        }
    }

    /** The user named by the phone and token params; an unknown or logged-out token fails. */
    private JsonObject user(Req r) {
        JsonObject u = find("users", "phone", r.p("phone"));
        if (u == null || s(u, "token").isEmpty() || !s(u, "token").equals(r.p("token"))) {
            throw new Fail(TOKEN_INVALID);
        }
        return u;
    }

    private JsonObject consignee(JsonObject u, String id) {
        JsonObject c = find("consignees", "consigneeId", id);
        if (c == null || !s(c, "phone").equals(s(u, "phone"))) {
            throw new Fail("收件人不存在");
        }
        return c;
    }

    // ---------------------------------------------------------------- box, code, express

    private void boxRoutes() {
        routes.put("/homebox/box/getBoxById.app", r -> {
            JsonObject b = myBox(user(r), r.p("boxId"));
            JsonArray users = new JsonArray();
            for (JsonObject u : list("users")) {
                if (s(u, "boxId").equals(s(b, "boxId"))) {
                    users.add(pub(u));
                }
            }
            JsonObject out = object("box", boxOut(b));
            out.add("userList", sortDesc(users, "boxPermission"));
            return data(out);
        });
        routes.put("/homebox/box/openBox.app", this::openBox);
        routes.put("/homebox/box/isBoxRegistered.app", r -> {
            user(r);
            return msg(admin(box(r.p("boxId"))) != null ? "1" : "0");
        });
        routes.put("/homebox/box/registerBox.app", r -> {
            JsonObject u = user(r);
            JsonObject b = box(r.p("boxId"));
            if (admin(b) != null) {
                throw new Fail("该箱子已被注册，请联系箱子管理员添加您");
            }
            if (!s(u, "boxId").isEmpty()) {
                throw new Fail("您已绑定箱子，请先解绑");
            }
            u.addProperty("boxId", s(b, "boxId"));
            u.addProperty("boxPermission", 1);
            return msg(s(b, "boxId"));
        });
        routes.put("/homebox/box/boundBox.app", r -> {
            JsonObject me = user(r);
            JsonObject b = adminBox(me, r.p("boxId"));
            String phone = r.p("boundPhone");
            if (!phone.matches("1\\d{10}")) {
                throw new Fail("请输入11位正确手机号");
            }
            JsonObject u = find("users", "phone", phone);
            if (u == null) {
                u = newUser(phone);
            } else if (s(u, "boxId").equals(s(b, "boxId"))) {
                throw new Fail("该用户已是箱子成员");
            } else if (!s(u, "boxId").isEmpty()) {
                throw new Fail("该用户已绑定其他箱子");
            }
            u.addProperty("boxId", s(b, "boxId"));
            u.addProperty("boxPermission", 0);
            return whole("添加成功", null);
        });
        routes.put("/homebox/box/unboundBox.app", r -> {
            JsonObject me = user(r);
            String phone = r.p("unboundPhone").isEmpty() ? s(me, "phone") : r.p("unboundPhone");
            JsonObject b = myBox(me, "");
            if (phone.equals(s(me, "phone"))) {
                // The admin unbinding himself unbinds the box from every member.
                boolean wasAdmin = i(me, "boxPermission") == 1;
                for (JsonObject u : list("users")) {
                    if (u == me || (wasAdmin && s(u, "boxId").equals(s(b, "boxId")))) {
                        u.addProperty("boxId", "");
                        u.addProperty("boxPermission", 0);
                    }
                }
                return whole("解绑成功", null);
            }
            adminBox(me, "");
            JsonObject u = find("users", "phone", phone);
            if (u == null || !s(u, "boxId").equals(s(b, "boxId"))) {
                throw new Fail("该用户不是箱子成员");
            }
            u.addProperty("boxId", "");
            u.addProperty("boxPermission", 0);
            return whole("解绑成功", null);
        });
        routes.put("/homebox/box/transferPermission.app", r -> {
            JsonObject me = user(r);
            JsonObject b = adminBox(me, r.p("boxId"));
            JsonObject u = find("users", "phone", r.p("newManagerPhone"));
            if (u == null || u == me || !s(u, "boxId").equals(s(b, "boxId"))) {
                throw new Fail("该用户不是箱子成员");
            }
            u.addProperty("boxPermission", 1);
            me.addProperty("boxPermission", 0);
            return whole("转让成功", null);
        });
        routes.put("/homebox/box/updateAddress.app", r -> {
            JsonObject b = adminBox(user(r), r.p("boxId"));
            copyGiven(r, b, "province", "city", "district", "street", "community", "detail");
            for (String k : new String[]{"longitude", "latitude"}) {
                if (r.p(k).matches("-?\\d+(\\.\\d+)?")) {
                    b.addProperty(k, Double.parseDouble(r.p(k)));
                }
            }
            return whole("设置成功", boxOut(b));
        });
        routes.put("/homebox/box/updateGateWayId.app", r -> {
            JsonObject b = adminBox(user(r), r.p("boxId"));
            bindDevice(b, "gateWayId", "gateway", r.p("gateWayId"), "网关");
            return whole("绑定成功", null);
        });
        routes.put("/homebox/box/getBoundGuard.app", r -> {
            JsonObject u = user(r);
            if (r.p("boxId").isEmpty() && s(u, "boxId").isEmpty()) {
                return msg("0");
            }
            return msg(s(myBox(u, r.p("boxId")), "guardId").isEmpty() ? "0" : "1");
        });
        routes.put("/homebox/box/boundGuard.app", r -> {
            JsonObject b = adminBox(user(r), r.p("boxId"));
            bindDevice(b, "guardId", "guard", r.p("guardId"), "门禁");
            return whole("绑定成功", null);
        });
        routes.put("/homebox/box/unboundGuard.app", r -> {
            JsonObject b = adminBox(user(r), r.p("boxId"));
            if (s(b, "guardId").isEmpty()) {
                throw new Fail("未绑定门禁");
            }
            b.addProperty("guardId", "");
            return msg("解绑成功");
        });
        routes.put("/homebox/box/openGuard.app", r -> {
            if (s(myBox(user(r), r.p("boxId")), "guardId").isEmpty()) {
                throw new Fail("未绑定门禁");
            }
            return msg("门禁已打开");
        });
        routes.put("/homebox/box/getNearbyCompanys.app", r -> {
            box(r.p("boxId"));
            return data(object("companyList", db.getAsJsonArray("companies")));
        });
        routes.put("/homebox/box/getReceiveRecords.app", r -> {
            JsonObject b = myBox(user(r), r.p("boxId"));
            return data(object("recordList", page(r, inBox("receives", b, null), 10)));
        });
        routes.put("/homebox/box/getSendRecords.app", r -> {
            JsonObject b = myBox(user(r), r.p("boxId"));
            return data(object("recordList", page(r, inBox("orders", b, this::orderOut), 10)));
        });
        routes.put("/homebox/box/getBoxRecords.app", r -> {
            JsonObject b = myBox(user(r), r.p("boxId"));
            return data(object("boxRecordList", page(r, inBox("boxRecords", b, null), 20)));
        });
        routes.put("/homebox/box/getHowToUse.app", r -> {
            JsonArray items = new JsonArray();
            String host = "http://" + r.ex.getRequestHeaders().getFirst("Host");
            for (JsonObject item : list("howToUse")) {
                JsonObject o = object("name", item.get("name"));
                o.addProperty("url", host + s(item, "url"));
                items.add(o);
            }
            return data(items);
        });
        routes.put("/homebox/box/cancleOrder.app", r -> {
            JsonObject o = order(user(r), r.p("expressId"));
            if (i(o, "state") != 0) {
                throw new Fail("订单当前状态不能取消");
            }
            o.addProperty("state", 4);
            JsonObject b = find("boxes", "boxId", s(o, "boxId"));
            int index = i(o, "boxIndex");
            if (b != null && index > 0 && i(b, "box" + index + "State") == 2 && waiting(b, index) == null) {
                b.addProperty("box" + index + "State", 1); // the parcel waits to be taken back
            }
            return whole("取消成功", null);
        });
        routes.put("/homebox/box/deleteOrder.app", r -> {
            JsonObject o = order(user(r), r.p("expressId"));
            if (i(o, "state") != 4) {
                throw new Fail("只能删除已取消的订单");
            }
            remove("orders", o);
            return whole("删除成功", null);
        });

        routes.put("/homebox/code/getBoxIdByWeiXinParam.app", r -> msg(code(r.p("param"), "box", "无效的箱子二维码")));
        routes.put("/homebox/code/getGateWayIdByOriginValue.app", r -> msg(code(r.p("originValue"), "gateway", "无效的网关二维码")));
        routes.put("/homebox/code/getGuardIdByOriginValue.app", r -> msg(code(r.p("originValue"), "guard", "无效的门禁二维码")));

        routes.put("/homebox/express/saveExpress.app", r -> {
            JsonObject u = user(r);
            JsonObject b = myBox(u, r.p("boxId"));
            int index = compartment(r);
            JsonObject company = find("companies", "companyId", r.p("companyId"));
            if (company == null) {
                throw new Fail("请选择快递公司");
            }
            if (r.p("receiverName").isEmpty() || r.p("receiverPhone").isEmpty() || r.p("receiverAddress").isEmpty()) {
                throw new Fail("请填写收件人信息");
            }
            if (i(b, "box" + index + "State") != 0) {
                throw new Fail("该箱格不是空箱，请换一个箱格");
            }
            JsonObject o = new JsonObject();
            int id = nextId("orders", "expressId");
            o.addProperty("expressId", id);
            o.addProperty("phone", s(u, "phone"));
            o.addProperty("boxId", s(b, "boxId"));
            o.addProperty("boxIndex", index);
            o.addProperty("state", 0);
            o.add("companyId", company.get("companyId"));
            o.addProperty("courierPhone", "");
            copy(r, o, "receiverName", "receiverPhone", "receiverAddress", "senderName", "senderPhone", "senderAddress",
                    "depositum", "description");
            o.addProperty("weight", 0);
            o.addProperty("fare", 0);
            o.addProperty("trackNumber", "TRACK" + id);
            o.addProperty("createdTime", now());
            o.addProperty("receiveOrderTime", "");
            db.getAsJsonArray("orders").add(o);
            b.addProperty("box" + index + "State", 2); // the parcel waits in the closed compartment
            b.addProperty("box" + index + "IsOpen", 0);
            return msg(id);
        });
        routes.put("/homebox/express/updateExpress.app", r -> {
            JsonObject o = order(user(r), r.p("expressId"));
            if (i(o, "state") != 0) {
                throw new Fail("订单已被接单，不能修改");
            }
            copyGiven(r, o, "receiverName", "receiverPhone", "receiverAddress", "depositum", "description");
            return msg(i(o, "state"));
        });
        routes.put("/homebox/express/getExpressById.app", r -> data(orderOut(order(user(r), r.p("expressId")))));
        routes.put("/homebox/express/getExpressByBox.app", r -> {
            JsonObject o = waiting(myBox(user(r), r.p("boxId")), compartment(r));
            if (o == null) {
                throw new Fail("箱内没有待寄快件");
            }
            return data(orderOut(o));
        });
        routes.put("/homebox/express/getFareDetail.app", r -> {
            JsonObject u = user(r);
            JsonObject newest = null;
            for (JsonObject o : list("orders")) {
                if (s(o, "phone").equals(s(u, "phone")) && i(o, "state") == 2
                        && (newest == null || s(o, "createdTime").compareTo(s(newest, "createdTime")) >= 0)) {
                    newest = o;
                }
            }
            if (newest == null) {
                throw new Fail("没有待支付的订单");
            }
            JsonObject company = find("companies", "companyId", s(newest, "companyId"));
            JsonObject detail = new JsonObject();
            detail.add("fare", newest.get("fare"));
            detail.add("weight", newest.get("weight"));
            detail.add("firstWeightPrice", company.get("firstWeightPrice"));
            detail.add("leftWeightPrice", company.get("leftWeightPrice"));
            return data(detail);
        });
    }

    /**
     * type 2: the user opens a compartment (upOrDown 1 upper, 2 lower) and takes out what waits
     * there for pick-up. type 1: the user opens it for the courier named by the message: the
     * courier takes the order waiting there (it then waits for payment), or else leaves a parcel.
     * Either way the compartment is open and an open-box record is written.
     */
    private JsonObject openBox(Req r) {
        JsonObject u = user(r);
        JsonObject b = myBox(u, r.p("boxId"));
        int index = r.p("upOrDown").equals("2") ? 2 : 1;
        String state = "box" + index + "State";
        JsonObject record = new JsonObject();
        record.addProperty("boxRecordId", nextId("boxRecords", "boxRecordId"));
        record.addProperty("boxId", s(b, "boxId"));
        record.addProperty("boxIndex", index);
        record.addProperty("createdTime", now());
        if (r.p("type").equals("1")) {
            JsonObject m = find("messages", "messageId", r.p("messageId"));
            if (m == null) {
                throw new Fail("消息不存在");
            }
            JsonObject c = find("couriers", "courierPhone", s(m, "courierPhone"));
            if (c == null) {
                throw new Fail("快递员不存在");
            }
            JsonObject o = waiting(b, index);
            if (o != null) {
                JsonObject company = find("companies", "companyId", s(o, "companyId"));
                o.addProperty("state", 2);
                o.addProperty("courierPhone", s(o, "courierPhone").isEmpty() ? s(c, "courierPhone") : s(o, "courierPhone"));
                // The courier's scale is not here: every parcel taken weighs 1 kg.
                double weight = 1;
                o.addProperty("weight", weight);
                // fare = first-weight price + (weight rounded up - 1) x each further kg's price
                o.addProperty("fare", company.get("firstWeightPrice").getAsDouble()
                        + (Math.ceil(weight) - 1) * company.get("leftWeightPrice").getAsDouble());
                if (s(o, "receiveOrderTime").isEmpty()) {
                    o.addProperty("receiveOrderTime", now());
                }
                b.addProperty(state, 0);
            } else if (i(b, state) == 0) {
                JsonObject parcel = new JsonObject();
                parcel.addProperty("receiveId", nextId("receives", "receiveId"));
                parcel.addProperty("boxId", s(b, "boxId"));
                parcel.addProperty("boxIndex", index);
                parcel.addProperty("companyName", s(c, "companyName"));
                parcel.addProperty("arriveTime", now());
                parcel.addProperty("isFetch", 0);
                parcel.addProperty("fetchTime", "");
                parcel.addProperty("userName", "");
                parcel.addProperty("headPhoto", "");
                db.getAsJsonArray("receives").add(parcel);
                b.addProperty(state, 1);
            }
            record.addProperty("userType", 2);
            record.addProperty("boxPermission", 0);
            record.addProperty("userName", s(c, "courierName"));
            record.addProperty("headPhoto", s(c, "headPhoto"));
            record.addProperty("companyName", s(c, "companyName"));
            record.addProperty("jobNumber", s(c, "jobNumber"));
        } else {
            for (JsonObject parcel : list("receives")) {
                if (s(parcel, "boxId").equals(s(b, "boxId")) && i(parcel, "boxIndex") == index && i(parcel, "isFetch") == 0) {
                    parcel.addProperty("isFetch", 1);
                    parcel.addProperty("fetchTime", now());
                    parcel.addProperty("userName", s(u, "userName"));
                    parcel.addProperty("headPhoto", s(u, "headPhoto"));
                }
            }
            if (i(b, state) == 1) {
                b.addProperty(state, 0);
            }
            record.addProperty("userType", 1);
            record.addProperty("boxPermission", i(u, "boxPermission"));
            record.addProperty("userName", s(u, "userName"));
            record.addProperty("headPhoto", s(u, "headPhoto"));
            record.addProperty("companyName", "");
            record.addProperty("jobNumber", "");
        }
        db.getAsJsonArray("boxRecords").add(record);
        b.addProperty("box" + index + "IsOpen", 1);
        b.addProperty("box" + index + "OpenedAt", System.currentTimeMillis());
        return msg("开箱成功");
    }

    private JsonObject box(String boxId) {
        JsonObject b = find("boxes", "boxId", boxId);
        if (b == null) {
            throw new Fail("箱子不存在");
        }
        return b;
    }

    /** The user's own box; boxId may be "" for "the user's box". */
    private JsonObject myBox(JsonObject u, String boxId) {
        if (boxId.isEmpty()) {
            boxId = s(u, "boxId");
        }
        if (boxId.isEmpty()) {
            throw new Fail("请先绑定箱子");
        }
        JsonObject b = box(boxId);
        if (!boxId.equals(s(u, "boxId"))) {
            throw new Fail("您不是该箱子的用户");
        }
        return b;
    }

    private JsonObject adminBox(JsonObject u, String boxId) {
        JsonObject b = myBox(u, boxId);
        if (i(u, "boxPermission") != 1) {
            throw new Fail("您不是箱子的管理员，没有权限");
        }
        return b;
    }

    private JsonObject admin(JsonObject b) {
        for (JsonObject u : list("users")) {
            if (s(u, "boxId").equals(s(b, "boxId")) && i(u, "boxPermission") == 1) {
                return u;
            }
        }
        return null;
    }

    /** The order waiting in that compartment for the courier (state 0 or 1), or null. */
    private JsonObject waiting(JsonObject b, int index) {
        for (JsonObject o : list("orders")) {
            if (s(o, "boxId").equals(s(b, "boxId")) && i(o, "boxIndex") == index && i(o, "state") <= 1) {
                return o;
            }
        }
        return null;
    }

    private static int compartment(Req r) {
        if (!r.p("boxIndex").matches("[12]")) {
            throw new Fail("请选择箱格");
        }
        return Integer.parseInt(r.p("boxIndex"));
    }

    /** Binds a gateway or guard id (from the codes list) to the box, if no other box has it. */
    private void bindDevice(JsonObject b, String field, String kind, String id, String name) {
        boolean known = false;
        for (JsonObject c : list("codes")) {
            known |= s(c, "kind").equals(kind) && s(c, "id").equals(id);
        }
        if (!known) {
            throw new Fail(name + "不存在");
        }
        JsonObject other = find("boxes", field, id);
        if (other != null && other != b) {
            throw new Fail("该" + name + "已被其他箱子绑定");
        }
        b.addProperty(field, id);
    }

    /** The id behind a scanned QR value of that kind. */
    private String code(String value, String kind, String error) {
        for (JsonObject c : list("codes")) {
            if (!value.isEmpty() && s(c, "value").equals(value) && s(c, "kind").equals(kind)) {
                return s(c, "id");
            }
        }
        throw new Fail(error);
    }

    private JsonObject order(JsonObject u, String expressId) {
        JsonObject o = find("orders", "expressId", expressId);
        if (o == null) {
            throw new Fail("订单不存在");
        }
        if (!s(o, "phone").equals(s(u, "phone")) && !s(o, "boxId").equals(s(u, "boxId"))) {
            throw new Fail("您无权查看该订单");
        }
        return o;
    }

    /** An order with its company's and courier's fields; "address" is what the record list reads. */
    private JsonObject orderOut(JsonObject o) {
        JsonObject out = pub(o);
        JsonObject company = find("companies", "companyId", s(o, "companyId"));
        JsonObject courier = find("couriers", "courierPhone", s(o, "courierPhone"));
        for (String k : new String[]{"companyName", "abbreviation", "logo", "contact1"}) {
            out.addProperty(k, company == null ? "" : s(company, k));
        }
        for (String k : new String[]{"courierName", "jobNumber", "headPhoto"}) {
            out.addProperty(k, courier == null ? "" : s(courier, k));
        }
        out.addProperty("address", s(o, "receiverAddress"));
        return out;
    }

    private JsonObject boxOut(JsonObject b) {
        for (int index = 1; index <= 2; index++) {
            JsonElement openedAt = b.get("box" + index + "OpenedAt");
            if (openedAt != null && System.currentTimeMillis() - openedAt.getAsLong() > DOOR_CLOSE_MS) {
                b.addProperty("box" + index + "IsOpen", 0);
                b.remove("box" + index + "OpenedAt");
            }
        }
        return pub(b);
    }

    /** Items of a list that belong to the box, newest first, optionally converted. */
    private JsonArray inBox(String listName, JsonObject b, java.util.function.Function<JsonObject, JsonObject> out) {
        JsonArray items = new JsonArray();
        for (JsonObject item : list(listName)) {
            if (s(item, "boxId").equals(s(b, "boxId"))) {
                items.add(out == null ? pub(item) : out.apply(item));
            }
        }
        String key = listName.equals("receives") ? "arriveTime" : "createdTime";
        return sortDesc(items, key);
    }

    /** Page pageStart (1-based) of pageSize items. */
    private static JsonArray page(Req r, JsonArray items, int defaultSize) {
        int start = r.p("pageStart").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("pageStart"))) : 1;
        int size = r.p("pageSize").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("pageSize"))) : defaultSize;
        JsonArray page = new JsonArray();
        for (int k = (start - 1) * size; k < Math.min(items.size(), start * size); k++) {
            page.add(items.get(k));
        }
        return page;
    }

    // ---------------------------------------------------------------- the rest

    private void otherRoutes() {
        routes.put("/homebox/courier/getCourierInfo.app", r -> {
            user(r);
            JsonObject c = find("couriers", "courierPhone", r.p("courierPhone"));
            if (c == null) {
                throw new Fail("快递员不存在");
            }
            return data(c);
        });
        routes.put("/homebox/guarantee/getGuaranteeType.app", r -> data(db.get("guaranteeTypes")));
        routes.put("/homebox/guarantee/save.app", r -> {
            JsonObject u = user(r);
            if (find("guaranteeTypes", "guaranteeType", r.p("type")) == null) {
                throw new Fail("请选择报修类型");
            }
            if (r.p("description").isEmpty() || r.p("linkPhone").isEmpty() || r.p("happenTime").isEmpty()) {
                throw new Fail("请填写完整的报修信息");
            }
            JsonObject g = new JsonObject();
            g.addProperty("guaranteeId", nextId("guarantees", "guaranteeId"));
            g.addProperty("phone", s(u, "phone"));
            copy(r, g, "boxId", "type", "description", "linkPhone", "happenTime");
            g.addProperty("createdTime", now());
            db.getAsJsonArray("guarantees").add(g);
            return msg("提交成功");
        });
        routes.put("/homebox/message/getMessageById.app", r -> {
            JsonObject m = find("messages", "messageId", r.p("messageId"));
            if (m == null) {
                throw new Fail("消息不存在");
            }
            return data(m);
        });
        routes.put("/homebox/advertisement/getAdvertisementList.app", r -> {
            user(r);
            return data(object("advertisementList", db.get("advertisements")));
        });
        routes.put("/homebox/shop/getShop.app", r -> msg(db.get("shop").getAsString()));
    }

    /**
     * The aikuaidi.cn answer ExpressDetailActivity parses: errCode 0 with order, status and data
     * (newest first) for a seeded track; otherwise errCode 1 (no key), 2 (unknown company
     * abbreviation) or 4 (no such track number).
     */
    private JsonObject track(Req r) {
        JsonObject out = new JsonObject();
        out.addProperty("order", r.p("order"));
        out.addProperty("status", 0);
        out.add("data", new JsonArray());
        int err = 0;
        JsonObject t = find("tracks", "trackNumber", r.p("order"));
        if (r.p("key").isEmpty()) {
            err = 1;
        } else if (find("companies", "abbreviation", r.p("id")) == null) {
            err = 2;
        } else if (t == null || !s(t, "abbreviation").equals(r.p("id"))) {
            err = 4;
        } else {
            out.add("status", t.get("status"));
            out.add("data", t.get("data"));
        }
        out.addProperty("errCode", err);
        out.addProperty("message", err == 0 ? "" : "查询失败");
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The first item whose key has that value; numbers match numerically ("1" finds 1 and 1.0). */
    private JsonObject find(String listName, String key, String value) {
        for (JsonObject o : list(listName)) {
            JsonElement e = o.get(key);
            if (e == null || e.isJsonNull()) {
                continue;
            }
            if (e.getAsJsonPrimitive().isNumber() && value.matches("-?\\d+(\\.\\d+)?")
                    ? e.getAsDouble() == Double.parseDouble(value) : e.getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    private void remove(String listName, JsonObject item) {
        db.getAsJsonArray(listName).remove(item);
    }

    private int nextId(String listName, String key) {
        int max = 0;
        for (JsonObject o : list(listName)) {
            max = Math.max(max, o.get(key).getAsInt());
        }
        return max + 1;
    }

    /** A copy without the server's private fields. */
    private static JsonObject pub(JsonObject o) {
        JsonObject out = o.deepCopy();
        for (String k : PRIVATE) {
            out.remove(k);
        }
        return out;
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonArray sortDesc(JsonArray items, String key) {
        List<JsonElement> sorted = new ArrayList<>();
        items.forEach(sorted::add);
        sorted.sort((a, b) -> {
            JsonElement x = a.getAsJsonObject().get(key), y = b.getAsJsonObject().get(key);
            if (x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()) {
                return Double.compare(y.getAsDouble(), x.getAsDouble());
            }
            return y.getAsString().compareTo(x.getAsString());
        });
        JsonArray out = new JsonArray();
        sorted.forEach(out::add);
        return out;
    }

    private static void copy(Req r, JsonObject to, String... keys) {
        for (String k : keys) {
            to.addProperty(k, r.p(k));
        }
    }

    private static void copyGiven(Req r, JsonObject to, String... keys) {
        for (String k : keys) {
            if (r.params.containsKey(k)) {
                to.addProperty(k, r.p(k));
            }
        }
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** Times as the server's database prints them, e.g. "2024-05-20 10:05:00.0". */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + ".0";
    }

    /** Every image path the seed names, served as a small solid-colour PNG. */
    private void collectImages(JsonElement e) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(this::collectImages);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                boolean image = entry.getKey().equals("headPhoto") || entry.getKey().equals("logo") || entry.getKey().equals("thumbnail");
                if (image && entry.getValue().isJsonPrimitive() && !entry.getValue().getAsString().isEmpty()) {
                    seededImages.add(entry.getValue().getAsString());
                }
                collectImages(entry.getValue());
            }
        }
    }

    /** A 48x48 PNG of one colour (RGB). */
    static byte[] solidPng(int rgb) throws IOException {
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
