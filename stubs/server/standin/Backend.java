/*
 * Stand-in for the app's backend, which can't be had here: the two login calls the app makes, on
 * the JDK's HTTP server at 127.0.0.1, with the workers of stubs/server/workers.csv. WeChat's
 * exchange of an auth code is a sign-in service, so the code is taken as naming the WeChat user.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Backend {

    static final class Worker {
        final int uid;
        final String mobile;
        final String password;
        final int cityid;
        final String wechat;

        Worker(int uid, String mobile, String password, int cityid, String wechat) {
            this.uid = uid;
            this.mobile = mobile;
            this.password = password;
            this.cityid = cityid;
            this.wechat = wechat;
        }
    }

    private final Map<String, Worker> byMobile = new HashMap<>();
    private final Map<String, Worker> byWechat = new HashMap<>();
    private int lastUid;
    private final String apiKey;
    private final HttpServer server;

    /** Loads the workers file and listens on 127.0.0.1:port for requests that carry apiKey. */
    public Backend(String workersFile, int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        for (String line : Files.readAllLines(Paths.get(workersFile), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", -1);
            add(new Worker(Integer.parseInt(f[0]), f[1], f[2], Integer.parseInt(f[3]), f[4]));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api_worker/login.php", ex -> answer(ex, this::login));
        server.createContext("/api_worker/wx_login.php", ex -> answer(ex, this::wxLogin));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void add(Worker w) {
        if (!w.mobile.isEmpty()) byMobile.put(w.mobile, w);
        if (!w.wechat.isEmpty()) byWechat.put(w.wechat, w);
        lastUid = Math.max(lastUid, w.uid);
    }

    private synchronized JSONObject login(Map<String, String> form) throws Exception {
        Worker w = byMobile.get(form.getOrDefault("mobile", ""));
        if (w == null) return error(1, "账号不存在");
        if (!w.password.equals(form.get("password"))) return error(2, "密码错误");
        return session(w);
    }

    private synchronized JSONObject wxLogin(Map<String, String> form) throws Exception {
        // Unlike WeChat's sign-in, where the backend exchanges the auth code with WeChat for the
        // user's openid, the code here is itself taken as that openid, so the same code always
        // signs in the same worker.
        String user = form.getOrDefault("code", "");
        if (user.isEmpty()) return error(1, "缺少code");
        Worker w = byWechat.get(user);
        boolean isNew = w == null;
        if (isNew) {
            w = new Worker(lastUid + 1, "", "", 0, user);
            add(w);
        }
        return session(w).put("is_new", isNew ? 1 : 0);
    }

    private static JSONObject session(Worker w) throws Exception {
        return new JSONObject()
                .put("code", 0)
                .put("sid", UUID.randomUUID().toString().replace("-", ""))
                .put("openid", w.wechat)
                .put("uid", w.uid)
                .put("worker", new JSONObject().put("cityid", w.cityid).put("mobile", w.mobile));
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    interface Call {
        JSONObject run(Map<String, String> form) throws Exception;
    }

    private void answer(HttpExchange ex, Call call) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
            if (!"POST".equals(ex.getRequestMethod())) {
                reply = error(405, "仅支持POST");
            } else if (!apiKey.equals(query.get("key"))) {
                reply = error(403, "key无效");
            } else {
                try (InputStream in = ex.getRequestBody()) {
                    reply = call.run(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
