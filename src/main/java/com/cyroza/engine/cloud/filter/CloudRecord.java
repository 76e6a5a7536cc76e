/*
 * Captures the outcome of one cloud request when constructed and renders it as one
 * semicolon-separated line starting with "#C;". The fields are network generation, API version,
 * item count, duration in ms, error code, error info and start time in hexadecimal seconds. The
 * network generation is read at construction, not at format time.
 */
package com.cyroza.engine.cloud.filter;

import android.content.Context;

import com.cyroza.engine.conf.record.BaseRecord;
import com.cyroza.engine.util.NetworkUtils;
import com.cyroza.engine.util.StringUtils;

public final class CloudRecord extends BaseRecord {
    private final int networkType;
    private final String apiVersion;
    private final int itemCount;
    private final String durationMs;
    private final String errorCode;
    private final String errorInfo;
    private final String startTimeHex;

    public CloudRecord(Context context, String apiVersion, int itemCount, long durationMs, int errorCode, String errorInfo, long startTime) {
        this.networkType = NetworkUtils.getNetworkGeneration(context);
        this.apiVersion = apiVersion;
        this.itemCount = itemCount;
        this.durationMs = Long.toString(durationMs);

        // -1 leaves the error code field empty. Every other code is written in decimal.
        if (errorCode == -1) {
            this.errorCode = "";
        } else {
            this.errorCode = Integer.toString(errorCode);
        }

        this.errorInfo = errorInfo;
        // Milliseconds are cut to whole seconds and written in hex, e.g. a start of 255999 ms
        // becomes "ff".
        this.startTimeHex = Long.toHexString(startTime / 1000);
    }

    @Override
    public final String format() {
        StringBuilder sb = new StringBuilder();
        sb.append("#C;").append(networkType);
        sb.append(';').append(apiVersion);
        sb.append(';').append(itemCount);
        sb.append(';').append(durationMs);
        sb.append(';').append(errorCode);
        // A null error info is written as empty, while a null apiVersion is appended by
        // StringBuilder as the text "null".
        sb.append(';').append(StringUtils.emptyIfNull(errorInfo));
        sb.append(';').append(startTimeHex);


        return sb.toString();
    }
}
