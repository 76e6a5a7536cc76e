/*
 * Limits uploads on mobile data to a daily byte quota and lets Wi-Fi send everything; with neither
 * connection nothing is selected. selectFilesToSend loads today's count from SharedPrefs and
 * remembers each chosen file's size in pendingFileSizes. onFileSent and onFilesSent later add
 * those remembered sizes to the count, but only while the device is on mobile. The running total
 * is static and shared by every instance, while currentDay belongs to each instance.
 */
package com.cyroza.engine.conf;

import android.text.TextUtils;

import com.cyroza.engine.core.EngineConfig;
import com.cyroza.engine.core.SharedPrefs;
import com.cyroza.engine.util.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 发送配额策略：在移动网络下按日配额发送日志文件，达到配额停止发送；
 * Wi-Fi 下不限量。发送成功后累计并持久化当日已发送字节数。
 */
public final class SendQuotaPolicy extends SendPolicy {
    /**
     * Keyed by absolute path. Entries are added on every mobile selection and never removed, so a
     * send uses the size recorded at the most recent selection.
     */
    private final Map pendingFileSizes = new HashMap();
    private String currentDay;
    /**
     * -1 means not loaded yet; loadTodayBytes replaces it with the stored value.
     */
    private static long totalSentBytes = -1L;

    public SendQuotaPolicy(EngineConfig sdk) {
        super(sdk);
    }

    /** 累计已发送字节并按天持久化，同时删除前一天的记录。 */
    private synchronized void addSentBytes(long bytes) {
        // Writes the total under a key built from today's yyyyMMdd date and removes the key for
        // the date 24 hours earlier.
        totalSentBytes += bytes;
        SharedPrefs prefs = getSdkContext().getPrefs();
        long now = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String todayKey = String.format("log_send_bytes_%s", sdf.format(new Date(now)));
        prefs.putLong(todayKey, totalSentBytes);
        String yesterday = sdf.format(new Date(now - 24 * 3600 * 1000L));
        prefs.remove(String.format("log_send_bytes_%s", yesterday));
    }

    /** 处于移动网络时刷新当日累计，用于回调中重算。 */
    private boolean refreshIfNetworkOk() {
        if (!NetworkUtils.isMobileConnected(getSdkContext().getContext())) return false;
        loadTodayBytes();
        return true;
    }

    /** 从持久化加载当日已发送字节数；日期变化或尚未加载时读取。 */
    private synchronized void loadTodayBytes() {
        long now = System.currentTimeMillis();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(now));
        // Reloads on a day change, so the total restarts from whatever is stored for the new day,
        // or 0 if nothing is.
        if (!TextUtils.equals(currentDay, day) || totalSentBytes == -1L) {
            currentDay = day;
            String key = String.format("log_send_bytes_%s", day);
            totalSentBytes = getSdkContext().getPrefs().getLong(key, 0L);
        }
    }

    /**
     * 选择待发送文件：Wi-Fi 可全发；移动网络下按当日配额决定发送多少文件；其他情况不发送。
     */
    @Override
    public final List selectFilesToSend(List allFiles) {
        if (NetworkUtils.isWifiConnected(getSdkContext().getContext())) {
            return allFiles;
        }

        List selected = new ArrayList();
        if (NetworkUtils.isMobileConnected(getSdkContext().getContext())) {
            loadTodayBytes();
            long filesSize = 0;
            Iterator iter = allFiles.iterator();
            while (iter.hasNext()) {
                File file = (File) iter.next();
                long fileSize = file.length();
                filesSize += fileSize;
                // Selection stops at the first file that would make the total reach the quota;
                // later, smaller files are not tried. Example: quota 102400, 90000 already sent,
                // files of 8000 and 5000. 98000 fits but 103000 does not, so only the first file
                // is chosen.
                if (totalSentBytes + filesSize >= getMobileQuotaBytes()) {
                    return selected;
                }
                pendingFileSizes.put(file.getAbsolutePath(), fileSize);
                selected.add(file);
            }
            return selected;
        }

        return selected;
    }

    @Override
    public final boolean isValidLogFile(File logFile) {
        // Files under 29 bytes fail shouldSend and are never uploaded.
        return logFile.exists() && logFile.length() >= 29L;
    }

    @Override
    public final void onFileSent(File sentFile) {
        // Wi-Fi sends are not counted, because this returns early unless mobile is connected.
        if (!refreshIfNetworkOk()) return;
        Long sent = (Long) pendingFileSizes.get(sentFile.getAbsolutePath());
        long singleSentFileSize = sent != null ? sent : 0;
        addSentBytes(singleSentFileSize);
    }

    @Override
    public final void onFilesSent(List sentFiles) {
        if (!refreshIfNetworkOk()) return;
        long singleSentFileSize = 0;
        Iterator iterator = sentFiles.iterator();
        while (iterator.hasNext()) {
            File sentFile = (File) iterator.next();
            Long sent = (Long) pendingFileSizes.get(sentFile.getAbsolutePath());
            // Files with no recorded size add 0.
            singleSentFileSize = sent != null ? sent + singleSentFileSize : singleSentFileSize;
        }
        addSentBytes(singleSentFileSize);
    }
}
