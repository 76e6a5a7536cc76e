package com.cyroza.engine.conf;

import static org.junit.Assert.assertTrue;

import com.cyroza.engine.SdkHost;
import com.cyroza.engine.core.ModuleRegistry;
import com.cyroza.engine.scan.ScanControlManager;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.server.LogServer;

import com.cyroza.engine.http.client.HttpClientImpl;
import com.cyroza.engine.http.config.HttpRequestConfig;
import com.cyroza.engine.http.request.HttpRequest;
import com.cyroza.engine.http.request.MultipartBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * A plain Application replaces the app's own, so no app start-up runs here; SdkHost sets the SDK
 * up instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogReportTest {

    @Test
    public void aScansRecordReachesTheLogServerAsAnUpload() throws Exception {
        File received = new File(RuntimeEnvironment.getApplication().getCacheDir(), "received");
        // The port must match the URL the second request posts to. stop() sits in finally so the
        // port is freed even when an assertion fails.
        LogServer server = new LogServer(8766, received);
        try {
            SdkHost.initBehindTheCheck();
            File file = SdkHost.write(RuntimeEnvironment.getApplication().getFilesDir(), "infected.txt", SdkHost.MALICIOUS);
            ScanInput input = new ScanInput();
            input.setFilePath(file.getPath());
            ((ScanControlManager) ModuleRegistry.getModule("av")).scanFile(input);
            Thread.sleep(500);
            // what a finished scan does
            LogManager.flushPending();
            String uploaded = "";
            // The upload arrives on another thread, so this polls up to 100 times at 50 ms, about
            // 5 s. Only the first received file is read.
            for (int i = 0; i < 100 && !uploaded.contains("Trojan/Android.AVLTest.a"); i++) {
                Thread.sleep(50);
                File[] files = received.listFiles();
                if (files != null && files.length > 0) {
                    uploaded = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
                }
            }
            assertTrue(uploaded, uploaded.contains("Trojan/Android.AVLTest.a"));

            // two fields in one request: the closing delimiter comes once, after the last
            java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>();
            fields.put("a", new MultipartBody(java.util.Collections.emptyList(), "one".getBytes("UTF-8"), "log"));
            fields.put("b", new MultipartBody(java.util.Collections.emptyList(), "two".getBytes("UTF-8"), "log"));
            HttpRequest request = new HttpRequest("http://127.0.0.1:8766/log");
            request.setParams(fields);
            new HttpClientImpl(new HttpRequestConfig()).execute(request).getStatusCode();
            String body = "";
            // Each upload in the folder is read, and the last one holding "two" is kept, since the
            // first upload from the scan is still there.
            for (File upload : received.listFiles()) {
                String text = new String(Files.readAllBytes(upload.toPath()), "UTF-8");
                body = text.contains("two") ? text : body;
            }
            // This passes only when the closing delimiter comes after the second field's content.
            assertTrue(body, body.indexOf("--******--") > body.indexOf("two"));
        } finally {
            server.stop();
        }
    }
}
