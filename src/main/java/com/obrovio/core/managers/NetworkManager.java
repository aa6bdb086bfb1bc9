package com.obrovio.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state and the send channel of the active connection: 3 WiFi or Ethernet, 2 fast mobile
 * (LTE, 5G), 1 other mobile, 6 no connection. Fields go on a channel up to the active one.
 */
public class NetworkManager {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static int getActiveChannel(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Having no active network and having one that is not yet connected both give channel 6.
        if (info == null || !info.isConnected()) {
            return 6;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return 3;
        }
        // Mobile subtypes are checked only after WiFi and Ethernet. Any other connection,
        // including unknown subtypes, falls to channel 1.
        if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE || info.getSubtype() == TelephonyManager.NETWORK_TYPE_NR) {
            return 2;
        }
        return 1;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
