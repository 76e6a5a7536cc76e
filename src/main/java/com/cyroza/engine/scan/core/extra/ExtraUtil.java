/*
 * Fills in missing app and signing details on scan inputs and results. It prefers values cached in
 * ResultCache under the file's hash, and falls back to PackageManager lookups or to reading the
 * APK itself. A missing file hash is first replaced by a path, size and modification-time
 * fingerprint, so that every later cache lookup has a key. fillAppInfo works out which of package
 * name (0x100) and label (0x1000) are still missing and passes that bit set through collectInfo to
 * collectInfoChecked. collectInfoChecked gathers key material (0x1, 0x10) and app data (0x100,
 * 0x1000, 0x10000) into two maps and copies them onto the input via putExtraInfo; fillCertInfo
 * does similar work for a ScanResult, driven by ExtraMask flags 1 and 2.
 */
package com.cyroza.engine.scan.core.extra;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.cyroza.engine.scan.ScanInput;
import com.cyroza.engine.scan.ScanResult;
import com.cyroza.engine.cloud.cache.ResultCache;
import com.cyroza.engine.scan.config.flags.ExtraMask;
import com.cyroza.engine.security.ApkReader;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.PackageUtils;
import com.cyroza.engine.crypto.CertificateUtils;
import com.cyroza.engine.crypto.Crc32Util;
import com.cyroza.engine.crypto.JenkinsHash;
import com.cyroza.engine.crypto.Md5Helper;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The expansion field utility.
 */
public final class ExtraUtil {

    /**
     * When pkg is true, looks up the installed package by name and returns null if no name is
     * given; otherwise parses the archive at path. Flags pass straight through, such as
     * GET_SIGNATURES from fillCertInfo or 0 from collectInfoChecked.
     */
    private static PackageInfo queryPackageInfo(PackageManager pm, boolean pkg, String pkgName, String path, int flags) {
        PackageInfo info = null;
        if (pkg) {
            if (!TextUtils.isEmpty(pkgName)) {
                info = PackageUtils.getPackageInfo(pm, pkgName, flags);
            }
        } else {
            info = PackageUtils.getPackageArchiveInfo(pm, path, flags);
        }

        return info;
    }

    /**
     * Points the passed PackageInfo's source directories at path before reading the label, so the
     * label is resolved against that file; this mutates the caller's object and returns "" when
     * path is empty.
     */
    private static String getAppName(PackageManager pm, PackageInfo packageInfo, String path) {
        String appName = "";
        if (!TextUtils.isEmpty(path)) {
            packageInfo.applicationInfo.sourceDir = path;
            packageInfo.applicationInfo.publicSourceDir = path;
            appName = PackageUtils.getAppLabel(pm, packageInfo.applicationInfo);
        }
        return appName;
    }

    /**
     * Hashes metadata, not content: path "/a.apk" with length 4096 and lastModified 255 yields the
     * MD5 of "/a.apk" + "1000" + "ff". Returns null for an empty path or a missing file, and any
     * size or time change produces a new cache key.
     */
    private static String computeFileFingerprint(String filePath) {
        String digest = null;

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                long time = file.lastModified();
                digest = Md5Helper.md5Text(filePath + Long.toHexString(file.length()) + Long.toHexString(time));
            }
        }

        return digest;
    }

    /**
     * 补齐应用信息
     *
     * @param context 上下文
     * @param input   引擎输入
     */
    public static void fillAppInfo(Context context, ScanInput input) {
        if (input == null) {
            return;
        }

        String digest = input.getFileHash();
        if (TextUtils.isEmpty(digest) && !TextUtils.isEmpty(input.getFilePath())) {
            digest = computeFileFingerprint(input.getFilePath());
            input.setFileHash(digest);
        }

        // Both bits start set; each one the cache satisfies is cleared with XOR, which is only
        // correct because the bit is known to be set. Example: label cached but no package info
        // gives 0x100, so collectInfo is asked for the package name alone.
        int flag = 0x100 | 0x1000;
        if (!TextUtils.isEmpty(digest)) {
            ResultCache resultCache = ResultCache.getInstance();

            String appName = resultCache.getAppName(digest);
            if (!TextUtils.isEmpty(appName)) {
                // The label is stored in the directory-path field, matching how putExtraInfo maps
                // bit 0x1000.
                input.setDirectoryPath(appName);
                flag ^= 0x1000;
            }

            PackageInfo packageInfo = resultCache.getPackageInfo(digest);
            if (packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName)) {
                input.setFileName(packageInfo.packageName);
                flag ^= 0x100;
            }
        }

        // A flag of 0 means the cache covered both values, so no file or PackageManager work is
        // done; with an empty digest, both bits remain set.
        if (flag != 0) {
            ExtraUtil.collectInfo(context, input, input.getFilePath(), flag);
        }
    }

    /**
     * 补齐证书信息
     *
     * @param context      上下文
     * @param scanResult   扫描结果
     * @param extraBitMask 额外信息请求标志 {@link ExtraMask}
     */
    public static void fillCertInfo(Context context, ScanResult scanResult, ExtraMask extraBitMask) {
        String certMd5 = scanResult.getExtra("certMd5");

        String appName = scanResult.getDirectoryPath();
        String versionName = scanResult.getVersionName();
        int versionCode = scanResult.getUid();
        boolean isVersionAbsent = TextUtils.isEmpty(versionName) || versionCode == 0;

        // -1 means nothing to fill; GET_SIGNATURES means a certificate MD5 is requested and
        // absent; 0 means only the label or version is missing. Example: label present, mask bit 1
        // off, bit 2 on and versionCode 0 gives 0.
        int flag = -1;
        if (extraBitMask.hasFlag(1) && TextUtils.isEmpty(certMd5)) {
            flag = PackageManager.GET_SIGNATURES;
        }
        // The flag < 0 guard keeps GET_SIGNATURES from being downgraded to 0 when the label is
        // also missing.
        if (TextUtils.isEmpty(appName) && flag < 0) {
            flag = 0;
        }

        if (flag < 0 && extraBitMask.hasFlag(2) && isVersionAbsent) {
            flag = 0;
        }
        if (flag < 0) {
            return;
        }

        //文件哈希为空时，根据文件路径计算
        String digest = scanResult.getFileHash();
        if (TextUtils.isEmpty(digest)) {
            digest = !TextUtils.isEmpty(scanResult.getFilePath()) ? computeFileFingerprint(scanResult.getFilePath()) : digest;
            scanResult.setFileHash(digest);
        }

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        // The result's own PackageInfo is reused only when no signatures are needed.
        if (flag == 0) {
            packageInfo = scanResult.getPackageInfo();
        }

        // isRecursive selects an installed-package lookup over an archive parse in
        // queryPackageInfo.
        boolean pkg = scanResult.isRecursive();
        String pkgName = scanResult.getFileName();
        String path = scanResult.getFilePath();
        if (packageInfo == null) {
            String fileHash = scanResult.getFileHash();
            ResultCache resultCache = ResultCache.getInstance();
            packageInfo = resultCache.getPackageInfo(fileHash);
        }
        if (packageInfo == null) {
            packageInfo = queryPackageInfo(pm, pkg, pkgName, path, flag);
        }

        if (packageInfo != null) {
            if (TextUtils.isEmpty(scanResult.getFileName())) {
                scanResult.setFileName(packageInfo.packageName);
            }

            if (TextUtils.isEmpty(appName)) {
                String fileHash = scanResult.getFileHash();
                ResultCache resultCache = ResultCache.getInstance();
                appName = resultCache.getAppName(fileHash);
                // A non-empty file path replaces the cached label with a fresh lookup, so the
                // cached label is kept only when the result has no path.
                appName = TextUtils.isEmpty(scanResult.getFilePath()) ? appName : getAppName(pm, packageInfo, scanResult.getFilePath());
                scanResult.setDirectoryPath(appName);
            }

            if (extraBitMask.hasFlag(2) && isVersionAbsent) {
                scanResult.setVersionName(packageInfo.versionName);
                // versionCode is stored in the uid field, which is also what isVersionAbsent reads
                // back.
                scanResult.setUid(packageInfo.versionCode);
            }

            if (extraBitMask.hasFlag(1)) {
                String certMd5Tmp;
                ResultCache resultCache = ResultCache.getInstance();
                // The cached certificate MD5 wins; otherwise only the first signature's bytes are
                // hashed. Nothing is stored when neither source yields a value, so an earlier
                // value is never cleared.
                certMd5Tmp = resultCache.getCertMd5(scanResult.getFileHash());

                if (TextUtils.isEmpty(certMd5Tmp)) {
                    Signature[] signatures = packageInfo.signatures;
                    if (signatures != null && signatures.length > 0) {
                        Signature signature = signatures[0];
                        if (signature != null) {
                            certMd5Tmp = Md5Helper.md5Bytes(signature.toByteArray());
                        }
                    }
                }

                if (!TextUtils.isEmpty(certMd5Tmp)) {
                    scanResult.putExtra("certMd5", certMd5Tmp);
                }
            }
        }
    }

    /**
     * Type 0 copies key-material entries and type 1 copies app entries, each gated by the request
     * bit that asked for it; a key absent from the map yields null, which is handed to the input
     * unchanged.
     */
    private static void putExtraInfo(ScanInput input, int type, Map<String, String> infoMap, int requestFlags) {
        if (type == 0) {
            if ((requestFlags & 0x1) != 0) {
                input.putExtra("mf_md5", (String) infoMap.get("mfMd5"));
            }
            if ((requestFlags & 0x10) != 0) {
                input.putExtra("new_keyhash", (String) infoMap.get("keyHash"));
            }
        }

        if (type == 1) {
            if ((requestFlags & 0x100) != 0) {
                input.setFileName((String) infoMap.get("pkgName"));
            }
            if ((requestFlags & 0x1000) != 0) {
                input.setDirectoryPath((String) infoMap.get("appName"));
            }
            if ((requestFlags & 0x10000) != 0) {
                input.setFilePath((String) infoMap.get("appPath"));
            }
        }
    }

    /**
     * 文件拓展信息收集，如果之前未进行md5计算，会主动计算
     *
     * @param context      上下文
     * @param input        扫描输入
     * @param path         待计算文件路径
     * @param requestFlags 扩展信息收集，参考 {@link ExtraMask}，如果不需要收集，置0.
     * @return 返回成功或失败
     */
    public static boolean collectInfo(Context context, ScanInput input, String path, int requestFlags) {
        // checkResultExist is true here, so finding no app data counts as failure.
        return collectInfoChecked(context, input, path, requestFlags, true);
    }

    /**
     * 获取文件信息
     *
     * @param context          上下文
     * @param input            扫描输入
     * @param path             待计算文件路径
     * @param requestFlags     扩展信息收集，参考 {@link ExtraMask}，如果不需要收集，置0.
     * @param checkResultExist 是否检查结果
     * @return 是否获取文件信息
     */
    public static boolean collectInfoChecked(Context context, ScanInput input, String path, int requestFlags, boolean checkResultExist) {
        // Returns false for a null input or zero flags, when stage one ends with an empty map, or
        // when stage two is empty and checkResultExist is set; otherwise true.
        boolean gotFileInfo = false;

        if (input == null || requestFlags == 0) {
            return gotFileInfo;
        }

        if (TextUtils.isEmpty(input.getFileHash())) {
            // The explicit path argument takes priority for the fingerprint, and the hash set here
            // is the key for every cache lookup below.
            String md5 = !TextUtils.isEmpty(path) ? computeFileFingerprint(path) : computeFileFingerprint(input.getFilePath());
            input.setFileHash(md5);
        }

        int type = 0;
        Map<String, String> infoMap = new HashMap<>(2);

        if ((requestFlags & 0x1) != 0 || (requestFlags & 0x10) != 0) {
            String apkPath;
            if (TextUtils.isEmpty(path)) {
                apkPath = input.getFilePath();
            } else {
                apkPath = path;
            }

            if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                ApkReader apkReader = null;
                try {
                    apkReader = new ApkReader(apkPath);

                    // 获取mfMd5
                    if ((requestFlags & 0x1) != 0) {
                        String firstMd5;
                        String md5 = input.getFileHash();
                        ResultCache resultCache = ResultCache.getInstance();
                        firstMd5 = resultCache.getMfMd5(md5);

                        if (TextUtils.isEmpty(firstMd5)) {
                            firstMd5 = apkReader.getMfMd5();
                        }

                        if (!TextUtils.isEmpty(firstMd5)) {
                            infoMap.put("mfMd5", firstMd5);
                        }
                    } else {
                        // The empty placeholder keeps infoMap non-empty, so if only 0x10 is
                        // requested and its key hash is found, the check below still passes; the
                        // same holds for the keyHash placeholder.
                        infoMap.put("mfMd5", "");
                    }

                    // 获取新密钥哈希
                    if ((requestFlags & 0x10) != 0) {
                        String keyHash = "";
                        String fileHash = input.getFileHash();
                        ResultCache resultCache = ResultCache.getInstance();
                        keyHash = resultCache.getNewKeyHash(fileHash);

                        if (TextUtils.isEmpty(keyHash)) {

                            PublicKey publicKey;
                            publicKey = CertificateUtils.readCertificates(apkReader.getCertificateData()).getPublicKey();

                            if (publicKey != null) {
                                String keyHashBase64 = CertificateUtils.encodePublicKeyValue(publicKey);

                                if (!TextUtils.isEmpty(keyHashBase64)) {
                                    keyHashBase64 = keyHashBase64.toUpperCase(Locale.US);
                                    if (!TextUtils.isEmpty(keyHashBase64)) {
                                        byte[] keyHashBase64Bytes = keyHashBase64.toUpperCase(Locale.US).getBytes();
                                        // The key hash is 16 hex characters: the CRC32 of the
                                        // upper-cased encoded public key, followed by its Jenkins
                                        // hash, each zero-padded to 8. Example: a CRC of 0x1a2b
                                        // becomes "00001a2b".
                                        int jenkinsHash = JenkinsHash.hash(keyHashBase64Bytes, keyHashBase64Bytes.length);
                                        long crc32Hash = Crc32Util.checksum(new String(keyHashBase64Bytes));
                                        StringBuilder sb = new StringBuilder();
                                        sb.append(String.format("%8s", Long.toHexString(crc32Hash)).replace(" ", "0"))
                                                .append(String.format("%8s", Integer.toHexString(jenkinsHash)).replace(" ", "0"));
                                        keyHash = sb.toString();
                                    }
                                }
                            }

                            if (TextUtils.isEmpty(keyHash)) {
                                Logger.logFormat("ExtraUtil", "getKeyHashFail, path:%s", apkPath);
                            } else {
                                infoMap.put("keyHash", keyHash);
                            }
                        } else {
                            infoMap.put("keyHash", keyHash);
                        }
                    } else {
                        infoMap.put("keyHash", "");
                    }

                } catch (IOException e) {
                    Logger.logThrowable("ExtraUtil", "getJarFileInfo There is some problem in the scanning file.", e);
                } catch (RuntimeException e) {
                    Logger.logThrowable("ExtraUtil", "getJarFileInfo There is some problem in the scanning file.", e);
                } finally {
                    IoUtils.closeQuietly(apkReader);
                }
            }

            // Reached with an empty map when the APK is missing or neither requested value could
            // be produced, and the method fails before the input is changed beyond its hash.
            if (infoMap.isEmpty()) {
                return false;
            }
            type |= 0x1;
        }

        Map<String, String> appInfoMap = new HashMap<>(4);
        if ((requestFlags & 0x100) != 0 ||
                (requestFlags & 0x1000) != 0 ||
                (requestFlags & 0x10000) != 0) {

            String path_ = path;
            String pkgName = null;
            String appName = null;

            // The input's own file path overrides the path argument for app lookups.
            if (input.getFilePath() != null) {
                path_ = input.getFilePath();
            }

            pkgName = input.getFileName();

            appName = input.getDirectoryPath();

            // 0: 信息不足；1: 直接使用已有信息；2: 需要查询包信息
            int mode = 1;

            // The do/while(false) lets break skip the remaining checks once mode is 0. Mode stays
            // 1 only when every requested piece is already known. Example: flags 0x1100 with
            // package "a.b" and an empty label gives mode 2.
            do {
                if ((requestFlags & 0x100) != 0) {
                    if (TextUtils.isEmpty(path_) && TextUtils.isEmpty(pkgName)) {
                        mode = 0;
                        break;
                    }

                    if (TextUtils.isEmpty(pkgName)) {
                        mode = 2;
                    }
                }

                if ((requestFlags & 0x10000) != 0) {
                    if (TextUtils.isEmpty(path_) && TextUtils.isEmpty(pkgName)) {
                        mode = 0;
                        break;
                    }
                    if (TextUtils.isEmpty(path_)) {
                        mode = 2;
                    }
                }

                if ((requestFlags & 0x1000) != 0) {
                    if (TextUtils.isEmpty(path_) && TextUtils.isEmpty(appName) && TextUtils.isEmpty(pkgName)) {
                        mode = 0;
                    } else if (TextUtils.isEmpty(appName)) {
                        mode = 2;
                    }
                }
            } while (false);

            switch (mode) {
                case 2: {
                    boolean pkg = input.isRecursive();
                    PackageInfo packageInfo = input.getPackageInfo();
                    // Package info is taken from the input first, then from the cache by hash,
                    // then from PackageManager with flags 0.
                    if (packageInfo == null) {
                        String fileHash = input.getFileHash();
                        ResultCache resultCache = ResultCache.getInstance();
                        packageInfo = resultCache.getPackageInfo(fileHash);
                    }
                    PackageManager pm = context.getPackageManager();
                    if (packageInfo == null) {
                        packageInfo = queryPackageInfo(pm, pkg, pkgName, path_, 0);
                    }

                    if (packageInfo != null) {
                        // An already-known package name or label is kept, and its bit is cleared,
                        // so package info supplies only what is missing; the path is not protected
                        // this way and is replaced by a non-empty sourceDir.
                        int remainingFlags = requestFlags;
                        if ((requestFlags & 0x100) != 0) {
                            if (!TextUtils.isEmpty(pkgName)) {
                                appInfoMap.put("pkgName", pkgName);
                                remainingFlags ^= 0x100;
                            }
                        }

                        if ((requestFlags & 0x1000) != 0) {
                            if (!TextUtils.isEmpty(appName)) {
                                appInfoMap.put("appName", appName);
                                remainingFlags ^= 0x1000;
                            }
                        }

                        if ((remainingFlags & 0x100) != 0) {
                            appInfoMap.put("pkgName", packageInfo.packageName);
                        }

                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        // Whenever package info is found, system apps mark the input to ignore the
                        // cache, regardless of which bits were requested.
                        input.setIgnoreCache((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                        if ((remainingFlags & 0x10000) != 0) {
                            if (!TextUtils.isEmpty(applicationInfo.sourceDir)) {
                                path_ = applicationInfo.sourceDir;
                            }
                            appInfoMap.put("appPath", path_);
                        }
                        if ((remainingFlags & 0x1000) != 0) {
                            String fileHash = input.getFileHash();
                            ResultCache resultCache = ResultCache.getInstance();
                            appName = resultCache.getAppName(fileHash);
                            // The cached label is preferred; getAppName is used otherwise and
                            // returns "" when path_ is empty.
                            appName = TextUtils.isEmpty(appName) ? getAppName(pm, packageInfo, path_) : appName;
                            appInfoMap.put("appName", appName);
                        }
                    }

                    break;
                }

                case 1: {
                    // All three current values are stored, but putExtraInfo copies only the ones
                    // whose request bits are set.
                    appInfoMap.put("pkgName", pkgName);
                    appInfoMap.put("appName", appName);
                    appInfoMap.put("appPath", path_);
                    break;
                }

                // Mode 0 leaves the map empty, so the outcome depends on checkResultExist below.
                default:
                    break;
            }

            // With checkResultExist false, missing app data does not fail the call; only stage
            // one's results are then written.
            if (appInfoMap.isEmpty() && checkResultExist) {
                return false;
            }

            if (!appInfoMap.isEmpty()) {
                type |= 0x2;
            }
        }

        // Both maps are copied only after both stages finish, so an early return leaves all fields
        // except the file hash untouched.
        if ((type & 0x1) != 0) {
            putExtraInfo(input, 0, infoMap, requestFlags);
        }

        if ((type & 0x2) != 0) {
            putExtraInfo(input, 1, appInfoMap, requestFlags);
        }

        gotFileInfo = true;
        return gotFileInfo;
    }
}
