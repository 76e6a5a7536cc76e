/*
 * Stream helpers: readBytes drains a stream into memory. The File overload and writeBytes open
 * their own streams and close them in finally through closeQuietly. Streams passed in by the
 * caller are left open.
 */
package com.cyroza.engine.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IoUtils {

    /**
     * Accepts null and swallows close failures, so it can run in a finally block without hiding
     * the exception that is already in flight.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads to end of stream into a growing buffer, so the whole content must fit in memory.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return readBytes(in);
        } finally {
            closeQuietly(in);
        }
    }

    public static String readToString(InputStream in, String charset) throws IOException {
        return new String(readBytes(in), charset);
    }

    /**
     * With append true the data goes after the existing content; with false the file is truncated
     * first.
     */
    public static void writeBytes(byte[] data, File file, boolean append) throws IOException {
        FileOutputStream out = new FileOutputStream(file, append);
        try {
            out.write(data);
        } finally {
            closeQuietly(out);
        }
    }
}
