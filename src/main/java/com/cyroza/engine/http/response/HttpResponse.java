/*
 * Wraps an HttpURLConnection and reads the status code once, in the constructor. Calling
 * getResponseCode sends the request, so the constructor itself may throw IOException.
 */
package com.cyroza.engine.http.response;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class HttpResponse {
    private final HttpURLConnection connection;
    private final int statusCode;

    public HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.statusCode = connection.getResponseCode();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpResponseBody getBody() throws IOException {
        // A status below 400 reads the normal stream; otherwise it reads the error stream, which
        // is null when the server sent no error body.
        return new HttpResponseBody(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream(),
                connection.getContentEncoding(), connection.getContentType());
    }

    public void close() {
        connection.disconnect();
    }
}
