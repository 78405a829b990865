/*
 * Loads a link through Net.loadLink for the activity and returns the loaded value, or null when
 * loading throws. g stores its second argument in scope on the new instance.
 */
package app.vpn;

import com.raldarex.vpn.TvActivity;

import net.Net;

public final class ActivityLinkLoader extends X0.h implements d1.p_2 {
    public Object scope;
    public final TvActivity activity;
    public final String link;

    public ActivityLinkLoader(TvActivity activity, String link, V0.d continuation) {
        super(continuation);
        this.activity = activity;
        this.link = link;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        return ((ActivityLinkLoader) g((V0.d) continuation, scope)).h(Q0.h.a);
    }

    @Override
    public final V0.d g(V0.d continuation, Object scope) {
        ActivityLinkLoader loader = new ActivityLinkLoader(activity, link, continuation);
        loader.scope = scope;
        return loader;
    }

    @Override
    public final Object h(Object result) {
        A0.a_2.C0(result);
        TvActivity activity = this.activity;
        String link = this.link;
        Object loaded;
        try {
            loaded = Net.loadLink(activity, link);
        } catch (Throwable thrown) {
            // Wrapping every throwable, errors included, in Q0.d lets the instanceof check below
            // turn each failure into null instead of rethrowing it.
            loaded = new Q0.d(thrown);
        }
        // A failure yields null
        return loaded instanceof Q0.d ? null : loaded;
    }
}
