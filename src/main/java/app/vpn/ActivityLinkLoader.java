/*
 * Loads a link through Net.loadLink for the activity and returns the loaded value, or null when
 * loading throws. g stores its second argument in scope on the new instance.
 */
package app.vpn;

import com.raldarex.vpn.TvActivity;

import net.Net;

public final class ActivityLinkLoader extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object scope;
    public final TvActivity activity;
    public final String link;

    public ActivityLinkLoader(TvActivity activity, String link, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.link = link;
    }

    /** For Kotlin callers: withContext(Dispatchers.IO, ActivityLinkLoader(activity, code) as ...). */
    public ActivityLinkLoader(TvActivity activity, String link) {
        this(activity, link, null);
    }

    /** Runs the body on the calling thread: the Status, or null on failure. */
    public final Status load() {
        return (Status) invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ActivityLinkLoader) create(scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object scope, kotlin.coroutines.Continuation continuation) {
        ActivityLinkLoader loader = new ActivityLinkLoader(activity, link, continuation);
        loader.scope = scope;
        return loader;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        TvActivity activity = this.activity;
        String link = this.link;
        Object loaded;
        try {
            loaded = Net.loadLink(activity, link);
        } catch (Throwable thrown) {
            // Wrapping every throwable, errors included, in Result.Failure lets the instanceof check below
            // turn each failure into null instead of rethrowing it.
            loaded = new kotlin.Result.Failure(thrown);
        }
        // A failure yields null
        return loaded instanceof kotlin.Result.Failure ? null : loaded;
    }
}
