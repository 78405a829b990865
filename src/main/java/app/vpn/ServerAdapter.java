/*
 * Binds a list of ProxyHolder entries to server rows. The row whose raw string equals selectedKey
 * is marked selected, and each row gets a ServerClickListener holding this adapter and its entry.
 * items and selectedKey are public and start as R0.q_2.a and an empty string.
 */
package app.vpn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** RecyclerView adapter for server selection. */
public final class ServerAdapter extends g0.C_2 {
    public final VpnActionDispatcher listener;
    public List items;
    public String selectedKey;

    public ServerAdapter(VpnActionDispatcher onSelect) {
        this.listener = onSelect;
        this.items = R0.q_2.a;
        this.selectedKey = "";
    }

    @Override
    public final int a() {
        return items.size();
    }

    @Override
    public final void c(g0.b0_2 holder, int position) {
        ServerViewHolder ui = (ServerViewHolder) holder;
        ProxyHolder p = (ProxyHolder) items.get(position);
        String title = p.name;
        // When l1.h.Z0 holds for the name, the host is shown as the title. The subtitle is always
        // host:port, for example example.org:443.
        ui.titleView.setText(l1.h.Z0(title) ? p.host : p.name);
        String sub = p.host + ":" + p.port;
        ui.subtitleView.setText(sub);
        // Selection is set on every bind, true or false, because a recycled row may still carry
        // the state of the row it showed before.
        ui.a.setSelected(e1.g_2.a(p.raw, selectedKey));
        ui.a.setOnClickListener(new ServerClickListener(this, p));
    }

    @Override
    public final g0.b0_2 d(ViewGroup parent) {
        e1.g_2.e(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
        View view = inflater.inflate(2131558447, parent, false);
        e1.g_2.b(view);
        return new ServerViewHolder(view);
    }
}
