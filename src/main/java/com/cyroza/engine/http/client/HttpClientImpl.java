/*
 * Sends one HttpRequest over HttpURLConnection. Options come from a shared HttpRequestConfig map
 * (timeouts, redirect following and a Connection header), followed by the request's own headers. A
 * request with a params map becomes a POST whose body is written as multipart parts, one per
 * MultipartBody value, and closed by a final boundary line. The returned HttpResponse wraps the
 * connection for reading the reply.
 */
package com.cyroza.engine.http.client;

import com.cyroza.engine.http.config.HttpRequestConfig;
import com.cyroza.engine.http.request.HttpRequest;
import com.cyroza.engine.http.request.MultipartBody;
import com.cyroza.engine.http.response.HttpResponse;
import com.cyroza.engine.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

// HttpURLConnection 上的客户端
public final class HttpClientImpl implements HttpClientFactory {
    private final HttpRequestConfig config;

    public HttpClientImpl(HttpRequestConfig config) {
        this.config = config;
    }

    /**
     * Only Number values count; a missing key or a value of another type, such as the string
     * "5000", gives defaultValue.
     */
    private int intOption(String key, int defaultValue) {
        Object value = config.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(intOption("CONNECT_TIMEOUT", 10000));
        connection.setReadTimeout(intOption("READ_TIMEOUT", 10000));
        // Redirects are followed unless the config holds exactly Boolean.FALSE; null or any other
        // value keeps them on.
        connection.setInstanceFollowRedirects(!Boolean.FALSE.equals(config.get("INSTANCE_FOLLOW_REDIRECTS")));
        if (config.get("Connection") != null) {
            connection.setRequestProperty("Connection", String.valueOf(config.get("Connection")));
        }
        if (request.getHeaders() != null) {
            for (Object entry : request.getHeaders().entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        // Any non-null params switches to POST, even an empty map, which then writes only the
        // closing boundary.
        if (request.getParams() != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                for (Object entry : request.getParams().entrySet()) {
                    Map.Entry param = (Map.Entry) entry;
                    // Params whose value is not a MultipartBody are skipped and never sent.
                    if (param.getValue() instanceof MultipartBody) {
                        ((MultipartBody) param.getValue()).writeTo(String.valueOf(param.getKey()), "******", out);
                    }
                }
                // The closing delimiter uses the same boundary string passed to each part.
                out.write("--******--\r\n".getBytes("UTF-8"));
            } finally {
                IoUtils.closeQuietly(out);
            }
        }
        return new HttpResponse(connection);
    }
}
