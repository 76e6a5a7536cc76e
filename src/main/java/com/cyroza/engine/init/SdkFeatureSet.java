/*
 * A process-wide bit set of enabled features, turned into the list of shared asset paths that
 * loadConfig excludes from unpacking. Bits only accumulate, since this class has no way to clear
 * them.
 */
package com.cyroza.engine.init;

import java.util.ArrayList;
import java.util.List;

// 记录已启用的功能，并给出各功能公用的资源文件
public final class SdkFeatureSet {

    private static List listFiles;
    private static int listStates;

    // 根据已启用的功能位拼接出资源文件的所有路径
    public synchronized static List listRequiredFiles() {
        List excludedPaths = new ArrayList();

        // Reads a snapshot under the class lock; for example, state 5 (bits 1 and 4) gives
        // sdk_conf/sdk.conf and av/avl/conf/liscense.conf.
        int state = SdkFeatureSet.listStates;

        // SdkEnvironment 启用
        if ((state & 1) != 0) {
            excludedPaths.add("sdk_conf/sdk.conf");
        }

        // SdkModule 在 so 模式 1 下启用
        if ((state & 2) != 0) {
            excludedPaths.add("sdk_libs/libavlm.so");
            excludedPaths.add("sdk_libs/libavla.so");
        }

        // SdkModule 启用
        if ((state & 4) != 0) {
            excludedPaths.add("av/avl/conf/liscense.conf");
        }

        if ((state & 8) != 0) {
            excludedPaths.add("sdk_libs/liburl.so");
            excludedPaths.add("sdk_libs/liburldetector.so");
        }

        if ((state & 0x10) != 0) {
            excludedPaths.add("url/url/conf/liscense.conf");
        }

        if ((state & 0x20) != 0) {
            excludedPaths.add("financialenv/rule.json");
        }

        // 如果 SdkFeatureSet.listFiles 非空，就将路径也加入list中
        if (SdkFeatureSet.listFiles != null) {
            // Extra registered paths are appended after the bit-derived ones, skipping any path
            // already present.
            for(String p : (List<String>)SdkFeatureSet.listFiles){
                if (!excludedPaths.contains(p)) {
                    excludedPaths.add(p);
                }
            }
        }

        return excludedPaths;
    }

    // 启用功能位
    public synchronized static void enableFeature(int flags) {
        // The bitwise OR makes enabling the same bit twice harmless.
        SdkFeatureSet.listStates |= flags;
    }

}
