/*
 * A network callback that passes the underlying network's capabilities to the VPN service and
 * reacts when that network is lost. onAvailable looks the capabilities up and skips the update
 * when the manager returns null. onCapabilitiesChanged forwards them directly. onLost does no work
 * itself; it posts a VpnServiceTask of kind 1 to the service's clock handler, which resets
 * pendingTransport and cancels the validated poll.
 */
package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.raldarex.vpn.RaldarexVpnService;

public final class UnderlayNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivityManager;
    public final RaldarexVpnService service;

    public UnderlayNetworkCallback(ConnectivityManager connectivityManager, RaldarexVpnService service) {
        super();
        this.connectivityManager = connectivityManager;
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities == null) {
            return;
        }
        service.noteUnderlayCaps(networkCapabilities);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        service.noteUnderlayCaps(caps);
    }

    @Override
    public final void onLost(Network network) {
        RaldarexVpnService service = this.service;
        service.clock.post(new VpnServiceTask(service, 1));
    }
}
