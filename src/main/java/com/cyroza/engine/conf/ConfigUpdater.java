/*
 * Fetches remote SDK configuration over HTTP on the shared log-send executor and applies it.
 * start() checks for a context, the update period, network availability and the global enabled
 * flag, then queues a ConfigUpdateRunnable. That runnable calls post(), which rechecks the period,
 * opens a POST connection, writes the JSON params, reads and optionally decrypts the reply, and
 * parses it. The update time is saved after success and also after an IOException or
 * JSONException, so a failed attempt waits out the full period too.
 */
package com.cyroza.engine.conf;

import android.text.TextUtils;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.http.util.HttpConnectionUtil;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.NetworkUtils;
import com.cyroza.engine.crypto.KeyWithIv;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigUpdater {
    final EngineConfig sdkModule;
    private final Executor executor;
    /**
     * Global switch that start() reads; it starts true and is shared by all instances.
     */
    private static volatile AtomicBoolean enabled;

    static {
        enabled = new AtomicBoolean(true);
    }

    /**
     * Keeps the module's base module, not the one passed in, for config, prefs and context
     * lookups.
     */
    private ConfigUpdater(EngineConfig module) {
        this.sdkModule = module.getBaseModule();
        this.executor = LogSender.getSendExecutor();
    }

    /**
     * Returns null while LogSender has no send executor, so callers must check the result before
     * calling start().
     */
    public static ConfigUpdater create(EngineConfig module) {
        if (LogSender.getSendExecutor() == null) {
            return null;
        }
        return new ConfigUpdater(module);
    }

    /**
     * The params are built once and reused after the read, so the decryption key comes from
     * exactly what was sent, including its timestamp. A non-200 code returns null without reading
     * the body.
     */
    private ConfigResponse sendAndParse(HttpURLConnection connection) throws IOException, JSONException {

        JSONObject params = ConfigResponse.buildPostParams(this.sdkModule);
        String values = null;
        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.writeBytes(params.toString());
            dataOutputStream.flush();
        } finally {
            IoUtils.closeQuietly(dataOutputStream);
        }
        int code = connection.getResponseCode();
        if (code != 200) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder vs = new StringBuilder();
            while (true) {
                // Lines are concatenated with no separators, because readLine drops them.
                String line = reader.readLine();
                if (line != null) {
                    vs.append(line);
                } else {
                    values = vs.toString();
                    break;
                }
            }
        } finally {
            IoUtils.closeQuietly(reader);
        }
        if (ConfigResponse.isJsonContent(params)) {
            KeyWithIv keyWithIv = ConfigResponse.parseSecretKey(params);
            if (keyWithIv != null) {
                values = ConfigResponse.decrypt(values, keyWithIv);
            }
        }
        return ConfigResponse.parseResponse(this.sdkModule, values);
    }

    /**
     * The period is checked again here because time may pass between start() and the executor
     * running the task. A RuntimeException escapes without saving the update time.
     */
    final ConfigResponse post() {
        ConfigResponse config = null;
        if (ConfigResponse.shouldUpdate(this.sdkModule)) {
            try {
                config = connectAndPost();
            } catch (IOException e) {
                Logger.error("doPost meets IO exception", e);
            } catch (JSONException e2) {
                Logger.error("doPost meets bad json", e2);
            }
            ConfigResponse.saveUpdateTime(this.sdkModule);
        }
        return config;
    }

    /**
     * The Connection header is 'Close' when HttpConnectionUtil.hasFlag reports flag 1 on
     * 'sdk.http.connection', and 'Keep-Alive' otherwise. Connect and read each time out after 5 s.
     */
    private ConfigResponse connectAndPost() throws IOException, JSONException {

        HttpURLConnection connection = null;
        try {
            String url = ConfigResponse.getUpdateUrl(this.sdkModule);
            HttpURLConnection newConnection = (HttpURLConnection) new URL(url).openConnection();
            newConnection.setRequestMethod("POST");
            boolean connFlag = false;
            if (sdkModule != null) {
                connFlag = HttpConnectionUtil.hasFlag(sdkModule.getConfig().getValue("sdk.http.connection"), 1);
            }
            newConnection.setRequestProperty("Connection", connFlag ? "Close" : "Keep-Alive");
            newConnection.setRequestProperty("Content-Type", "application/json");
            newConnection.setConnectTimeout(5000);
            newConnection.setReadTimeout(5000);
            newConnection.setDoInput(true);
            newConnection.setDoOutput(true);
            // Only a fully set up connection is closed afterwards.
            connection = newConnection;
            return sendAndParse(connection);
        } finally {
            if (connection != null) {
                try {
                    // An IOException while closing is swallowed, so the method's result or its
                    // original exception is what reaches the caller.
                    connection.getInputStream().close();
                } catch (IOException e) {
                }
                connection.disconnect();
            }
        }
    }

    /**
     * All four conditions must hold; otherwise nothing is queued and no attempt time is recorded.
     */
    public final void start() {
        if (this.sdkModule.getContext() != null && ConfigResponse.shouldUpdate(this.sdkModule)
                && NetworkUtils.isNetworkAvailable(this.sdkModule.getContext()) && enabled.get()) {
            this.executor.execute(new ConfigUpdateRunnable(this));
        }
    }
}
