// Stand-in for the remote servers (WeChat Work API, SMS platforms, public-account gateway): one HTTP server on 127.0.0.1.
package loopback;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Started on a free loopback port by the tests and the example. Each API answers from the request
 * and keeps what it received, for the caller to read.
 */
public class LoopbackServer {

    public final WeixinqyApi weixinqy = new WeixinqyApi();

    public final SmsApi sms = new SmsApi();

    public final GatewayApi gateway = new GatewayApi();

    private final HttpServer server;

    public LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        weixinqy.register(this);
        sms.register(this);
        gateway.register(this);
        server.start();
    }

    /** The full URL of a path on this server, e.g. url("/sms"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers every request under the path with the handler's JSON. */
    void route(String path, Function<Request, JSONObject> handler) {
        server.createContext(path, exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    parse(query), exchange.getRequestHeaders(), body);
            byte[] answer;
            synchronized (this) {
                answer = handler.apply(request).toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    /** Parses "a=1&b=2" url-encoded text. */
    static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** One received request. */
    static class Request {

        final String method;

        final String path;

        final Map<String, String> query;

        final Headers headers;

        final String body;

        Request(String method, String path, Map<String, String> query, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        JSONObject json() {
            JSONObject json = JSONObject.parseObject(body);
            return json == null ? new JSONObject() : json;
        }

        Map<String, String> form() {
            return parse(body);
        }
    }
}
