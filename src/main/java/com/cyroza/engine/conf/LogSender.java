/*
 * Runs upload cycles on a static single-thread executor. scheduleSend checks the context, a
 * configured sdk.logUrl and the network, then queues a SendTask that calls runSend. runSend lists
 * all log files, keeps those the SendPolicy allows, and uploads them in batches under the matching
 * LockRegistry locks. When no batch succeeded, it writes and tries to send a heartbeat file
 * instead. Outcomes are collected in a SendRecord handed to the listener, and the policy's
 * last-send time and sent-byte callbacks are updated along the way.
 */
package com.cyroza.engine.conf;

import com.cyroza.engine.errors.ErrorDetailException;
import com.cyroza.engine.conf.record.ErrorCodeUtils;
import com.cyroza.engine.conf.record.ErrorRecord;
import com.cyroza.engine.conf.record.SendRecord;
import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.NetworkUtils;
import com.cyroza.engine.pool.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;

/**
 * 日志发送器：收集待发送的日志/心跳文件、按策略过滤、分批上传、更新发送时间。
 * 发送任务在独立线程池中执行，单线程顺序发送。
 */
public final class LogSender {
    final EngineConfig sdkContext;
    final String logUrl;
    final LogStorage storage;
    final SendPolicy policy;
    /**
     * Static, so every LogSender shares one worker thread and their send runs execute one after
     * another.
     */
    private static final Executor sendExecutor = new ThreadPool(1, "log-sender-thread");

    /** 发送策略；未设置时使用 SendQuotaPolicy。 */
    LogSender(LogStorage storage, LogConfig logConfig) {
        this.sdkContext = logConfig.getSdkContext();
        this.storage = storage;
        this.logUrl = logConfig.getReportUrl();
        SendPolicy sendPolicy = logConfig.getSendPolicy();
        if (sendPolicy == null) {
            policy = new SendQuotaPolicy(sdkContext);
        } else {
            policy = sendPolicy;
        }
    }

    static Executor getSendExecutor() {
        return sendExecutor;
    }

    /**
     * 在线程池中执行的发送任务：构建 SendRecord、按 storage 与 policy 过滤文件、
     * 分批上传并调用 policy 回调、必要时发送心跳并更新发送时间、最后通过 listener 通知结果。
     */
    final void runSend(ResultListener listener) {
        boolean isLogSendSuc = false;
        boolean isHbSendSuc = false;
        // Get all files from the log directories (both types)
        List allLogFiles = storage.listAllLogFiles(3);

        SendRecord sendReport = new SendRecord();
        sendReport.setTimestamp(System.currentTimeMillis());
        sendReport.setSdkId(sdkContext.getInfo().getVersion());
        sendReport.setNetworkType(NetworkUtils.getNetworkGeneration(sdkContext.getContext()));
        sendReport.setEventType(16);
        sendReport.setUrl(logUrl);
        // The code starts as "00000" and uploadFiles overwrites it when a batch fails, so the
        // listener sees the last recorded failure.
        sendReport.setCode("00000");
        long startTime = System.currentTimeMillis();

        List needToSendFileList = filterFiles(allLogFiles);
        if (!needToSendFileList.isEmpty()) {
            List currentSendingList = new ArrayList();
        
            SdkConfig sdkConfig = new SdkConfig(sdkContext.getConfig());
            // Example: with the default limit of 30 and 70 files, the batches are 30, 30 and 10,
            // taken from the front of the newest-first list. A limit of 0 or less sends everything
            // in one batch.
            int logFileLimitationPerSending = sdkConfig.getLogLimitPerRequest();
            while(!needToSendFileList.isEmpty()) {
                boolean needToSending = needToSendFileList.size() > logFileLimitationPerSending && logFileLimitationPerSending > 0;
                if (needToSending) {
                    for (int i = 0; i < logFileLimitationPerSending; i++) {
                        currentSendingList.add(needToSendFileList.get(i));
                    }
                } else {
                    currentSendingList.addAll(needToSendFileList);
                }

                boolean r = uploadFiles(currentSendingList, sendReport);
                if (r) {
                    isLogSendSuc = true;
                }

                // A batch is removed whether or not it uploaded, so failed files are not retried
                // in this run. The loop ends because every pass removes at least one file.
                needToSendFileList.removeAll(currentSendingList);
                currentSendingList.clear();
            }
        }

        // One successful batch is enough, and updateLastSendTime(false) always writes
        // log_last_send_time.
        if (isLogSendSuc) {
            // Active upload log, update the last send time
            policy.updateLastSendTime(false);
        } else {
            // No log was sent: write the heart beat file and try to send it
            File hbFile = storage.writeHeartBeat("heart_beat");
            // writeHeartBeat returns the File whenever it got a lock, whether or not the write
            // succeeded, hence the existence check.
            if (hbFile != null && hbFile.exists()) {
                List hbToSendFileList = new ArrayList();
                hbToSendFileList.add(hbFile);
                // The heartbeat passes through the same policy filter. It is dropped when its
                // period has not elapsed or, on mobile, when it would reach the daily quota.
                hbToSendFileList = filterFiles(hbToSendFileList);
                if (!hbToSendFileList.isEmpty()) {
                    try {
                        // Set before the upload and reset in the catch blocks, so it stays true
                        // only if the upload and onFileSent return normally.
                        isHbSendSuc = true;
                        String url = logUrl;
                        Lock lock;

                        // isLogFile checks whether the parent directory path contains productTag.
                        // heart_beat.log sits directly in logDir, so the lock chosen depends on
                        // that directory's name.
                        if (storage.isLogFile(hbFile)) {
                            lock = LockRegistry.getStorageLock();
                        }
                        else {
                            lock = LockRegistry.getSendLock();
                        }

                        if (lock != null) {
                            lock.lock();
                            try {
                                LogUploader.uploadFile(url, hbFile, storage, sdkContext);
                            } finally {
                                lock.unlock();
                            }
                        }

                        // On mobile networks this adds the size recorded during selectFilesToSend
                        // to today's byte count.
                        policy.onFileSent(hbFile);
                    } catch (IOException e) {
                        isHbSendSuc = false;
                        Logger.warn("LogSender", "catch a IOException", e);
                    } catch (ErrorDetailException e) {
                        isHbSendSuc = false;
                        Logger.warn("LogSender", "catch a ResponseError", e);
                    }

                    if (isHbSendSuc) {
                        // HB upload success, update the last send time
                        policy.updateLastSendTime(true);
                    }
                }
            }
        }
 
        // The duration covers filtering, all batches and the heartbeat attempt.
        sendReport.setDuration(System.currentTimeMillis() - startTime);
        if (listener != null) {
            listener.onResult(sendReport);
        }
    }

    /**
     * Applies the per-file validity and period check first, then lets the policy trim the
     * survivors as a set. SendQuotaPolicy also records each selected file's size here, and the
     * sent callbacks later read those sizes.
     */
    private List filterFiles(List files) {
        List result = new ArrayList();

        Iterator iter = files.iterator();
        while(iter.hasNext()) {
            File file = (File)iter.next();
            boolean shouldSend = policy.shouldSend(file);
            if (shouldSend) {
                result.add(file);
            }
        }

        result = policy.selectFilesToSend(result);

	return result;
    }

    /** 根据异常类型写入错误码，并构建一条错误记录。 */
    private static void reportSendError(Exception e, SendRecord record) {
        // Malformed URLs get sub-code "0202" and other IO failures get "0201". The code is written
        // onto the shared SendRecord. An ErrorRecord is also submitted through LogManager, which
        // queues it for writing on the reporter thread.
        String errCode;

        if (e instanceof MalformedURLException) {
            errCode = ErrorCodeUtils.buildErrorCode("3", "0202");
        } else {
            errCode = ErrorCodeUtils.buildErrorCode("3", "0201");
        }

        record.setCode(errCode);
        String errLocation = record.getRequestId();
        ErrorRecord errReport = new ErrorRecord();
        errReport.setTime(System.currentTimeMillis());
        errReport.setException(e);
        errReport.setRequestId(errLocation);
        LogManager.report(errReport);
    }

    /**
     * 上传一批文件：按是否含主日志/非主日志取锁，一次上传整批文件，之后回调 policy。
     */
    private boolean uploadFiles(List files, SendRecord sendReport) {
        boolean isSuccess = true;

        try {
            String url = logUrl;

            // Scans the batch to learn which lock kinds it needs, stopping early once both kinds
            // have been seen.
            boolean containsLogFile = false;
            boolean containsHBFile = false;
            Iterator iter = files.iterator();
            while(iter.hasNext()) {
                File file = (File) iter.next();
                if (containsHBFile && containsLogFile) {
                    break;
                }

                if (storage.isLogFile(file)) {
                    containsLogFile = true;
                    continue;
                }

                containsHBFile = true;
            }

            List lockList = new ArrayList();
            boolean lockAvailable = true;
            // When both kinds are present, the send lock is acquired before the storage lock, and
            // both are released in the same list order.
            if (containsHBFile) {
                Lock hbLock = LockRegistry.getSendLock();
                if (hbLock != null) {
                    lockList.add(hbLock);
                }
                else {
                    lockAvailable = false;
                }
            }

            if (containsLogFile && lockAvailable) {
                Lock logFileLock = LockRegistry.getStorageLock();
                if (logFileLock != null) {
                    lockList.add(logFileLock);
                }
                else {
                    lockAvailable = false;
                }
            }

            // If either required lock is missing, no lock is taken and the batch counts as failed.
            if (!lockAvailable) {
                lockList.clear();
            }

            if (lockList.isEmpty()) {
                Logger.info("can't get lock, stop uploadFile");
                isSuccess = false;
            }
            else {
                for (Iterator it = lockList.iterator(); it.hasNext();) {
                    Lock lock = (Lock) it.next();
                    lock.lock();
                }

                try {
                    // The whole batch goes in one call. If it throws, the finally block still
                    // releases every acquired lock and the catch blocks below mark the batch
                    // failed.
                    LogUploader.uploadFiles(url, files, storage, sdkContext);
                } finally {
                    for (Iterator it = lockList.iterator(); it.hasNext();) {
                        Lock lock = (Lock) it.next();
                        lock.unlock();
                    }
                }
            }

            // onFilesSent runs only after a normal upload, so failed batches never count toward
            // the mobile quota.
            if (isSuccess) {
                policy.onFilesSent(files);
            }
        } catch(MalformedURLException e) {
            isSuccess = false;
            e.printStackTrace();
            reportSendError(e, sendReport);
        } catch (IOException e) {
            isSuccess = false;
            Logger.warn("LogSender", "catch a IOException", e);
            reportSendError(e, sendReport);

        } catch (ErrorDetailException e) {
            isSuccess = false;
            sendReport.setCode(e.getDetail());
            sendReport.setErrorMessage(e.getMessage());
        }

        return isSuccess;
    }

    /** Schedule a log sending task only if a context exists, sending is enabled and the network is available */
    final void scheduleSend(ResultListener listener) {
        // Requires a context, a non-null sdk.logUrl entry in the engine config and an available
        // network. The upload itself uses the LogConfig report URL held in logUrl, which SendTask
        // checks again.
        if (sdkContext.getContext() == null) return;
        boolean isSend = new SdkConfig(sdkContext.getConfig()).getLogUrl() != null;
        if (!isSend) return;
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(sdkContext.getContext());
        if (isNetworkAvailable) {
            sendExecutor.execute(new SendTask(this, listener));
        }
    }
}
