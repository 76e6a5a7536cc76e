/*
 * Holds a snapshot of one scan result behind AVLAppInfo: the constructor copies path and virus
 * details from a ScanResult once, and the getters return those copies. Virus details are blanked
 * when the virus name starts with one of two prefixes and the result is also marked to ignore
 * cache or its path starts with /system.
 */
package com.cyroza.engine.api.model;

import android.text.TextUtils;

import com.cyroza.engine.AVLAppInfo;
import com.cyroza.engine.scan.ScanResult;

import java.util.Locale;

/**
 * 应用信息包装类。
 * <p>实现 {@link AVLAppInfo}。
 */
public final class AppInfo implements AVLAppInfo {

    /** 广告类病毒名称前缀（小写），用于系统应用过滤。 */
    private static final String ADWARE_PREFIX = "Adware/Android.other".toLowerCase(Locale.US);

    /** "非病毒" 名称前缀（小写），用于系统应用过滤。 */
    private static final String NOTVIR_PREFIX = "NotVir/".toLowerCase(Locale.US);

    private String appName;
    private String packageName;
    private String path;
    private String virusName;
    private int dangerLevel;
    private String virusDescription;

    /**
     * A null result leaves every string field null and dangerLevel 0.
     */
    public AppInfo(ScanResult result) {
        if (result != null) {
            // appName is filled from getDirectoryPath and packageName from getFileName.
            this.appName = result.getDirectoryPath();
            this.packageName = result.getFileName();
            this.path = result.getFilePath();

            // 名称以上述前缀开头，且为系统应用或位于 /system 下时，不报告病毒信息
            boolean skipVirus = false;
            String vn = result.getVirusName();
            if (!TextUtils.isEmpty(vn)) {
                String pnath = result.getFilePath();
                if (!TextUtils.isEmpty(pnath)) {
                    // The name and both prefixes are lower-cased with Locale.US, so the prefix
                    // test ignores case and does not depend on the device locale.
                    String lowerVirusName = vn.toLowerCase(Locale.US);
                    boolean isAdwareCache = lowerVirusName.startsWith(ADWARE_PREFIX)
                            || lowerVirusName.startsWith(NOTVIR_PREFIX);
                    boolean inSystemDir = pnath.startsWith("/system");
                    // For example, "NotVir/Sample" at /system/app/a.apk is skipped, giving a null
                    // name and description and dangerLevel 0. The same name at /data/app/a.apk is
                    // reported unless isIgnoreCache() is true.
                    skipVirus = isAdwareCache &&
                            (result.isIgnoreCache() || inSystemDir);
                }
            }
            if (!skipVirus) {
                this.virusName = result.getVirusName();
                // dangerLevel comes from getVirusId and the description from the "virusInfo"
                // extra.
                this.dangerLevel = result.getVirusId();
                this.virusDescription = result.getExtra("virusInfo");
            } else {
                this.virusName = null;
                this.dangerLevel = 0;
                this.virusDescription = null;
            }
        }
    }

    // ── Public getters ──────────────────────────────────────────

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public int getDangerLevel() {
        return dangerLevel;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getVirusDescription() {
        return virusDescription;
    }

    @Override
    public String getVirusName() {
        return virusName;
    }

    // ── toString ────────────────────────────────────────────────

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("[")
                .append("appName=").append(appName).append(",")
                .append("packageName=").append(packageName).append(",")
                .append("path=").append(path).append(",")
                .append("virusName=").append(virusName).append(",")
                .append("dangerLevel=").append(dangerLevel).append(",")
                .append("virusDescription=").append(virusDescription)
                .append(']');
        return sb.toString();
    }

}
