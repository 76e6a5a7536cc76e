/*
 * Implements a ResultFilter for cloud lookups. The constructor derives an app id and builds one
 * CloudRequest from the engine and scan configuration. filter calls CloudClient.scan with retries
 * and turns a run with no usable result into one TIMEOUT or FAILURE result per input. reset sets a
 * cancel flag that filter checks only between attempts, never during a request or a sleep.
 */
package com.cyroza.engine.cloud.filter;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.scan.ScanVerdict;
import com.cyroza.engine.scan.config.ScanConfig;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.crypto.Md5Helper;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CloudScanner implements ResultFilter {
    private final Context context;
    private final CloudRequest request;
    private final int maxRetries;
    private final long retryDelayMs;
    private final int categoryMask;
    /**
     * Volatile, so a reset from another thread is seen by a running filter loop. Nothing in this
     * class sets it back to false, so after reset each filter call returns failure results without
     * contacting the server.
     */
    private volatile boolean cancelled;

    public CloudScanner(final EngineConfig config, final ScanConfig cfg) {
        this.context = config.getContext();
        final String appKey = config.getDisplayName();
        final String packageName = config.getContext().getPackageName();
        String appId;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(packageName)) {
            appId = "error";
        } else {
            // The app id is the lowercased MD5 text of the uppercased package name followed by the
            // uppercased display name. "error" is used when either part or the hash is empty.
            appId = Md5Helper.md5Text(packageName.toUpperCase(Locale.US).concat(appKey.toUpperCase(Locale.US))).toLowerCase(Locale.US);
            if (TextUtils.isEmpty(appId)) {
                appId = "error";
            }
        }

        // build() throws IllegalArgumentException when the scan config gives no url or credential,
        // or a timeout below 50 other than 0, so construction fails in those cases.
        this.request = new CloudRequestBuilder()
                .setUrl(cfg.getRequestUrl())
                .setApiVersion("2.0")
                .setSecretKey(cfg.getRequestCredential())
                .setAppId(appId)
                .setTimeout(cfg.getRequestTimeout())
                .setCloseConnection(cfg.isHttpFlagSet())
                .setHashFilter(cfg.getEnhance().getAppType())
                .setSendOptions(cfg.getKeyOpt())
                .build();
        this.maxRetries = cfg.getRetryCount();
        this.retryDelayMs = cfg.getRetryDelay();
        this.categoryMask = cfg.getCategory();
    }

    @Override
    public final List filter(List requestList) {
        List filteredList = null;

        if (requestList == null || requestList.isEmpty()) {
            return Collections.emptyList();
        }

        int attemptCount = 1;
        boolean socketTimeout = false;
        while (true) {
            // Makes at most maxRetries attempts in total, so a value of 0 or less makes no attempt
            // and goes straight to the fallback results.
            if (attemptCount <= this.maxRetries && !this.cancelled) {
                try {
                    filteredList = CloudClient.scan(this.context, this.request, requestList, this.categoryMask);
                    break;
                } catch (CloudScanException exc) {

                    Logger.info("CloudScan", "exception occur when cloud scan with %s try, try scan after %s ms",
                            Integer.valueOf(attemptCount), Long.valueOf(this.retryDelayMs));
                    Logger.warn("CloudScan", exc.getMessage());
                    Logger.info("CloudScan", "", exc);

                    // The delay is slept after every failure, including the last one, and an
                    // interrupt only cuts that sleep short.
                    long delayMs = this.retryDelayMs;
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ignored) {

                    }
                    ++attemptCount;

                    // Sticky: one attempt ending in a socket timeout makes every fallback result
                    // TIMEOUT, even if later attempts failed for other reasons.
                    if (exc.getCause() instanceof SocketTimeoutException) {
                        socketTimeout = true;
                    }
                }
            } else {
                break;
            }
        }
        if (filteredList != null && !filteredList.isEmpty()) {
            // attemptCount rises only on failure. Success on the third try leaves it at 3, so a
            // duration of 750 becomes 2250.
            if (attemptCount == 1) {
                return filteredList;
            }
            for (ScanResult scanResult : (List<ScanResult>) filteredList) {
                long duration = scanResult.getDuration();
                scanResult.setDuration(attemptCount * duration);
            }
            return filteredList;
        }

        if (requestList.isEmpty()) {
            return filteredList;

        } else {
            // Reached when every attempt failed or none ran. Each input gets a result without a
            // virus name: TIMEOUT with risk level 7 after any socket timeout, otherwise FAILURE
            // with risk level 3.
            filteredList = new ArrayList();
            Iterator iterator = requestList.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                ScanResult scanResult = new ScanResult((ScanInput) iterator.next());
                scanResult.setVirusName(null);
                if (socketTimeout) {
                    Logger.debug("set Timeout");
                    scanResult.setVerdict(ScanVerdict.TIMEOUT);

                    scanResult.setRiskLevel(7);
                } else {
                    scanResult.setVerdict(ScanVerdict.FAILURE);
                    scanResult.setRiskLevel(3);
                }

                filteredList.add(scanResult);
            }
        }


        return filteredList;
    }

    @Override
    public final void reset() {
        cancelled = true;
    }
}
