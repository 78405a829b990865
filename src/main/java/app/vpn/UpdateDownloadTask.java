/*
 * Downloads an update APK on a worker thread and passes a checked file to the main thread for
 * installation. run first tries to reuse an APK already recorded for the same updateCode.
 * Otherwise it tries each mirror in turn: it downloads into a .part file, checks the SHA-256,
 * renames the file into place, then checks its size, its required archive entries and its
 * signature. On success an ApkInstallTask is posted to UpdateManager.mainHandler. If every attempt
 * fails, the update is stored as pending and an error task is posted. The shared
 * UpdateManager.updateStarted flag is cleared on every outcome.
 */
package app.vpn;

import tasks.DelayedBootTask;

import kotlin.Result;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

public final class UpdateDownloadTask implements Runnable {
    public final Context context;
    public final int updateCode;
    /**
     * Expected digest, compared case-insensitively; a fresh download is rejected unless it has at
     * least 64 characters.
     */
    public final String sha256;
    public final List mirrors;
    public final boolean force;
    /**
     * Passed unchanged to ApkInstallTask and from there to UpdateManager.promptInstall.
     */
    public final boolean relaunch;

    public UpdateDownloadTask(Context context, int updateCode, String sha256, List mirrors, boolean force, boolean relaunch) {
        this.context = context;
        this.updateCode = updateCode;
        this.sha256 = sha256;
        this.mirrors = mirrors;
        this.force = force;
        this.relaunch = relaunch;
    }

    @Override
    public final void run() {
        UpdateManager manager = UpdateManager.instance;
        File dir = UpdateManager.getUpdateDir(context);
        File apk = new File(dir, "RALDAREX-VPN-TV.apk");
        // Downloads land in this file, and only a digest-checked file is moved to the final APK
        // name.
        File tmp = new File(dir, "RALDAREX-VPN-TV.apk.part");
        Handler mainHandler = UpdateManager.mainHandler;
        try {
            // Reuse an already downloaded APK for this update code if it is still valid
            if(updateCode > 0) {
                // Reuse needs the stored downloaded_update_code to equal updateCode, and the file
                // to exist and be larger than 15728640 bytes, the same limit a fresh download is
                // held to.
                if(SubscriptionManager.prefs(context).getInt("downloaded_update_code", 0) == updateCode
                  && apk.exists() && apk.length() > 15728640L) {
                    boolean hashMatches = true;
                    if(sha256.length() >= 64) {
                        Object hash;
                        try {
                            hash = UpdateManager.sha256OfFile(apk).toLowerCase(Locale.ROOT);
                        } catch(Throwable t) {
                            hash = new Result.Failure(t);
                        }
                        // A failed hash computation counts as an empty hash
                        hashMatches = (hash instanceof Result.Failure ? "" : hash).equals(sha256.toLowerCase(Locale.ROOT));
                    }
                    // The signature is checked again even for a reused file; mode 0 marks this
                    // path, while a fresh download posts mode 1.
                    if(hashMatches && UpdateManager.isSignatureMatching(context, apk)) {
                        UpdateManager.cancelNotification(context);
                        mainHandler.post(new ApkInstallTask(context, apk, relaunch, 0));
                        // The finally block still runs here, so updateStarted is reset on the
                        // reuse path too.
                        return;
                    }
                }
            }
            // An APK that failed the reuse checks, or any APK when updateCode is not positive, is
            // removed before downloading.
            if(apk.exists()) {
                apk.delete();
            }
            // attempt is 1-based and only feeds the progress label; with three mirrors the second
            // try shows "(2/3)".
            int attempt = 0;
            Exception last = null;
            for(Object apkFile : mirrors) {
                ++attempt;
                String mirror = (String) apkFile;
                try {
                    // A part file left by an earlier try is removed so each mirror starts from an
                    // empty file.
                    if(tmp.exists()) {
                        tmp.delete();
                    }
                    String label = mirrors.size() > 1 ? "Загрузка (" + attempt + "/" + mirrors.size() + ")…" : "Загрузка обновления…";
                    UpdateManager.showProgressNotification(context, label, 0, true);
                    UpdateManager.downloadFile(context, mirror, tmp, force, new CallbackDispatcher(context, 2));
                    // A missing or short digest is treated as an error rather than skipping the
                    // check, so the loop moves on and the update can only end in failure.
                    if(!kotlin.text.StringsKt.isBlank(sha256) && sha256.length() >= 64) {
                        String downloaded = UpdateManager.sha256OfFile(tmp);
                        if(!downloaded.toLowerCase(Locale.ROOT).equals(sha256.toLowerCase(Locale.ROOT))) {
                            throw new IllegalArgumentException("Контрольная сумма APK не совпала — пробую другое зеркало");
                        }
                    } else {
                        throw new IllegalStateException("В манифесте нет SHA256 — обновление отклонено");
                    }
                    // If renameTo returns false, FilesKt.copyTo is given both files and the part file
                    // is then deleted.
                    if(!tmp.renameTo(apk)) {
                        kotlin.io.FilesKt.copyTo(tmp, apk, true, 8192);
                        tmp.delete();
                    }
                    if(apk.length() <= 15728640L) {
                        throw new IllegalArgumentException("APK слишком маленький (" + apk.length() + " байт) — загрузка через Cloudflare оборвалась. Скачайте с http://203.0.113.10/app/" + "RALDAREX-VPN-TV.apk");
                    }
                    // Make sure the downloaded file is a complete APK archive
                    Object zipResult;
                    // Any throwable from opening or inspecting the archive, including the
                    // missing-entry exceptions, is stored in zipResult; a non-null result from
                    // the Result.Failure check then fails this mirror and keeps the original as the cause.
                    try {
                        ZipFile zip = new ZipFile(apk);
                        try {
                            if(zip.getEntry("classes.dex") == null) {
                                throw new IllegalArgumentException("В APK нет classes.dex");
                            }
                            if(zip.getEntry("AndroidManifest.xml") == null) {
                                throw new IllegalArgumentException("В APK нет манифеста");
                            }
                        } catch(Throwable t) {
                            kotlin.io.CloseableKt.closeFinally(zip, t);
                            throw t;
                        }
                        kotlin.io.CloseableKt.closeFinally(zip, null);
                        zipResult = kotlin.Unit.INSTANCE;
                    } catch(Throwable t) {
                        zipResult = new Result.Failure(t);
                    }
                    Throwable zipError = zipResult instanceof Result.Failure ? ((Result.Failure) zipResult).exception : null;
                    if(zipError != null) {
                        String message = zipError.getMessage();
                        throw new IllegalStateException(message == null ? "APK повреждён (неполный архив)" : message, zipError);
                    }
                    // The signature is checked last, after the file has passed every cheaper
                    // check.
                    if(!UpdateManager.isSignatureMatching(context, apk)) {
                        throw new IllegalArgumentException("Подпись APK не совпадает с установленным приложением — обновление отклонено");
                    }
                    SubscriptionManager.setPendingUpdate(context, "", "", 0);
                    // The downloaded code is only stored for a positive updateCode, matching the
                    // reuse branch, which also needs updateCode > 0.
                    if(updateCode > 0) {
                        SubscriptionManager.setDownloadedUpdateCode(context, updateCode);
                    }
                    UpdateManager.cancelNotification(context);
                    mainHandler.post(new ApkInstallTask(context, apk, relaunch, 1));
                    return;
                } catch(Exception e) {
                    last = e;
                    tmp.delete();
                }
            }
            // With an empty mirror list, last stays null and a generic exception is thrown
            // instead.
            throw last == null ? new IllegalStateException("Не удалось скачать обновление") : last;
        } catch(Exception e) {
            // Also reached when the reuse checks throw; the mirrors, digest and code are kept as
            // the pending update before the main thread gets DelayedBootTask with the error.
            SubscriptionManager.setPendingUpdate(context, (String) kotlin.collections.CollectionsKt.first(mirrors), sha256, updateCode);
            tmp.delete();
            UpdateManager.cancelNotification(context);
            mainHandler.post(new DelayedBootTask(context, e, 7));
        } finally {
            UpdateManager.updateStarted.set(false);
        }
    }
}
