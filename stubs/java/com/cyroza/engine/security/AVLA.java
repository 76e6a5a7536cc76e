/*
 * Stand-in for the maker's native AVL engine (security.AVLA and libavlasys/libavlm), which can't be had.
 * A small signature engine: the library lives under the engine path that setAVLSdkPath gives,
 *   <enginePath>/avl/conf/avllib.conf  first line: the library version
 *   <enginePath>/avl/conf/engine.conf  first line: the engine version, "... (Build N)"
 *   <enginePath>/avl/sig/*.sig         lines "<md5 of a file> <virus name>"
 * and scanEx names a file whose MD5 a signature holds. A downloaded package is a zip of these files.
 * checkKey() and computeToken() are the licence checks: this stand-in always refuses them.
 */
package com.cyroza.engine.security;

import android.os.Build;

import com.cyroza.engine.crypto.Md5Helper;
import com.cyroza.engine.util.AssetReader;
import com.cyroza.engine.util.FileUtils;
import com.cyroza.engine.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class AVLA {
    private static final AVLA INSTANCE = new AVLA();
    private String enginePath;
    private Map<String, String> signatures;

    public static AVLA getInstance() {
        return INSTANCE;
    }

    // licence level of the SDK key: no key here, so always refused
    public static int checkKey() {
        return 0;
    }

    // token of the app's signature and channel: no key here, so always refused
    public int computeToken(String apkPath, String pkgName, String channel) {
        return 0;
    }

    public synchronized int setAVLSdkPath(String enginePath, String libPath, String logPath, String channel, int sdkInt) {
        return setAVLSdkPathWithoutLib(enginePath, logPath, channel, sdkInt);
    }

    public synchronized int setAVLSdkPathWithoutLib(String enginePath, String logPath, String channel, int sdkInt) {
        this.enginePath = enginePath;
        this.signatures = null;
        return enginePath == null ? -1 : 0;
    }

    private File libDir() {
        return new File(enginePath, "avl");
    }

    public int initEngine() {
        return enginePath == null ? -1 : 0;
    }

    public void setEngineOption(EngineOption option) {
    }

    public int releaseEngine() {
        return 0;
    }

    private synchronized Map<String, String> loadSignatures() {
        if (signatures == null) {
            Map<String, String> map = new HashMap<>();
            File[] files = new File(libDir(), "sig").listFiles();
            if (files != null) {
                for (File file : files) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(file));
                        for (String line; (line = reader.readLine()) != null; ) {
                            String[] parts = line.trim().split("\\s+", 2);
                            if (parts.length == 2 && !parts[0].startsWith("#")) {
                                map.put(parts[0].toLowerCase(), parts[1]);
                            }
                        }
                    } catch (IOException ignored) {
                    } finally {
                        IoUtils.closeQuietly(reader);
                    }
                }
            }
            signatures = map;
        }
        return signatures;
    }

    // [0]: the virus name, null for a clean file; with the log option (bit 2) a match also gives
    // [1]: its report, category;location;md5;name;family;variant;platform;engineVer;sigVer and 5 extras (0)
    public String[] scanEx(String path, long option) {
        String md5 = Md5Helper.md5FileStream(path);
        String name = md5 == null ? null : loadSignatures().get(md5);
        if (name == null || (option & 2) == 0) {
            return new String[]{name};
        }
        String family = name.substring(0, name.indexOf('/') < 0 ? name.length() : name.indexOf('/'));
        return new String[]{name, "1;" + path + ";" + md5 + ";" + name + ";" + family + ";;" + getCpuPlatform() + ";"
                + getEngineVersion() + ";" + getSigLibVersion() + ";0;0;0;0;0"};
    }

    public int initEnEngine() {
        return initEngine();
    }

    public String scan(String path, long option) {
        return scanEx(path, option)[0];
    }

    public int releaseEnEngine() {
        return 0;
    }

    public String getEngineVersion() {
        return FileUtils.readFirstLine(new File(libDir(), "conf/engine.conf").getPath());
    }

    public String getSigLibVersion() {
        return FileUtils.readFirstLine(new File(libDir(), "conf/avllib.conf").getPath());
    }

    public String getCpuPlatform() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "armeabi";
    }

    // type 0 engine, 1 virus library; 1 = installed
    public synchronized int installPackage(String path, int type, String version, String fileType) {
        try {
            int count = AssetReader.unzip(new FileInputStream(path), libDir().getPath(), null);
            signatures = null;
            return count > 0 ? 1 : -1;
        } catch (IOException e) {
            return -1;
        }
    }
}
