package app.vpn;

import android.view.View;

/** Click on a server row: hands the row's node to the adapter's listener (VpnActionDispatcher kind 4). */
public final class ServerClickListener implements View.OnClickListener {
    public final ServerAdapter adapter;
    public final VlessNode node;

    public ServerClickListener(ServerAdapter adapter, VlessNode node) {
        this.adapter = adapter;
        this.node = node;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.listener.invoke(this.node);
    }
}
