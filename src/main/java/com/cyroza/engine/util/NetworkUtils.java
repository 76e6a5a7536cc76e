/*
 * Classifies the active network through ConnectivityManager. getNetworkGeneration maps it to a
 * code, and the Wi-Fi and mobile checks just compare against that code, so each answer comes from
 * one active-network lookup.
 */
package com.cyroza.engine.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // True only when there is an active network and it reports connected.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        // Every connected non-mobile network yields 1, so this is also true for transports such as
        // Ethernet.
        return getNetworkGeneration(context) == 1;
    }

    public static boolean isMobileConnected(Context context) {
        int generation = getNetworkGeneration(context);
        return generation > 1;
    }

    // 0 无网络, 1 wifi, 2/3/4 为 2G/3G/4G
    public static int getNetworkGeneration(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any type other than TYPE_MOBILE returns 1, not only Wi-Fi.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            // Mobile subtypes not listed above, including unknown ones, fall back to 3. For
            // example, LTE gives 4 and EDGE gives 2.
            default:
                return 3;
        }
    }
}
