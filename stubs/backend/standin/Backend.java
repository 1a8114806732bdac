/*
 * Stand-in for the app's back end, its push server and the licence service, none of which can be
 * had here. One start() serves, on this machine:
 * - the JSON back end over HTTP on a free port of 127.0.0.1 (every http:// URL of the app reaches it
 *   through the http.proxyHost/http.proxyPort settings that start() sets), which keeps accounts,
 *   members, readings, devices, push tokens and e-mail codes in memory, and serves the update's apk;
 * - the push server on port 65000 (push.example, mapped to 127.0.0.1 by stubs/hosts);
 * - the licence service (SOAP on the same HTTP port), which always refuses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    public static final int PUSH_PORT = 65000;

    private final HttpServer http;
    private final ServerSocket push;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    /** username -> {accountid, password (MD5)} */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    private final Map<String, JSONObject> readings = new LinkedHashMap<>();
    /** did -> {did, password, accountid} of devices that exist */
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** mycheck -> dids that came online with it */
    private final Map<String, List<String>> online = new HashMap<>();
    /** token -> accountid */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Socket> pushSockets = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final List<String> acknowledged = new ArrayList<>();
    /** Every action asked for, in order. */
    public final List<String> actions = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The version get_version offers; the app's own versionCode unless a caller sets another. */
    public volatile String version = "1";

    private Backend() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        push = new ServerSocket();
        push.setReuseAddress(true);
        push.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PUSH_PORT));
    }

    /** Starts the back end, the push server and the licence service, and points HTTP at them. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.http.start();
        Thread acceptor = new Thread(backend::acceptPush, "push-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        System.out.println("back end on 127.0.0.1:" + backend.port() + ", push on " + PUSH_PORT);
        return backend;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        push.close();
        synchronized (this) {
            for (Socket socket : pushSockets.values()) {
                socket.close();
            }
        }
    }

    /** The last code mailed to this address, as the user reads it from the mail. */
    public synchronized String mailedCode(String email) {
        return outbox.get(email);
    }

    /** Whether a heartbeat has come from the app holding this push token. */
    public synchronized boolean heard(String token) {
        return pushSockets.containsKey(token);
    }

    public synchronized List<String> acknowledgedPushes() {
        return new ArrayList<>(acknowledged);
    }

    public synchronized JSONArray call(String action, JSONObject params) throws JSONException {
        return reply(action, params);
    }

    // ---- the JSON back end ----

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json";
        byte[] out;
        if (path.startsWith("/apk/")) {
            type = "application/vnd.android.package-archive";
            out = apk();
        } else if (exchange.getRequestHeaders().containsKey("SOAPAction")) {
            type = "text/xml; charset=utf-8";
            out = licence(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        } else {
            String action = "";
            String reply;
            try {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                action = request.optString("action");
                actions.add(action);
                JSONObject params = request.optJSONObject("params");
                synchronized (this) {
                    reply = answer(action, params == null ? new JSONObject() : params).toString();
                }
            } catch (JSONException | RuntimeException e) {
                status = 400;
                reply = "{\"action\":\"" + action + "\",\"error\":\"-100\",\"params\":[]}";
            }
            out = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject answer(String action, JSONObject p) throws JSONException {
        if (action.equals("get_version")) {
            JSONObject params = new JSONObject().put("ver", version)
                    .put("url", "http://api.example/apk/" + version + ".apk");
            return new JSONObject().put("action", action).put("error", "0").put("params", params);
        }
        JSONArray params = reply(action, p);
        return result(action, params == null ? error : "0", params == null ? new JSONArray() : params);
    }

    private String error;

    /** The params of a successful answer, or null with the error code in {@link #error}. */
    private JSONArray reply(String action, JSONObject p) throws JSONException {
        JSONArray params = new JSONArray();
        JSONObject account = accounts.get(p.optString("username"));
        switch (action) {
            case "register":
                if (account != null) {
                    return fail("-2");
                }
                accounts.put(p.getString("username"), new JSONObject()
                        .put("accountid", id()).put("password", p.getString("password")));
                return params;
            case "login":
                if (account == null) {
                    return fail("-9");
                }
                if (!account.getString("password").equals(p.getString("password"))) {
                    return fail("-1");
                }
                return params.put(new JSONObject().put("accountid", account.getString("accountid")));
            case "change_password":
                if (account == null || !account.getString("password").equals(p.getString("oldpassword"))) {
                    return fail("-1");
                }
                account.put("password", p.getString("newpassword"));
                return params;
            case "reset_password":
                if (account == null) {
                    return fail("-1");
                }
                account.put("password", p.getString("newpassword"));
                return params;
            case "get_checkcode":
                if (!accounts.containsKey(p.getString("email"))) {
                    return fail("-3");
                }
                String code = String.valueOf(100000 + random.nextInt(900000));
                outbox.put(p.getString("email"), code);
                System.out.println("mail to " + p.getString("email") + ": your verification code is " + code);
                return params;
            case "check_code":
                return p.getString("checkcode").equals(outbox.get(p.getString("email"))) ? params : fail("-3");
            case "get_member":
                for (JSONObject member : members.values()) {
                    if (member.getString("accountid").equals(p.getString("accountid"))) {
                        params.put(copy(member, "memberid", "name", "gender", "birthday", "avatar", "relation", "relationid"));
                    }
                }
                return params;
            case "add_member":
                String memberid = id();
                members.put(memberid, copy(p, "accountid", "name", "gender", "birthday", "avatar", "relation", "relationid")
                        .put("memberid", memberid));
                return params.put(new JSONObject().put("id", memberid));
            case "set_member":
            case "set_relationid":
                JSONObject member = members.get(p.getString("memberid"));
                if (member == null) {
                    return fail("-1");
                }
                for (String key : new String[]{"name", "gender", "birthday", "avatar", "relation", "relationid"}) {
                    if (p.has(key)) {
                        member.put(key, p.get(key));
                    }
                }
                return params;
            case "delete_member":
                return members.remove(p.getString("memberid")) == null ? fail("-1") : params;
            case "get_bloodpressure":
                long start = p.getLong("startdatetime");
                long stop = p.getLong("stopdatetime");
                for (JSONObject reading : readings.values()) {
                    long time = reading.getLong("datetime");
                    if (reading.getString("memberid").equals(p.getString("memberid")) && time >= start && time <= stop) {
                        params.put(reading);
                    }
                }
                return params;
            case "get_one_bloodpressure":
                JSONObject reading = readings.get(p.getString("dataid"));
                return reading == null ? fail("-1") : params.put(reading);
            case "delete_bloodpressure":
                return readings.remove(p.getString("presid")) == null ? fail("-1") : params;
            case "get_did":
                for (JSONObject device : devices.values()) {
                    if (device.optString("accountid").equals(p.getString("accountid"))) {
                        params.put(new JSONObject().put("did", device.getString("did")));
                    }
                }
                return params;
            case "read_ssidpassword_did":
                List<String> found = online.get(p.getString("mycheck"));
                if (found == null) {
                    return fail("-3");
                }
                for (String did : found) {
                    params.put(new JSONObject().put("did", did));
                }
                return params;
            case "delete_did":
                JSONObject bound = devices.get(p.getString("did"));
                if (bound == null || !bound.optString("accountid").equals(p.getString("accountid"))) {
                    return fail("-2");
                }
                bound.remove("accountid");
                return params;
            case "set_did":
                JSONObject device = devices.get(p.getString("did"));
                if (device == null) {
                    return fail("-1");
                }
                String holder = device.optString("accountid");
                if (!holder.isEmpty() && !holder.equals(p.getString("accountid"))) {
                    return fail("-4");
                }
                device.put("accountid", p.getString("accountid"));
                return params;
            case "token_banding":
                tokens.put(p.getString("token"), p.getString("accountid"));
                return params;
            default:
                throw new JSONException("unknown action " + action);
        }
    }

    private JSONArray fail(String code) {
        error = code;
        return null;
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private static JSONObject result(String action, String error, JSONArray params) throws JSONException {
        return new JSONObject().put("action", action).put("error", error).put("params", params);
    }

    private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.put(key, from.optString(key));
        }
        return to;
    }

    // ---- what the monitor stand-in tells the back end ----

    synchronized void deviceOnline(String did, String password, String mycheck) throws JSONException {
        JSONObject device = devices.get(did);
        if (device == null) {
            devices.put(did, new JSONObject().put("did", did).put("password", password));
        }
        List<String> dids = online.get(mycheck);
        if (dids == null) {
            online.put(mycheck, dids = new ArrayList<>());
        }
        if (!dids.contains(did)) {
            dids.add(did);
        }
    }

    /** Stores a reading for the member of the device's account whose relationid is the user; null if none. */
    synchronized String reading(String did, int user, int high, int low, int heartRate) throws JSONException {
        JSONObject device = devices.get(did);
        String accountid = device == null ? "" : device.optString("accountid");
        for (JSONObject member : members.values()) {
            if (member.getString("accountid").equals(accountid) && member.getString("relationid").equals(String.valueOf(user))) {
                String id = id();
                readings.put(id, new JSONObject().put("id", id).put("memberid", member.getString("memberid"))
                        .put("name", member.getString("name")).put("bloodpressure_high", String.valueOf(high))
                        .put("bloodpressure_low", String.valueOf(low)).put("heart_rate", String.valueOf(heartRate))
                        .put("datetime", String.valueOf(System.currentTimeMillis() / 1000)));
                push(accountid, id, member.getString("name") + ": " + high + "/" + low + " mmHg, pulse " + heartRate);
                return id;
            }
        }
        return null;
    }

    // ---- the push server ----

    private void acceptPush() {
        while (!push.isClosed()) {
            try {
                final Socket socket = push.accept();
                Thread reader = new Thread(() -> readPush(socket), "push-read");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the app's JSON objects, which come with no separator between them. */
    private void readPush(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            StringBuilder message = new StringBuilder();
            int depth = 0;
            int c;
            while ((c = in.read()) != -1) {
                if (depth == 0 && c != '{') {
                    continue;
                }
                message.append((char) c);
                depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                if (depth == 0) {
                    JSONObject json = new JSONObject(message.toString());
                    message.setLength(0);
                    synchronized (this) {
                        if (json.getString("action").equals("push_heart")) {
                            pushSockets.put(json.getJSONObject("params").getString("token"), socket);
                        } else if (json.getString("action").equals("push_send")) {
                            acknowledged.add(json.getJSONObject("params").getString("id"));
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
            System.out.println("push connection closed: " + e);
        }
    }

    private void push(String accountid, String dataid, String text) throws JSONException {
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            Socket socket = pushSockets.get(token.getKey());
            if (token.getValue().equals(accountid) && socket != null) {
                JSONObject message = new JSONObject().put("action", "push_send").put("params", new JSONArray()
                        .put(new JSONObject().put("id", Integer.parseInt(dataid)).put("alert", "[\"" + text + "]").put("dataid", dataid)));
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(message.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    pushSockets.remove(token.getKey());
                }
            }
        }
    }

    // ---- the licence service and the update's apk ----

    private static final Pattern LICENCE_ACTION = Pattern.compile("action:(\\w+)");

    /** Answers CheckAccess and DeviceSum alike: access 0, refused. */
    private static String licence(String request) {
        Matcher matcher = LICENCE_ACTION.matcher(request);
        String action = matcher.find() ? matcher.group(1) : "";
        String result = "{\"action\":\"" + action + "\",\"error\":\"0\",\"params\":{\"access\":\"0\"}}";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><AppSumApiResponse xmlns=\"http://appsum.org/\"><AppSumApiResult>" + result
                + "</AppSumApiResult></AppSumApiResponse></soap:Body></soap:Envelope>";
    }

    /** An unsigned package: it is no build of the app, so the app must refuse to install it. */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[4096]);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable, "back-end");
            thread.setDaemon(true);
            return thread;
        };
    }
}
