/*
 * The networks the update download (UpdateManager) may use.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import net.Net;

public final class UpdateNetwork {
    private UpdateNetwork() {
    }

    /** True when the underlying (non-VPN) network is Wi-Fi or Ethernet. */
    public static boolean isOnWifi(Context ctx) {
        NetworkCapabilities caps = Net.getUnderlayCaps(ctx);
        if (caps == null) return false;
        int transport = Net.transportOf(caps);
        return transport == 1 || transport == 3;
    }

    /** A connected Wi-Fi network that is not a VPN, or null. */
    public static Network getWifiNetwork(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return n;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

}
