/*
 * Reports whether the current default network uses a Wi-Fi transport. It returns false when the
 * connectivity service, the active network or its capabilities are unavailable.
 */
package ru.pelratia.vaitek;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class WifiGate {
    private WifiGate() {
    }

    public static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network net = cm.getActiveNetwork();
        if (net == null) {
            return false;
        }
        NetworkCapabilities caps =
            cm.getNetworkCapabilities(net);
        // A network with several transports counts whenever Wi-Fi is one of them.
        return caps != null && caps.hasTransport(
            NetworkCapabilities.TRANSPORT_WIFI);
    }
}
