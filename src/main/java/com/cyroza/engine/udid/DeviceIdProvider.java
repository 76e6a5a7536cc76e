/*
 * Derives and caches device identifiers: hashed ANDROID_ID, serial and IMEI values; decorated
 * serial and IMEI UDIDs with random characters mixed in; a MAC-based engine UID; and a random
 * UUID. The UUID is kept in an internal file and mirrored to a file under the external Android
 * directory. Each cached value lives in a static field guarded by the class lock. Once a field
 * holds a non-empty value that is not an error marker, it is returned without recomputing. An
 * error marker makes the next call try again. The hash algorithm comes from getMode, which reads
 * algorithmType, initialised to MD5.
 */
package com.cyroza.engine.udid;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.cyroza.engine.core.AvlContext;
import com.cyroza.engine.crypto.Crc32Util;
import com.cyroza.engine.crypto.JenkinsHash;
import com.cyroza.engine.crypto.Md5Helper;
import com.cyroza.engine.crypto.Md5Util;
import com.cyroza.engine.crypto.Sha256Util;
import com.cyroza.engine.util.DeviceInfo;
import com.cyroza.engine.util.FileUtils;
import com.cyroza.engine.util.IoUtils;
import com.cyroza.engine.util.Logger;
import com.cyroza.engine.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备标识构建工具：基于 ANDROID_ID、硬件序列号、IMEI 等生成标识，
 * 并维护一个同时保存在内部存储与外部存储中的随机 ID。
 */
public final class DeviceIdProvider {

    /**
     * These markers are stored in the cache fields and returned on failure. Builders compare
     * against them so that a failed lookup is retried, not reused.
     */
    private static final String ERROR_UDID_RANDOM = "ERROR_RANDOMID";
    private static final String ERROR_UDID_ANDROIDID = "ERR_A";
    private static final String ERROR_UDID_TELEPHONY = "ERR_C";
    private static final String ERROR_UDID_SERIAL = "ERR_E";
    private static final String ERROR_UDID_IMEI = "ERR_D";
    /**
     * Selectors for hashId; any value other than SHA256 is treated as MD5.
     */
    private static final int MD5 = 1;
    private static final int SHA256 = 2;

    /**
     * Computed once at class load. The external backup ID file sits directly inside this
     * directory.
     */
    private static final String externalAndroidDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android";

    /**
     * All cache fields start empty, which forces the first lookup. They keep their values for the
     * life of the process.
     */
    private static String randomId = "";
    private static String telephonyId = "";
    private static String serialId = "";
    private static String androidIdValue = "";
    private static String serialUdid = "";
    private static String telephonyUdid = "";
    private static int algorithmType = MD5;

    public static synchronized String getSerialUdid() {
        return buildSerialUdid(getMode());
    }

    /**
     * Caches the decorated serial UDID. An empty Build.SERIAL yields ERR_E through buildUdid, and
     * any exception also stores ERR_E; either one is recomputed on the next call.
     */
    private static synchronized String buildSerialUdid(int mode) {
        String computed = null;

        try {
            if (!TextUtils.isEmpty(serialUdid) && !ERROR_UDID_SERIAL.equals(serialUdid)) {
                computed = serialUdid;
            } else {
                // The decorated value contains random characters, so recomputing after an error
                // never reproduces an earlier UDID.
                serialUdid = StringUtils.toLowerCaseOrEmpty(Build.SERIAL);
                serialUdid = buildUdid(serialUdid, ERROR_UDID_SERIAL, mode);
                computed = serialUdid;
            }
        }

        catch (Exception e) {
            Logger.error("AVLUDID", String.format("catch an exception in %s", "ERR_E"), e);
            computed = ERROR_UDID_SERIAL;
            serialUdid = computed;
        }

        return computed;
    }

    /**
     * 1. 首次调用时要确保 Context 不为空；<br/>
     * 2. 先读取内部存储中的 randomId，再读取外部存储中的备份，两者均无效时生成新的 randomId。
     *
     * @param context 应用程序上下文
     *
     * @return 成功返回 randomId；失败返回 {@code ERROR_RANDOMID}。
     */
    public static synchronized String getRandomId(Context context) {
        String result = null;

        // The do/while(false) lets each source break out early, in this order: cache, null
        // context, internal file, external file, then a fresh UUID.
        do {
            if (!TextUtils.isEmpty(randomId) && !ERROR_UDID_RANDOM.equals(randomId)) {
                result = randomId;
                break;
            }

            if (context == null) {
                result = ERROR_UDID_RANDOM;
                break;
            }

            File internalFile = context.getFileStreamPath(".iacovnfld.");
            String stored = readIdFile(internalFile);

            // The internal copy wins. The external copy is rewritten when it is missing or
            // differs, which keeps both files in step.
            if (!TextUtils.isEmpty(stored)) {
                File externalFile = new File(externalAndroidDir, ".iacovnfld.");
                String existingExternal = readIdFile(externalFile);

                if (TextUtils.isEmpty(existingExternal) || !existingExternal.equals(stored)) {
                    writeIdFile(externalFile, stored);
                }

                randomId = stored;
                result = stored;
                break;
            }

            // Reached only when the internal file is missing or fails the five-part check. A valid
            // external copy is written back to internal storage before it is used.
            File externalBackup = new File(externalAndroidDir, ".iacovnfld.");
            stored = readIdFile(externalBackup);

            if (!TextUtils.isEmpty(stored)) {
                writeIdFile(internalFile, stored);
                randomId = stored;
                result = stored;
                break;
            }

            String uuid = UUID.randomUUID().toString();
            String newId;

            if (TextUtils.isEmpty(uuid)) {
                newId = "";

            } else {
                // Write results are ignored. The new ID is cached and returned even if neither
                // file could be written, so a later process may generate a different one.
                newId = uuid.toUpperCase(Locale.getDefault());
                writeIdFile(internalFile, newId);
                writeIdFile(externalBackup, newId);
            }

            if (!TextUtils.isEmpty(newId)) {
                randomId = newId;
                result = newId;

            } else {
                result = ERROR_UDID_RANDOM;
            }
        } while (false);
        return result;
    }

    /**
     * Uses the same cache-and-retry scheme as the serial UDID, with the IMEI from DeviceInfo and
     * the ERR_D marker.
     */
    private static synchronized String buildTelephonyUdid(Context context, int mode) {
        String computed = null;

        try {
            if (!TextUtils.isEmpty(telephonyUdid) && !ERROR_UDID_IMEI.equals(telephonyUdid)) {
                computed = telephonyUdid;
            } else {
                telephonyUdid = DeviceInfo.getImei(context);
                telephonyUdid = buildUdid(telephonyUdid, ERROR_UDID_IMEI, mode);
                computed = telephonyUdid;
            }
        }

        catch (Exception e) {
            Logger.error("AVLUDID", String.format("catch an exception in %s", "ERR_D"), e);
            computed = ERROR_UDID_IMEI;
            telephonyUdid = computed;
        }

        return computed;
    }

    /**
     * 简单验证 id 是否正确
     */
    private static String readIdFile(File source) {
        String line = null;
        boolean valid = false;

        if (source.exists()) {
            line = FileUtils.readFirstLine(source.getAbsolutePath());

            if (!TextUtils.isEmpty(line)) {
                String[] parts = line.split("-");

                // Accepts only a non-empty first line that splits on '-' into exactly five parts,
                // the shape of a UUID string. Anything else is treated as absent and returns null.
                if (parts.length == 5) {
                    valid = true;
                }
            }
        }

        if (!valid) {
            line = null;
        }
        return line;
    }

    private static String shortenId(String rawId, int mode) {
        // Pieces shorter than five characters are only upper-cased; for example, "kl" becomes
        // "KL". Five-character pieces are replaced by their uppercase digest from hashId.
        return rawId.length() < 5 ? rawId.toUpperCase(Locale.getDefault()) : hashId(rawId, mode);
    }

    /**
     * Splits the source into up to three five-character pieces plus a remainder, and puts two
     * random characters before and after each piece. Trace for "abcdefghijkl" (length 12): part1
     * "abcde", part2 "fghij", part3 "kl", no remainder. The result is
     * RR+hash(abcde)+RR+hash(fghij)+RR+"KL"+RR, where each RR is two random characters.
     */
    private static String buildUdid(String srcId, String fallback, int mode) {
        String result = null;

        do {
            if (TextUtils.isEmpty(srcId)) {
                result = fallback;
                break;
            }

            StringBuilder builder = new StringBuilder();
            String part1 = "";
            String part2 = part1;
            String part3 = part1;
            String idCopy = srcId;
            int length = idCopy.length();

            // The thresholds 5, 10 and 15 test the original length, so each later piece exists
            // only when earlier pieces were full.
            if (length > 5) {
                part1 = idCopy.substring(0, 5);
                idCopy = idCopy.substring(5);
            } else {
                part1 = idCopy;
                idCopy = "";
            }

            if (!idCopy.isEmpty()) {
                if (length > 10) {
                    part2 = idCopy.substring(0, 5);
                    idCopy = idCopy.substring(5);
                } else {
                    part2 = idCopy;
                    idCopy = "";
                }
            } else {
                part2 = idCopy;
                idCopy = part2;
            }

            if (idCopy.isEmpty()) {
                part3 = idCopy;
                idCopy = part3;
            } else if (length > 15) {
                part3 = idCopy.substring(0, 5);
                idCopy = idCopy.substring(5);
            } else {
                part3 = idCopy;
                idCopy = "";
            }

            String fragment = randomLetters();
            builder.append(fragment);
            fragment = shortenId(part1, mode);
            builder.append(fragment);
            fragment = randomLetters();
            builder.append(fragment);

            // An empty piece ends the output early. A 3-character source "abc" gives only
            // RR+"ABC"+RR.
            if (TextUtils.isEmpty(part2)) {
                result = builder.toString();
                break;
            }

            fragment = shortenId(part2, mode);
            builder.append(fragment);
            fragment = randomLetters();
            builder.append(fragment);

            if (TextUtils.isEmpty(part3)) {
                result = builder.toString();
                break;
            }

            fragment = shortenId(part3, mode);
            builder.append(fragment);
            fragment = randomLetters();
            builder.append(fragment);

            // Only sources longer than 15 characters reach here. The remainder after the first 15
            // characters is appended upper-cased but not hashed.
            if (!TextUtils.isEmpty(idCopy)) {
                fragment = idCopy.toUpperCase(Locale.getDefault());
                builder.append(fragment);
                fragment = randomLetters();
                builder.append(fragment);
            }
            result = builder.toString();
        } while (false);
        return result;
    }

    /**
     * Deletes any existing file, creates missing parent directories and writes the value without a
     * trailing newline. Returns false when deletion, mkdirs or createNewFile fails, or when an
     * IOException is caught.
     */
    private static boolean writeIdFile(File target, String value) {
        boolean success = false;

        do {
            if (!target.exists() || target.delete()) {
                File parent = target.getParentFile();

                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    break;
                }

                BufferedWriter writer = null;

                try {
                    if (!target.createNewFile()) {
                        break;
                    }
                    writer = new BufferedWriter(new FileWriter(target));
                    writer.write(value);
                    success = true;
                }

                catch (IOException e) {
                    Logger.warn("AVLUDID", "write file meet exception", e);
                }

                finally {
                    IoUtils.closeQuietly(writer);
                }
            }
        } while (false);
        return success;
    }

    /**
     * 1. 首先检测硬件序列号是否有效；<br/>
     * 2. 如果无效返回错误标识。
     *
     * @return 成功返回 serialId 的摘要；失败返回 {@code ERR_B}。
     */
    public static synchronized String getSerialId() {
        return buildSerialId(getMode());
    }

    public static synchronized String getTelephonyUdid(Context context) {
        return buildTelephonyUdid(context, getMode());
    }

    /**
     * Hex output is upper-cased with the default locale. Unknown modes fall back to the MD5
     * branch.
     */
    private static String hashId(String rawValue, int mode) {
        String hashed;

        switch (mode) {
            case MD5:
                hashed = Md5Util.md5Hex(rawValue).toUpperCase(Locale.getDefault());
                break;

            case SHA256:
                hashed = Sha256Util.sha256Hex(rawValue).toUpperCase(Locale.getDefault());
                break;

            default:
                hashed = Md5Util.md5Hex(rawValue).toUpperCase(Locale.getDefault());
                break;
        }
        return hashed;
    }

    /**
     * Neither synchronized nor cached, so every call reads the MAC address again. Any missing
     * context, MAC or hash gives "errUID_Java".
     */
    public static String getEngineUid() {
        int mode = SHA256;
        String missing = "errUID_Java";
        String resolved = null;

        mode = getMode();

        // SHA256 mode returns the lowercase SHA-256 hex of the raw MAC string. Every other mode
        // builds a 16-character value from CRC32 and Jenkins hashes of the normalised MAC.
        if (mode == SHA256) {
            AvlContext context = AvlContext.getInstance();

            if (context == null) {
                resolved = missing;
            } else {
                String mac = DeviceInfo.getMacAddress(context);

                if (TextUtils.isEmpty(mac)) {
                    resolved = missing;
                } else {
                    String hash = Sha256Util.sha256Hex(mac);

                    if (TextUtils.isEmpty(hash)) {
                        resolved = missing;
                    } else {
                        resolved = hash.toLowerCase(Locale.US);
                    }
                }
            }
        } else {
            AvlContext context = AvlContext.getInstance();

            if (context == null) {
                resolved = missing;
            } else {
                String mac = DeviceInfo.getMacAddress(context);

                if (TextUtils.isEmpty(mac)) {
                    resolved = missing;
                } else {
                    // Colons are stripped and letters lower-cased first, so "AA:BB:CC:DD:EE:FF" is
                    // hashed as "aabbccddeeff".
                    String normalized = mac.replace(":", "").toLowerCase(Locale.US);
                    int crc = (int)Crc32Util.checksum(normalized);
                    int hash = JenkinsHash.hash(normalized.getBytes(), normalized.length());
                    byte[] crcBytes = intToBytes(crc);
                    byte[] hashBytes = intToBytes(hash);
                    // Only the first eight bytes are filled: CRC first, then the Jenkins hash.
                    // Bytes 8 to 15 stay zero.
                    byte[] combined = new byte[16];

                    System.arraycopy(crcBytes, 0, combined, 0, 4);
                    System.arraycopy(hashBytes, 0, combined, 4, 4);
                    String md5 = Md5Helper.toHex(combined);

                    // Text of 15 characters or fewer counts as a failure. Longer text is cut to
                    // its first 16 characters.
                    if (TextUtils.isEmpty(md5) || md5.length() <= 15) {
                        resolved = missing;
                    } else {
                        resolved = md5.substring(0, 16).toLowerCase(Locale.US);
                    }
                }
            }
        }
        return resolved;
    }

    public static synchronized String getTelephonyId(Context context) {
        return buildTelephonyId(context, getMode());
    }

    /**
     * Returns a plain digest of the IMEI with no random characters, so a given IMEI and mode
     * always give the same value. An empty IMEI or an exception stores ERR_C, and the next call
     * retries.
     */
    private static synchronized String buildTelephonyId(Context context, int mode) {
        String result = null;

        do {
            try {
                if (!TextUtils.isEmpty(telephonyId) && !ERROR_UDID_TELEPHONY.equals(telephonyId)) {
                    result = telephonyId;
                    break;
                }
                telephonyId = DeviceInfo.getImei(context);

                if (TextUtils.isEmpty(telephonyId)) {
                    telephonyId = ERROR_UDID_TELEPHONY;
                    result = telephonyId;
                    break;
                }
                telephonyId = hashId(telephonyId, mode);
                result = telephonyId;
            }

            catch (Exception e) {
                Logger.error("AVLUDID", String.format("catch an exception in %s", "ERR_C"), e);
                telephonyId = ERROR_UDID_TELEPHONY;
                result = telephonyId;
            }
        } while (false);
        return result;
    }

    /**
     * Little-endian order: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    private static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte)(value & 0xFF);
        bytes[1] = (byte)(value >> 8 & 0xFF);
        bytes[2] = (byte)(value >> 16 & 0xFF);
        bytes[3] = (byte)(value >> 24 & 0xFF);
        return bytes;
    }

    /**
     * Unlike buildSerialUdid, this returns a plain digest of the lower-cased serial, so the value
     * repeats across processes for the same serial and mode. The failure marker is the literal
     * "ERR_B".
     */
    private static synchronized String buildSerialId(int mode) {
        String result = null;

        do {
            try {
                if (!TextUtils.isEmpty(serialId) && !"ERR_B".equals(serialId)) {
                    result = serialId;
                    break;
                }
                serialId = StringUtils.toLowerCaseOrEmpty(Build.SERIAL);

                if (TextUtils.isEmpty(serialId)) {
                    serialId = "ERR_B";
                    result = serialId;
                    break;
                }
                serialId = hashId(serialId, mode);
                result = serialId;
            }

            catch (Exception e) {
                Logger.error("AVLUDID", String.format("catch an exception in %s", "ERR_B"), e);
                serialId = "ERR_B";
                result = serialId;
            }
        } while (false);
        return result;
    }

    private static synchronized int getMode() {
        return algorithmType;
    }

    public static synchronized String getAndroidId(Context context) {
        return buildAndroidId(context, getMode());
    }

    /**
     * Reads android_id from Settings.Secure, lower-cases it and hashes it. A null context or an
     * empty value stores ERR_A. Every path sets resolved_flag before leaving the body, so the loop
     * runs once.
     */
    private static synchronized String buildAndroidId(Context context, int mode) {
        String resolved = null;
        boolean resolved_flag = false;

        do {
            try {
                String value;

                if (!TextUtils.isEmpty(androidIdValue) && !ERROR_UDID_ANDROIDID.equals(androidIdValue)) {
                    resolved = androidIdValue;
                    resolved_flag = true;
                    break;
                }
                if (context == null) {
                    value = "";
                } else {
                    value = Settings.Secure.getString(context.getContentResolver(), "android_id");
                    value = StringUtils.toLowerCaseOrEmpty(value);
                }
                androidIdValue = value;

                if (TextUtils.isEmpty(androidIdValue)) {
                    androidIdValue = ERROR_UDID_ANDROIDID;
                    resolved = androidIdValue;
                    resolved_flag = true;
                    break;
                }
                androidIdValue = hashId(androidIdValue, mode);
                resolved = androidIdValue;
                resolved_flag = true;
            }

            catch (Exception e) {
                Logger.error("AVLUDID", String.format("catch an exception in %s", "ERR_A"), e);
                androidIdValue = ERROR_UDID_ANDROIDID;
                resolved = androidIdValue;
                resolved_flag = true;
            }
        } while (!resolved_flag);
        return resolved;
    }

    private static String randomLetters() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 2; ++i) {
            // Math.random() * 35.0 lies in [0, 35), and rounding gives an index from 0 to 35,
            // which always falls inside the 36-character alphabet.
            int offset = (int)Math.round(Math.random() * 35.0);
            char value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(offset);
            builder.append(value);
        }
        return builder.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * Left-pads the random ID with '0' to exactly 128 characters, or truncates a longer one. A
     * 36-character UUID gets 92 leading zeros. The 14-character ERROR_RANDOMID is padded the same
     * way, so callers cannot spot it by length.
     */
    public static String getPaddedRandomId(Context context) {
        String result = null;
        String id = getRandomId(context);
        int maxLen = 128;

        if (id.length() > maxLen) {
            result = id.substring(0, maxLen);

        } else {
            result = String.format("%128s", id).replace(" ", "0");
        }
        return result;
    }
}
