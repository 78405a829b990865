/*
 * Requests a pairing code from each panel origin in turn and returns the first valid one as a
 * StartCode with its expiry. An origin without "ok" true, a network or parse failure, or a code
 * shorter than 4 characters each records an error, and the loop moves on. After every origin has
 * failed, the last recorded error is rethrown.
 */
package app.vpn;

import com.raldarex.vpn.TvActivity;

import java.util.List;

import net.Net;

import org.json.JSONObject;

public final class PairCodeRequester extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final TvActivity activity;

    public PairCodeRequester(TvActivity activity, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
    }

    /** For Kotlin callers: PairCodeRequester(activity).requestCode(). */
    public PairCodeRequester(TvActivity activity) {
        this(activity, null);
    }

    /** Runs the blocking body: asks each panel origin for a pairing code. */
    public final StartCode requestCode() {
        return (StartCode) invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((PairCodeRequester) create(scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new PairCodeRequester(activity, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            kotlin.ResultKt.throwOnFailure(result);
            TvActivity activity = this.activity;
            Exception error = null;
            for (String origin : (List<String>) Net.getPanelOrigins(activity)) {
                try {
                    // The response text is parsed as JSON; a parse failure lands in the catch
                    // below, and the next origin is tried.
                    String body = (String) Net.httpRequest(activity, origin + "/app/api/tv/pair", 8000, 10000,
                            new ConnectionTask(activity, 2));
                    JSONObject object = new JSONObject(body);
                    if (!object.optBoolean("ok", false)) {
                        String message = object.optString("error");
                        if (kotlin.text.StringsKt.isBlank(message)) {
                            message = "Не выдать код";
                        }
                        // The error is stored rather than thrown, so later origins still get a
                        // chance; only the last one is kept.
                        error = new IllegalStateException(message);
                        continue;
                    }
                    String code = kotlin.text.StringsKt.trim(object.optString("code")).toString();
                    // This exception is caught just below and replaces error, so it does not end
                    // the loop.
                    if (code.length() < 4) {
                        throw new IllegalArgumentException("Пустой код");
                    }
                    // optLong gives 0 when "expires" is missing or not a number.
                    return new StartCode(object.optLong("expires"), code);
                } catch (Exception ex) {
                    error = ex;
                }
            }
            // error is still null only when getPanelOrigins returned no origins.
            throw error == null
                    ? new IllegalStateException("Нет связи с панелью")
                    : error;
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves the body unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
