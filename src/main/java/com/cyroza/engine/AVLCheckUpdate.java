/*
 * Holds the result of an update check: for the engine and for the virus library, the new version,
 * an update flag and a size.
 */
package com.cyroza.engine;

// 检查更新的结果: *Update 为 1 表示有新版本
public class AVLCheckUpdate {
    public String engineVersion;
    public String virusLibVersion;
    public int engineUpdate;
    public int virusLibUpdate;
    public long engineSize;
    public long virusLibSize;
}
