/*
 * Reads the BSSID of the current Wi-Fi connection through the application context's WifiManager.
 * It returns null when the service or connection info is missing or the call throws.
 */
package com.cyroza.engine.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class WifiUtils {

    public static String getWifiBssid(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? null : info.getBSSID();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
