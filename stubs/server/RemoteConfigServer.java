/*
 * Stand-in for the remote-config server that TDRemoteConfig fetches from (that server cannot be
 * had here). It serves what its JSON data file holds, on 127.0.0.1 at the given port:
 *   POST /v1/remote-config/get, /v1/remote-config/debug  a template's config, gzip+Base64, signed
 *   GET  /v1/remote-config/config?appid=...              the app's system config
 * Data file: {"apps": {appId: {"system_config": {...}, "templates": {code: {"templateInfo": {...},
 * "config": {...}, "type": {...}, "debug": true}}}}}; type names are "string", "long", "double",
 * "boolean", "object", "array". A template with "debug": false refuses the debug endpoint.
 * It signs with the client's own RemoteConfigUtils.sha256Sign and zips with the core stand-in's
 * ZipUtils, as the client checks.
 * Run alone: RemoteConfigServer <port> <data file>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class RemoteConfigServer {
    private final HttpServer http;
    private final JSONObject apps;
    /** Bodies of the fetch requests received, oldest first. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    public RemoteConfigServer(int port, JSONObject data) throws IOException {
        this.apps = data.optJSONObject("apps") != null ? data.optJSONObject("apps") : new JSONObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v1/remote-config/get", ex -> handle(ex, false));
        http.createContext("/v1/remote-config/debug", ex -> handle(ex, true));
        http.createContext("/v1/remote-config/config", this::systemConfig);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex, boolean debug) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String timestamp = ex.getRequestHeaders().getFirst("timestamp");
            String sign = ex.getRequestHeaders().getFirst("sign");
            if (timestamp == null || !RemoteConfigUtils.sha256Sign(timestamp, body).equals(sign)) {
                answer(ex, error(-201, "sign illegal"));
                return;
            }
            JSONObject request = new JSONObject(body);
            requests.add(request);
            JSONObject app = apps.optJSONObject(request.optString("appid"));
            if (app == null) {
                answer(ex, error(-1, "app not found"));
                return;
            }
            String code = request.optString("template_code");
            JSONObject template = app.optJSONObject("templates") == null ? null
                    : app.optJSONObject("templates").optJSONObject(code.isEmpty() ? "default" : code);
            if (template == null) {
                answer(ex, error(-2, "template not found"));
                return;
            }
            if (debug && !template.optBoolean("debug", true)) {
                answer(ex, error(-202, "debug mode is off for this template"));
                return;
            }
            String localUserId = request.optString("local_user_id");
            JSONObject payload = new JSONObject()
                    .put("config", template.optJSONObject("config"))
                    .put("type", template.optJSONObject("type"))
                    .put("templateInfo", template.optJSONObject("templateInfo"))
                    .put("localUserId", localUserId.isEmpty() ? "lu-" + UUID.randomUUID() : localUserId);
            String data = ZipUtils.gzip(payload.toString());
            String now = String.valueOf(System.currentTimeMillis());
            ex.getResponseHeaders().add("timestamp", now);
            ex.getResponseHeaders().add("sign", RemoteConfigUtils.sha256Sign(now, data));
            answer(ex, new JSONObject().put("code", 0).put("msg", "success").put("data", data).toString());
        } catch (Exception e) {
            answer(ex, error(-10001, String.valueOf(e.getMessage())));
        }
    }

    private void systemConfig(HttpExchange ex) throws IOException {
        String appId = "";
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("appid=")) {
                appId = pair.substring("appid=".length());
            }
        }
        JSONObject app = apps.optJSONObject(appId);
        JSONObject config = app == null ? null : app.optJSONObject("system_config");
        answer(ex, config == null ? "{}" : config.toString());
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + JSONObject.quote(msg) + "}";
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server/remote-config-data.json";
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        RemoteConfigServer server = new RemoteConfigServer(port, data);
        System.out.println("remote-config server stand-in on " + server.url() + " serving " + file);
    }
}
