/*
 * Holds the title and subtitle TextViews of one server row. Both are looked up once when the
 * holder is created, so each bind can reuse them.
 */
package app.vpn;

import android.view.View;
import android.widget.TextView;

import com.raldarex.vpn.R;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/** View holder for a row of the server list. */
public final class ServerViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;

    public ServerViewHolder(View view) {
        super(view);
        View t = view.findViewById(R.id.serverTitle);
        Intrinsics.checkNotNullExpressionValue(t, "findViewById(...)");
        this.titleView = (TextView) t;
        View s = view.findViewById(R.id.serverSubtitle);
        Intrinsics.checkNotNullExpressionValue(s, "findViewById(...)");
        this.subtitleView = (TextView) s;
    }
}
