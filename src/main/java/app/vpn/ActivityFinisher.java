/*
 * Refreshes the activity's UI and does nothing else. invoke builds a fresh instance through create and runs
 * invokeSuspend at once, but returns Unit.INSTANCE itself rather than its result.
 */
package app.vpn;

import com.raldarex.vpn.TvActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ActivityFinisher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final TvActivity activity;

    public ActivityFinisher(TvActivity activity, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        ActivityFinisher finisher = (ActivityFinisher) create(scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        finisher.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ActivityFinisher(activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        activity.refreshUi();
        return Unit.INSTANCE;
    }
}
