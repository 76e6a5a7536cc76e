/*
 * Subclasses HttpRequest and adds nothing beyond the URL constructor.
 */
package com.cyroza.engine.http.request;

public final class HttpGetRequest extends HttpRequest {

    public HttpGetRequest(String url) {
        super(url);
    }
}
