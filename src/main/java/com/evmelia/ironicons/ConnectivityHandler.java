package com.evmelia.ironicons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from ConnectivityManager whether a network, Wi-Fi or mobile data is up.
 */
class ConnectivityHandler {

    private ConnectivityHandler() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager is taken as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * True when some network is connected.
     */
    static boolean isNetworkReady(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    static boolean isWifiActive(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A Wi-Fi network that is known but not connected does not count.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when mobile data is connected, even while Wi-Fi is the default network, since MMS
     * goes over mobile data.
     */
    static boolean getMobileActive(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Asks for the mobile network by type instead of the active one, so it is found even when
        // it is not the default.
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }
}
