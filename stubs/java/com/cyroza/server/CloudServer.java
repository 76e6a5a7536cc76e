/*
 * Stand-in for the maker's cloud scan server, which can't be had: over HTTP on this machine it answers the SDK's
 * JSON query (search_info, each APK's mf_md5) with the name that a list gives each mf_md5, "" (white) for one
 * the list doesn't name, in data.result.cert_hash.
 * Start: java -cp target/classes com.cyroza.server.CloudServer <port> <list: lines "mf_md5 name">
 */
package com.cyroza.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudServer {
    private final HttpServer server;

    public CloudServer(int port, final Map<String, String> names) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            Matcher hashes = Pattern.compile("\"mf_md5\":\"(\\w+)\"").matcher(in.hasNext() ? in.next() : "");
            StringBuilder certHash = new StringBuilder();
            while (hashes.find()) {
                String name = names.get(hashes.group(1).toLowerCase(Locale.US));
                certHash.append(certHash.length() == 0 ? "" : ",").append('"').append(hashes.group(1))
                        .append("\":\"").append(name == null ? "" : name).append('"');
            }
            byte[] body = ("{\"errCode\":10000,\"errInfo\":\"\",\"data\":{\"result\":{\"cert_hash\":{"
                    + certHash + "}}}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split(" ", 2);
            if (fields.length == 2) {
                names.put(fields[0].toLowerCase(Locale.US), fields[1]);
            }
        }
        new CloudServer(Integer.parseInt(args[0]), names);
        System.out.println("cloud server on 127.0.0.1:" + args[0] + " naming " + names.size() + " hashes");
    }
}
