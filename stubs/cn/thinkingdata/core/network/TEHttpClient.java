// Stand-in for the core library of the SDK's maker (not part of this project).
// A small HTTP client over HttpURLConnection: blocking execute(), or enqueue() on a background thread.
package cn.thinkingdata.core.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TEHttpClient {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "core-http");
        t.setDaemon(true);
        return t;
    });

    private final int connectTimeout;
    private final int readTimeout;

    private TEHttpClient(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    public Call newCall(Request request) {
        return new Call(this, request);
    }

    public static final class Builder {
        private int connectTimeout = 15000;
        private int readTimeout = 15000;

        /** Milliseconds. */
        public Builder connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        /** Milliseconds. */
        public Builder readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        public TEHttpClient build() {
            return new TEHttpClient(this);
        }
    }

    public static final class Call {
        private final TEHttpClient client;
        private final Request request;

        Call(TEHttpClient client, Request request) {
            this.client = client;
            this.request = request;
        }

        /**
         * Runs the request on this thread. Any answer, 2xx or not, gives a response with its
         * status code; IOException when no answer came.
         */
        public TDNetResponse execute() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
            try {
                conn.setConnectTimeout(client.connectTimeout);
                conn.setReadTimeout(client.readTimeout);
                conn.setUseCaches(false);
                conn.setRequestMethod(request.method);
                for (Map.Entry<String, String> h : request.headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
                if (request.body != null) {
                    byte[] bytes = request.body.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                TDNetResponse response = new TDNetResponse();
                response.statusCode = conn.getResponseCode();
                response.msg = conn.getResponseMessage();
                Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                    if (h.getKey() != null) {
                        headers.put(h.getKey(), h.getValue());
                    }
                }
                response.responseHeaders = headers;
                InputStream in = response.statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
                response.responseData = readAll(in);
                return response;
            } finally {
                conn.disconnect();
            }
        }

        /** Runs the request on a background thread and reports to the callback there. */
        public void enqueue(final TEHttpCallback callback) {
            EXECUTOR.execute(() -> {
                TDNetResponse response;
                try {
                    response = execute();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(-1, String.valueOf(e.getMessage()));
                    }
                    return;
                }
                if (callback == null) {
                    return;
                }
                if (response.statusCode >= 200 && response.statusCode < 300) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(response.statusCode, response.msg);
                }
            });
        }

        private static String readAll(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            try (InputStream stream = in) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
