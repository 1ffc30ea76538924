// Stand-in for the platform's HTTP client: real HTTP through HttpURLConnection.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {

    private static final int TIMEOUT = 10000;

    public static String get(String url) throws IOException {
        return send("GET", url, null, null, null, TIMEOUT, TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        return postjson(url, headers, json, TIMEOUT, TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout,
            int readTimeout) throws IOException {
        return send("POST", url, headers, null, json, connectTimeout, readTimeout);
    }

    /** Sends the form url-encoded. */
    public static String post(String url, Map<String, String> headers, Map<String, Object> form, int connectTimeout,
            int readTimeout) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name())).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8.name()));
        }
        return send("POST", url, headers, "application/x-www-form-urlencoded;charset=UTF-8", body.toString(),
                connectTimeout, readTimeout);
    }

    /**
     * Returns the response body; a status that is not 2xx throws IOException. Characters outside
     * ASCII in the URL are sent percent-encoded as UTF-8.
     */
    private static String send(String method, String url, Map<String, String> headers, String contentType,
            String body, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(URI.create(url).toASCIIString()).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        try {
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
