/*
 * Binds a list of VlessNode entries to server rows. The row whose raw string equals selectedKey
 * is marked selected, and each row gets a ServerClickListener holding this adapter and its entry.
 * items and selectedKey are public and start as an empty list and an empty string.
 */
package app.vpn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldarex.vpn.R;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** RecyclerView adapter for server selection. */
public final class ServerAdapter extends RecyclerView.Adapter {
    public final VpnActionDispatcher listener;
    public List items;
    public String selectedKey;

    public ServerAdapter(VpnActionDispatcher onSelect) {
        this.listener = onSelect;
        this.items = EmptyList.INSTANCE;
        this.selectedKey = "";
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServerViewHolder ui = (ServerViewHolder) holder;
        VlessNode p = (VlessNode) items.get(position);
        String title = p.name;
        // When StringsKt.isBlank holds for the name, the host is shown as the title. The subtitle is always
        // host:port, for example example.org:443.
        ui.titleView.setText(StringsKt.isBlank(title) ? p.host : p.name);
        String sub = p.host + ":" + p.port;
        ui.subtitleView.setText(sub);
        // Selection is set on every bind, true or false, because a recycled row may still carry
        // the state of the row it showed before.
        ui.itemView.setSelected(Intrinsics.areEqual(p.raw, selectedKey));
        ui.itemView.setOnClickListener(new ServerClickListener(this, p));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_server, parent, false);
        Intrinsics.checkNotNull(view);
        return new ServerViewHolder(view);
    }
}
