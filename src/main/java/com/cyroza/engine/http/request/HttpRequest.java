/*
 * Carries a fixed URL plus optional raw header and parameter maps; both maps are null until set
 * and are stored by reference.
 */
package com.cyroza.engine.http.request;

import java.util.Map;

// 没有参数时为 GET, 有参数时以 multipart 形式 POST
public class HttpRequest {
    private final String url;
    private Map headers;
    private Map params;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map getHeaders() {
        return headers;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}
