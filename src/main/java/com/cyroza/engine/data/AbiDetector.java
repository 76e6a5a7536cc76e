/*
 * Works out an integer code for the ABI the current process runs under. Below Lollipop it takes
 * the first of the build's two CPU ABI fields. From Lollipop on, it first settles the process
 * bitness: the reflective Process.is64Bit call, then the app's native library directory, then the
 * ELF class of /proc/self/exe. It then reads the first entry of the matching 32-bit or 64-bit
 * supported-ABI list through StaticFieldReader. abiToCode turns that name into the returned code.
 */
package com.cyroza.engine.data;

import android.os.Build;
import android.text.TextUtils;

import com.cyroza.engine.core.AvlContext;

import java.lang.reflect.Method;

/**
 * Provides utility methods for detecting the ABI of the current Android device.
 */
public final class AbiDetector {

	/**
	 * 检测手机ABI
	 */
    public static int detectAbi() {
        // Stays 0 when the bitness branch finds no usable list entry or bitness stays -1, whereas
        // abiToCode returns -1 for a null or unmatched name; callers can therefore see either
        // value for "not found".
        int abiIndex = 0;
        String[] abiList = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                abiList = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
            } else {
                abiList = (String[]) StaticFieldReader.getStaticFieldValue("android.os.Build", "SUPPORTED_ABIS");
            }

            String abi = null;
            if (abiList != null && abiList.length > 0) {
                abi = abiList[0];
            }
            // An empty or null list reaches abiToCode as null, which yields -1.
            abiIndex = abiToCode(abi);
        } else {
            // Bitness uses the same scale as queryProcessBitness and ElfArchDetector.getElfClass:
            // 1 for 32-bit, 2 for 64-bit, -1 for undetermined.
            int bit = 0;
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                bit = 1;
            } else {
                bit = queryProcessBitness();
                if (bit == -1) {
                    AvlContext ctx = AvlContext.getInstance();
                    if (ctx != null) {
                        String nativeLibraryDir =ctx.getApplicationInfo().nativeLibraryDir;
                        // A path ending in "64", such as ".../lib/arm64", is taken as 64-bit (2).
                        // Any other non-empty path counts as 32-bit (1), and a missing context or
                        // empty path leaves -1 for the ELF check.
                        if (!TextUtils.isEmpty(nativeLibraryDir) && nativeLibraryDir.endsWith("64")) {
                            bit = 2;
                        } else if (!TextUtils.isEmpty(nativeLibraryDir)){
                            bit = 1;
                        } else {
                            bit = -1;
                        }
                    } else {
                        bit = -1;
                    }
                    if (bit == -1) {
                    	// Last resort: the class byte of the running executable's ELF header.
                    	bit = ElfArchDetector.getElfClass("/proc/self/exe");
                    }
                }
            }

            // A 32-bit process takes the first entry of SUPPORTED_32_BIT_ABIS, read reflectively
            // as a String array.
            if (bit == 1) {
                if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    abiList = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
                } else {
                    abiList = (String[]) StaticFieldReader.getStaticFieldValue("android.os.Build",
                            "SUPPORTED_32_BIT_ABIS");
                }

                String abi = null;
                if (abiList != null && abiList.length > 0) {
                    abi = abiList[0];
                    abiIndex = abiToCode(abi);
                }
            } else if (bit == 2) {
                String[] abi64List = null;
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    abi64List = (String[]) StaticFieldReader.getStaticFieldValue("android.os.Build",
                            "SUPPORTED_64_BIT_ABIS");
                }

                String abi = null;
                if (abi64List != null && abi64List.length > 0) {
                    abi = abi64List[0];
                    abiIndex = abiToCode(abi);
                }
            }
        }
        return abiIndex;
    }

    /**
     * Order matters: "armeabi-v7a" must be tested before the "armeabi" prefix, because
     * "armeabi-v7a".startsWith("armeabi") is true and would otherwise give 0 instead of 6. The two
     * ARM names match by prefix and all others need exact equality; null or unmatched names give
     * -1.
     */
    private static int abiToCode(String abi) {
        int ret = -1;
        if (abi != null) {
            if (abi.startsWith("armeabi-v7a")){
                ret = 6;
            } else if (abi.startsWith("armeabi")) {
                ret = 0;
            } else if ("arm64-v8a".equals(abi)) {
                ret = 1;
            } else if ("x86".equals(abi)) {
                ret = 2;
            } else if ("x86_64".equals(abi)) {
                ret = 3;
            } else if ("mips".equals(abi)) {
                ret = 4;
            } else if ("mips64".equals(abi)) {
                ret = 5;
            } else if ("unknown".equals(abi)) {
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * 适合for 23 SDK。
     *
     * @return 1 32位；2 64位；-1 无法判断
     */
    private static int queryProcessBitness() {
        // Process.is64Bit is only looked up from API 23 (M) on; earlier levels report -1, so
        // detectAbi falls through to its directory and ELF checks.
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return -1;
        }


        try {
            Class<?> clazz = Class.forName("android.os.Process");
            Method method = clazz.getDeclaredMethod("is64Bit", new Class<?>[]{});
            method.setAccessible(true);
            Object object = method.invoke(null);
            if (object != null) {
                // true maps to 2 and false to 1. A null result, or any reflection failure
                // (printed, then swallowed), ends at -1.
                return (Boolean) object ? 2 : 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }
}
