/*
 * Mutable builder that joins path segments with exactly one File.separator between them. appendDir
 * and appendFile each replace the stored path and return this for chaining, and toString gives the
 * current value. For example, new PathBuilder("/a").appendDir("libs").appendFile("x.so") yields
 * "/a/libs/x.so".
 */
package com.cyroza.engine.data;

import android.text.TextUtils;

import java.io.File;

public final class PathBuilder {
    private String path;

    @SuppressWarnings("unused")
    private PathBuilder() {

    }

    public PathBuilder(String fullPath) {
        // A null or empty base is rejected, so every builder made here starts with a non-empty
        // path.
        if(TextUtils.isEmpty(fullPath)) {
            throw new IllegalArgumentException("firstPath is empty");
        }

        path = fullPath;
    }

    /**
     *  计算新路径，默认前一路径为正确路径
     * @param newPath 新路径
     * @param isDir 新路径是否为目录
     */
    private String buildPath(String newPath, boolean isDir) {
        // Only one side supplies the joining separator. "/a/" plus "/b" drops the leading
        // character of the segment, giving "/a/b", while "/a" plus "b" inserts one, also giving
        // "/a/b".
        StringBuilder builder = new StringBuilder(path);
        String subpath = newPath;
        if (path.endsWith(File.separator)) {
            if(newPath.startsWith(File.separator)) {
                subpath = newPath.substring(1);
            }
        } else { // parent path not end with File.separator
            if(!newPath.startsWith(File.separator)) {
                builder.append(File.separator);
            }
        }

        builder.append(subpath);
        if(isDir) { // dir need end with "/"
            // Directories always end with a separator, e.g. "/a" plus "libs" gives "/a/libs/"; a
            // segment that already ends in one is not doubled.
            if(!newPath.endsWith(File.separator)) {
                builder.append(File.separator);
            }
        }

        return builder.toString();
    }

    /**
     * 合并成新的目录
     * @param dirname 新目录名字
     * @return PathBuilder
     */
    public PathBuilder appendDir(String dirname) {
        // Empty or null names are rejected with IllegalArgumentException before the path changes.
        if(TextUtils.isEmpty(dirname)) {
            throw new IllegalArgumentException("dirname is empty");
        }
        path = buildPath(dirname, true);
        return this;
    }

    /**
     * 合并成新的绝对文件路径
     * @param filename 文件名
     * @return PathBuilder
     */
    public PathBuilder appendFile(String filename) {
        if(TextUtils.isEmpty(filename)) {
            throw new IllegalArgumentException("filename is empty");
        }

        path = buildPath(filename, false);
        return this;
    }

    @Override
    public String toString() {
        return path;
    }

}
