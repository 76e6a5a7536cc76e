/*
 * Stand-in for the maker's log server, which can't be had: over HTTP on this machine it stores the body
 * of each upload (the SDK's multipart log files) as a file in a folder, and answers 200.
 * Start: java -cp target/classes com.cyroza.server.LogServer <port> <folder>
 */
package com.cyroza.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogServer {
    private final HttpServer server;

    public LogServer(int port, final File folder) throws IOException {
        folder.mkdirs();
        final AtomicInteger count = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            Files.copy(in, new File(folder, "upload-" + count.incrementAndGet() + ".log").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            in.close();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LogServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("log server on 127.0.0.1:" + args[0] + " storing into " + args[1]);
    }
}
