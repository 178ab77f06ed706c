// Stand-in for the outside account server (sign-in, billing), the note/paint config hosts and WeChat's token API.
package com.britefen.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's outside servers: the account server (sign-in and billing), the
 * note/paint config hosts, WeChat's token/ticket API. Point the app at it with the system property
 * britefen.server = url(). Sign-in keeps accounts in memory (register, login with a wrong password
 * refused, captchas kept per account for captcha(account)); billing is unpaid: no order paid, never pro, no package
 * (only test code gives an account a package or a paid order, through accounts); rooms are booked on a RoomServer
 * (roomUrl()) against the package's minutes and member limit.
 */
public final class AccountServer {
    static final int OK = 200, FAILED = 500, NOT_LOGIN = 401;
    /** The package catalogue, by id - 1: name and price (CNY). */
    private static final String[][] PACKAGES = {{"月套餐", "30"}, {"计时套餐", "10"}};

    static final class Account {
        int id;
        String account, password, username, mobile, email;
        String packageType;
        int minutes, maxMembers;
        final JsonArray orders = new JsonArray();
    }

    private final HttpServer server;
    private final Gson gson = new Gson();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private long nextRoomId = 1;
    private RoomServer rooms;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (rooms != null) rooms.stop();
    }

    /** The room server booked rooms open on, started on first use. */
    public synchronized RoomServer rooms() {
        try {
            if (rooms == null) rooms = new RoomServer(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rooms;
    }

    public String roomUrl() {
        return rooms().url();
    }

    public synchronized void addAccount(String account, String password) {
        Account a = new Account();
        a.id = nextId++;
        a.account = account;
        a.password = password;
        if (account.contains("@")) a.email = account; else a.mobile = account;
        accounts.put(account, a);
    }

    public String userName(String account) {
        return accounts.get(account).username;
    }

    /** The last captcha sent to a phone number or email address, null when none. */
    public String captcha(String account) {
        return captchas.get(account);
    }

    public static void main(String[] args) throws IOException {
        AccountServer s = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JsonObject body = readBody(ex);
            Account user = tokens.get(cookieToken(ex));
            Object reply = route(ex, path, q, body, user);
            if (reply == null) {
                send(ex, 404, "not found");
            } else {
                send(ex, 200, reply instanceof String ? (String) reply : gson.toJson(reply));
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> q, JsonObject body, Account user) {
        switch (path) {
            case "/": return "welcome";
            // config hosts
            case "/news": return "{\"news\":[]}";
            case "/time_": return String.valueOf(System.currentTimeMillis() / 1000);
            case "/user_pk": case "/new_wx": case "/wx_ac": case "/wx_clear": case "/shop": return "";
            case "/hw_s": case "/hw_c": return "0";
            case "/getip": return ex.getRemoteAddress().getAddress().getHostAddress();
            case "/qr/shop_infos": return "[]";
            // WeChat answers a placeholder app id this way
            case "/cgi-bin/token": case "/cgi-bin/ticket/getticket": return "{\"errcode\":40013,\"errmsg\":\"invalid appid\"}";
            // sign-in
            case "/login": return login(str(body, "account"), str(body, "password"));
            case "/register": case "/registerByEmail": return register(str(body, "account"), str(body, "password"), str(body, "messageCode"));
            case "/logout": tokens.values().remove(user); return envelope(OK, "");
            case "/reset-pwd": {
                Account a = accounts.get(str(body, "account"));
                if (a == null || !checkCaptcha(a.account, str(body, "validCode"))) return envelope(FAILED, "验证码不正确");
                a.password = str(body, "password");
                return envelope(OK, "");
            }
            case "/messageCode/api/checkMobile": return free(q.get("mobile"), "该手机号已经被注册");
            case "/messageCode/api/checkEmail": return free(q.get("email"), "邮箱已经注册");
            case "/messageCode/api/sendSmsCaptcha":
                if (accounts.containsKey(q.get("phone"))) return bool(false, "该手机号已经被注册");
                return sendCaptcha(q.get("phone"));
            case "/messageCode/api/sendValidCode": case "/messageCode/api/sendValidCodeNull": case "/messageCode/api/getSmsCaptcha":
                return sendCaptcha(q.get("phone"));
            case "/messageCode/api/sendEmailCaptcha": case "/messageCode/api/en/sendEmailCaptcha":
            case "/messageCode/api/sendEmailCaptchaNo": case "/messageCode/api/getEmailCaptcha":
                return sendCaptcha(q.get("email"));
            case "/messageCode/api/checkSmsCaptcha": return bool(checkCaptcha(q.get("phone"), q.get("captcha")), "");
            case "/messageCode/api/checkEmailCaptcha": case "/messageCode/api/checkEmailCaptchaNo":
                return bool(checkCaptcha(q.get("email"), q.get("captcha")), "");
            // WeChat, Huawei and Honor sign-in are not imitated: each of these calls is refused as
            // an unknown account, whatever the request holds.
            case "/wxLogin": case "/wechatLogin": case "/hwLogin": case "/honorLogin": return envelope(FAILED, "账号不存在");
            case "/bindWechat": case "/hwBind": case "/honorBind": case "/user/api/getWechatUnionId": return bool(false, "");
            default: break;
        }
        if (path.startsWith("/v1/")) return null;
        if (user == null) return envelope(NOT_LOGIN, "not login");
        switch (path) {
            case "/user/api/isBindMobile": return bool(user.mobile != null, "");
            case "/user/api/isBindEmail": return bool(user.email != null, "");
            case "/user/api/isBindWechat": case "/user/api/isBindHuawei": case "/user/api/isBindHonor": return bool(false, "");
            case "/user/api/updateApiUserMess": user.username = str(body, "username"); return bool(true, "");
            case "/update-pwd":
                if (!user.password.equals(str(body, "oldPassword"))) return envelope(FAILED, "密码有误");
                user.password = str(body, "password");
                return envelope(OK, "");
            case "/user/api/setMobile": case "/user/api/setEmail": {
                boolean mobile = path.endsWith("Mobile");
                String value = str(body, mobile ? "mobile" : "email");
                if (!checkCaptcha(value, str(body, "captcha"))) return bool(false, "验证码不正确");
                if (mobile) user.mobile = value; else user.email = value;
                return bool(true, "");
            }
            case "/user/api/unregister": accounts.remove(user.account); tokens.values().remove(user); return bool(true, "");
            case "/principal/getCurUser": return envelope(OK, "");
            case "/getMobile": return result(user.mobile);
            // billing: nothing paid; a package only when test code gives one
            case "/user/api/isPro": return bool(false, "");
            case "/user/ability/room": return "GET".equals(ex.getRequestMethod()) ? result((long) user.minutes) : bool(user.minutes > 0, "");
            case "/user_package/api/getUserPackageInfo": case "/user_package/gv/api/getUserPackageInfo": {
                JsonObject r = new JsonObject();
                r.addProperty("free", false);
                r.addProperty("remainTime", user.minutes);
                r.addProperty("startTime", -1);
                r.addProperty("endTime", -1);
                r.addProperty("maximumMember", user.maxMembers);
                return result(r);
            }
            case "/user_package/api/getApiUserPackageList": {
                JsonArray list = new JsonArray();
                if (user.packageType != null && user.minutes > 0) {
                    JsonObject p = new JsonObject();
                    p.addProperty("packageType", user.packageType);
                    p.addProperty("targetId", 1);
                    p.addProperty("packageName", user.packageType);
                    p.addProperty("endTime", -1);
                    p.addProperty("timeRemain", user.minutes);
                    list.add(p);
                }
                return result(list);
            }
            // rooms: booked against the package, opened and joined on the room server
            case "/room/api/insertRoom": {
                if (user.minutes <= 0 || !rooms().book(str(body, "roomName"), user.account, user.maxMembers)) {
                    return envelope(FAILED, "no package");
                }
                return result(nextRoomId++);
            }
            case "/room_members/api/joinRoom": return bool(rooms().exists(str(body, "roomName")), "");
            case "/room_members/api/leaveRoom": return bool(true, "");
            case "/room/user/close": {
                String account = rooms().account(q.get("name"));
                boolean own = account == null || user.account.equals(account);
                if (own) rooms().close(q.get("name"));
                return bool(own, "");
            }
            case "/room/api/updateTimeConsum": {
                Account owner = accounts.get(String.valueOf(rooms().account(str(body, "room"))));
                if (owner == null) return envelope(FAILED, "no room");
                owner.minutes = Math.max(0, owner.minutes - Integer.parseInt(str(body, "minutes")));
                return result((long) owner.minutes);
            }
            case "/packageMonth/api/getPackageMonthList": case "/packageMonth/api/getApiPackageMonthList":
                return result(catalogue(1));
            case "/packageTime/api/getPackageTimeList": case "/packageTime/api/getApiPackageTimeList":
                return result(catalogue(2));
            case "/order/api/beginOrder": return envelope(OK, "");
            case "/order/api/sponsorOrderPayment": {
                String orderNo = "N" + System.currentTimeMillis();
                JsonObject order = new JsonObject();
                order.addProperty("orderNo", orderNo);
                JsonObject data = pay(PACKAGES[Integer.parseInt(str(body, "targetId")) - 1][1]);
                data.add("orderData", order);
                JsonObject r = new JsonObject();
                r.add("data", data);
                return result(r);
            }
            case "/order/api/payPro": case "/order/api/payPro2": {
                JsonObject r = new JsonObject();
                r.addProperty("success", true);
                r.add("data", pay("9900"));
                return result(r);
            }
            // This is a fixed value: every order reports unpaid, whatever order number the request
            // carries, so a payment never completes through this stub.
            case "/order/api/checkOrderStatus": case "/order/gv/api/checkOrderStatus": return result("unpaid");
            case "/order/api/getOrderList": case "/order/gv/api/getOrderList": {
                JsonObject r = new JsonObject();
                r.addProperty("total", user.orders.size());
                r.add("list", user.orders);
                return result(r);
            }
            case "/invoice/api/applyInvoices": case "/invoice/gv/api/applyInvoices":
                for (com.google.gson.JsonElement e : user.orders) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.get("orderSn").getAsString().equals(str(body, "orderSns"))
                            && o.get("invoiceStatus").getAsString().equals("unapplied")) {
                        o.addProperty("invoiceStatus", "applying");
                        return bool(true, "");
                    }
                }
                return bool(false, "no paid order");
            case "/user_package/api/buy/packageKey": return result(2L);
            case "/invoice/api/submitInvoice": case "/invoice/api/applyInvoice": return bool(false, "no paid order");
            default: break;
        }
        if (path.startsWith("/room") || path.startsWith("/order/") || path.startsWith("/user_package/")
                || path.equals("/serial")) {
            return envelope(FAILED, "not available");
        }
        return null;
    }

    private synchronized Object register(String account, String password, String code) {
        if (account == null || password == null) return envelope(FAILED, "参数错误");
        if (accounts.containsKey(account)) return envelope(FAILED, "账号已存在");
        if (!checkCaptcha(account, code)) return envelope(FAILED, "验证码不正确");
        addAccount(account, password);
        return login(account, password);
    }

    private Object login(String account, String password) {
        Account a = account == null ? null : accounts.get(account);
        if (a == null) return envelope(FAILED, "账号不存在");
        if (!a.password.equals(password)) return envelope(FAILED, "密码有误");
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        JsonObject info = new JsonObject();
        info.addProperty("id", a.id);
        info.addProperty("username", a.username);
        info.addProperty("mobile", a.mobile);
        info.addProperty("email", a.email);
        info.addProperty("role", 1);
        JsonObject access = new JsonObject();
        access.addProperty("accessToken", token);
        access.addProperty("expire", System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);
        JsonObject r = new JsonObject();
        r.add("userInfo", info);
        r.add("accessInfo", access);
        JsonObject o = (JsonObject) result(r);
        o.addProperty("id", a.id);
        return o;
    }

    private Object free(String account, String takenMessage) {
        return accounts.containsKey(account) ? bool(false, takenMessage) : bool(true, "");
    }

    private Object sendCaptcha(String to) {
        if (to == null || to.isEmpty()) return bool(false, "参数错误");
        // Nothing is sent by SMS or email here. The random six-digit code is zero-padded (42
        // becomes 000042) and only stored, replacing any earlier code for the same address. Tests
        // read it back through captcha(account).
        captchas.put(to, String.format("%06d", random.nextInt(1000000)));
        return bool(true, "");
    }

    private boolean checkCaptcha(String to, String code) {
        return to != null && code != null && code.equals(captchas.get(to));
    }

    private static JsonArray catalogue(int id) {
        String name = PACKAGES[id - 1][0], price = PACKAGES[id - 1][1];
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        p.addProperty("describe", name);
        p.addProperty("price", price);
        JsonArray a = new JsonArray();
        a.add(p);
        return a;
    }

    private static JsonObject pay(String price) {
        JsonObject d = new JsonObject();
        // WeChat Pay gives each order its own code URL and prepay id. This stub hands every order
        // the same fixed code URL and empty partner and prepay ids, whatever the price.
        d.addProperty("codeUrl", "weixin://wxpay/bizpayurl?pr=stub");
        d.addProperty("price", price);
        d.addProperty("partnerId", "");
        d.addProperty("prepayId", "");
        return d;
    }

    private static JsonObject envelope(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private JsonObject result(Object r) {
        JsonObject o = envelope(OK, "");
        o.add("result", gson.toJsonTree(r));
        return o;
    }

    private static JsonObject bool(boolean result, String msg) {
        JsonObject o = envelope(OK, msg);
        o.addProperty("result", result);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static String cookieToken(HttpExchange ex) {
        for (String c : ex.getRequestHeaders().getOrDefault("cookie", java.util.Collections.emptyList())) {
            for (String part : c.split(";")) {
                part = part.trim();
                if (part.startsWith("access-token=")) return part.substring(13);
            }
        }
        return "";
    }

    private JsonObject readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String s = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            return s.startsWith("{") ? gson.fromJson(s, JsonObject.class) : null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
