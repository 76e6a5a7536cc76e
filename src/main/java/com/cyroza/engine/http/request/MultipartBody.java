/*
 * Writes one multipart/form-data part to a stream. It starts with a header naming the field and a
 * filename, then writes the optional record bytes followed by each file's full contents, and ends
 * with CRLF.
 */
package com.cyroza.engine.http.request;

import com.cyroza.engine.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

// multipart 的一个字段: 先写 record (若有), 再依次写各文件的内容
public final class MultipartBody {
    private final List<File> files;
    private final byte[] record;
    private final String format;

    public MultipartBody(List files, byte[] record, String format) {
        this.files = files;
        this.record = record;
        this.format = format;
    }

    public void writeTo(String name, String boundary, OutputStream out) throws IOException {
        // The filename is the field name plus format; for example name "log" and format "zip" give
        // filename "log.zip".
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + "."
                + format + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        if (record != null) {
            out.write(record);
        }
        for (File file : files) {
            // Each file is read whole into memory before being written.
            out.write(IoUtils.readBytes(file));
        }
        out.write("\r\n".getBytes("UTF-8"));
    }
}
