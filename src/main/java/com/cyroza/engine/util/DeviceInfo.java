/*
 * Reads device identifiers from Android system services. It returns null instead of throwing when
 * a service is missing or the call fails.
 */
package com.cyroza.engine.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class DeviceInfo {

    public static String getImei(Context context) {
        try {
            // Any RuntimeException, such as a SecurityException when the phone-state permission is
            // missing, yields null.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null ? null : tm.getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // Looks up the Wi-Fi service through the application context. A null connection info
            // would throw inside the try, so it also ends as null.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo().getMacAddress();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
