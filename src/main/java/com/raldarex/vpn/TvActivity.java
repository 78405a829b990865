/*
 * Runs a TV screen for a VPN client: it binds the layout, turns deep links, shared text and picked
 * files into subscription submissions, and starts or stops the tunnel service while status, expiry
 * and the server list follow stored settings. Links from intents and files end in submit(), which
 * checks the link shape and hands the loading to a lifecycle-scoped coroutine. The connecting
 * flag, pendingCode and poller are shared by click handlers and by tasks posted on one Handler
 * bound to the main looper. onResume() registers the state receiver and schedules the periodic
 * tasks; onPause() removes them and cancels pairing polls.
 */
package com.raldarex.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import app.vpn.ActivateContinuation;
import app.vpn.ActivityTask;
import app.vpn.BatteryOptionDialogListener;
import app.vpn.ClickHandler;
import app.vpn.ConfigLoader;
import app.vpn.DeviceSecurePrefs;
import app.vpn.FilePickLongClickListener;
import app.vpn.XrayManager;
import app.vpn.PairCodePoller;
import app.vpn.PeriodicRefresher;
import app.vpn.ServerAdapter;
import app.vpn.VpnActionDispatcher;
import app.vpn.SettingToggleListener;
import app.vpn.SubscribeContinuation;
import app.vpn.SubscriptionEntry;
import app.vpn.SubscriptionManager;
import app.vpn.TvActivityCallback;
import app.vpn.PhantomUriParser;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;


import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AlertDialog;




import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import androidx.activity.result.ActivityResultLauncher;

import databinding.ActivityBinding;

import org.json.JSONObject;

import kotlin.Result.Failure;
import kotlin.Pair;


import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import androidx.appcompat.app.AppCompatActivity;
import support.TvActivityHelpers;
import support.UpdateInfo;
import util.VpnStarter;
import net.Net;

import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;



/**
 * Public fields and methods are reached from helper classes such as the click handlers, listeners
 * and callbacks, which all receive this activity in their constructors.
 */
public final class TvActivity extends AppCompatActivity {
    public static final int STABILITY;
    /**
     * Set by start and submit requests until the tunnel runs or the attempt fails; updateUi()
     * shows the connecting label only while this is set and the tunnel is not yet running, and
     * submit() refuses a second user request while it is set.
     */
    public boolean connecting;
    /**
     * Cached VPN consent: set in onCreate() when VpnService.prepare returns null, and by
     * toggleVpn() once prepare stops asking, so later starts skip the consent check.
     */
    public boolean vpnPermitted;
    /**
     * The one queued pairing poller, kept so clearPending() can remove it from the handler; null
     * when no pairing poll is queued.
     */
    public PairCodePoller poller;
    /**
     * Assigned in onCreate(); every method that reads views depends on it being set first.
     */
    public ActivityBinding binding;
    /**
     * Bound to the main looper, so every posted task (pollers, refreshers, the start check) runs
     * on the UI thread and can touch views.
     */
    public final Handler handler;
    /**
     * Registered in the constructor because result launchers must be registered before the
     * activity is started; toggleVpn() launches the system VPN consent screen through it.
     */
    public final ActivityResultLauncher vpnPrepareLauncher;
    /**
     * The OpenDocument contract returns the picked document's Uri, or null when the picker is
     * cancelled.
     */
    public final ActivityResultLauncher fileLauncher;
    /**
     * Broadcast receiver registered for the state action in onResume() and unregistered in
     * onPause().
     */
    public final UpdateInfo stateReceiver;
    /**
     * First posted 90 s after each resume and removed on pause.
     */
    public final PeriodicRefresher refreshTask;
    /**
     * First posted 8 s after each resume and removed on pause.
     */
    public final PeriodicRefresher statusTask;
    /**
     * Pairing code being polled; empty means none. clearPending() empties it and restartPolling()
     * puts it back.
     */
    public String pendingCode;

    static {
        STABILITY = 0;
    }

    /**
     * Runs before onCreate(), so no views exist yet; only the handler, result launchers and task
     * objects are built here.
     */
    public TvActivity() {
        this.handler = new Handler(Looper.getMainLooper());
        this.vpnPrepareLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new TvActivityCallback(this, 0));
        this.fileLauncher = this.registerForActivityResult(new ActivityResultContracts.OpenDocument(), new TvActivityCallback(this, 1));
        this.stateReceiver = new UpdateInfo(this, 1);
        this.refreshTask = new PeriodicRefresher(this, 0);
        this.statusTask = new PeriodicRefresher(this, 1);
        this.pendingCode = "";
    }

    /**
     * Sends an activation request only when both parts are present: the origin of the saved
     * subscription URL and a config id taken as the second value of parseConfig() on the raw
     * subscription. A missing origin, a parse failure or a blank id returns without doing
     * anything. The request runs in the activity's lifecycle scope, so it is cancelled when the
     * activity is destroyed.
     */
    public static final void requestActivation(TvActivity activity) {
        String origin = SubscriptionManager.extractOrigin(SubscriptionManager.getSubscriptionUrl(activity));
        if (origin != null) {
            Object parsed;
            // Any throwable from parsing is wrapped in a Result failure and mapped to null below,
            // so a malformed subscription only skips activation.
            try {
                parsed = TvActivityHelpers.parseConfig(SubscriptionManager.getRawSubscription(activity)).getSecond();
            } catch (Throwable e) {
                parsed = new Failure(e);
            }
            // A failure or a null id both end as an empty string, which the blank check below
            // rejects.
            String configId = (String) (parsed instanceof Failure ? null : parsed);
            if (configId == null) {
                configId = "";
            }
            if (!StringsKt.isBlank(configId)) {
                LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(activity);
                ActivateContinuation.launchActivate(scope, origin, configId, activity);
            }
        }
    }

    /**
     * Cancels any queued poller, then queues a fresh one that first runs after 2 s and carries a
     * deadline 15 minutes (900000 ms) ahead on the elapsed-realtime clock, which keeps counting
     * through sleep and ignores wall-clock changes. A blank code leaves nothing queued.
     */
    public static final void restartPolling(TvActivity activity) {
        // Read the code before clearPending() empties it, and keep it as the pending code.
        String code = activity.pendingCode;
        activity.clearPending();
        activity.pendingCode = code;
        if (!StringsKt.isBlank(code)) {
            // Example: at elapsedRealtime 1000000 ms the deadline is 1900000 ms.
            long deadline = SystemClock.elapsedRealtime() + 900000L;
            PairCodePoller retry = new PairCodePoller(activity, code, deadline);
            activity.poller = retry;
            // Stored in the field before posting so a later clearPending() or onPause() can remove
            // this exact runnable.
            activity.handler.postDelayed(retry, 2000L);
        }
    }

    /**
     * Removes the queued poller from the handler and empties the code; with no poller queued it
     * only resets the fields.
     */
    public final void clearPending() {
        PairCodePoller poller = this.poller;
        if (poller != null) {
            this.handler.removeCallbacks(poller);
        }
        this.poller = null;
        this.pendingCode = "";
    }

    /**
     * Stopping is asynchronous: startService only delivers the STOP intent to the service, so the
     * updateUi() call right after reads whatever running state the tunnel manager reports at that
     * moment.
     */
    public final void stopVpn() {
        this.startService(new Intent(this, RaldarexVpnService.class).setAction("com.raldarex.vpn.STOP"));
        this.connecting = false;
        this.updateUi();
    }

    /**
     * Every user-facing message in this class, including the alias methods below, goes through
     * this short toast.
     */
    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the view binding by hand: required views are looked up one at a time, and id holds
     * the view currently being looked up so a missing one is named in the exception. After binding
     * it wires the adapter, click handlers and switches, restores switch states from preferences,
     * fills the version label and handles the launch intent. Any throwable, including the checked
     * NameNotFoundException from getPackageInfo, is rethrown unchecked.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Called before any of the settings reads below, so each of them sees its result.
            SubscriptionManager.migrateLegacyPrefs(this);
            View view = this.getLayoutInflater().inflate(R.layout.activity_tv, null, false);
            int id = R.id.expiryText;
            TextView expiryText = view.findViewById(R.id.expiryText);
            if (expiryText != null) {
                id = R.id.codeButton;
                MaterialButton codeButton = view.findViewById(R.id.codeButton);
                if (codeButton != null) {
                    id = R.id.loadButton;
                    MaterialButton loadButton = view.findViewById(R.id.loadButton);
                    if (loadButton != null) {
                        id = R.id.onOffButton;
                        MaterialButton onOffButton = view.findViewById(R.id.onOffButton);
                        if (onOffButton != null) {
                            id = R.id.retryButton;
                            MaterialButton retryButton = view.findViewById(R.id.retryButton);
                            if (retryButton != null) {
                                id = R.id.checkButton;
                                MaterialButton checkButton = view.findViewById(R.id.checkButton);
                                if (checkButton != null) {
                                    id = R.id.urlInput;
                                    EditText urlInput = view.findViewById(R.id.urlInput);
                                    if (urlInput != null) {
                                        id = R.id.codeText;
                                        TextView codeText = view.findViewById(R.id.codeText);
                                        if (codeText != null) {
                                            id = R.id.hintText;
                                            TextView hintText = view.findViewById(R.id.hintText);
                                            if (hintText != null) {
                                                id = R.id.serverList;
                                                RecyclerView serverList = view.findViewById(R.id.serverList);
                                                if (serverList != null) {
                                                    id = R.id.titleOrError;
                                                    TextView titleOrError = view.findViewById(R.id.titleOrError);
                                                    if (titleOrError != null) {
                                                        id = R.id.connectionStatus;
                                                        TextView connectionStatus = view.findViewById(R.id.connectionStatus);
                                                        if (connectionStatus != null) {
                                                            id = R.id.autoConnectSwitch;
                                                            MaterialSwitch autoConnectSwitch = view.findViewById(R.id.autoConnectSwitch);
                                                            if (autoConnectSwitch != null) {
                                                                id = R.id.autoRefreshSwitch;
                                                                MaterialSwitch autoRefreshSwitch = view.findViewById(R.id.autoRefreshSwitch);
                                                                if (autoRefreshSwitch != null) {
                                                                    id = R.id.autoFailoverSwitch;
                                                                    MaterialSwitch autoFailoverSwitch = view.findViewById(R.id.autoFailoverSwitch);
                                                                    if (autoFailoverSwitch != null) {
                                                                        id = R.id.preferFastestSwitch;
                                                                        MaterialSwitch preferFastestSwitch = view.findViewById(R.id.preferFastestSwitch);
                                                                        if (preferFastestSwitch != null) {
                                                                            id = R.id.versionText;
                                                                            TextView versionText = view.findViewById(R.id.versionText);
                                                                            if (versionText != null) {
                                                                                ScrollView root = (ScrollView) view;
                                                                                // Built only once every required view is non-null;
                                                                                // the cast assumes the layout's top view is a
                                                                                // ScrollView.
                                                                                this.binding = new ActivityBinding(root, expiryText, codeButton, loadButton, onOffButton, retryButton, checkButton, urlInput,
                                                                                        codeText, hintText, serverList, titleOrError, connectionStatus, autoConnectSwitch,
                                                                                        autoRefreshSwitch, autoFailoverSwitch, preferFastestSwitch, versionText);
                                                                                this.setContentView(root);
                                                                                // VpnService.prepare returns null when consent was
                                                                                // already granted, so this starts true only for an
                                                                                // app approved earlier.
                                                                                this.vpnPermitted = VpnService.prepare(this) == null;
                                                                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
                                                                                this.binding.serverList.setLayoutManager(linearLayoutManager);
                                                                                // Server rows report clicks through this dispatcher;
                                                                                // the adapter's items and selection are filled in by
                                                                                // updateUi().
                                                                                VpnActionDispatcher onServerClick = new VpnActionDispatcher(this, 4);
                                                                                ServerAdapter adapter = new ServerAdapter(onServerClick);
                                                                                this.binding.serverList.setAdapter(adapter);
                                                                                ClickHandler clickHandler = new ClickHandler(this, 0);
                                                                                this.binding.onOffButton.setOnClickListener(clickHandler);
                                                                                ClickHandler clickHandler1 = new ClickHandler(this, 1);
                                                                                this.binding.codeButton.setOnClickListener(clickHandler1);
                                                                                ClickHandler clickHandler2 = new ClickHandler(this, 2);
                                                                                this.binding.loadButton.setOnClickListener(clickHandler2);
                                                                                // A long press on the load button takes a separate
                                                                                // path from the short click handler on the same
                                                                                // button.
                                                                                FilePickLongClickListener filePickLongClickListener = new FilePickLongClickListener(this);
                                                                                this.binding.loadButton.setOnLongClickListener(filePickLongClickListener);
                                                                                ClickHandler clickHandler3 = new ClickHandler(this, 3);
                                                                                this.binding.retryButton.setOnClickListener(clickHandler3);
                                                                                ClickHandler clickHandler4 = new ClickHandler(this, 4);
                                                                                this.binding.checkButton.setOnClickListener(clickHandler4);
                                                                                // Switch states are set before any listener is
                                                                                // attached, so restoring them does not fire the
                                                                                // listeners and write the settings back.
                                                                                boolean autoFailover = SubscriptionManager.isAutoFailover(this);
                                                                                this.binding.autoFailoverSwitch.setChecked(autoFailover);
                                                                                SharedPreferences sharedPreferences = SubscriptionManager.prefs(this);
                                                                                // One-time settings migration: while the v3 marker
                                                                                // is missing, prefer_fastest is forced on and all
                                                                                // three markers are written together. Example:
                                                                                // stored prefer_fastest=false with no v3 marker
                                                                                // becomes true once; on later launches the marker is
                                                                                // present and the user's own choice is read
                                                                                // unchanged.
                                                                                if (!sharedPreferences.getBoolean("prefer_fastest_v3", false)) {
                                                                                    sharedPreferences.edit().putBoolean("prefer_fastest", true).putBoolean("prefer_fastest_v2", true)
                                                                                            .putBoolean("prefer_fastest_v3", true).apply();
                                                                                }
                                                                                boolean preferFastest = sharedPreferences.getBoolean("prefer_fastest", true);
                                                                                this.binding.preferFastestSwitch.setChecked(preferFastest);
                                                                                boolean autoRefresh = SubscriptionManager.prefs(this).getBoolean("auto_refresh", true);
                                                                                this.binding.autoRefreshSwitch.setChecked(autoRefresh);
                                                                                boolean autoConnect = SubscriptionManager.isAutoConnect(this);
                                                                                this.binding.autoConnectSwitch.setChecked(autoConnect);
                                                                                SettingToggleListener settingToggleListener = new SettingToggleListener(this, 3);
                                                                                this.binding.autoFailoverSwitch.setOnCheckedChangeListener(settingToggleListener);
                                                                                SettingToggleListener pref2Listener = new SettingToggleListener(this, 0);
                                                                                this.binding.preferFastestSwitch.setOnCheckedChangeListener(pref2Listener);
                                                                                SettingToggleListener pref3Listener = new SettingToggleListener(this, 1);
                                                                                this.binding.autoRefreshSwitch.setOnCheckedChangeListener(pref3Listener);
                                                                                SettingToggleListener pref4Listener = new SettingToggleListener(this, 2);
                                                                                this.binding.autoConnectSwitch.setOnCheckedChangeListener(pref4Listener);
                                                                                String subUrl = SubscriptionManager.getSubscriptionUrl(this);
                                                                                // Pre-fills the input with the saved subscription
                                                                                // URL so it can be edited or resubmitted.
                                                                                this.binding.urlInput.setText(subUrl);
                                                                                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                                                                                long pkgVersionCode;
                                                                                // getLongVersionCode exists only from API 28; older
                                                                                // versions fall back to the deprecated int field.
                                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                                                    pkgVersionCode = packageInfo.getLongVersionCode();
                                                                                } else {
                                                                                    pkgVersionCode = packageInfo.versionCode;
                                                                                }
                                                                                String pkgVersionName = packageInfo.versionName;
                                                                                String pkgPackageName = this.getPackageName();
                                                                                // Example result: "TV · 2.1 (42) · " followed by the
                                                                                // package name.
                                                                                StringBuilder sb = new StringBuilder("TV \u00B7 ");
                                                                                sb.append(pkgVersionName);
                                                                                sb.append(" (");
                                                                                sb.append(pkgVersionCode);
                                                                                String info = sb.append(") \u00B7 ").append(pkgPackageName).toString();
                                                                                this.binding.versionText.setText(info);
                                                                                // Handled last, after the binding and input are
                                                                                // ready, because it may fill the input and start a
                                                                                // submission.
                                                                                this.handleIntent(this.getIntent());

                                                                                // Failures here are swallowed so a notifier problem
                                                                                // does not stop the screen from opening.
                                                                                try {
                                                                                    ExpiryNotifier.INSTANCE.sync(this);
                                                                                } catch (Throwable ignored) {
                                                                                }

                                                                                this.updateUi();
                                                                                // Initial focus goes to the on/off button so a
                                                                                // remote's directional keys start from it.
                                                                                this.binding.onOffButton.requestFocus();
                                                                                return;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when a lookup returned null; id then names the first missing view.
            String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(id));
            throw new NullPointerException(message);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
            // original throwable propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one rather than the
        // launch intent.
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public final void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch ignores that case.
        try {
            this.unregisterReceiver(this.stateReceiver);
        } catch (Throwable ignored) {
        }
        // Stops the periodic tasks and pairing polls while the screen is not in the foreground;
        // onResume() schedules only the periodic ones again.
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.statusTask);
        this.clearPending();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        try {
            // Same guarded sync as in onCreate(), so expiry state is rechecked on every return to
            // the screen.
            ExpiryNotifier.INSTANCE.sync(this);
        } catch (Throwable ignored) {
        }

        // Listens only for the app's own state action.
        IntentFilter intentFilter = new IntentFilter("com.raldarex.vpn.STATE");
        int androidVersion = Build.VERSION.SDK_INT;
        UpdateInfo updateInfo = this.stateReceiver;
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering this
        // broadcast; older versions use the two-argument form.
        if (androidVersion >= 33) {
            this.registerReceiver(updateInfo, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(updateInfo, intentFilter);
        }

        this.updateUi();
        // Each task is removed before posting so repeated resumes do not leave two copies queued;
        // first runs come 90 s and 8 s after resuming.
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.postDelayed(this.refreshTask, 90000L);
        this.handler.removeCallbacks(this.statusTask);
        this.handler.postDelayed(this.statusTask, 8000L);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data != null && (Intrinsics.areEqual(data.getScheme(), "http") || Intrinsics.areEqual(data.getScheme(), "https") || Intrinsics.areEqual(data.getScheme(), "vless"))) {
            this.binding.urlInput.setText(data.toString());
            String url = data.toString();
            this.submit(url, false, false);
            return;
        }

        if (data != null && Intrinsics.areEqual(data.getScheme(), "raldarex") && Intrinsics.areEqual(data.getHost(), "import")) {
            String qpUrl = data.getQueryParameter("url");
            if (qpUrl == null) qpUrl = "";
            if (StringsKt.isBlank(qpUrl)) return;
            this.binding.urlInput.setText(qpUrl);
            this.submit(qpUrl, false, false);
            return;
        }

        if (data != null && (Intrinsics.areEqual(data.getScheme(), "content") || Intrinsics.areEqual(data.getScheme(), "file"))) {
            this.importFile(data);
            return;
        }

        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND")) return;

        String type = intent.getType();
        // Shares of other MIME types are ignored.
        if (type != null && StringsKt.startsWith(type, "text/", false)) {
            String shared = intent.getStringExtra("android.intent.extra.TEXT");
            if (shared == null) shared = "";
            if (!StringsKt.isBlank(shared)) {
                // The input shows only the extracted link, while submit() receives the full shared
                // text and runs extractLink on it itself.
                String submitText = Net.extractLink(shared);
                this.binding.urlInput.setText(submitText);
                this.submit(shared, false, false);
            }
        }
    }

    /**
     * Validates a link and starts loading it. importOnly only changes the status text here and is
     * passed on. fromVpn suppresses toasts, skips the busy check, leaves a running tunnel alone
     * and does not touch connecting or the status text. The download and save run in the coroutine
     * started at the end.
     */
    public final void submit(String input, boolean importOnly, boolean fromVpn) {
        // An input with no recognizable link yields an empty string and stops here.
        String normalized = Net.extractLink(input);
        if (normalized.length() == 0) {
            if (!fromVpn) this.showToast("Вставьте ссылку подписки или vless://");
            return;
        }

        // Extracted a second time; the checks below use this candidate, while the coroutine
        // receives normalized.
        String candidate = Net.extractLink(normalized);

        // Direct links and access keys pass at once; http(s) links only for a known host or subscription origin.
        accepted:
        {
            if (!ConfigLoader.isAccessKey(candidate) && !StringsKt.startsWith(candidate, "vless://", true)
                    && !PhantomUriParser.isPhantomUri(candidate) && !TvActivityHelpers.isHy2Link(candidate)
                    && !config.SubscriptionLinks.isSubscriptionLink(candidate)) {
                if (StringsKt.startsWith(candidate, "http://", true) || StringsKt.startsWith(candidate, "https://", true)) {
                    Object parsed;
                    try {
                        // Any throwable from parsing sends the link to the rejection path below.
                        parsed = Uri.parse(candidate);
                    } catch (Throwable e) {
                        parsed = new Failure(e);
                    }
                    Uri uri = (Uri) (parsed instanceof Failure ? null : parsed);
                    if (uri != null) {
                        String host = uri.getHost();
                        String path = "";
                        if (host == null) host = "";
                        if (!StringsKt.isBlank(host)) {
                            if (SubscriptionManager.isLocalHost(host)) {
                                // A local host is accepted for any path.
                                break accepted;
                            }
                            String uriPath = uri.getPath();
                            if (uriPath != null) path = uriPath;
                            if (StringsKt.contains(path, "/sub/", false) || StringsKt.contains(path, "/user/", false)) {
                                // Saved subscriptions are checked before mirrors; the first match
                                // accepts.
                                ArrayList subs = SubscriptionManager.getSubscriptions(this);
                                Iterator iterator = subs.iterator();
                                while (iterator.hasNext()) {
                                    SubscriptionEntry sub = (SubscriptionEntry) iterator.next();
                                    String urlOrigin = SubscriptionManager.extractOrigin(sub.url);
                                    if ((urlOrigin != null && Intrinsics.areEqual(SubscriptionManager.extractOrigin(candidate), urlOrigin))
                                            || SubscriptionManager.sameNode(sub.url, candidate)) {
                                        break accepted;
                                    }
                                }
                                List mirrors = SubscriptionManager.getSubMirrors(this);
                                Iterator mirrorIter = mirrors.iterator();
                                while (mirrorIter.hasNext()) {
                                    String mirrorOrigin = SubscriptionManager.extractOrigin((String) mirrorIter.next());
                                    if (mirrorOrigin != null && Intrinsics.areEqual(SubscriptionManager.extractOrigin(candidate), mirrorOrigin)) {
                                        break accepted;
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached by every http(s) link that matched no rule and by any other unaccepted
                // scheme.
                if (!fromVpn) this.showToast("Нужна ссылка http(s)://…/sub/…, vless:// или RALDAREX-…:secret");
                return;
            }
        }

        // Blocks a second user submission while one is in progress; calls with fromVpn set skip
        // this check.
        if (this.connecting && !fromVpn) {
            this.showToast("Уже обновляю…");
            return;
        }

        XrayManager network = XrayManager.INSTANCE;
        boolean isActive = XrayManager.isRunning();
        // Captured here so the coroutine receives the subscription stored before this submission.
        String savedUrl = SubscriptionManager.getRawSubscription(this);

        // A running tunnel is stopped before a user submission; isActive still holds the state
        // from before the stop and is passed on.
        if (isActive && !fromVpn) {
            this.stopVpn();
        }

        if (!fromVpn) {
            // Only user submissions set connecting and the status text; importOnly picks which
            // status is shown.
            this.connecting = true;
            String status = importOnly ? "Обновляю и подключаюсь…" : "Загрузка подписки…";
            this.binding.titleOrError.setText(status);
        }

        // Runs in the lifecycle scope, so destroying the activity cancels the load.
        SubscribeContinuation.launchSubscribe(LifecycleOwnerKt.getLifecycleScope(this), this, normalized, savedUrl, fromVpn, isActive, importOnly);
    }

    /**
     * Reads a picked or shared document as UTF-8 text and pulls one subscription link and an
     * optional title from it. Lookup order: a JSON object with a link field, then the first link
     * line, then any http(s) URL containing /sub/, then Net.extractLink on the raw text. A read
     * error, an empty file or no link ends with a toast; otherwise the link goes into the input
     * and is submitted.
     */
    public final void importFile(Uri uri) {
        String subUrl = "";
        Object content;
        try {
            // A null stream is treated like an empty file; an opened stream is closed on both the
            // success and the failure path.
            InputStream stream = this.getContentResolver().openInputStream(uri);
            if (stream == null) {
                content = null;
            } else {
                try {
                    InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8);
                    // The whole document is read into one string in memory.
                    content = TextStreamsKt.readText(new BufferedReader(reader, 8192));
                } catch (Throwable readError) {
                    CloseableKt.closeFinally(stream, readError);
                    throw readError;
                }
                CloseableKt.closeFinally(stream, null);
            }
            if (content == null) {
                content = "";
            }
        } catch (Throwable e) {
            // Covers both open and read failures; the toast shows the exception's message.
            content = new Failure(e);
        }

        if (content instanceof Failure) {
            this.showToast("Не удалось прочитать файл: " + ((Failure) content).exception.getMessage());
            return;
        }
        String fileText = (String) content;

        if (StringsKt.isBlank(fileText)) {
            this.showToast("Файл пуст");
            return;
        }

        // Byte order marks are removed anywhere in the text, not only at the start, before
        // trimming.
        String trimmedText = StringsKt.trim(StringsKt.replace(fileText, "\uFEFF", "", false)).toString();
        Pair found;

        parse:
        {
            if (!StringsKt.isBlank(trimmedText)) {
                // JSON is tried only when the text starts with a brace; a parse error falls
                // through to the line scan.
                if (StringsKt.startsWith(trimmedText, "{", false)) {
                    try {
                        JSONObject json = new JSONObject(trimmedText);
                        // Link keys are tried in the order subscription, url, sub, and title keys
                        // in the order title, profile_title, name; optString gives an empty string
                        // for a missing key.
                        String extracted = json.optString("subscription");
                        if (StringsKt.isBlank(extracted)) {
                            extracted = json.optString("url");
                        }
                        if (StringsKt.isBlank(extracted)) {
                            extracted = json.optString("sub");
                        }
                        String jsonUrl = StringsKt.trim(extracted).toString();
                        String name = json.optString("title");
                        if (StringsKt.isBlank(name)) {
                            name = json.optString("profile_title");
                        }
                        if (StringsKt.isBlank(name)) {
                            name = json.optString("name");
                        }
                        String jsonTitle = StringsKt.trim(name).toString();
                        // The JSON result is used only if its link starts with one of the five
                        // accepted prefixes, compared case-sensitively; otherwise the title found
                        // here is dropped and the line scan runs.
                        if (StringsKt.startsWith(jsonUrl, "http://", false)
                                || StringsKt.startsWith(jsonUrl, "https://", false)
                                || StringsKt.startsWith(jsonUrl, "vless://", false)
                                || StringsKt.startsWith(jsonUrl, "raldarex-phantom://", false)
                                || StringsKt.startsWith(jsonUrl, "hy2://", false)) {
                            found = new Pair(jsonUrl, jsonTitle);
                            break parse;
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Line scan: a #profile-title: line in any letter case sets the title, other #
                // lines are skipped, and the first line starting with an accepted prefix gives the
                // link.
                Iterator lines = StringsKt.lineSequence(trimmedText).iterator();
                String title = "";
                for (Iterator iterator = lines; iterator.hasNext(); ) {
                    Object lineObj = iterator.next();
                    String line = StringsKt.trim((String) lineObj).toString();
                    if (StringsKt.isBlank(line)) continue;
                    String lower = line.toLowerCase(Locale.ROOT);

                    if (StringsKt.startsWith(lower, "#profile-title:", false)) {
                        // Everything after the first colon becomes the title; example:
                        // "#Profile-Title:  Home " gives "Home".
                        title = StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString();
                        continue;
                    }
                    if (!StringsKt.startsWith(line, "#", false) &&
                            (StringsKt.startsWith(line, "http://", false)
                                    || StringsKt.startsWith(line, "https://", false)
                                    || StringsKt.startsWith(line, "vless://", false)
                                    || StringsKt.startsWith(line, "raldarex-phantom://", false)
                                    || StringsKt.startsWith(line, "hy2://", false))) {
                        String firstPart = (String) new Regex("\\s+").split(line, 2).get(0);
                        subUrl = StringsKt.trimEnd(firstPart, ')', ']', '.', ',', '"', '\'');
                        break;
                    }
                }

                if (StringsKt.isBlank(subUrl)) {
                    // Fallback for links inside prose: the first http(s) URL containing /sub/,
                    // matched case-insensitively and stopping at whitespace, angle brackets or
                    // quotes, with the same trailing trim.
                    Pattern pattern = Pattern.compile("https?://[^\\s<>\"']+/sub/[^\\s<>\"']+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    Matcher matcher = pattern.matcher(trimmedText);
                    MatchResult matchResult = new Regex(pattern).find(trimmedText, 0);
                    if (matchResult != null) {
                        subUrl = StringsKt.trimEnd(matchResult.getValue(), ')', ']', '.', ',', '"', '\'');
                    }
                }
                found = new Pair(subUrl, title);
            } else {
                // Text that held only byte order marks and whitespace lands here and goes on to
                // the extractLink fallback below.
                found = new Pair("", "");
            }
        }

        String finalUrl = (String) found.getFirst();
        String finalTitle = (String) found.getSecond();

        // Last attempt, on the untrimmed original text.
        if (StringsKt.isBlank(finalUrl)) {
            finalUrl = Net.extractLink(fileText);
        }

        if (StringsKt.isBlank(finalUrl)) {
            this.showToast("В файле нет ссылки подписки");
            return;
        }

        this.binding.urlInput.setText(finalUrl);
        // The title is shown only when it is non-blank and not a placeholder label.
        if (!StringsKt.isBlank(finalTitle) && !SubscriptionManager.isPlaceholderLabel(finalTitle)) {
            this.showToast("Файл: " + finalTitle);
        }
        this.submit(finalUrl, false, false);
    }

    /**
     * Redraws the screen from current state: the running flag from the tunnel manager, connecting,
     * the stored subscription, expiry, nodes and the last error. Besides setting views, its only
     * effect is the one-time battery prompt and its stored flag.
     */
    public final void updateUi() {
        XrayManager network = XrayManager.INSTANCE;
        boolean isActive = XrayManager.isRunning();
        this.binding.onOffButton.setText(isActive ? "Выключить VPN" : "Включить VPN");
        String statusLabel;
        // The connecting label shows only while the tunnel is not yet running; once it runs, the
        // running label wins even if connecting is still set.
        if (this.connecting && !isActive) statusLabel = "Подключение…";
        else if (isActive) statusLabel = "Подключено";
        else statusLabel = "Отключено";
        this.binding.connectionStatus.setText(statusLabel);
        // Battery prompt: shown while the tunnel runs, when the app is not exempt from battery
        // optimizations and the prompted flag in the secure preferences is still unset.
        if (isActive) {
            Object powerService = this.getSystemService("power");
            PowerManager powerManager = powerService instanceof PowerManager ? (PowerManager) powerService : null;
            boolean dialogPending;
            if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(this.getPackageName())) {
                dialogPending = false;
            } else {
                // Lazily opens the shared secure preferences with double-checked locking on the
                // holder object: the first caller opens the store, migrates values from the other
                // preferences name and caches it in the static field, and later callers reuse it.
                DeviceSecurePrefs lock = DeviceSecurePrefs.INSTANCE;
                SharedPreferences securePrefs = DeviceSecurePrefs.prefs;
                if (securePrefs == null) {
                    synchronized (lock) {
                        securePrefs = DeviceSecurePrefs.prefs;
                        if (securePrefs == null) {
                            Context applicationContext = this.getApplicationContext();
                            securePrefs = DeviceSecurePrefs.open(applicationContext, "raldarex_secure");
                            DeviceSecurePrefs.migrateFrom(applicationContext, "raldarex", securePrefs);
                            DeviceSecurePrefs.prefs = securePrefs;
                        }
                    }
                }
                dialogPending = !securePrefs.getBoolean("battery_opt_prompted", false);
            }
            if (dialogPending) {
                DeviceSecurePrefs lock = DeviceSecurePrefs.INSTANCE;
                SharedPreferences securePrefs = DeviceSecurePrefs.prefs;
                if (securePrefs == null) {
                    synchronized (lock) {
                        securePrefs = DeviceSecurePrefs.prefs;
                        if (securePrefs == null) {
                            Context applicationContext = this.getApplicationContext();
                            securePrefs = DeviceSecurePrefs.open(applicationContext, "raldarex_secure");
                            DeviceSecurePrefs.migrateFrom(applicationContext, "raldarex", securePrefs);
                            DeviceSecurePrefs.prefs = securePrefs;
                        }
                    }
                }
                // The flag is written before the dialog is built, so a failure to show it still
                // counts as prompted.
                securePrefs.edit().putBoolean("battery_opt_prompted", true).apply();
                try {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle("Фон и батарея");
                    dialog.setMessage("Чтобы VPN не засыпал на ТВ (иконка Вкл, а интернета нет), разрешите работу без ограничений батареи.");
                    dialog.setNegativeButton("Позже", null);
                    BatteryOptionDialogListener listener = new BatteryOptionDialogListener(this);
                    dialog.setPositiveButton("Разрешить", listener);
                    dialog.show();
                } catch (Throwable ignored) {
                }
            }
        }

        int color = isActive ? R.color.status_on : R.color.status_off;
        this.binding.connectionStatus.setTextColor(this.getColor(color));
        Object decoded;
        try {
            // The first value of parseConfig() is shown before the domain; a parse failure becomes
            // an empty string.
            decoded = TvActivityHelpers.parseConfig(SubscriptionManager.getRawSubscription(this)).getFirst();
        } catch (Throwable e) {
            decoded = new Failure(e);
        }
        String profileDesc = (String) (decoded instanceof Failure ? "" : decoded);
        String domain = SubscriptionManager.getDomain(this);
        TextView titleOrError = this.binding.titleOrError;
        String statusText;
        // Running with that value gives "value · domain"; running without it gives the domain, or
        // a tunnel-active message when the domain is blank; stopped with no saved URL asks for a
        // link; otherwise the last error, or a ready message.
        if (isActive && !StringsKt.isBlank(profileDesc)) {
            statusText = profileDesc + " · " + domain;
        } else if (isActive) {
            statusText = StringsKt.isBlank(domain) ? "Туннель активен" : domain;
        } else if (StringsKt.isBlank(SubscriptionManager.getSubscriptionUrl(this))) {
            statusText = "Добавьте ссылку подписки с пульта";
        } else {
            String lastErr = TvActivityHelpers.lastError(this);
            statusText = lastErr != null ? lastErr : "Готово к подключению";
        }
        titleOrError.setText(statusText);

        // expireAt is in Unix seconds: zero or less means no end date, shown as unlimited or
        // paused depending on the account flag.
        long expireAt = SubscriptionManager.getExpireAt(this);
        TextView expiryText = this.binding.expiryText;
        String status;
        if (expireAt <= 0L) {
            status = SubscriptionManager.isAccountEnabled(this) ? "бессрочно" : "пауза";
        } else {
            long nowMs = System.currentTimeMillis();
            long nowSec = nowMs / 1000L;
            if (expireAt <= nowSec) {
                status = "истекла";
            } else {
                long remainingSec = expireAt - System.currentTimeMillis() / 1000L;
                // Whole days, rounded down; example: 200000 s left gives 2 days, and anything
                // under 86400 s shows the today label.
                int remainingDays = (int) (remainingSec / 86400L);
                status = remainingDays <= 0 ? "сегодня" : remainingDays + " дн.";
            }
        }
        expiryText.setText(status);

        // The adapter gets the node list and the raw subscription as its selected key, then
        // redraws every row.
        List serverNodes = SubscriptionManager.getNodes(this);
        String selectedKey = SubscriptionManager.getRawSubscription(this);
        RecyclerView.Adapter adapterObj = this.binding.serverList.getAdapter();
        ServerAdapter serverAdapter = adapterObj instanceof ServerAdapter ? (ServerAdapter) adapterObj : null;
        if (serverAdapter != null) {
            serverAdapter.items = serverNodes;
            serverAdapter.selectedKey = selectedKey;
            serverAdapter.notifyDataSetChanged();
        }

        Editable content = this.binding.urlInput.getText();
        // The input is refilled only when empty, so text being typed is not overwritten.
        boolean urlIsBlank = content == null || StringsKt.isBlank(content);
        if (urlIsBlank && !StringsKt.isBlank(SubscriptionManager.getSubscriptionUrl(this))) {
            this.binding.urlInput.setText(SubscriptionManager.getSubscriptionUrl(this));
        }
    }

    /**
     * Marks connecting and starts the tunnel through VpnStarter. A false result means no start:
     * connecting is cleared and the last error, or a generic message, is shown. On success a task
     * is posted to run after 8 s.
     */
    public final void startVpn() {
        this.connecting = true;
        this.binding.titleOrError.setText("Подключаюсь…");
        if (!VpnStarter.startVpn(this)) {
            this.connecting = false;
            String lastError = TvActivityHelpers.lastError(this);
            this.showToast(lastError == null ? "Не удалось запустить VPN" : lastError);
            this.updateUi();
            return;
        }
        ActivityTask task = new ActivityTask(this, 0);
        this.handler.postDelayed(task, 8000L);
    }

    /**
     * Checks preconditions in order before starting: a stored last error is shown and nothing
     * starts; with neither stored JSON nor a raw subscription the input gets focus; without cached
     * consent the system consent screen opens and this call returns with connecting set.
     */
    public final void toggleVpn() {
        String lastError = TvActivityHelpers.lastError(this);
        if (lastError != null) {
            this.showToast(lastError);
            this.updateUi();
            return;
        }

        if (StringsKt.isBlank(SubscriptionManager.getRawJson(this)) && StringsKt.isBlank(SubscriptionManager.getRawSubscription(this))) {
            this.showToast("Сначала сохраните подписку");
            this.binding.urlInput.requestFocus();
            return;
        }

        if (!this.vpnPermitted) {
            // A null intent here means consent was granted since onCreate(), so the cached flag is
            // updated and the start goes ahead.
            Intent prepareIntent = VpnService.prepare(this);
            if (prepareIntent != null) {
                this.connecting = true;
                this.binding.titleOrError.setText("Подтвердите системное окно VPN");
                this.vpnPrepareLauncher.launch(prepareIntent);
                return;
            }
            this.vpnPermitted = true;
        }

        this.startVpn();
    }

    // Members that the other screen classes call, under the names they use.
    public boolean pollPending;
    public boolean codeLoading;

    /** Runs 8 s after startVpn(): a tunnel that did not come up ends "connecting" with the last error. */
    public final void pollNow() {
        // Ends connecting only when the tunnel is still not running; if it came up, the screen is
        // just refreshed.
        if (this.connecting && !XrayManager.isRunning()) {
            this.connecting = false;
            String lastError = TvActivityHelpers.lastError(this);
            this.showToast(lastError == null ? "Не удалось запустить VPN" : lastError);
        }
        this.updateUi();
    }

    /** Schedules one pollNow(), unless one is already pending. */
    public final void poll() {
        if (this.pollPending) return;
        this.pollPending = true;
        this.handler.postDelayed(new ActivityTask(this, 0), 8000L);
    }

    /**
     * This and the next method are aliases of updateUi().
     */
    public final void refreshUi() {
        this.updateUi();
    }

    public final void render() {
        this.updateUi();
    }

    public final void showMessage(String message) {
        this.showToast(message);
    }

    public final void showStatus(String message) {
        this.showToast(message);
    }

    public final void setStatus(String message) {
        this.showToast(message);
    }

    /**
     * Starting goes through toggleVpn(), so the consent and saved-subscription checks still apply.
     */
    public final void startTunnel() {
        this.toggleVpn();
    }

    public final void stopTunnel() {
        this.stopVpn();
    }

    public final void disconnect() {
        this.stopVpn();
    }

    /**
     * Forwards all three arguments to submit() unchanged, as loadSubscription() does.
     */
    public final void connect(String input, boolean importOnly, boolean fromVpn) {
        this.submit(input, importOnly, fromVpn);
    }

    public final void loadSubscription(String input, boolean importOnly, boolean fromVpn) {
        this.submit(input, importOnly, fromVpn);
    }

    /**
     * Picked documents take the same path as shared files.
     */
    public final void onUriPicked(Uri uri) {
        this.importFile(uri);
    }

    public final void stopPairing() {
        this.clearPending();
    }

    public final void resetCode() {
        this.clearPending();
    }

    /**
     * Polls with whatever pendingCode holds; with a blank code nothing is queued.
     */
    public final void onPairCodeShown() {
        restartPolling(this);
    }

    /**
     * Delegates to requestActivation() and changes no views itself.
     */
    public static final void syncViews(TvActivity activity) {
        requestActivation(activity);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at run time, so the cast does nothing and the original throwable is thrown
        // as is; the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
