/*
 * Holds a response body stream with its Content-Encoding and Content-Type values; each is wrapped
 * in a Header that turns a missing value into "", so callers can compare without null checks.
 */
package com.cyroza.engine.http.response;

import java.io.InputStream;

public final class HttpResponseBody {
    private final InputStream stream;
    private final Header contentEncoding;
    private final Header contentType;

    /**
     * This constructor is package-private and is only called from HttpResponse.getBody. The stream
     * may be null when the error stream has no data.
     */
    HttpResponseBody(InputStream stream, String contentEncoding, String contentType) {
        this.stream = stream;
        this.contentEncoding = new Header(contentEncoding);
        this.contentType = new Header(contentType);
    }

    public InputStream getStream() {
        return stream;
    }

    public Header getContentEncoding() {
        return contentEncoding;
    }

    public Header getContentType() {
        return contentType;
    }

    // 响应头的值, 没有该头时为 ""
    public static final class Header {
        private final String value;

        Header(String value) {
            this.value = value == null ? "" : value;
        }

        public String getValue() {
            return value;
        }
    }
}
