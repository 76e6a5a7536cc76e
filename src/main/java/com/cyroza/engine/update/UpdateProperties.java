/*
 * Reads update-check fields from a loaded Properties map and trims each value. A null or empty
 * field throws ConfParseException, which @SneakyThrows lets escape without a throws clause.
 */
package com.cyroza.engine.update;

import android.text.TextUtils;

import com.cyroza.engine.error.ConfParseException;
import com.cyroza.engine.util.Logger;

import java.util.Properties;

import lombok.SneakyThrows;

/**
 * 更新属性配置。
 * <p>继承自 Properties，并提供便捷方法获取
 * 更新检查结果字段。必需字段（is_new、version、real_update_url、file_size、file_md5）
 * 如果缺失则抛出 ConfParseException。
 */
public final class UpdateProperties extends Properties {

    /**
     * 获取 'is_new' 字段（是否有新版本可用）。
     *
     * @return 值为 "0" 时返回 false，否则返回 true
     * @throws ConfParseException 如果字段缺失
     */
    @SneakyThrows
    public boolean isNew() {
        String v = this.getProperty("is_new");
        if (TextUtils.isEmpty(v)) {
            throw new ConfParseException("is_new can't be found");
        }
        v = v.trim();
        // Only a trimmed value of exactly "0" returns false; "1", "yes" or any other non-empty
        // text returns true.
        if (!v.equals("1") && v.equals("0")) {
            return false;
        }
        return true;
    }

    /**
     * 获取 'version' 字段。
     *
     * @return 版本号
     * @throws ConfParseException 如果字段缺失
     */
    @SneakyThrows
    public String getVersion() {
        String v = this.getProperty("version");
        if (TextUtils.isEmpty(v)) {
            throw new ConfParseException("version can't be found");
        }
        // Whitespace-only values pass the empty check, so here and in the other string getters
        // they come back as an empty string.
        v = v.trim();
        return v;
    }

    /**
     * 获取 'real_update_url' 字段（下载 URL）。
     */
    @SneakyThrows
    public String getRealUpdateUrl() {
        String value = this.getProperty("real_update_url");
        if (TextUtils.isEmpty(value)) {
            throw new ConfParseException("real_update_url can't be found");
        }
        value = value.trim();
        return value;
    }

    /**
     * 获取 'file_size' 字段（下载文件大小）。
     */
    @SneakyThrows
    public long getFileSize() {
        String value = this.getProperty("file_size");
        long fileSize;
        // A value of only spaces passes this check, trims to "" and fails to parse, so it yields
        // 0, as does any non-numeric text such as "12kb".
        if (TextUtils.isEmpty(value)) {
            throw new ConfParseException("file_size can't be found");
        } else {
            fileSize = 0L;

            try {
                value = value.trim();
                // parseLong accepts an optional sign, so "-5" is returned as -5.
                fileSize = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // 解析失败时返回 0
                Logger.error("getFileSize meets exception", e);
            }

            return fileSize;
        }
    }

    /**
     * 获取 'file_md5' 字段（下载文件的 MD5）。
     */
    @SneakyThrows
    public String getFileMd5() {
        String value = this.getProperty("file_md5");
        if (TextUtils.isEmpty(value)) {
            throw new ConfParseException("file_md5 can't be found");
        }
        value = value.trim();
        return value;
    }

}
