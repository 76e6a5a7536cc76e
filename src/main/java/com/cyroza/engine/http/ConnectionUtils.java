/*
 * Resolves a URL's host on a shared cached thread pool and caps the wait, turning a slow or failed
 * lookup into UnknownHostException.
 */
package com.cyroza.engine.http;

import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ConnectionUtils {
    private static final ExecutorService RESOLVER = Executors.newCachedThreadPool();

    // 在 timeoutMs 内预先解析主机名, 解析不了时抛出异常, 不必等连接超时
    public static void applyTimeout(final URL url, int timeoutMs) throws java.io.IOException {
        // The lookup runs on a pool thread because InetAddress.getByName takes no timeout of its
        // own; the caller only waits on the Future.
        Future<InetAddress> future = RESOLVER.submit(() -> InetAddress.getByName(url.getHost()));
        try {
            // A timeout, an interruption and a resolution error (wrapped in ExecutionException)
            // are all reported the same way. The resolved address itself is discarded.
            future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            future.cancel(true);
            throw new java.net.UnknownHostException(url.getHost());
        }
    }
}
