/*
 * Decides from ConnectivityManager whether to try a network action at all, leaning towards online
 * when the capabilities are unknown.
 */
package tv.onde.player.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Connectivity check done before an action that needs the network. */
final class Net {
    private Net() {}

    /** False only when there is no active network or it surely has no internet. */
    static boolean isOnline(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Null capabilities count as online; only a network that lacks the internet capability
        // counts as offline.
        return caps == null || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
