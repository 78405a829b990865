/*
 * Refreshes the activity's UI and does nothing else. c builds a fresh instance through g and runs
 * h at once, but returns Q0.h.a itself rather than h's result.
 */
package app.vpn;

import com.raldarex.vpn.TvActivity;

public final class ActivityFinisher extends X0.h implements d1.p_2 {
    public final TvActivity activity;

    public ActivityFinisher(TvActivity activity, V0.d continuation) {
        super(continuation);
        this.activity = activity;
    }

    @Override
    public final Object c(Object scope, Object continuation) {
        ActivityFinisher finisher = (ActivityFinisher) g((V0.d) continuation, scope);
        Q0.h unit = Q0.h.a;
        finisher.h(unit);
        return unit;
    }

    @Override
    public final V0.d g(V0.d continuation, Object value) {
        return new ActivityFinisher(activity, continuation);
    }

    @Override
    public final Object h(Object result) {
        A0.a_2.C0(result);
        activity.refreshUi();
        return Q0.h.a;
    }
}
