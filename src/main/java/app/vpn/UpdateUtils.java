package app.vpn;

import format.RegexCollector;

import network.ConfigCodec;

import notification.NotificationChannels;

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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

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

public final class UpdateUtils {
   public static long lastNotificationTime;
   public static final UpdateUtils instance;
   public static final AtomicBoolean updateStarted;
   public static final AtomicBoolean checkStarted;
   public static final ExecutorService executor;
   public static final Handler mainHandler;
   public static int lastNotifiedProgress;

   static {
      instance = new UpdateUtils();
      updateStarted = new AtomicBoolean(false);
      checkStarted = new AtomicBoolean(false);
      executor = Executors.newSingleThreadExecutor();
      mainHandler = new Handler(Looper.getMainLooper());
      lastNotifiedProgress = -1;
   }

   // Ranks a download URL: official hosts first, then mirrors by port and scheme.
   public static final int scoreUrl(String url) {
      String lower = url.toLowerCase(Locale.ROOT);
      int score;
      if (!isTrustedHost(url) && !l1.h.S0(lower, "skyline-tunnel.example", false)) {
         score = 0;
      } else {
         score = 100;
      }

      if (l1.h.S0(lower, ":8088", false)) {
         score += 50;
      }

      if (l1.p_2.Q0(lower, "https://", false) && l1.h.S0(lower, ":8444", false) && isIpHost(url)) {
         score -= 30;
      }

      if (l1.p_2.Q0(lower, "https://", false) && isIpHost(url) && !l1.h.S0(lower, ":8444", false)) {
         score += 20;
      }

      return l1.p_2.Q0(lower, "http://", false) && isIpHost(url) && !l1.h.S0(lower, ":8088", false) ? score - 10 : score;
   }

   public final void checkForUpdate(final Context context, boolean force) {
      Context appContext = context.getApplicationContext();
      if (VpnHelper.prefs(appContext).getInt("downloaded_update_code", 0) <= (int) getInstalledVersionCode(appContext) && VpnHelper.prefs(appContext).getInt("downloaded_update_code", 0) > 0) {
         VpnHelper.setDownloadedUpdateCode(appContext, 0);
      }

      if (!VpnHelper.prefs(appContext).getBoolean("auto_update", true)) {
         this.resumePendingUpdate(appContext);
      } else {
         this.resumePendingUpdate(appContext);
         if (!force) {
            long now = System.currentTimeMillis();
            SharedPreferences securePrefs = SecurePrefs.prefs;
            if (securePrefs == null) {
               synchronized (SecurePrefs.instance) {
                  securePrefs = SecurePrefs.prefs;
                  if (securePrefs == null) {
                     Context prefsContext = appContext.getApplicationContext();
                     securePrefs = SecurePrefs.open(prefsContext, "raldarex_secure");
                     SecurePrefs.migrate(prefsContext, "raldarex", securePrefs);
                     SecurePrefs.prefs = securePrefs;
                  }
               }
            }

            if (now - securePrefs.getLong("last_update_check", 0L) < 1200000L) {
               return;
            }
         }

         if (checkStarted.compareAndSet(false, true)) {
            executor.execute(new UpdateTask(appContext, 3));
         }
      }
   }

   public final void resumePendingUpdate(Context context) {
      Context ctx = context.getApplicationContext();
      File downloadDir = getDownloadDir(ctx);
      File apk = new File(downloadDir, "Skyline-Tunnel-TV.apk");
      int installedVersion = (int) getInstalledVersionCode(ctx);
      if (VpnHelper.prefs(ctx).getInt("downloaded_update_code", 0) > installedVersion && apk.exists() && apk.length() > 15728640L && isSignatureMatching(ctx, apk)) {
         mainHandler.post(new ContextFileRunnable(ctx, apk, 0));
      } else {
         String pendingUrl = VpnHelper.prefs(ctx).getString("pending_update", "");
         if (pendingUrl == null) {
            pendingUrl = "";
         }

         if (!l1.h.Z0(pendingUrl) && !isTrustedHost(pendingUrl)) {
            int pendVc = VpnHelper.prefs(ctx).getInt("pending_update_code", 0);
            if (pendVc <= 0) {
               VpnHelper.setPendingUpdate(ctx, "", "", 0);
            } else if (pendVc <= installedVersion) {
               VpnHelper.setPendingUpdate(ctx, "", "", 0);
            } else if (!updateStarted.get()) {
               if (ConfigCodec.isOnWifi(ctx)) {
                  String pendingSha = VpnHelper.prefs(ctx).getString("pending_update_sha256", "");
                  startUpdate(this, ctx, pendingUrl, null, pendingSha == null ? "" : pendingSha, pendVc, 72);
               }
            }
         } else if (!l1.h.Z0(pendingUrl)) {
            VpnHelper.setPendingUpdate(ctx, "", "", 0);
         }

      }
   }

   // Bit 8 of defaultsMask means no mirrors were passed.
   public static final void startUpdate(final UpdateUtils self, final Context context, final String url, List mirrors, final String sha256, final int updateVc, int defaultsMask) {
      if ((defaultsMask & 8) != 0) {
         mirrors = (List) R0.q_2.a;
      }

      VpnHelper.setPendingUpdate(context, url, sha256, updateVc);
      if (ConfigCodec.isOnWifi(context)) {
         if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            promptUnknownSourcesPermission(context, true);
         } else {
            Set<String> candidates = new LinkedHashSet<>();
            candidates.add(l1.h.p1(url).toString());
            for (String mirror : (List<String>) mirrors) {
               String trimmed = l1.h.p1(mirror).toString();
               if (!l1.h.Z0(trimmed) && !isTrustedHost(trimmed)) {
                  candidates.add(trimmed);
               }
            }

            for (String base : (List<String>) VpnHelper.buildCandidateUrls(context)) {
               String apkUrl = l1.h.r1(base, '/') + "/app/Skyline-Tunnel-TV.apk";
               if (!isTrustedHost(apkUrl)) {
                  candidates.add(apkUrl);
               }
            }

            Context ctx = context.getApplicationContext();

            ArrayList<String> httpUrls = new ArrayList<>();
            for (String candidate : candidates) {
               if (l1.p_2.Q0(candidate, "http", false)) {
                  httpUrls.add(candidate);
               }
            }

            ArrayList<String> trimmedUrls = new ArrayList<>(R0.j_2.d0(httpUrls));
            for (String candidate : httpUrls) {
               trimmedUrls.add(l1.h.p1(candidate).toString());
            }

            ArrayList<String> schemeUrls = new ArrayList<>();
            for (String candidate : trimmedUrls) {
               if (l1.p_2.Q0(candidate, "http://", false) || l1.p_2.Q0(candidate, "https://", false)) {
                  schemeUrls.add(candidate);
               }
            }

            Iterable<String> sortedUrls = (Iterable<String>) R0.h.l0(R0.h.e0(schemeUrls), new SortComparator(0));
            ArrayList<String> sortedTrimmed = new ArrayList<>(R0.j_2.d0(sortedUrls));
            for (String candidate : sortedUrls) {
               sortedTrimmed.add(l1.h.p1(candidate).toString());
            }

            ArrayList<String> sortedSchemeUrls = new ArrayList<>();
            for (String candidate : sortedTrimmed) {
               if (l1.p_2.Q0(candidate, "http://", false) || l1.p_2.Q0(candidate, "https://", false)) {
                  sortedSchemeUrls.add(candidate);
               }
            }

            List urls = R0.h.e0(sortedSchemeUrls);
            if (!urls.isEmpty() && updateStarted.compareAndSet(false, true)) {
               createUpdateChannel(ctx);
               showProgressNotification(ctx, "Загрузка обновления…", 0, true);
               UpdateDownloadTask task = new UpdateDownloadTask(ctx, updateVc, sha256, urls, false, true);
               executor.execute(task);
            }
         }
      }
   }

   public static File getDownloadDir(Context context) {
      File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      if (dir == null) {
         dir = new File(context.getFilesDir(), "Download");
      }

      if (!dir.exists()) {
         dir.mkdirs();
      }

      return dir;
   }

   // The APK must come from this package and share at least one signing certificate with it.
   public static boolean isSignatureMatching(Context context, File file) {
      Object result;
      try {
         PackageManager packageManager = context.getPackageManager();
         int sdk = Build.VERSION.SDK_INT;
         int flags = sdk >= 28 ? 134217728 : 64;
         PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
         boolean matches = false;
         if (archiveInfo == null) {
            return false;
         }

         if (!Objects.equals(archiveInfo.packageName, context.getPackageName())) {
            return false;
         }

         PackageInfo installedInfo;
         if (sdk >= 28) {
            installedInfo = packageManager.getPackageInfo(context.getPackageName(), 134217728);
         } else {
            installedInfo = packageManager.getPackageInfo(context.getPackageName(), 64);
         }

         Set installedHashes = getSignatureHashes(installedInfo);
         Set archiveHashes = getSignatureHashes(archiveInfo);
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
         result = new Q0.d(e);
      }

      return (Boolean) (result instanceof Q0.d ? Boolean.FALSE : result);
   }

   public static Set getSignatureHashes(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
      Set<String> hashes = new LinkedHashSet<>();
      int i = 0;
      if (Build.VERSION.SDK_INT >= 28) {
         SigningInfo signingInfo = packageInfo.signingInfo;
         if (signingInfo == null) {
            return (Set) R0.s_2.a;
         }

         Signature[] sigs;
         if (signingInfo.hasMultipleSigners()) {
            sigs = signingInfo.getApkContentsSigners();
         } else {
            sigs = signingInfo.getSigningCertificateHistory();
         }

         if (sigs != null) {
            for (int length = sigs.length; i < length; ++i) {
               byte[] bytes = sigs[i].toByteArray();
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
         result = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode;
      } catch (Throwable e) {
         result = new Q0.d(e);
      }

      return ((Number) (result instanceof Q0.d ? 0L : result)).longValue();
   }

   // Official update hosts, including their CDN front.
   public static boolean isTrustedHost(String u) {
      Object host;
      try {
         String rawHost = Uri.parse(u).getHost();
         host = (rawHost == null ? "" : rawHost).toLowerCase(Locale.ROOT);
      } catch (Throwable e) {
         host = new Q0.d(e);
      }

      String hostName = (String) (!(host instanceof Q0.d) ? host : "");
      if (!hostName.equals("skyline-tunnel.example") && !hostName.equals("www.skyline-tunnel.example")) {
         if (!l1.p_2.L0(hostName, ".cdn.cloudflare.net", false)) {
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
         host = new Q0.d(e);
      }

      String hostName = (String) (host instanceof Q0.d ? "" : host);
      if (l1.h.Z0(hostName)) {
         return false;
      }

      String digits = l1.p_2.P0(hostName, ".", "");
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
            byte[] buffer = new byte[262144];
            while (true) {
               int read = stream.read(buffer);
               if (read <= 0) {
                  break;
               }

               digest.update(buffer, 0, read);
            }
         } catch (Throwable e) {
            R.a_2.k(stream, e);
            throw e;
         }

         R.a_2.k(stream, null);
         byte[] hash = digest.digest();
         return R0.g_2.d0(hash, new RegexCollector(2));
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   public static String sha256Hex(byte[] data) throws IOException, NoSuchAlgorithmException {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
      return R0.g_2.d0(hash, new RegexCollector(3));
   }

   public static boolean isDownloadedValid(Context context, File file, UpdateInfo info) {
      if (file.exists() && file.length() > 15728640L) {
         if (VpnHelper.prefs(context).getInt("downloaded_update_code", 0) != info.versionCode) {
            return false;
         } else {
            String expectedSha = info.sha256;
            if (expectedSha.length() >= 64) {
               Object actual;
               try {
                  actual = fileSha256(file).toLowerCase(Locale.ROOT);
               } catch (Throwable e) {
                  actual = new Q0.d(e);
               }

               String actualSha = (String) (actual instanceof Q0.d ? "" : actual);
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

   public static UpdateInfo findBestMirror(Context context) {
      List bases = VpnHelper.buildCandidateUrls(context);
      if (bases.isEmpty()) {
         return null;
      }

      ExecutorService pool = Executors.newFixedThreadPool(ConfigCodec.coerceIn(bases.size(), 1, 4));
      try {
         ArrayList tasks = new ArrayList<>(R0.j_2.d0(bases));
         for (String base : (List<String>) bases) {
            tasks.add(new ProbeTask(0, context, base));
         }

         return (UpdateInfo) pool.invokeAny(tasks);
      } catch (Exception e) {
         return null;
      } finally {
         pool.shutdownNow();
      }
   }

   public static void showProgressNotification(Context context, String title, int percent, boolean indeterminate) {
      long now = System.currentTimeMillis();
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
      NotificationManager mgr = context.getSystemService(NotificationManager.class);
      if (mgr == null) {
         return;
      }

      B.k_2 builder = new B.k_2(context, "raldarex_update");
      builder.t.icon = 2131230905;
      builder.e = B.k_2.b("Skyline-Tunnel");
      builder.f = B.k_2.b(title);
      builder.c(8, true);
      builder.c(2, percent < 100);
      builder.m = 100;
      builder.n = percent;
      builder.o = indeterminate;
      mgr.notify(42, builder.a());
   }

   public static void showInstalledNotification(Context ctx, File file) {
      createUpdateChannel(ctx);
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm == null) {
         return;
      }

      PendingIntent installPending = PendingIntent.getActivity(ctx, 43, buildInstallIntent(ctx, file), 201326592);
      Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
      Intent openIntent;
      if (launchIntent != null) {
         openIntent = launchIntent.addFlags(872415232);
      } else {
         openIntent = (new Intent("android.intent.action.MAIN")).addCategory("android.intent.category.LAUNCHER").setPackage(ctx.getPackageName()).addFlags(268435456);
      }

      PendingIntent openPending = PendingIntent.getActivity(ctx, 44, openIntent, 201326592);
      B.k_2 builder = new B.k_2(ctx, "raldarex_update");
      builder.t.icon = 2131230905;
      builder.e = B.k_2.b("Skyline-Tunnel — обновление готово");
      builder.f = B.k_2.b("Нажмите, чтобы установить без перезапуска приложения");
      builder.g = installPending;
      builder.b.add(new B.i("Установить", installPending));
      builder.b.add(new B.i("Открыть", openPending));
      builder.c(16, true);
      builder.i = 1;
      builder.c(2, false);
      nm.notify(43, builder.a());
   }

   public static void cancelNotification(Context context) {
      Object systemService = context.getSystemService(NotificationManager.class);
      if (systemService != null) {
         NotificationManager nm = (NotificationManager)systemService;
         nm.cancel(42);
      }
   }

   public static void createUpdateChannel(Context context) {
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationManager nm = context.getSystemService(NotificationManager.class);
         if (nm != null) {
            if (NotificationChannels.findUpdateChannel(nm) != null) {
               return;
            }

            NotificationChannels.prepareUpdateChannel();
            nm.createNotificationChannel(NotificationChannels.newUpdateChannel());
         }

      }
   }

   public static void showToast(Context context, String msg) {
      mainHandler.post(new DelayedBootTask(context, msg, 6));
   }

   public static void promptUnknownSourcesPermission(Context context, boolean silent) {
      long now = System.currentTimeMillis();
      boolean showPermissionUi = now - VpnHelper.prefs(context).getLong("last_install_perm_prompt_at", 0L) >= 21600000L;
      if (!silent || showPermissionUi) {
         VpnHelper.prefs(context).edit().putLong("last_install_perm_prompt_at", now).apply();

         try {
            Intent settingsIntent = (new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")).setData(Uri.parse("package:" + context.getPackageName())).addFlags(268435456);
            context.startActivity(settingsIntent);
         } catch (Throwable e) {
         }
      }

      if (!silent || showPermissionUi) {
         showToast(context, "Разрешите установку из этого приложения — затем нажмите «Обновить» снова");
      }

   }

   public static void promptInstall(Context context, File file, boolean silent) {
      if (!file.exists()) {
         if (!silent) {
            showToast(context, "Файл обновления не найден");
         }

      } else if (file.length() < 15728640L) {
         showToast(context, "Файл обновления повреждён — скачайте с сайта по IP");
         file.delete();
         VpnHelper.setPendingUpdate(context, "", "", 0);
         VpnHelper.setDownloadedUpdateCode(context, 0);
      } else if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
         promptUnknownSourcesPermission(context, silent);
         showInstalledNotification(context, file);
      } else {
         long now = System.currentTimeMillis();
         boolean mayPromptInstaller = now - VpnHelper.prefs(context).getLong("last_install_prompt_at", 0L) >= 2700000L;
         if (silent && !mayPromptInstaller) {
            showInstalledNotification(context, file);
            return;
         }

         VpnHelper.prefs(context).edit().putLong("last_install_prompt_at", now).apply();

         try {
            context.startActivity(buildInstallIntent(context, file));
            if (!silent || mayPromptInstaller) {
               showToast(context, "Откройте установщик и подтвердите обновление");
            }

            showInstalledNotification(context, file);
         } catch (Exception e) {
            showInstalledNotification(context, file);
            String msg = e.getMessage();
            if (msg != null) {
               if (l1.h.Z0(msg)) {
                  msg = null;
               }

               if (msg == null) {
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
      C.a_2 strategy = FileProvider.c(context, context.getPackageName() + ".files");
      String absPath;
      try {
         absPath = file.getCanonicalPath();
      } catch (IOException e) {
         throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
      }

      Map.Entry rootEntry = null;
      for (Object item : strategy.b.entrySet()) {
         Map.Entry entry = (Map.Entry) item;
         String rootPath = ((File) entry.getValue()).getPath();
         if (C.a_2.a(absPath, rootPath) && (rootEntry == null || rootPath.length() > ((File) rootEntry.getValue()).getPath().length())) {
            rootEntry = entry;
         }
      }

      if (rootEntry == null) {
         throw new IllegalArgumentException("Failed to find configured root that contains " + absPath);
      }

      String rootPath = ((File) rootEntry.getValue()).getPath();
      String relativePath = rootPath.endsWith("/") ? absPath.substring(rootPath.length())
            : absPath.substring(rootPath.length() + 1);
      String encodedPath = Uri.encode((String) rootEntry.getKey()) + "/" + Uri.encode(relativePath, "/");
      Uri uri = new Uri.Builder().scheme("content").authority(strategy.a).encodedPath(encodedPath).build();
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      intent.addFlags(335544321);
      List<ResolveInfo> resolvers;
      if (Build.VERSION.SDK_INT >= 33) {
         resolvers = context.getPackageManager().queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L));
      } else {
         resolvers = context.getPackageManager().queryIntentActivities(intent, 0);
      }

      // Grant read access to system installers first, to every resolver if none matched.
      int installerCount = 0;
      for (ResolveInfo ri : resolvers) {
         String packageName = ri.activityInfo.packageName;
         String pkg = packageName.toLowerCase(Locale.ROOT);
         if (!l1.h.S0(pkg, "packageinstaller", false) && !l1.p_2.Q0(pkg, "com.android.", false)
               && !l1.p_2.Q0(pkg, "com.google.android.", false) && !l1.h.S0(pkg, "systemui", false)) {
            continue;
         }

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

   public static void downloadFile(Context context, String srcUrl, File target, boolean vpn, ProgressListener listener) {
      try {
         Network wifiNetwork = ConfigCodec.getWifiNetwork(context);
         Network network = wifiNetwork == null ? (vpn ? ConfigCodec.getFallbackNetwork(context) : null) : wifiNetwork;
         if (!vpn && wifiNetwork == null && !ConfigCodec.isOnWifi(context)) {
            throw new IllegalArgumentException("Нет Wi\u2011Fi — обновление не скачивается через LTE");
         }

         HttpURLConnection connection = ConfigCodec.openConnection(srcUrl, network);
         try {
            connection.setConnectTimeout(isTrustedHost(srcUrl) ? 6000 : 10000);
            connection.setReadTimeout(isTrustedHost(srcUrl) ? 25000 : 75000);
            connection.setInstanceFollowRedirects(true);
            Object versionName;
            try {
               versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable e) {
               versionName = new Q0.d(e);
            }

            String version = (String) (versionName instanceof Q0.d ? null : versionName);
            if (version == null) {
               version = "";
            }

            connection.setRequestProperty("User-Agent",
                  "Skyline-Tunnel-Updater/".concat(l1.h.e1("Skyline-Tunnel/".concat(l1.h.Z0(version) ? "1.10.51" : version), "Skyline-Tunnel/")));
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
            int responseCode = connection.getResponseCode();
            if (200 > responseCode || responseCode >= 300) {
               throw new IllegalArgumentException("Сервер обновлений ответил " + responseCode);
            }

            long total = ConfigCodec.coerceAtLeast(connection.getContentLengthLong(), -1L);
            listener.onProgress(0L, total);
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
                        listener.onProgress(downloaded, total);
                        lastReported = downloaded;
                     }
                  }

                  output.flush();
               } catch (Throwable e) {
                  R.a_2.k(output, e);
                  throw e;
               }

               R.a_2.k(output, null);
            } catch (Throwable e) {
               R.a_2.k(input, e);
               throw e;
            }

            R.a_2.k(input, null);
            if (target.length() <= 102400L) {
               throw new IllegalArgumentException("Файл обновления пустой или повреждён");
            }

            if (total > 102400L && target.length() < total / 2) {
               throw new IllegalStateException("Загрузка оборвалась (" + target.length() + " из " + total + ")");
            }
         } finally {
            connection.disconnect();
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
