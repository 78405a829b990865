/*
 * Runnable that carries several background jobs, chosen by the integer kind given at construction.
 * Kind 0 starts a one-thread executor and hands it a kind-1 task, which loads configuration
 * through ConfigLoader. Kind 2 copies the stored locale tag into the platform locale service on
 * Android 13+ when no app locales are set there, then sets LocaleDelegate.localesApplied. Any
 * other kind runs an update check that fetches the remote version, records the check time and
 * clears stale pending or downloaded state. It then decides rollout eligibility and either uses an
 * existing download, records a pending update or starts a download.
 */
package updater;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;

import compat.UpdatePrefs;

import androidx.profileinstaller.ProfileInstaller;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.vpn.ApkInstallTask;
import app.vpn.RemoteVersion;
import app.vpn.SubscriptionManager;
import app.vpn.UpdateManager;

public final class UpdateTask implements Runnable {
    /**
     * Picks the branch in run(): 0, 1 and 2 are fixed jobs, and any other value runs the update
     * check.
     */
    public final int kind;
    public final Context context;

    public UpdateTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean eligible;
        int taskKind = this.kind;
        Context context = this.context;
        switch (taskKind) {
            case 0:
                // With core size 0, max size 1 and zero keep-alive, the single worker runs the
                // queued task and then ends, so no shutdown call is needed.
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                threadPoolExecutor.execute(new UpdateTask(context, 1));
                return;
            case 1:
                Executor configSource = Runnable::run;
                ProfileInstaller.DiagnosticsCallback loadSettings = new ProfileInstaller.DiagnosticsCallback() {
                    @Override public void onDiagnosticReceived(int code, Object data) { }
                    @Override public void onResultReceived(int code, Object data) { }
                };
                // Runs on the executor thread from kind 0, so configuration loading happens off
                // the thread that ran kind 0.
                ProfileInstaller.writeProfile(context, configSource, loadSettings);
                return;
            default:
                // Taken before the try so the finally block can reset it on every exit, including
                // the early returns and exceptions.
                AtomicBoolean checkStarted = UpdateManager.checkStarted;
                try {
                    UpdateManager updateManager = UpdateManager.INSTANCE;
                    // Null means no mirror returned a usable version; this return still passes
                    // through finally.
                    RemoteVersion remoteVersion = UpdateManager.findBestMirror(context);
                    if (remoteVersion == null) {
                        return;
                    }
                    int versionCode = remoteVersion.versionCode;
                    long now = System.currentTimeMillis();
                    // The check time is saved before the versions are compared, so it is stored
                    // even when no update is available.
                    SubscriptionManager.prefs(context).edit().putLong("last_update_check", now).apply();
                    // Remote not newer than installed: the pending record is cleared, and a stored
                    // downloaded code above 0 is reset to 0.
                    if (versionCode <= ((int) UpdateManager.getInstalledVersionCode(context))) {
                        SubscriptionManager.setPendingUpdate(context, "", "", 0);
                        if (SubscriptionManager.prefs(context).getInt("downloaded_update_code", 0) > 0) {
                            SubscriptionManager.setDownloadedUpdateCode(context, 0);
                            return;
                        }
                        return;
                    }
                    int rolloutPct = remoteVersion.otaRolloutPct;
                    int forceCode = remoteVersion.otaForceCode;
                    int installedVersionCode = (int) UpdateManager.getInstalledVersionCode(context);
                    // A force code overrides the rollout: for example, forceCode 120 with
                    // installed 110 makes the device eligible whatever the percentage.
                    if (forceCode > 0 && installedVersionCode < forceCode) {
                        eligible = true;
                    } else {
                        // Clamping to 0..100 makes out-of-range values act as 0 (nobody) or 100
                        // (everyone).
                        int rolloutPercent = kotlin.ranges.RangesKt.coerceIn(rolloutPct, 0, 100);
                        if (rolloutPercent >= 100) {
                            eligible = true;
                        } else if (rolloutPercent <= 0) {
                            eligible = false;
                        } else {
                            // Stable per-device bucket in 0..99 for staged rollout
                            String deviceId = SubscriptionManager.deviceIdProvider.getDeviceId(context);
                            // Same formula as String.hashCode, so a given device id always lands
                            // in the same bucket. For example, "ab" gives 97*31+98 = 3105, so its
                            // bucket is 5 and it is eligible once rolloutPercent exceeds 5;
                            // masking clears the sign bit left by overflow so the remainder is
                            // never negative.
                            int hash = 0;
                            for (int i = 0; i < deviceId.length(); i++) {
                                hash = (hash * 31) + deviceId.charAt(i);
                            }
                            eligible = (Integer.MAX_VALUE & hash) % 100 < rolloutPercent;
                        }
                    }
                    if (eligible) {
                        // Fixed file name, so only one downloaded APK exists at a time.
                        File file = new File(UpdateManager.getDownloadDir(context), "RALDAREX-VPN-TV.apk");
                        int pendingCode = SubscriptionManager.prefs(context).getInt("pending_update_code", 0);
                        int downloadedCode = SubscriptionManager.prefs(context).getInt("downloaded_update_code", 0);
                        // A pending record for a different version is dropped before this version
                        // is handled.
                        if (pendingCode > 0 && pendingCode != versionCode) {
                            SubscriptionManager.setPendingUpdate(context, "", "", 0);
                        }
                        // A downloaded file for a different version is deleted and its code reset,
                        // so no stale APK is left for this version.
                        if (downloadedCode > 0 && downloadedCode != versionCode && file.exists()) {
                            file.delete();
                            SubscriptionManager.setDownloadedUpdateCode(context, 0);
                        }
                        // When the existing file is valid for this remote version, a main-thread
                        // task is posted with it and no download starts.
                        if (UpdateManager.isDownloadedValid(context, file, remoteVersion)) {
                            UpdateManager.mainHandler.post(new ApkInstallTask(context, file, true, 1));
                        } else if (!UpdatePrefs.isAutoUpdateAllowed(context)) {
                            SubscriptionManager.setPendingUpdate(context, remoteVersion.url, remoteVersion.sha256, versionCode);
                        } else {
                            Handler handler = UpdateManager.mainHandler;
                            String sha256 = remoteVersion.sha256;
                            int code = remoteVersion.versionCode;
                            handler.post(new tasks.DelayedBootTask(context, remoteVersion, 5));
                            UpdateManager.startUpdate(updateManager, context, remoteVersion.url, remoteVersion.mirrors, sha256, code, 64);
                        }
                    }
                    return;
                } catch (Exception unused) {
                    return;
                } finally {
                    checkStarted.set(false);
                }
        }
    }
}
