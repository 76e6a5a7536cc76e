package com.jaldano.avl.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Network type static helper
 */
public final class NetworkTypeHelper {

    /**
     * Gets the network type currently
     *
     * @return -1.error 1.wifi 2.wap 3.mobile 4.other
     */
    public static int getNetworkType(Context context) {
        // Gets system service
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns -1 when there is no connectivity service or no active network.
        if (cm == null) {
            return -1;
        }

        // Gets network type
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return -1;
        }
        final int nt = ni.getType();
        if (nt == ConnectivityManager.TYPE_MOBILE) {
            final String extraInfo = ni.getExtraInfo();
            if (extraInfo == null) {
                return 3;
            }

            // Obtains access point name
            final String apn = extraInfo.toLowerCase(Locale.ROOT);
            // Mobile access points with these names count as wap (2). All other mobile networks
            // count as 3.
            return ("cmwap".equals(apn) || "ctwap".equals(apn) ||
                    "3gwap".equals(apn) || "uniwap".equals(apn)) ? 2 : 3;
        } else {
            // Any type other than mobile or wifi, such as ethernet, maps to 4.
            return (nt == ConnectivityManager.TYPE_WIFI) ? 1 : 4;
        }
    }
}
