package com.beltania.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK server (/mobile/…, the URLs of Properties) and the club game server
 * (/club_server/…, the URLs of Config), on 127.0.0.1:18081. It answers from what it is sent and
 * from its two data files (standin/topupswitch.json, standin/topuplist.json), keeps its accounts,
 * sessions, receipts, payments and avatars in memory, and logs and keeps every request in
 * received.
 */
public class StandInServer implements HttpHandler {
    public static final int PORT = 18081;
    public static final String URL = "http://127.0.0.1:" + PORT;

    private static StandInServer sInstance;

    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public final List<Map<String, String>> payments = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final Map<String, byte[]> avatars = Collections.synchronizedMap(new HashMap<String, byte[]>());

    private final JSONObject games;
    private final JSONArray items;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Set<String> receipts = new HashSet<String>();

    private static class Account {
        String userId, platform, name, password, avatar = "";
    }

    private StandInServer() throws IOException, JSONException {
        games = new JSONObject(resource("standin/topupswitch.json"));
        items = new JSONArray(resource("standin/topuplist.json"));
    }

    /** Starts the server once; later calls answer the running one. */
    public static synchronized StandInServer start() throws IOException, JSONException {
        if (sInstance == null) {
            StandInServer server = new StandInServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", server);
            http.start();
            sInstance = server;
        }
        return sInstance;
    }

    private static String resource(String name) throws IOException {
        return new String(readAll(StandInServer.class.getClassLoader().getResourceAsStream(name)), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) out.write(chunk, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String line = exchange.getRequestMethod() + " " + path + " " + params + (files.isEmpty() ? "" : " files " + files.keySet());
        System.out.println("[StandInServer] " + line);
        received.add(line);

        int status = 200;
        byte[] reply;
        String contentType = "application/json";
        try {
            synchronized (this) {
                if (path.startsWith("/club_server/avatar/") && avatars.containsKey(path.substring(20))) {
                    reply = avatars.get(path.substring(20));
                    contentType = "image/png";
                } else {
                    JSONObject json = answer(path, params, files);
                    if (json == null) {
                        status = 404;
                        json = new JSONObject().put("error", "not found: " + path);
                    }
                    reply = json.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException e) {
            status = 500;
            reply = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> p, Map<String, byte[]> files) throws JSONException {
        switch (path) {
            case "/mobile/topupswitch":
                return games.has(String.valueOf(p.get("game")))
                        ? ok(games.getJSONObject(p.get("game"))) : error(0);
            case "/mobile/login":
            case "/mobile/register":
                return login(p);
            case "/mobile/topuplist":
                return sessions.containsKey(p.get("sessionid"))
                        ? ok(new JSONObject().put("itemcodes", items)) : error(-3007);
            case "/mobile/topup":
                if (!sessions.containsKey(p.get("sessionid"))) return error(-3007);
                if (p.get("receipt_token") == null || !receipts.add(p.get("receipt_token"))) return error(-3017);
                return ok(new JSONObject().put("trans_token", p.get("trans_token")).put("txn_id", p.get("txn_id"))
                        .put("itemcode", p.get("itemcode")).put("characterid", p.get("characterid"))
                        .put("serverid", p.get("serverid")));
            case "/mobile/topupreport":
                return ok(new JSONObject().put("receipt_token", p.get("receipt_token")));
            case "/club_server/IGLoginNotify":
                Account user = sessions.get(p.get("sessionId"));
                if (user == null) return new JSONObject().put("err_code", "0");
                return new JSONObject().put("err_code", "1").put("user_id", user.userId).put("name", user.name)
                        .put("gender", "male").put("platform", user.platform).put("avatar", user.avatar).put("status", "1");
            case "/club_server/IGlocalPayNotify":
                if (p.get("trans_token") == null) return new JSONObject().put("err_code", "2");
                payments.add(p);
                return new JSONObject().put("err_code", "1").put("trans_token", p.get("trans_token"));
            case "/club_server/IGUploadHeadIcon":
                String userId = p.get("userId");
                if (userId == null || !files.containsKey("image")) return new JSONObject().put("err_code", "2");
                avatars.put(userId, files.get("image"));
                String avatar = URL + "/club_server/avatar/" + userId;
                for (Account account : accounts.values()) {
                    if (account.userId.equals(userId)) account.avatar = avatar;
                }
                return new JSONObject().put("err_code", "1").put("avatar", avatar);
            default:
                return null;
        }
    }

    /** Issues a session. An email account keeps the password it was first given. */
    private JSONObject login(Map<String, String> p) throws JSONException {
        if (!games.has(String.valueOf(p.get("game")))) return error(-3001);
        String platform = p.get("platform");
        String info = p.get("info");
        if (platform == null || info == null || info.isEmpty()) return error(-3010);
        String identity = info;
        String password = null;
        if ("email".equals(platform)) {
            int colon = info.lastIndexOf(':');
            if (colon < 0) return error(-3021);
            identity = info.substring(0, colon);
            password = info.substring(colon + 1);
        }
        String key = platform + ":" + identity;
        Account account = accounts.get(key);
        boolean newUser = account == null;
        if (newUser) {
            account = new Account();
            account.userId = md5(key).substring(0, 12);
            account.platform = platform;
            account.name = "email".equals(platform) ? identity.substring(0, identity.indexOf('@')) : platform + "_" + account.userId.substring(0, 6);
            account.password = password;
            accounts.put(key, account);
        } else if (password != null && !password.equals(account.password)) {
            return error(-3021);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account);
        return ok(new JSONObject().put("sessionid", session).put("newuser", newUser).put("clientid", account.userId));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("err_code", 1).put("data", data);
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("err_code", code);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String body, Map<String, String> params) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Splits a multipart body on its boundary: parts with a filename go to files, others to params. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = attribute(headers, "name");
                if (attribute(headers, "filename") != null) files.put(name, content);
                else params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
