/*
 * Holds the title and subtitle TextViews of one server row. Both are looked up once when the
 * holder is created, so each bind can reuse them.
 */
package app.vpn;

import android.view.View;
import android.widget.TextView;

/** View holder for a row of the server list. */
public final class ServerViewHolder extends g0.b0_2 {
    public final TextView titleView;
    public final TextView subtitleView;

    public ServerViewHolder(View view) {
        super(view);
        View t = view.findViewById(2131362106);
        e1.g_2.d(t, "findViewById(...)");
        this.titleView = (TextView) t;
        View s = view.findViewById(2131362072);
        e1.g_2.d(s, "findViewById(...)");
        this.subtitleView = (TextView) s;
    }
}
