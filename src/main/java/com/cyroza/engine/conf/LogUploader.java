/*
 * Uploads log files as one multipart POST and deletes them once the server answers 200. uploadFile
 * and uploadFiles each create a fresh client with 5 s connect and read timeouts. buildRequest
 * packs the files, plus an optional encoded report-version record from LogStorage, into a
 * MultipartBody under the 'avlLogFile' parameter. A non-200 reply raises ErrorDetailException,
 * whose detail is the code built from '3' and '0300', and the files are left in place.
 */
package com.cyroza.engine.conf;

import android.text.TextUtils;

import com.cyroza.engine.errors.ErrorDetailException;
import com.cyroza.engine.conf.record.ErrorCodeUtils;
import com.cyroza.engine.conf.recorder.LogRecorder;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.http.client.HttpClientFactory;
import com.cyroza.engine.http.client.HttpClientImpl;
import com.cyroza.engine.http.config.HttpRequestConfig;
import com.cyroza.engine.http.request.MultipartBody;
import com.cyroza.engine.http.request.HttpRequest;
import com.cyroza.engine.http.response.HttpResponse;
import com.cyroza.engine.http.util.HttpConnectionUtil;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LogUploader {
    private static HttpClientFactory createExecutor() {
        HttpRequestConfig config = new HttpRequestConfig();
        config.setInt("CONNECT_TIMEOUT", 5000);
        config.setInt("READ_TIMEOUT", 5000);
        return new HttpClientImpl(config);
    }

    /**
     * Every throwable, including IOException from execute and the ErrorDetailException thrown
     * below, passes unchanged through rethrow. That is how the checked exceptions declared by
     * uploadFile and uploadFiles reach callers.
     */
    private static void upload(HttpClientFactory executor, String baseUrl, List fileList, LogStorage config, EngineConfig sdkModule) {
        try {
            HttpResponse response = buildRequest(executor, baseUrl, fileList, config, sdkModule);
            int responseCode;
            String content;
            try {
                responseCode = response.getStatusCode();
                // The status and body are read before finally closes the response; the body is
                // used only in the error message.
                content = IoUtils.readToString(response.getBody().getStream(), "UTF-8");
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            if (responseCode != 200) {
                String uploadError = ErrorCodeUtils.buildErrorCode("3", "0300");
                ErrorDetailException e = new ErrorDetailException("response code is " + responseCode + content);
                e.setDetail(uploadError);
                throw e;
            }
            // Deletion happens only after a 200, and files that no longer exist are skipped.
            for (File file : (List<File>) fileList) {
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    static void uploadFile(String baseUrl, File file, LogStorage config, EngineConfig sdkModule) throws java.io.IOException, ErrorDetailException {
        List arrayList = new ArrayList();
        arrayList.add(file);
        upload(createExecutor(), baseUrl, arrayList, config, sdkModule);
    }

    static void uploadFiles(String baseUrl, List fileList, LogStorage config, EngineConfig sdkModule) throws java.io.IOException, ErrorDetailException {
        upload(createExecutor(), baseUrl, fileList, config, sdkModule);
    }

    /**
     * If building the multipart body fails, the error is logged and the request still goes out
     * with a null 'avlLogFile' value.
     */
    private static HttpResponse buildRequest(HttpClientFactory executor, String baseUrl, List fileList, LogStorage config, EngineConfig sdkModule) throws java.io.IOException {

        MultipartBody entity;
        try {
            String time = config.getReportVersion();
            LogRecorder provider = config.getRecorder();
            byte[] record = null;
            // The record is the report version plus a newline, encoded and then serialized by the
            // storage's recorder. Without a version, the body carries the files only.
            if (!TextUtils.isEmpty(time)) {
                record = provider.serialize(provider.encode(time + '\n'));
            }
            entity = new MultipartBody(fileList, record, provider.getFormat());
        } catch (Exception e) {
            Logger.error("doUpload meets exception", e);
            entity = null;
        }
        HttpRequest request = new HttpRequest(baseUrl);
        Map headers = new HashMap();
        boolean shouldClose = false;
        if (sdkModule != null) {
            // This uses flag 8 of 'sdk.http.connection', whereas the config fetch in ConfigUpdater
            // uses flag 1.
            shouldClose = HttpConnectionUtil.hasFlag(sdkModule.getConfig().getValue("sdk.http.connection"), 8);
        }
        headers.put("Connection", shouldClose ? "Close" : "Keep-Alive");
        headers.put("Charset", "UTF-8");
        headers.put("X-Log-Version", "1.1");
        headers.put("Content-Type", "multipart/form-data;boundary=******");
        request.setHeaders(headers);
        Map params = new HashMap();
        params.put("avlLogFile", entity);
        request.setParams(params);
        return executor.execute(request);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write 'throw rethrow(th)'.
        throw (T) thrown;
    }
}
