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

import async.DispatcherRegistry;
import async.Launcher;

import app.vpn.ActivateContinuation;
import app.vpn.ActivityTask;
import app.vpn.BatteryOptionDialogListener;
import app.vpn.ClickHandler;
import app.vpn.ConfigLoader;
import app.vpn.DeviceSecurePrefs;
import app.vpn.FilePickLongClickListener;
import client.NetworkState;
import app.vpn.PairCodePoller;
import app.vpn.PeriodicRefresher;
import app.vpn.ServerAdapter;
import client.ServerTask;
import app.vpn.SettingToggleListener;
import app.vpn.SubscribeContinuation;
import client.Subscription;
import app.vpn.SubscriptionManager;
import app.vpn.TvActivityCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import compat.NotificationChannels;

import contracts.ResultContract;

import dialog.DialogBuilder;

import dispatch.IoScheduler;
import dispatch.TaskDispatcher;

import format.StringUtils;

import functions.UnaryFunction;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lang.NullChecks;
import lang.RegexPattern;

import launcher.ResultLauncher;

import layout.ActivityBinding;

import org.json.JSONObject;

import results.Failure;
import results.ValuePair;

import sequences.MappedSequence;
import sequences.SourceSequence;

import streams.IoUtils;

import support.AppCompatStateProvider;
import support.BaseActivity;
import support.ConfigCodec;
import support.ContextListener;
import support.DialogParams;
import support.UpdateInfo;

import text.RegexMatch;
import text.StringPatterns;
import text.Strings;
import text.TextCharsets;

import versions.VersionCompat;

import widgets.ItemAdapter;

public final class TvActivity extends BaseActivity {
    public static final int STABILITY;
    public boolean connecting;
    public boolean vpnPermitted;
    public PairCodePoller poller;
    public ActivityBinding binding;
    public final Handler handler;
    public final ResultLauncher vpnPrepareLauncher;
    public final ResultLauncher fileLauncher;
    public final UpdateInfo stateReceiver;
    public final PeriodicRefresher refreshTask;
    public final PeriodicRefresher statusTask;
    public String pendingCode;

    static {
        STABILITY = 0;
    }

    public TvActivity() {
        savedStateController.registry.registerProvider("androidx:appcompat", new AppCompatStateProvider(this));
        addContextListener(new ContextListener(this));
        this.handler = new Handler(Looper.getMainLooper());
        this.vpnPrepareLauncher = this.registerForResult(new ResultContract(3), new TvActivityCallback(this, 0));
        this.fileLauncher = this.registerForResult(new ResultContract(1), new TvActivityCallback(this, 1));
        this.stateReceiver = new UpdateInfo(this, 1);
        this.refreshTask = new PeriodicRefresher(this, 0);
        this.statusTask = new PeriodicRefresher(this, 1);
        this.pendingCode = "";
    }

    public static final void requestActivation(TvActivity activity) {
        String origin = SubscriptionManager.extractOrigin(SubscriptionManager.getSubscriptionUrl(activity));
        if (origin != null) {
            Object parsed;
            try {
                parsed = ConfigCodec.parseConfig(SubscriptionManager.getRawSubscription(activity)).second;
            } catch (Throwable e) {
                parsed = new Failure(e);
            }
            String configId = (String) (parsed instanceof Failure ? null : parsed);
            if (configId == null) {
                configId = "";
            }
            if (!Strings.isBlank(configId)) {
                LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(activity);
                TaskDispatcher defaultDispatcher = DispatcherRegistry.defaultDispatcher;
                Launcher.launch(scope, IoScheduler.shared, new ActivateContinuation(origin, configId, activity, null), 2);
            }
        }
    }

    public static final void restartPolling(TvActivity activity) {
        activity.clearPending();
        String code = activity.pendingCode;
        if (!Strings.isBlank(code)) {
            long deadline = SystemClock.elapsedRealtime() + 900000L;
            PairCodePoller retry = new PairCodePoller(activity, code, deadline);
            activity.poller = retry;
            activity.handler.postDelayed(retry, 2000L);
        }
    }

    public final void clearPending() {
        PairCodePoller poller = this.poller;
        if (poller != null) {
            this.handler.removeCallbacks(poller);
        }
        this.poller = null;
        this.pendingCode = "";
    }

    public final void stopVpn() {
        this.startService(new Intent(this, RaldarexVpnService.class).setAction("com.raldarex.vpn.STOP"));
        this.connecting = false;
        this.updateUi();
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            SubscriptionManager.migrateLegacyPrefs(this);
            View view = this.getLayoutInflater().inflate(2131558428, null, false);
            int id = 2131361841;
            TextView expiryText = (TextView) ConfigCodec.findView(view, 2131361841);
            if (expiryText != null) {
                id = 2131361894;
                MaterialButton pasteButton = (MaterialButton) ConfigCodec.findView(view, 2131361894);
                if (pasteButton != null) {
                    id = 2131361895;
                    MaterialButton loadButton = (MaterialButton) ConfigCodec.findView(view, 2131361895);
                    if (loadButton != null) {
                        id = 2131361896;
                        MaterialButton onOffButton = (MaterialButton) ConfigCodec.findView(view, 2131361896);
                        if (onOffButton != null) {
                            id = 2131361897;
                            MaterialButton retryButton = (MaterialButton) ConfigCodec.findView(view, 2131361897);
                            if (retryButton != null) {
                                id = 2131361898;
                                MaterialButton checkButton = (MaterialButton) ConfigCodec.findView(view, 2131361898);
                                if (checkButton != null) {
                                    id = 2131362027;
                                    EditText urlInput = (EditText) ConfigCodec.findView(view, 2131362027);
                                    if (urlInput != null) {
                                        id = 2131362146;
                                        TextView preferFastestLabel = (TextView) ConfigCodec.findView(view, 2131362146);
                                        if (preferFastestLabel != null) {
                                            id = 2131362147;
                                            TextView serversLabel = (TextView) ConfigCodec.findView(view, 2131362147);
                                            if (serversLabel != null) {
                                                id = 2131362199;
                                                RecyclerView serverList = (RecyclerView) ConfigCodec.findView(view, 2131362199);
                                                if (serverList != null) {
                                                    id = 2131362233;
                                                    TextView titleOrError = (TextView) ConfigCodec.findView(view, 2131362233);
                                                    if (titleOrError != null) {
                                                        id = 2131362234;
                                                        TextView connectionStatus = (TextView) ConfigCodec.findView(view, 2131362234);
                                                        if (connectionStatus != null) {
                                                            id = 2131362240;
                                                            MaterialSwitch autoConnectSwitch = (MaterialSwitch) ConfigCodec.findView(view, 2131362240);
                                                            if (autoConnectSwitch != null) {
                                                                id = 2131362241;
                                                                MaterialSwitch autoRefreshSwitch = (MaterialSwitch) ConfigCodec.findView(view, 2131362241);
                                                                if (autoRefreshSwitch != null) {
                                                                    id = 2131362242;
                                                                    MaterialSwitch autoFailoverSwitch = (MaterialSwitch) ConfigCodec.findView(view, 2131362242);
                                                                    if (autoFailoverSwitch != null) {
                                                                        id = 2131362243;
                                                                        MaterialSwitch preferFastestSwitch = (MaterialSwitch) ConfigCodec.findView(view, 2131362243);
                                                                        if (preferFastestSwitch != null) {
                                                                            id = 2131362298;
                                                                            TextView versionText = (TextView) ConfigCodec.findView(view, 2131362298);
                                                                            if (versionText != null) {
                                                                                ScrollView root = (ScrollView) view;
                                                                                this.binding = new ActivityBinding(root, expiryText, pasteButton, loadButton, onOffButton, retryButton, checkButton, urlInput,
                                                                                        preferFastestLabel, serversLabel, serverList, titleOrError, connectionStatus, autoConnectSwitch,
                                                                                        autoRefreshSwitch, autoFailoverSwitch, preferFastestSwitch, versionText);
                                                                                this.setContentView(root);
                                                                                this.vpnPermitted = VpnService.prepare(this) == null;
                                                                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(1);
                                                                                this.binding.serverList.setLayoutManager(linearLayoutManager);
                                                                                ServerTask onServerClick = new ServerTask(this, 4);
                                                                                ServerAdapter adapter = new ServerAdapter(onServerClick);
                                                                                this.binding.serverList.setAdapter(adapter);
                                                                                ClickHandler clickHandler = new ClickHandler(this, 0);
                                                                                this.binding.onOffButton.setOnClickListener(clickHandler);
                                                                                ClickHandler clickHandler1 = new ClickHandler(this, 1);
                                                                                this.binding.pasteButton.setOnClickListener(clickHandler1);
                                                                                ClickHandler clickHandler2 = new ClickHandler(this, 2);
                                                                                this.binding.loadButton.setOnClickListener(clickHandler2);
                                                                                FilePickLongClickListener filePickLongClickListener = new FilePickLongClickListener(this);
                                                                                this.binding.loadButton.setOnLongClickListener(filePickLongClickListener);
                                                                                ClickHandler clickHandler3 = new ClickHandler(this, 3);
                                                                                this.binding.retryButton.setOnClickListener(clickHandler3);
                                                                                ClickHandler clickHandler4 = new ClickHandler(this, 4);
                                                                                this.binding.checkButton.setOnClickListener(clickHandler4);
                                                                                boolean autoFailover = SubscriptionManager.isAutoFailover(this);
                                                                                this.binding.autoFailoverSwitch.setChecked(autoFailover);
                                                                                SharedPreferences sharedPreferences = SubscriptionManager.prefs(this);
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
                                                                                this.binding.urlInput.setText(subUrl);
                                                                                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                                                                                long pkgVersionCode;
                                                                                if (Build.VERSION.SDK_INT >= 28) {
                                                                                    pkgVersionCode = VersionCompat.longVersionCode(packageInfo);
                                                                                } else {
                                                                                    pkgVersionCode = packageInfo.versionCode;
                                                                                }
                                                                                String pkgVersionName = packageInfo.versionName;
                                                                                String pkgPackageName = this.getPackageName();
                                                                                StringBuilder sb = new StringBuilder("TV \u00B7 ");
                                                                                sb.append(pkgVersionName);
                                                                                sb.append(" (");
                                                                                sb.append(pkgVersionCode);
                                                                                String info = StringUtils.appendAll(sb, ") \u00B7 ", pkgPackageName);
                                                                                this.binding.versionText.setText(info);
                                                                                this.handleIntent(this.getIntent());

                                                                                try {
                                                                                    ExpiryNotifier.INSTANCE.sync(this);
                                                                                } catch (Throwable ignored) {
                                                                                }

                                                                                this.updateUi();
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
            String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(id));
            throw new NullPointerException(message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public final void onPause() {
        try {
            this.unregisterReceiver(this.stateReceiver);
        } catch (Throwable ignored) {
        }
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.statusTask);
        this.clearPending();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        try {
            ExpiryNotifier.INSTANCE.sync(this);
        } catch (Throwable ignored) {
        }

        IntentFilter intentFilter = new IntentFilter("com.raldarex.vpn.STATE");
        int androidVersion = Build.VERSION.SDK_INT;
        UpdateInfo updateInfo = this.stateReceiver;
        if (androidVersion >= 33) {
            NotificationChannels.registerReceiver(this, updateInfo, intentFilter);
        } else {
            this.registerReceiver(updateInfo, intentFilter);
        }

        this.updateUi();
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.postDelayed(this.refreshTask, 90000L);
        this.handler.removeCallbacks(this.statusTask);
        this.handler.postDelayed(this.statusTask, 8000L);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data != null && (NullChecks.areEqual(data.getScheme(), "http") || NullChecks.areEqual(data.getScheme(), "https") || NullChecks.areEqual(data.getScheme(), "vless"))) {
            this.binding.urlInput.setText(data.toString());
            String url = data.toString();
            this.submit(url, false, false);
            return;
        }

        if (data != null && NullChecks.areEqual(data.getScheme(), "raldarex") && NullChecks.areEqual(data.getHost(), "import")) {
            String qpUrl = data.getQueryParameter("url");
            if (qpUrl == null) qpUrl = "";
            if (Strings.isBlank(qpUrl)) return;
            this.binding.urlInput.setText(qpUrl);
            this.submit(qpUrl, false, false);
            return;
        }

        if (data != null && (NullChecks.areEqual(data.getScheme(), "content") || NullChecks.areEqual(data.getScheme(), "file"))) {
            this.importFile(data);
            return;
        }

        if (!NullChecks.areEqual(intent.getAction(), "android.intent.action.SEND")) return;

        String type = intent.getType();
        if (type != null && StringPatterns.startsWith(type, "text/", false)) {
            String shared = intent.getStringExtra("android.intent.extra.TEXT");
            if (shared == null) shared = "";
            if (!Strings.isBlank(shared)) {
                String submitText = ConfigCodec.normalize(shared);
                this.binding.urlInput.setText(submitText);
                this.submit(shared, false, false);
            }
        }
    }

    public final void submit(String input, boolean importOnly, boolean fromVpn) {
        String normalized = ConfigCodec.normalize(input);
        if (normalized.length() == 0) {
            if (!fromVpn) this.showToast("Вставьте ссылку подписки или vless://");
            return;
        }

        String candidate = ConfigCodec.normalize(normalized);

        // Direct links and access keys pass at once; http(s) links only for a known host or subscription origin.
        accepted:
        {
            if (!ConfigLoader.isAccessKey(candidate) && !StringPatterns.startsWith(candidate, "vless://", true)
                    && !ConfigCodec.isPhantomLink(candidate) && !ConfigCodec.isHy2Link(candidate)) {
                if (StringPatterns.startsWith(candidate, "http://", true) || StringPatterns.startsWith(candidate, "https://", true)) {
                    Object parsed;
                    try {
                        parsed = Uri.parse(candidate);
                    } catch (Throwable e) {
                        parsed = new Failure(e);
                    }
                    Uri uri = (Uri) (parsed instanceof Failure ? null : parsed);
                    if (uri != null) {
                        String host = uri.getHost();
                        String path = "";
                        if (host == null) host = "";
                        if (!Strings.isBlank(host)) {
                            if (SubscriptionManager.isLocalHost(host)) {
                                break accepted;
                            }
                            String uriPath = uri.getPath();
                            if (uriPath != null) path = uriPath;
                            if (Strings.contains(path, "/sub/", false) || Strings.contains(path, "/user/", false)) {
                                ArrayList subs = SubscriptionManager.getSubscriptions(this);
                                Iterator iterator = subs.iterator();
                                while (iterator.hasNext()) {
                                    Subscription sub = (Subscription) iterator.next();
                                    String urlOrigin = SubscriptionManager.extractOrigin(sub.url);
                                    if ((urlOrigin != null && NullChecks.areEqual(SubscriptionManager.extractOrigin(candidate), urlOrigin))
                                            || SubscriptionManager.sameNode(sub.url, candidate)) {
                                        break accepted;
                                    }
                                }
                                List mirrors = SubscriptionManager.getSubMirrors(this);
                                Iterator mirrorIter = mirrors.iterator();
                                while (mirrorIter.hasNext()) {
                                    String mirrorOrigin = SubscriptionManager.extractOrigin((String) mirrorIter.next());
                                    if (mirrorOrigin != null && NullChecks.areEqual(SubscriptionManager.extractOrigin(candidate), mirrorOrigin)) {
                                        break accepted;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!fromVpn) this.showToast("Нужна ссылка http(s)://…/sub/…, vless:// или RALDAREX-…:secret");
                return;
            }
        }

        if (this.connecting && !fromVpn) {
            this.showToast("Уже обновляю…");
            return;
        }

        NetworkState network = NetworkState.INSTANCE;
        boolean isActive = NetworkState.isRunning();
        String savedUrl = SubscriptionManager.getRawSubscription(this);

        if (isActive && !fromVpn) {
            this.stopVpn();
        }

        if (!fromVpn) {
            this.connecting = true;
            String status = importOnly ? "Обновляю и подключаюсь…" : "Загрузка подписки…";
            this.binding.titleOrError.setText(status);
        }

        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(this), null, new SubscribeContinuation(this, normalized, savedUrl, fromVpn, isActive, importOnly, null), 3);
    }

    public final void importFile(Uri uri) {
        String subUrl = "";
        Object content;
        try {
            InputStream stream = this.getContentResolver().openInputStream(uri);
            if (stream == null) {
                content = null;
            } else {
                try {
                    InputStreamReader reader = new InputStreamReader(stream, TextCharsets.UTF_8);
                    content = IoUtils.readText(new BufferedReader(reader, 8192));
                } catch (Throwable readError) {
                    IoUtils.closeFinally(stream, readError);
                    throw readError;
                }
                IoUtils.closeFinally(stream, null);
            }
            if (content == null) {
                content = "";
            }
        } catch (Throwable e) {
            content = new Failure(e);
        }

        String fileText = (String) (content instanceof Failure ? "" : content);

        if (Strings.isBlank(fileText)) {
            this.showToast("Файл пуст");
            return;
        }

        String trimmedText = Strings.trim(StringPatterns.replace(fileText, "\uFEFF", "")).toString();
        ValuePair found;

        parse:
        {
            if (!Strings.isBlank(trimmedText)) {
                if (StringPatterns.startsWith(trimmedText, "{", false)) {
                    try {
                        JSONObject json = new JSONObject(trimmedText);
                        String extracted = json.optString("subscription");
                        if (Strings.isBlank(extracted)) {
                            extracted = json.optString("url");
                        }
                        if (Strings.isBlank(extracted)) {
                            extracted = json.optString("sub");
                        }
                        String jsonUrl = Strings.trim(extracted).toString();
                        String name = json.optString("title");
                        if (Strings.isBlank(name)) {
                            name = json.optString("profile_title");
                        }
                        if (Strings.isBlank(name)) {
                            name = json.optString("name");
                        }
                        String jsonTitle = Strings.trim(name).toString();
                        if (StringPatterns.startsWith(jsonUrl, "http://", false)
                                || StringPatterns.startsWith(jsonUrl, "https://", false)
                                || StringPatterns.startsWith(jsonUrl, "vless://", false)
                                || StringPatterns.startsWith(jsonUrl, "raldarex-phantom://", false)
                                || StringPatterns.startsWith(jsonUrl, "hy2://", false)) {
                            found = new ValuePair(jsonUrl, jsonTitle);
                            break parse;
                        }
                    } catch (Throwable ignored) {
                    }
                }

                MappedSequence lines = Strings.lines(trimmedText);
                String title = "";
                for (Iterator iterator = ((SourceSequence) lines.source).iterator(); iterator.hasNext(); ) {
                    Object lineObj = iterator.next();
                    String line = Strings.trim((String) ((UnaryFunction) lines.transform).call(lineObj)).toString();
                    if (Strings.isBlank(line)) continue;
                    String lower = line.toLowerCase(Locale.ROOT);

                    if (StringPatterns.startsWith(lower, "#profile-title:", false)) {
                        title = Strings.trim(Strings.substringAfter(line, ':', line)).toString();
                        continue;
                    }
                    if (!StringPatterns.startsWith(line, "#", false) &&
                            (StringPatterns.startsWith(line, "http://", false)
                                    || StringPatterns.startsWith(line, "https://", false)
                                    || StringPatterns.startsWith(line, "vless://", false)
                                    || StringPatterns.startsWith(line, "raldarex-phantom://", false)
                                    || StringPatterns.startsWith(line, "hy2://", false))) {
                        String firstPart = (String) new RegexPattern("\\s+").split(2, line).get(0);
                        subUrl = Strings.trimEnd(firstPart, ')', ']', '.', ',', '"', '\'');
                        break;
                    }
                }

                if (Strings.isBlank(subUrl)) {
                    Pattern pattern = Pattern.compile("https?://[^\\s<>\"']+/sub/[^\\s<>\"']+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    Matcher matcher = pattern.matcher(trimmedText);
                    RegexMatch matchResult = ConfigCodec.find(matcher, 0, trimmedText);
                    if (matchResult != null) {
                        subUrl = Strings.trimEnd(matchResult.value(), ')', ']', '.', ',', '"', '\'');
                    }
                }
                found = new ValuePair(subUrl, title);
            } else {
                found = new ValuePair("", "");
            }
        }

        String finalUrl = (String) found.first;
        String finalTitle = (String) found.second;

        if (Strings.isBlank(finalUrl)) {
            finalUrl = ConfigCodec.normalize(fileText);
        }

        if (Strings.isBlank(finalUrl)) {
            this.showToast("В файле нет ссылки подписки");
            return;
        }

        this.binding.urlInput.setText(finalUrl);
        if (!Strings.isBlank(finalTitle) && !SubscriptionManager.isPlaceholderLabel(finalTitle)) {
            this.showToast("Файл: " + finalTitle);
        }
        this.submit(finalUrl, false, false);
    }

    public final void updateUi() {
        NetworkState network = NetworkState.INSTANCE;
        boolean isActive = NetworkState.isRunning();
        this.binding.onOffButton.setText(isActive ? "Выключить VPN" : "Включить VPN");
        String statusLabel;
        if (this.connecting && !isActive) statusLabel = "Подключение…";
        else if (isActive) statusLabel = "Подключено";
        else statusLabel = "Отключено";
        this.binding.connectionStatus.setText(statusLabel);
        if (isActive) {
            Object powerService = this.getSystemService("power");
            PowerManager powerManager = powerService instanceof PowerManager ? (PowerManager) powerService : null;
            boolean dialogPending;
            if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(this.getPackageName())) {
                dialogPending = false;
            } else {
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
                securePrefs.edit().putBoolean("battery_opt_prompted", true).apply();
                try {
                    DialogBuilder dialog = new DialogBuilder(this);
                    DialogParams params = (DialogParams) dialog.params;
                    params.title = "Фон и батарея";
                    params.message = "Чтобы VPN не засыпал на ТВ (иконка Вкл, а интернета нет), разрешите работу без ограничений батареи.";
                    params.negativeText = "Позже";
                    BatteryOptionDialogListener listener = new BatteryOptionDialogListener(this);
                    params.positiveText = "Разрешить";
                    params.positiveListener = listener;
                    dialog.build().show();
                } catch (Throwable ignored) {
                }
            }
        }

        int color = isActive ? 2131100422 : 2131100417;
        this.binding.connectionStatus.setTextColor(this.getColor(color));
        Object decoded;
        try {
            decoded = ConfigCodec.describe(SubscriptionManager.getRawSubscription(this)).first;
        } catch (Throwable e) {
            decoded = new Failure(e);
        }
        String profileDesc = (String) (decoded instanceof Failure ? "" : decoded);
        String domain = SubscriptionManager.getDomain(this);
        TextView titleOrError = this.binding.titleOrError;
        String statusText;
        if (isActive && !Strings.isBlank(profileDesc)) {
            statusText = profileDesc + " · " + domain;
        } else if (isActive) {
            statusText = Strings.isBlank(domain) ? "Туннель активен" : domain;
        } else if (Strings.isBlank(SubscriptionManager.getSubscriptionUrl(this))) {
            statusText = "Добавьте ссылку подписки с пульта";
        } else {
            String lastErr = ConfigCodec.lastError(this);
            statusText = lastErr != null ? lastErr : "Готово к подключению";
        }
        titleOrError.setText(statusText);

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
                int remainingDays = (int) (remainingSec / 86400L);
                status = remainingDays <= 0 ? "сегодня" : remainingDays + " дн.";
            }
        }
        expiryText.setText(status);

        List serverNodes = SubscriptionManager.getNodes(this);
        String selectedKey = SubscriptionManager.getRawSubscription(this);
        ItemAdapter adapterObj = this.binding.serverList.getAdapter();
        ServerAdapter serverAdapter = adapterObj instanceof ServerAdapter ? (ServerAdapter) adapterObj : null;
        if (serverAdapter != null) {
            serverAdapter.items = serverNodes;
            serverAdapter.selectedKey = selectedKey;
            serverAdapter.observable.notifyChanged();
        }

        Editable content = this.binding.urlInput.getText();
        boolean urlIsBlank = content == null || Strings.isBlank(content);
        if (urlIsBlank && !Strings.isBlank(SubscriptionManager.getSubscriptionUrl(this))) {
            this.binding.urlInput.setText(SubscriptionManager.getSubscriptionUrl(this));
        }
    }

    public final void startVpn() {
        this.connecting = true;
        this.binding.titleOrError.setText("Подключаюсь…");
        if (!ConfigCodec.canStart(this)) {
            this.connecting = false;
            String lastError = ConfigCodec.lastError(this);
            this.showToast(lastError == null ? "Не удалось запустить VPN" : lastError);
            this.updateUi();
            return;
        }
        ActivityTask task = new ActivityTask(this, 0);
        this.handler.postDelayed(task, 8000L);
    }

    public final void toggleVpn() {
        String lastError = ConfigCodec.lastError(this);
        if (lastError != null) {
            this.showToast(lastError);
            this.updateUi();
            return;
        }

        if (Strings.isBlank(SubscriptionManager.getRawJson(this)) && Strings.isBlank(SubscriptionManager.getRawSubscription(this))) {
            this.showToast("Сначала сохраните подписку");
            this.binding.urlInput.requestFocus();
            return;
        }

        if (!this.vpnPermitted) {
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

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
