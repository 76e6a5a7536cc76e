/*
 * Downloads a URL into a file through an HttpClientFactory, streaming it in 8 KB chunks and
 * reporting progress; the method returns true only when the whole body was written. A status other
 * than 200, an IOException or a set cancel flag all return false. The stream, the file and the
 * connection are closed on every path.
 */
package com.cyroza.engine.http;

import com.cyroza.engine.http.client.HttpClientFactory;
import com.cyroza.engine.http.request.HttpRequest;
import com.cyroza.engine.http.response.HttpResponse;
import com.cyroza.engine.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

// 下载到文件, 报告进度, cancel 置位时中止
public final class HttpClient {
    private final HttpClientFactory factory;

    HttpClient(HttpClientFactory factory) {
        this.factory = factory;
    }

    /**
     * In this class onStart always receives -1, meaning the total is unknown. onProgress gets the
     * running byte count and the size of the last chunk, for example (16384, 8192) after two full
     * reads.
     */
    public interface DownloadProgressListener {
        void onStart(long total);

        void onProgress(long current, long delta);
    }

    public boolean download(String url, File file, DownloadProgressListener listener, AtomicBoolean cancel) {
        HttpResponse response = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            response = factory.execute(new HttpRequest(url));
            // Only an exact 200 counts as success, so redirects and 206 partial responses fail.
            if (response.getStatusCode() != 200) {
                return false;
            }
            in = response.getBody().getStream();
            out = new FileOutputStream(file);
            listener.onStart(-1);
            byte[] buffer = new byte[8192];
            long current = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                // The flag is checked before each chunk is written, so a cancel takes effect
                // within one read. The partial file is left on disk.
                if (cancel.get()) {
                    return false;
                }
                out.write(buffer, 0, n);
                current += n;
                listener.onProgress(current, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            if (response != null) {
                response.close();
            }
        }
    }
}
