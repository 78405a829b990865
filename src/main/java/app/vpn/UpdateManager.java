/*
 * Finds, downloads, verifies and offers app updates, with shared state held in static fields.
 * checkForUpdate clears stale download records, limits automatic checks to one per 20 minutes, and
 * queues UpdateTask on a single background executor; resumePendingUpdate either posts installation
 * of an APK already on disk or restarts a remembered download on Wi-Fi. startUpdate merges the
 * given URL, mirrors and candidate bases into a de-duplicated, sorted list and hands it to
 * UpdateDownloadTask on that same executor. isDownloadedValid accepts a file only when it is
 * larger than 15 MiB, matches the stored version code and any full expected SHA-256, and shares a
 * signing certificate with the installed app; promptInstall then opens the system installer
 * through a FileProvider URI, throttled by timestamps kept in preferences.
 */
package app.vpn;

import kotlin.collections.ArraysKt;

import network.UpdateNetwork;
import net.Net;

import android.app.NotificationChannel;

import tasks.DelayedBootTask;

import updater.UpdateTask;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import com.raldarex.vpn.R;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.app.NotificationCompat;

import kotlin.Result;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateManager {
   /**
    * Time of the last progress notification posted; showProgressNotification reads it with
    * lastNotifiedProgress to drop updates that arrive too close together.
    */
   public static long lastNotificationTime;
   public static final UpdateManager instance;
   /**
    * Set by startUpdate before a download task is queued, so a second call cannot queue another
    * download while the flag stays set.
    */
   public static final AtomicBoolean updateStarted;
   /**
    * Set by checkForUpdate before it queues UpdateTask, so repeated calls do not stack up checks
    * while the flag stays set.
    */
   public static final AtomicBoolean checkStarted;
   /**
    * One worker thread, so update checks and downloads queued here run one after another and never
    * overlap.
    */
   public static final ExecutorService executor;
   /**
    * Posts work to the main thread; toasts and the install task go through it because they touch
    * UI from background callers.
    */
   public static final Handler mainHandler;
   public static int lastNotifiedProgress;

   static {
      instance = new UpdateManager();
      updateStarted = new AtomicBoolean(false);
      checkStarted = new AtomicBoolean(false);
      executor = Executors.newSingleThreadExecutor();
      mainHandler = new Handler(Looper.getMainLooper());
      // -1 means nothing has been shown yet, so the first determinate percent, 0 included, differs
      // from it and is posted.
      lastNotifiedProgress = -1;
   }

   // The name UpdateTask uses for the singleton.
   public static final UpdateManager INSTANCE = instance;

   // Lower-case hex of one digest byte, joined over a SHA-256 digest.
   private static final Function1<Byte, CharSequence> HEX_BYTE = b -> String.format("%02x", b);

   // Ranks a download URL: official hosts first, then mirrors by port and scheme.
   public static final int scoreUrl(String url) {
      // Lower-casing lets the port and scheme checks below match regardless of how the URL was
      // typed.
      String lower = url.toLowerCase(Locale.ROOT);
      int score;
      // A URL earns the 100 base points either by its parsed host or by containing the official
      // domain anywhere in its text.
      if (!isTrustedHost(url) && !StringsKt.contains(lower, "skyline-tunnel.example", false)) {
         score = 0;
      } else {
         score = 100;
      }

      if (StringsKt.contains(lower, ":8088", false)) {
         score += 50;
      }

      if (StringsKt.startsWith(lower, "https://", false) && StringsKt.contains(lower, ":8444", false) && isIpHost(url)) {
         score -= 30;
      }

      if (StringsKt.startsWith(lower, "https://", false) && isIpHost(url) && !StringsKt.contains(lower, ":8444", false)) {
         score += 20;
      }

      // Plain-HTTP numeric hosts lose 10 unless they use the 8088 port, which was already rewarded
      // above.
      return StringsKt.startsWith(lower, "http://", false) && isIpHost(url) && !StringsKt.contains(lower, ":8088", false) ? score - 10 : score;
   }

   public final void checkForUpdate(final Context context, boolean force) {
      Context appContext = context.getApplicationContext();
      // A stored downloaded version that is already installed or older is useless, so it is reset
      // to 0 to stop resumePendingUpdate from reinstalling it.
      if (SubscriptionManager.prefs(appContext).getInt("downloaded_update_code", 0) <= (int) getInstalledVersionCode(appContext) && SubscriptionManager.prefs(appContext).getInt("downloaded_update_code", 0) > 0) {
         SubscriptionManager.setDownloadedUpdateCode(appContext, 0);
      }

      if (!SubscriptionManager.prefs(appContext).getBoolean("auto_update", true)) {
         // With auto-update off, only a download or install already in progress is continued; no
         // new check is started.
         this.resumePendingUpdate(appContext);
      } else {
         this.resumePendingUpdate(appContext);
         if (!force) {
            long now = System.currentTimeMillis();
            // The secure preferences are opened lazily with double-checked locking on
            // DeviceSecurePrefs.INSTANCE, so only one thread opens and migrates them.
            SharedPreferences securePrefs = DeviceSecurePrefs.prefs;
            if (securePrefs == null) {
               synchronized (DeviceSecurePrefs.INSTANCE) {
                  securePrefs = DeviceSecurePrefs.prefs;
                  if (securePrefs == null) {
                     Context prefsContext = appContext.getApplicationContext();
                     securePrefs = DeviceSecurePrefs.open(prefsContext, "raldarex_secure");
                     DeviceSecurePrefs.migrate(prefsContext, "raldarex", securePrefs);
                     DeviceSecurePrefs.prefs = securePrefs;
                  }
               }
            }

            // Unforced checks are skipped when the last one was under 1,200,000 ms (20 minutes)
            // ago; force bypasses this window.
            if (now - securePrefs.getLong("last_update_check", 0L) < 1200000L) {
               return;
            }
         }

         // compareAndSet makes sure only one caller queues the check while checkStarted is true.
         if (checkStarted.compareAndSet(false, true)) {
            executor.execute(new UpdateTask(appContext, 3));
         }
      }
   }

   public final void resumePendingUpdate(Context context) {
      Context ctx = context.getApplicationContext();
      File downloadDir = getDownloadDir(ctx);
      File apk = new File(downloadDir, "RALDAREX-VPN-TV.apk");
      int installedVersion = (int) getInstalledVersionCode(ctx);
      // The fast path installs an APK already on disk only if its stored version is newer than the
      // installed one, the file is over 15 MiB (15,728,640 bytes) and its signature matches the
      // installed app's.
      if (SubscriptionManager.prefs(ctx).getInt("downloaded_update_code", 0) > installedVersion && apk.exists() && apk.length() > 15728640L && isSignatureMatching(ctx, apk)) {
         mainHandler.post(new ApkInstallTask(ctx, apk, true, 0));
      } else {
         String pendingUrl = SubscriptionManager.prefs(ctx).getString("pending_update", "");
         if (pendingUrl == null) {
            pendingUrl = "";
         }

         // Only pending URLs outside the official hosts are resumed; a pending URL on an official
         // host is cleared in the last branch.
         if (!StringsKt.isBlank(pendingUrl) && !isTrustedHost(pendingUrl)) {
            int pendVc = SubscriptionManager.prefs(ctx).getInt("pending_update_code", 0);
            // A missing or non-positive version code cannot be compared, so the pending record is
            // wiped rather than retried.
            if (pendVc <= 0) {
               SubscriptionManager.setPendingUpdate(ctx, "", "", 0);
            } else if (pendVc <= installedVersion) {
               SubscriptionManager.setPendingUpdate(ctx, "", "", 0);
            } else if (!updateStarted.get()) {
               if (UpdateNetwork.isOnWifi(ctx)) {
                  String pendingSha = SubscriptionManager.prefs(ctx).getString("pending_update_sha256", "");
                  // The mask 72 includes the 8 bit, so startUpdate swaps the null mirrors argument
                  // for an empty list before iterating it.
                  startUpdate(this, ctx, pendingUrl, null, pendingSha == null ? "" : pendingSha, pendVc, 72);
               }
            }
         } else if (!StringsKt.isBlank(pendingUrl)) {
            SubscriptionManager.setPendingUpdate(ctx, "", "", 0);
         }

      }
   }

   // Bit 8 of defaultsMask means no mirrors were passed.
   public static final void startUpdate(final UpdateManager self, final Context context, final String url, List mirrors, final String sha256, final int updateVc, int defaultsMask) {
      if ((defaultsMask & 8) != 0) {
         mirrors = CollectionsKt.emptyList();
      }

      // The request is saved before any network or permission check, so resumePendingUpdate can
      // retry it later if this call stops early.
      SubscriptionManager.setPendingUpdate(context, url, sha256, updateVc);
      if (UpdateNetwork.isOnWifi(context)) {
         // On Android 8.0 and later, installing needs the unknown-sources permission; without it
         // the user is sent to settings and nothing is downloaded.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            promptUnknownSourcesPermission(context, true);
         } else {
            // LinkedHashSet drops exact duplicates while keeping insertion order: the given URL
            // first, then mirrors, then the built candidate URLs.
            Set<String> candidates = new LinkedHashSet<>();
            candidates.add(StringsKt.trim(url).toString());
            for (String mirror : (List<String>) mirrors) {
               String trimmed = StringsKt.trim(mirror).toString();
               if (!StringsKt.isBlank(trimmed) && !isTrustedHost(trimmed)) {
                  candidates.add(trimmed);
               }
            }

            for (String base : (List<String>) SubscriptionManager.buildCandidateUrls(context)) {
               // trimEnd removes trailing slashes from the base so the joined path never contains
               // "//".
               String apkUrl = StringsKt.trimEnd(base, '/') + "/app/RALDAREX-VPN-TV.apk";
               if (!isTrustedHost(apkUrl)) {
                  candidates.add(apkUrl);
               }
            }

            Context ctx = context.getApplicationContext();

            ArrayList<String> httpUrls = new ArrayList<>();
            for (String candidate : candidates) {
               if (StringsKt.startsWith(candidate, "http", false)) {
                  httpUrls.add(candidate);
               }
            }

            ArrayList<String> trimmedUrls = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(httpUrls, 10));
            for (String candidate : httpUrls) {
               trimmedUrls.add(StringsKt.trim(candidate).toString());
            }

            ArrayList<String> schemeUrls = new ArrayList<>();
            for (String candidate : trimmedUrls) {
               if (StringsKt.startsWith(candidate, "http://", false) || StringsKt.startsWith(candidate, "https://", false)) {
                  schemeUrls.add(candidate);
               }
            }

            // SortComparator(0) sets the try order of the distinct URLs, which UpdateDownloadTask
            // receives as given.
            Iterable<String> sortedUrls = (Iterable<String>) CollectionsKt.sortedWith(CollectionsKt.distinct(schemeUrls), new SortComparator(0));
            ArrayList<String> sortedTrimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedUrls, 10));
            for (String candidate : sortedUrls) {
               sortedTrimmed.add(StringsKt.trim(candidate).toString());
            }

            ArrayList<String> sortedSchemeUrls = new ArrayList<>();
            for (String candidate : sortedTrimmed) {
               if (StringsKt.startsWith(candidate, "http://", false) || StringsKt.startsWith(candidate, "https://", false)) {
                  sortedSchemeUrls.add(candidate);
               }
            }

            // After the second trim and scheme filter, distinct again removes entries that became
            // equal after trimming.
            List urls = CollectionsKt.distinct(sortedSchemeUrls);
            // An empty list starts nothing; the flag is only taken when there is something to
            // download, so it is not left set with no task queued.
            if (!urls.isEmpty() && updateStarted.compareAndSet(false, true)) {
               createUpdateChannel(ctx);
               showProgressNotification(ctx, "Загрузка обновления…", 0, true);
               UpdateDownloadTask task = new UpdateDownloadTask(ctx, updateVc, sha256, urls, false, true);
               executor.execute(task);
            }
         }
      }
   }

   /**
    * App-specific external Downloads directory, falling back to files/Download in internal storage
    * when external storage is unavailable and the call returns null.
    */
   public static File getDownloadDir(Context context) {
      File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      if (dir == null) {
         dir = new File(context.getFilesDir(), "Download");
      }

      if (!dir.exists()) {
         // The result of mkdirs is not checked; callers find out about a missing directory only
         // when writing into it fails.
         dir.mkdirs();
      }

      return dir;
   }

   // The name UpdateDownloadTask uses for getDownloadDir.
   public static File getUpdateDir(Context context) {
      return getDownloadDir(context);
   }

   // The APK must come from this package and share at least one signing certificate with it.
   public static boolean isSignatureMatching(Context context, File file) {
      Object result;
      try {
         PackageManager packageManager = context.getPackageManager();
         int sdk = Build.VERSION.SDK_INT;
         // From Android 9 (P) signing certificates, including rotation history, are requested;
         // older versions use the legacy signatures field.
         int flags = sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
         PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
         boolean matches = false;
         if (archiveInfo == null) {
            return false;
         }

         // An archive for another package can never count as an update, whatever its signature.
         if (!Objects.equals(archiveInfo.packageName, context.getPackageName())) {
            return false;
         }

         PackageInfo installedInfo;
         if (sdk >= Build.VERSION_CODES.P) {
            installedInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
         } else {
            installedInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
         }

         Set installedHashes = getSignatureHashes(installedInfo);
         Set archiveHashes = getSignatureHashes(archiveInfo);
         // Either set empty means nothing can be compared, so the result stays false.
         if (!installedHashes.isEmpty() && !archiveHashes.isEmpty()) {
            for (Object hash : archiveHashes) {
               if (installedHashes.contains((String) hash)) {
                  matches = true;
                  break;
               }
            }
         }

         result = matches;
      } catch (Throwable e) {
         // Any failure while reading package or archive info falls through to false on the return
         // below.
         result = new Result.Failure(e);
      }

      return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
   }

   public static Set getSignatureHashes(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
      Set<String> hashes = new LinkedHashSet<>();
      int i = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         SigningInfo signingInfo = packageInfo.signingInfo;
         if (signingInfo == null) {
            return SetsKt.emptySet();
         }

         Signature[] sigs;
         // With several signers the current content signers are compared; with one signer the
         // certificate history is used, so an APK signed with a rotated key still matches an older
         // one.
         if (signingInfo.hasMultipleSigners()) {
            sigs = signingInfo.getApkContentsSigners();
         } else {
            sigs = signingInfo.getSigningCertificateHistory();
         }

         if (sigs != null) {
            for (int length = sigs.length; i < length; ++i) {
               byte[] bytes = sigs[i].toByteArray();
               // Certificates are compared by the lower-case hex SHA-256 of their encoded bytes;
               // the LinkedHashSet removes repeated certificates.
               hashes.add(sha256Hex(bytes));
            }
         }
      } else {
         Signature[] signatures = packageInfo.signatures;
         if (signatures != null) {
            for (int length = signatures.length; i < length; ++i) {
               byte[] bytes = signatures[i].toByteArray();
               hashes.add(sha256Hex(bytes));
            }
         }
      }

      return hashes;
   }

   public static long getInstalledVersionCode(Context context) {
      Object result;
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         // getLongVersionCode exists from Android 9; older versions only have the int versionCode
         // field.
         result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode;
      } catch (Throwable e) {
         result = new Result.Failure(e);
      }

      // Any lookup failure yields 0, which is below every positive stored version code, so
      // comparisons with downloaded or pending codes then treat those as newer.
      return ((Number) (result instanceof Result.Failure ? 0L : result)).longValue();
   }

   // Official update hosts, including their CDN front.
   public static boolean isTrustedHost(String u) {
      Object host;
      try {
         String rawHost = Uri.parse(u).getHost();
         host = (rawHost == null ? "" : rawHost).toLowerCase(Locale.ROOT);
      } catch (Throwable e) {
         host = new Result.Failure(e);
      }

      // A URL that fails to parse, or has no host, is checked as an empty host name and so is
      // never official.
      String hostName = (String) (!(host instanceof Result.Failure) ? host : "");
      if (!hostName.equals("skyline-tunnel.example") && !hostName.equals("www.skyline-tunnel.example")) {
         if (!StringsKt.endsWith(hostName, ".cdn.cloudflare.net", false)) {
            return false;
         }
      }

      return true;
   }

   // True for numeric hosts and for any host that is not an official one.
   public static boolean isIpHost(String url) {
      Object host;
      try {
         host = Uri.parse(url).getHost();
         if (host == null) {
            host = "";
         }
      } catch (Throwable e) {
         host = new Result.Failure(e);
      }

      String hostName = (String) (host instanceof Result.Failure ? "" : host);
      // A URL with no host, such as a file path, is not counted as a numeric host.
      if (StringsKt.isBlank(hostName)) {
         return false;
      }

      String digits = StringsKt.replace(hostName, ".", "", false);
      for (int i = 0; i < digits.length(); i++) {
         if (!Character.isDigit(digits.charAt(i))) {
            return !isTrustedHost(url);
         }
      }

      return true;
   }

   public static String fileSha256(File file) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         FileInputStream stream = new FileInputStream(file);
         try {
            // Reads 256 KiB (262,144 bytes) at a time, so large APKs are hashed without loading
            // them into memory.
            byte[] buffer = new byte[262144];
            while (true) {
               int read = stream.read(buffer);
               if (read <= 0) {
                  break;
               }

               digest.update(buffer, 0, read);
            }
         } catch (Throwable e) {
            // closeFinally closes the stream and attaches any close error as suppressed to the
            // original error before it is rethrown.
            CloseableKt.closeFinally(stream, e);
            throw e;
         }

         CloseableKt.closeFinally(stream, null);
         byte[] hash = digest.digest();
         // A limit of -1 means nothing is truncated, so the 32 digest bytes always give a full
         // 64-character lower-case hex string.
         return ArraysKt.joinToString(hash, "", "", "", -1, "...", HEX_BYTE);
      } catch (Throwable e) {
         // Checked exceptions such as IOException or NoSuchAlgorithmException reach the caller
         // unchanged, even though the method declares none.
         throw sneakyThrow(e);
      }
   }

   // The name UpdateDownloadTask uses for fileSha256.
   public static String sha256OfFile(File file) {
      return fileSha256(file);
   }

   public static String sha256Hex(byte[] data) throws IOException, NoSuchAlgorithmException {
      // One-shot digest for small inputs such as certificate bytes; same hex format as fileSha256,
      // so the two results can be compared directly.
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
      return ArraysKt.joinToString(hash, "", "", "", -1, "...", HEX_BYTE);
   }

   public static boolean isDownloadedValid(Context context, File file, RemoteVersion info) {
      if (file.exists() && file.length() > 15728640L) {
         // The file is tied to a version through the stored code; a file left by another version
         // is rejected even if it is intact.
         if (SubscriptionManager.prefs(context).getInt("downloaded_update_code", 0) != info.versionCode) {
            return false;
         } else {
            String expectedSha = info.sha256;
            // The hash is only checked when a full 64-character hex value is known; a shorter or
            // empty expected value skips straight to the signature check.
            if (expectedSha.length() >= 64) {
               Object actual;
               try {
                  actual = fileSha256(file).toLowerCase(Locale.ROOT);
               } catch (Throwable e) {
                  actual = new Result.Failure(e);
               }

               // A hashing failure becomes an empty string, which never equals a 64-character
               // expected value, so the file is rejected.
               String actualSha = (String) (actual instanceof Result.Failure ? "" : actual);
               String expected = expectedSha.toLowerCase(Locale.ROOT);
               if (!actualSha.equals(expected)) {
                  return false;
               }
            }

            return isSignatureMatching(context, file);
         }
      } else {
         return false;
      }
   }

   public static RemoteVersion findBestMirror(Context context) {
      List bases = SubscriptionManager.buildCandidateUrls(context);
      if (bases.isEmpty()) {
         return null;
      }

      // One thread per candidate base, clamped to between 1 and 4; with 6 bases only 4 probes run
      // at a time.
      ExecutorService pool = Executors.newFixedThreadPool(RangesKt.coerceIn(bases.size(), 1, 4));
      try {
         ArrayList tasks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bases, 10));
         for (String base : (List<String>) bases) {
            tasks.add(new ProbeTask(0, context, base));
         }

         // invokeAny returns the first probe that finishes without throwing and cancels the
         // others; if all fail, the exception is caught and null is returned.
         return (RemoteVersion) pool.invokeAny(tasks);
      } catch (Exception e) {
         return null;
      } finally {
         // shutdownNow interrupts probes still running after a winner is chosen, so none of them
         // outlive this call.
         pool.shutdownNow();
      }
   }

   public static void showProgressNotification(Context context, String title, int percent, boolean indeterminate) {
      long now = System.currentTimeMillis();
      // Determinate updates between 0 and 99 are throttled: the same percent is dropped, and a
      // step under 2 points within 800 ms is dropped too. Example: after 10%, a call for 11% 300
      // ms later is skipped while 12% is shown.
      if (!indeterminate && percent >= 0 && percent < 100) {
         int lastProgress = lastNotifiedProgress;
         if (percent == lastProgress) {
            return;
         }

         if (percent - lastProgress < 2 && now - lastNotificationTime < 800L) {
            return;
         }
      } else if (indeterminate && now - lastNotificationTime < 1200L && lastNotifiedProgress == -2) {
         return;
      }

      lastNotificationTime = now;
      // -2 marks an indeterminate notification
      lastNotifiedProgress = !indeterminate ? percent : -2;
      // The throttle state is updated before the service lookup, so a call that finds no
      // NotificationManager still counts as shown.
      NotificationManager mgr = context.getSystemService(NotificationManager.class);
      if (mgr == null) {
         return;
      }

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "raldarex_update");
      builder.setSmallIcon(R.drawable.ic_launcher_mono);
      builder.setContentTitle("Skyline-Tunnel");
      builder.setContentText(title);
      builder.setOnlyAlertOnce(true);
      // The notification can be swiped away only once progress reaches 100.
      builder.setOngoing(percent < 100);
      builder.setProgress(100, percent, indeterminate);
      // Uses the same id as cancelNotification, so each call replaces the previous progress
      // notification.
      mgr.notify(42, builder.build());
   }

   public static void showInstalledNotification(Context ctx, File file) {
      // The channel must exist before posting on Android 8.0 and later; createUpdateChannel
      // returns early if it already does.
      createUpdateChannel(ctx);
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm == null) {
         return;
      }

      // Request codes 43 and 44 keep the install and open PendingIntents distinct, so
      // FLAG_UPDATE_CURRENT on one does not overwrite the other; FLAG_IMMUTABLE is required from
      // Android 12.
      PendingIntent installPending = PendingIntent.getActivity(ctx, 43, buildInstallIntent(ctx, file), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
      Intent openIntent;
      if (launchIntent != null) {
         openIntent = launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      } else {
         // Without a launch intent, a MAIN/LAUNCHER intent limited to this package is built so the
         // "open" action can still resolve.
         openIntent = (new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER").setPackage(ctx.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      PendingIntent openPending = PendingIntent.getActivity(ctx, 44, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "raldarex_update");
      builder.setSmallIcon(R.drawable.ic_launcher_mono);
      builder.setContentTitle("Skyline-Tunnel — обновление готово");
      builder.setContentText("Нажмите, чтобы установить без перезапуска приложения");
      builder.setContentIntent(installPending);
      builder.addAction(new NotificationCompat.Action(0, "Установить", installPending));
      builder.addAction(new NotificationCompat.Action(0, "Открыть", openPending));
      builder.setAutoCancel(true);
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setOngoing(false);
      // Uses an id different from the progress notification, so cancelNotification does not remove
      // it.
      nm.notify(43, builder.build());
   }

   public static void cancelNotification(Context context) {
      Object systemService = context.getSystemService(NotificationManager.class);
      if (systemService != null) {
         NotificationManager nm = (NotificationManager)systemService;
         // Removes only the progress notification; the ready-to-install notification keeps its own
         // id.
         nm.cancel(42);
      }
   }

   public static void createUpdateChannel(Context context) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationManager nm = context.getSystemService(NotificationManager.class);
         if (nm != null) {
            // A channel that already exists is left alone, so its settings are not touched again.
            if (nm.getNotificationChannel("raldarex_update") != null) {
               return;
            }

            // IMPORTANCE_LOW keeps progress updates silent.
            nm.createNotificationChannel(new NotificationChannel("raldarex_update", "Обновления", NotificationManager.IMPORTANCE_LOW));
         }

      }
   }

   public static void showToast(Context context, String msg) {
      // The message is posted through the main-thread handler, so background threads can call
      // this.
      mainHandler.post(new DelayedBootTask(context, msg, 6));
   }

   public static void promptUnknownSourcesPermission(Context context, boolean silent) {
      long now = System.currentTimeMillis();
      // Silent callers may open settings only when at least 21,600,000 ms (6 hours) have passed
      // since the last prompt; non-silent callers always do.
      boolean showPermissionUi = now - SubscriptionManager.prefs(context).getLong("last_install_perm_prompt_at", 0L) >= 21600000L;
      if (!silent || showPermissionUi) {
         // The timestamp is saved before launching settings, so a launch that fails still starts
         // the 6-hour wait.
         SubscriptionManager.prefs(context).edit().putLong("last_install_perm_prompt_at", now).apply();

         try {
            Intent settingsIntent = (new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")).setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
         } catch (Throwable e) {
         }
      }

      if (!silent || showPermissionUi) {
         showToast(context, "Разрешите установку из этого приложения — затем нажмите «Обновить» снова");
      }

   }

   public static void promptInstall(Context context, File file, boolean silent) {
      // A missing file only produces a message when the user asked; silent calls return quietly.
      if (!file.exists()) {
         if (!silent) {
            showToast(context, "Файл обновления не найден");
         }

      } else if (file.length() < 15728640L) {
         showToast(context, "Файл обновления повреждён — скачайте с сайта по IP");
         file.delete();
         SubscriptionManager.setPendingUpdate(context, "", "", 0);
         SubscriptionManager.setDownloadedUpdateCode(context, 0);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
         promptUnknownSourcesPermission(context, silent);
         // The notification is posted as well, so the user can install from it once permission is
         // granted.
         showInstalledNotification(context, file);
      } else {
         long now = System.currentTimeMillis();
         // Silent calls open the installer at most once every 2,700,000 ms (45 minutes); within
         // that window they only refresh the notification.
         boolean mayPromptInstaller = now - SubscriptionManager.prefs(context).getLong("last_install_prompt_at", 0L) >= 2700000L;
         if (silent && !mayPromptInstaller) {
            showInstalledNotification(context, file);
            return;
         }

         SubscriptionManager.prefs(context).edit().putLong("last_install_prompt_at", now).apply();

         try {
            context.startActivity(buildInstallIntent(context, file));
            if (!silent || mayPromptInstaller) {
               showToast(context, "Откройте установщик и подтвердите обновление");
            }

            // The notification is posted even after the installer opens, so a dismissed installer
            // can be reopened from it.
            showInstalledNotification(context, file);
         } catch (Exception e) {
            showInstalledNotification(context, file);
            String msg = e.getMessage();
            if (msg != null) {
               if (StringsKt.isBlank(msg)) {
                  msg = null;
               }

               if (msg == null) {
                  // Blank and missing exception messages both fall back to the same notification
                  // hint.
                  msg = "Обновление скачано — нажмите уведомление, чтобы установить";
               }
            } else {
               msg = "Обновление скачано — нажмите уведомление, чтобы установить";
            }

            showToast(context, msg);
         }
      }
   }

   public static Intent buildInstallIntent(Context context, File file) {
      String absPath;
      try {
         // FileProvider matches files against its configured roots by canonical path, so a
         // symlinked or relative path is resolved first.
         absPath = file.getCanonicalPath();
      } catch (IOException e) {
         throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
      }
      // The authority must be the package name plus ".files", matching the provider declared for
      // this app; a file outside its roots makes getUriForFile throw.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(absPath));

      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      // FLAG_GRANT_READ_URI_PERMISSION covers the activity that handles the intent; the explicit
      // grants below cover resolvers in other packages.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      List<ResolveInfo> resolvers;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         // From Android 13 (TIRAMISU) the query uses ResolveInfoFlags; earlier versions take an
         // int flag.
         resolvers = context.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L));
      } else {
         resolvers = context.getPackageManager().queryIntentActivities(intent, 0);
      }

      // Grant read access to system installers first, to every resolver if none matched.
      int installerCount = 0;
      for (ResolveInfo ri : resolvers) {
         String packageName = ri.activityInfo.packageName;
         String pkg = packageName.toLowerCase(Locale.ROOT);
         if (!StringsKt.contains(pkg, "packageinstaller", false) && !StringsKt.startsWith(pkg, "com.android.", false)
               && !StringsKt.startsWith(pkg, "com.google.android.", false) && !StringsKt.contains(pkg, "systemui", false)) {
            continue;
         }

         // Mode 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, giving read-only access.
         context.grantUriPermission(packageName, uri, 1);
         installerCount++;
      }

      if (installerCount == 0) {
         for (ResolveInfo ri : resolvers) {
            context.grantUriPermission(ri.activityInfo.packageName, uri, 1);
         }
      }

      return intent;
   }

   public static void downloadFile(Context context, String srcUrl, File target, boolean vpn, Function2 listener) {
      try {
         Network wifiNetwork = UpdateNetwork.getWifiNetwork(context);
         // Wi-Fi is preferred; without it, a VPN caller uses the underlying network so the
         // download bypasses the tunnel, while other callers pass null.
         Network network = wifiNetwork == null ? (vpn ? Net.underlayNetwork(context) : null) : wifiNetwork;
         // Outside the VPN, a download with no Wi-Fi is refused before any connection is opened.
         if (!vpn && wifiNetwork == null && !UpdateNetwork.isOnWifi(context)) {
            throw new IllegalArgumentException("Нет Wi\u2011Fi — обновление не скачивается через LTE");
         }

         HttpURLConnection connection = Net.openConnection(srcUrl, network);
         try {
            // Official hosts get 6 s to connect and 25 s per read; mirrors get 10 s and 75 s.
            connection.setConnectTimeout(isTrustedHost(srcUrl) ? 6000 : 10000);
            connection.setReadTimeout(isTrustedHost(srcUrl) ? 25000 : 75000);
            connection.setInstanceFollowRedirects(true);
            Object versionName;
            try {
               versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable e) {
               versionName = new Result.Failure(e);
            }

            String version = (String) (versionName instanceof Result.Failure ? null : versionName);
            if (version == null) {
               version = "";
            }

            // The prefix added here is removed again by removePrefix, so the agent ends up as the
            // updater prefix plus the installed versionName, or a built-in version when that is
            // blank.
            connection.setRequestProperty("User-Agent",
                  "Skyline-Tunnel-Updater/".concat(StringsKt.removePrefix("Skyline-Tunnel/".concat(StringsKt.isBlank(version) ? "1.10.51" : version), "Skyline-Tunnel/")));
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 fails the download before the body is read.
            if (200 > responseCode || responseCode >= 300) {
               throw new IllegalArgumentException("Сервер обновлений ответил " + responseCode);
            }

            // -1 stands for an unknown length, which the listener and the checks below must allow
            // for.
            long total = RangesKt.coerceAtLeast(connection.getContentLengthLong(), -1L);
            // The listener first receives (0, total) so the caller can show 0% before any bytes
            // arrive.
            listener.invoke(0L, total);
            InputStream input = connection.getInputStream();
            try {
               FileOutputStream output = new FileOutputStream(target);
               try {
                  byte[] buffer = new byte[262144];
                  long downloaded = 0L;
                  long lastReported = 0L;
                  while (true) {
                     int read = input.read(buffer);
                     if (read <= 0) {
                        break;
                     }

                     output.write(buffer, 0, read);
                     downloaded += (long) read;
                     // Report every 256 KiB and once the whole body has arrived.
                     if (downloaded - lastReported >= 262144L || (total > 0L && downloaded == total)) {
                        listener.invoke(downloaded, total);
                        lastReported = downloaded;
                     }
                  }

                  output.flush();
               } catch (Throwable e) {
                  CloseableKt.closeFinally(output, e);
                  throw e;
               }

               CloseableKt.closeFinally(output, null);
            } catch (Throwable e) {
               CloseableKt.closeFinally(input, e);
               throw e;
            }

            CloseableKt.closeFinally(input, null);
            // A body of 100 KiB (102,400 bytes) or less fails even when the server sent no length.
            if (target.length() <= 102400L) {
               throw new IllegalArgumentException("Файл обновления пустой или повреждён");
            }

            // With a known length the file must reach at least half of it. Example: total
            // 20,000,000 bytes and 9,000,000 received fails, while 11,000,000 passes this check.
            if (total > 102400L && target.length() < total / 2) {
               throw new IllegalStateException("Загрузка оборвалась (" + target.length() + " из " + total + ")");
            }
         } finally {
            // disconnect runs on success and on failure, after the streams are closed above.
            connection.disconnect();
         }
      } catch (Throwable e) {
         // Every error, checked or not, reaches the caller unchanged, so callers see the original
         // IOException or the messages thrown above.
         throw sneakyThrow(e);
      }
   }

   /**
    * The unchecked cast lets checked exceptions escape without being declared; the
    * RuntimeException return type lets callers write "throw sneakyThrow(e)" although the method
    * always throws.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
