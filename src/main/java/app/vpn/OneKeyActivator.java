/*
 * Turns pasted user input into an applied server bundle. The body first stops the running core
 * when the caller says it was running and should not keep running. It then takes one of three
 * paths: one-key activation against each control-plane origin in turn, import of a subscription or
 * single-server link, or a session refresh with the stored refresh token. Both control-plane paths
 * use the same loop: the first origin that returns tokens and a config wins, is marked good and
 * has its bundle applied, while each failing origin is marked failed and its exception is kept for
 * the final throw.
 */
package app.vpn;

import com.raldarex.vpn.TvActivity;

import java.util.ArrayList;
import java.util.List;

import net.Net;

import org.json.JSONObject;

/**
 * The four captured fields are copied into every fresh instance that g creates, so each run sees
 * the same arguments.
 */
public final class OneKeyActivator extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final boolean wasRunning;
    public final boolean keepRunning;
    public final TvActivity activity;
    public final String input;

    public OneKeyActivator(boolean wasRunning, boolean keepRunning, TvActivity activity, String input,
            kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.wasRunning = wasRunning;
        this.keepRunning = keepRunning;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Builds a fresh instance through create with the given continuation, runs its invokeSuspend at once
        // with Unit.INSTANCE, and returns whatever invokeSuspend returns.
        return ((OneKeyActivator) create(scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new OneKeyActivator(wasRunning, keepRunning, activity, input, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            kotlin.ResultKt.throwOnFailure(result);
            // The core is stopped only when it was running and the caller does not ask to keep it;
            // with both flags true it keeps running through the activation.
            if (this.wasRunning && !this.keepRunning) {
                XrayManager.stop();
            }
            TvActivity activity = this.activity;
            String trimmed = kotlin.text.StringsKt.trim(this.input).toString();
            // Records the last origin failure so the final throw can report it; a generic message
            // is thrown only when it is still null after a loop.
            Exception error = null;

            // One-key activation, tried against every control-plane origin
            if (ConfigLoader.isOneKey(trimmed)) {
                // The parsed public id and secret are joined back as "publicId:secret" in the
                // activation body, and the public id is stored with the tokens.
                ParsedCredentials credentials = ConfigLoader.parseOneKey(trimmed);
                if (credentials == null) {
                    throw new IllegalArgumentException("Нужен ключ ACME-XXXX-…:secret");
                }
                // Origins are tried in list order; an empty list fails at once instead of reaching
                // the generic failure after the loop.
                List origins = ConfigLoader.getOrigins(activity);
                if (origins.isEmpty()) {
                    throw new IllegalArgumentException("Нет control-plane origins");
                }
                for (String origin : (List<String>) origins) {
                    SubscriptionBundle bundle;
                    try {
                        String url = origin + "/v1/auth/activate";
                        JSONObject body = new JSONObject()
                                .put("one_key", credentials.publicId + ":" + credentials.secret)
                                .put("device_id", SubscriptionManager.deviceInfo.getDeviceId(activity))
                                .put("device_label", SubscriptionManager.deviceModel());
                        JSONObject response = (JSONObject) Net.httpRequest(activity, url, 12000, 20000,
                                new ConfigRequest(activity, body, 0));
                        // A response counts as success when either "ok" or "success" is true;
                        // otherwise the error text, or a fixed fallback, becomes an exception that
                        // the catch below turns into a move to the next origin.
                        if (!response.optBoolean("ok", false) && !response.optBoolean("success", false)) {
                            String message = response.optString("error");
                            if (kotlin.text.StringsKt.isBlank(message)) {
                                message = "activate failed";
                            }
                            throw new IllegalStateException(message);
                        }
                        String accessToken = response.optString("access_token");
                        if (kotlin.text.StringsKt.isBlank(accessToken)) {
                            throw new IllegalArgumentException("Нет access_token");
                        }
                        String refreshToken = response.optString("refresh_token");
                        // The config is fetched from the same origin before any token is saved, so
                        // a failed config fetch leaves the stored tokens as they were and the next
                        // origin is tried.
                        JSONObject config = (JSONObject) Net.httpRequest(activity, origin + "/v1/config", 12000,
                                25000, new ConfigRequest(activity, accessToken));
                        // Tokens are saved and the origin is marked good before bundleFromConfig
                        // runs; if that call throws, the catch still marks this origin failed and
                        // tries the next one.
                        SubscriptionManager.saveTokens(activity, accessToken, refreshToken, credentials.publicId);
                        ConfigLoader.markOriginOk(origin);
                        bundle = ConfigLoader.bundleFromConfig(activity, config, origin);
                    } catch (Exception ex) {
                        error = ex;
                        ConfigLoader.markOriginFailed(origin);
                        continue;
                    }
                    Net.applyBundle(activity, bundle);
                    return bundle;
                }
                // Reached only after every origin failed, so the exception from the last origin is
                // rethrown.
                throw error == null ? new IllegalStateException("One-Key activate failed") : error;
            }

            // When isDeepLink is true, link import is skipped and control falls through to the
            // refresh path below.
            boolean isDeepLink = kotlin.text.StringsKt.startsWith(trimmed, "raldarex-one-key://", true);
            String selectedKey = "";
            if (!isDeepLink) {
                String savedRefresh = SubscriptionManager.prefs(activity).getString("raldarex_refresh", "");
                // Link import runs unless a stored refresh value of at least 16 characters exists
                // and the StringsKt.contains check for "/v1/config" passes; only then does a non-deep-link
                // input reach the refresh path.
                if (kotlin.text.StringsKt.trim(savedRefresh == null ? "" : savedRefresh).toString().length() < 16
                        || !kotlin.text.StringsKt.contains(trimmed, "/v1/config", false)) {
                    // Subscription link or single-server link import
                    String link = Net.extractLink(this.input);
                    if (kotlin.text.StringsKt.isBlank(link)) {
                        throw new IllegalArgumentException("Вставьте ссылку подписки или vless://");
                    }
                    // An input that fails all six checks is rejected before any network call.
                    if (!kotlin.text.StringsKt.startsWith(link, "vless://", true) && !Net.isHy2Link(link) && !Net.isHysteriaLink(link) && !PhantomUriParser.isPhantomUri(link)
                            && !kotlin.text.StringsKt.startsWith(link, "http://", true) && !kotlin.text.StringsKt.startsWith(link, "https://", true)) {
                        throw new IllegalArgumentException("Нужна ссылка http(s)://…/sub/…, vless://, hy2:// или ACME-…:secret");
                    }
                    SubscriptionBundle bundle = Net.fetchSubscription(activity, link);
                    List nodes = bundle.nodes;
                    if (nodes.isEmpty()) {
                        throw new IllegalArgumentException("В подписке нет серверов");
                    }
                    String supportUrl = bundle.supportUrl;
                    if (!kotlin.text.StringsKt.isBlank(supportUrl)) {
                        SubscriptionManager.saveSupportUrl(activity, supportUrl);
                    }
                    // The previously selected node is reused only when the new link names the same
                    // subscription as the stored URL; otherwise selectedKey keeps its initial
                    // value for pickNode.
                    boolean sameSubscription = SubscriptionManager.sameSubscription(
                            SubscriptionManager.getSubscriptionUrl(activity), link);
                    // Nodes are filtered by the stored UDP and TCP protocol settings. If the
                    // filter removes every node, the full list is used both for picking and for
                    // saving, so the saved subscription is never empty because of the filter.
                    ArrayList filtered = Net.filterByProtocol(nodes, SubscriptionManager.getProtoUdp(activity),
                            SubscriptionManager.getProtoTcp(activity));
                    if (sameSubscription) {
                        selectedKey = SubscriptionManager.getSelectedNodeRaw(activity);
                    }
                    VlessNode selected = !filtered.isEmpty()
                            ? Net.pickNode(filtered, selectedKey)
                            : Net.pickNode(nodes, selectedKey);
                    List savedNodes = filtered.isEmpty() ? nodes : filtered;
                    SubscriptionManager.saveSubscription(activity, link, savedNodes, selected, bundle.expireAt,
                            bundle.usedBytes, bundle.totalBytes, bundle.profileTitle, bundle.cabinetUrl);
                    // The unfiltered list is stored separately, so the full set is kept even when
                    // only the filtered subset was saved with the subscription.
                    SubscriptionManager.saveAllNodes(activity, nodes);
                    List mirrors = bundle.mirrors;
                    if (!mirrors.isEmpty()) {
                        SubscriptionManager.saveMirrors(activity, mirrors);
                    }
                    String cabinetUrl = bundle.cabinetUrl;
                    if (!kotlin.text.StringsKt.isBlank(cabinetUrl)) {
                        SubscriptionManager.saveCabinetUrl(activity, cabinetUrl);
                    }
                    SubscriptionManager.rememberSubscriptionUrl(activity, link);
                    bundle.syncExpiry(activity);
                    // Unlike the two control-plane paths, this path returns without calling
                    // Net.applyBundle.
                    return bundle;
                }
            }

            // Refresh the session with the stored refresh token
            String saved = SubscriptionManager.prefs(activity).getString("raldarex_refresh", "");
            String refreshToken = kotlin.text.StringsKt.trim(saved != null ? saved : selectedKey).toString();
            // Under 16 characters counts as no refresh token, which matches the threshold used
            // above to choose link import.
            if (refreshToken.length() < 16) {
                throw new IllegalArgumentException("Нет refresh_token");
            }
            List origins = ConfigLoader.getOrigins(activity);
            if (origins.isEmpty()) {
                throw new IllegalArgumentException("Нет control-plane origins");
            }
            // Same per-origin loop as activation: the first success is applied and returned, and
            // each failure is marked and remembered.
            for (String origin : (List<String>) origins) {
                SubscriptionBundle bundle;
                try {
                    String url = origin + "/v1/auth/refresh";
                    JSONObject body = new JSONObject().put("refresh_token", refreshToken);
                    JSONObject response = (JSONObject) Net.httpRequest(activity, url, 12000, 20000,
                            new ConfigRequest(activity, body, 0));
                    if (!response.optBoolean("ok", false) && !response.optBoolean("success", false)) {
                        String message = response.optString("error");
                        if (kotlin.text.StringsKt.isBlank(message)) {
                            message = "refresh failed";
                        }
                        throw new IllegalStateException(message);
                    }
                    String accessToken = response.optString("access_token");
                    if (kotlin.text.StringsKt.isBlank(accessToken)) {
                        throw new IllegalArgumentException("Нет access_token");
                    }
                    JSONObject config = (JSONObject) Net.httpRequest(activity, origin + "/v1/config", 12000, 25000,
                            new ConfigRequest(activity, accessToken));
                    String newRefreshToken = response.optString("refresh_token");
                    // When StringsKt.isBlank accepts the returned refresh token, the token just sent is
                    // stored again; the public id is read back from storage because this path has
                    // no parsed key.
                    if (kotlin.text.StringsKt.isBlank(newRefreshToken)) {
                        newRefreshToken = refreshToken;
                    }
                    SubscriptionManager.saveTokens(activity, accessToken, newRefreshToken,
                            SubscriptionManager.getPublicId(activity));
                    ConfigLoader.markOriginOk(origin);
                    bundle = ConfigLoader.bundleFromConfig(activity, config, origin);
                } catch (Exception ex) {
                    error = ex;
                    ConfigLoader.markOriginFailed(origin);
                    continue;
                }
                Net.applyBundle(activity, bundle);
                return bundle;
            }
            throw error == null ? new IllegalStateException("One-Key refresh failed") : error;
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves the body unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /** Runs the body on the calling thread (the Kotlin callers wrap it in withContext(Dispatchers.IO)). */
    public static SubscriptionBundle activate(boolean wasRunning, boolean keepRunning, TvActivity activity, String input) {
        return (SubscriptionBundle) new OneKeyActivator(wasRunning, keepRunning, activity, input, null).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
