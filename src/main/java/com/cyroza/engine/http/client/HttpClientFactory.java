/*
 * Turns an HttpRequest into an HttpResponse in a single operation, failing with IOException.
 */
package com.cyroza.engine.http.client;

import com.cyroza.engine.http.request.HttpRequest;
import com.cyroza.engine.http.response.HttpResponse;

import java.io.IOException;

public interface HttpClientFactory {
    HttpResponse execute(HttpRequest request) throws IOException;
}
