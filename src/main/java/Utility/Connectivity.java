/*
 * Answers whether a network of one legacy type, mobile or Wi-Fi, is in the CONNECTED state, asking
 * ConnectivityManager about that type.
 */
package Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the phone has a connected mobile or Wi-Fi network.
 */
public class Connectivity {

    public static boolean isConnectedMobile(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isConnectedWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(type);
        // No network of that type gives null and counts as not connected. Connecting or suspended
        // states also give false.
        return networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED);
    }
}
