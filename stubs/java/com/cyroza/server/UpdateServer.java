/*
 * Stand-in for the maker's update server, which can't be had. It serves, over HTTP on this machine,
 * the engine and virus-library .conf files (Java properties) and the package files of a folder:
 *   <folder>/engine.properties   version=<engine version, "... (Build N)">, file=<package>
 *   <folder>/siglib.properties   version=<library version>, file=<package>, file_type=<type>
 *                                (file_md5=<md5> stands for a package that arrives damaged)
 *   <folder>/<package files>     zips of conf/ and sig/ files that the engine installs
 * and answers for the version asked: is_new=1 when it is the newest, else is_new=0 with the newest
 * version, its URL, size and MD5. Start: java -cp target/classes com.cyroza.server.UpdateServer <port> <folder>
 */
package com.cyroza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

public final class UpdateServer {
    private final HttpServer server;
    private final File folder;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
            body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
        } else if (path.endsWith(".conf") && (path.contains("/engine/") || path.contains("/siglib/"))) {
            boolean engine = path.contains("/engine/");
            String asked = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
            body = conf(engine ? "engine" : "siglib", asked, engine).getBytes("UTF-8");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // the engine is asked for by its build number, the library by its version
    private String conf(String name, String asked, boolean engine) throws IOException {
        Properties newest = new Properties();
        FileInputStream in = new FileInputStream(new File(folder, name + ".properties"));
        newest.load(in);
        in.close();
        String version = newest.getProperty("version");
        String newestKey = engine ? version.substring(version.indexOf("Build") + 6, version.indexOf(')')) : version;
        StringBuilder sb = new StringBuilder();
        if (newestKey.equals(asked)) {
            sb.append("is_new=1\nversion=").append(version).append('\n');
        } else {
            File file = new File(folder, newest.getProperty("file"));
            sb.append("is_new=0\nversion=").append(version)
                    .append("\nreal_update_url=http://127.0.0.1:").append(getPort()).append("/files/").append(file.getName())
                    .append("\nfile_size=").append(file.length())
                    .append("\nfile_md5=").append(newest.getProperty("file_md5", md5(file))).append('\n');
            if (newest.getProperty("file_type") != null) {
                sb.append("file_type=").append(newest.getProperty("file_type")).append('\n');
            }
        }
        return sb.toString();
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("update server on 127.0.0.1:" + server.getPort() + " serving " + args[1]);
    }
}
