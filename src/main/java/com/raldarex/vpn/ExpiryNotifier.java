/*
 * Decides which subscription-expiry reminder is due, arms AlarmManager alarms for it and posts it
 * as a notification. sync and onAlarm are the entry points; both run checkAndNotify, which asks
 * dueKind for a kind from the stored expire timestamp (in seconds), now and the last recorded
 * notice, then either shows it inside the daytime window or arms an alarm for the next slot.
 * scheduleAlarms then replaces every pending alarm. Alarms arrive through ExpiryAlarmReceiver back
 * into onAlarm. All state lives in SubscriptionManager prefs and AlarmManager, so each pass
 * recomputes from there.
 */
package com.raldarex.vpn;

import androidx.core.app.NotificationCompat;


import kotlin.Pair;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;


import kotlin.text.StringsKt;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import app.vpn.DeviceSecurePrefs;
import app.vpn.SubscriptionManager;

/**
 * Reminders about subscription expiry: alarms 3 days before, 1 day before and at
 * the expiry moment itself, plus a one-time notice while the subscription is paused.
 *
 *   - Delivery falls on a seeded random time inside the 8–21 Moscow-time window.
 *   - The last shown kind and its expiry are stored (expiry_notice_kind/_expire)
 *     so a reminder is not shown twice for the same expiry.
 */
public final class ExpiryNotifier {

    /**
     * Shared with ExpiryAlarmReceiver, which reads the kind back under EXTRA_KIND.
     */
    public static final String ACTION = "com.raldarex.vpn.EXPIRY_REMIND";
    public static final String EXTRA_KIND = "kind";

    /**
     * These values travel as the alarm extra and are stored as the last notice kind; rank orders
     * them d3 < d1 < expired, with paused ranked 0.
     */
    public static final String KIND_D3 = "d3";
    public static final String KIND_D1 = "d1";
    public static final String KIND_EXPIRED = "expired";
    public static final String KIND_PAUSED = "paused";

    private static final String CHANNEL = "raldarex_expiry";
    /**
     * One notification id for both show and showPaused, so a newer reminder replaces the previous
     * one; it is also the tap intent's request code, and NOTICE_ID + 1 is used for the renew
     * action.
     */
    private static final int NOTICE_ID = 46;

    // MSK-Zeitfenster, in das die Erinnerung fällt.
    private static final int HOUR_FROM = 8;
    private static final int HOUR_TO = 21; // exklusiv
    /**
     * Seconds, matching the expire and now values; multiplied by 1000 wherever milliseconds are
     * needed.
     */
    private static final long DAY = 86400L;
    /**
     * Pins the window and the daily slot to this zone regardless of the device's time zone.
     */
    private static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Moscow");

    public static final ExpiryNotifier INSTANCE = new ExpiryNotifier();

    private ExpiryNotifier() {
    }

    // ── Prüfen + Anzeigen (Expiry-Pfad) ───────────────────────────────────

    /** Sync point: alarms + catch-up. Called on boot and app start. */
    public void sync(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Context appCtx = ctx.getApplicationContext();
        Intrinsics.checkNotNull(appCtx);
        long expire = SubscriptionManager.getExpireAt(appCtx);
        // With no subscription or no positive expiry, all four kinds are cancelled, the paused one
        // included.
        if (!SubscriptionManager.hasAnySubscription(appCtx) || expire <= 0) {
            cancelAlarms(appCtx);
            return;
        }
        // (Re)schedule first, then catch up: scheduleAlarms cancels every kind, so a catch-up
        // deferred to the next window slot must be armed after it.
        scheduleAlarms(appCtx, expire);
        checkAndNotify(appCtx);
    }

    /** Alarm/catch-up pass: if a due reminder exists and the time window fits → show; outside of it → reschedule. */
    public void checkAndNotify(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Context appCtx = ctx.getApplicationContext();
        Intrinsics.checkNotNull(appCtx);
        if (!SubscriptionManager.hasAnySubscription(appCtx)) {
            return;
        }
        long expire = SubscriptionManager.getExpireAt(appCtx);
        if (expire <= 0) {
            return;
        }
        // Defaults to 0, which never equals a positive expire, so nothing is deduplicated before
        // the first recorded notice.
        long lastExpire =
                SubscriptionManager.prefs(appCtx).getLong("expiry_notice_expire", 0L);
        String lastKind = SubscriptionManager.getExpiryNoticeKind(appCtx);
        // Seconds, to compare with expire; the millisecond reading below is taken separately for
        // the window check.
        long now = System.currentTimeMillis() / 1000;

        String due = dueKind(expire, now, lastKind, lastExpire);
        if (due == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (!inDayWindow(nowMs)) {
            // Outside the window: deliver at the next window slot.
            setAlarm(appCtx, due, deliveryAtMs(nowMs + 60_000L));
            return;
        }
        show(appCtx, due, expire, now);
        // Recorded only after showing, pairing the kind with this expire so dueKind can suppress
        // repeats.
        SubscriptionManager.setExpiryNotice(appCtx, due, expire);
    }

    /**
     * Welche Erinnerung ist fällig/verpasst? Nach Eskalation kumulativ, nie
     * Downgrade — d. h. wenn `expired` bereits angezeigt wurde, kommen keine
     * spätere d3/d1 mehr (Rang-Vergleich).
     * Pause-Stufe lebt im separaten Zweig (showPaused / notifyPausedOnce).
     */
    public String dueKind(long expire, long now, String lastKind, long lastExpire) {
        Intrinsics.checkNotNullParameter(lastKind, "lastKind");
        if (expire <= 0) {
            return null;
        }
        String want;
        // Example: expire − now = 86400 s gives d1, 2 days gives d3, 4 days gives null, and 0 or
        // less gives expired.
        if (now >= expire) {
            want = KIND_EXPIRED;
        } else if (expire - now <= DAY) {
            want = KIND_D1;
        } else if (expire - now <= 3 * DAY) {
            want = KIND_D3;
        } else {
            return null;
        }
        // Dedup nur innerhalb derselben Laufzeit: nach Verlängerung (neues
        // expire) darf wieder alles frisch feuern.
        if (lastExpire == expire && rank(lastKind) >= rank(want)) {
            return null;
        }
        return want;
    }

    public int rank(String kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        int hashCode = kind.hashCode();
        // The hashCode test is only a pre-filter and equals decides, giving d3 → 1, d1 → 2,
        // expired → 3 and any other string, "paused" and "" included, → 0.
        return hashCode != -1309235419 ? hashCode != 3149 ? (hashCode == 3151 && kind.equals(KIND_D3)) ? 1 : 0 : !kind.equals(KIND_D1) ? 0 : 2 : kind.equals(KIND_EXPIRED) ? 3 : 0;
    }

    /**
     * Scheduling: 3 days before / 1 day before / when it expires. Offsets that are
     * less than 5 s ahead are skipped; an already passed expiry gets one alarm
     * shortly after now.
     */
    private void scheduleAlarms(Context ctx, long expire) {
        long nowMs = System.currentTimeMillis();
        long expireMs = expire * 1000;
        // Cancelling first also removes a pending paused alarm, so each call leaves only the
        // alarms set below.
        cancelAlarms(ctx);

        // An already passed expiry gets a single expired alarm, put into a window slot by
        // deliveryAtMs.
        if (expireMs <= nowMs) {
            setAlarm(ctx, KIND_EXPIRED, deliveryAtMs(nowMs + 30_000L));
            return;
        }
        // Example: with 2 days left, d3 lies a day in the past and is skipped, while d1 (1 day
        // ahead) and expired are set; each goes through deliveryAtMs to fall inside that day's
        // window.
        long d3 = expireMs - 3 * DAY * 1000;
        long d1 = expireMs - DAY * 1000;
        // At least 5 s ahead.
        long min = nowMs + 5_000L;
        if (d3 > min) {
            setAlarm(ctx, KIND_D3, deliveryAtMs(d3));
        }
        if (d1 > min && d1 != d3) {
            setAlarm(ctx, KIND_D1, deliveryAtMs(d1));
        }
        // Always set here, because expireMs > nowMs on this path.
        setAlarm(ctx, KIND_EXPIRED, deliveryAtMs(expireMs));
    }

    private void cancelAlarms(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        AlarmManager am = (AlarmManager) ctx.getSystemService(AlarmManager.class);
        if (am == null) {
            return;
        }
        // Each cancel builds the same request code and intent as the set, so it hits exactly that
        // kind's alarm.
        am.cancel(pending(ctx, KIND_D3));
        am.cancel(pending(ctx, KIND_D1));
        am.cancel(pending(ctx, KIND_EXPIRED));
        am.cancel(pending(ctx, KIND_PAUSED));
    }

    private void setAlarm(Context ctx, String kind, long atMs) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        AlarmManager am = (AlarmManager) ctx.getSystemService(AlarmManager.class);
        if (am == null) {
            return;
        }
        PendingIntent pi = pending(ctx, kind);
        // Passed through Math.max with now + 5 s, the same floor deliveryAtMs applies.
        long trigger = Math.max(atMs, System.currentTimeMillis() + 5_000L);
        // Exact when allowed (from S on only with the permission); if scheduling
        // throws, fall back to an inexact alarm.
        boolean failed;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
            failed = false;
        } catch (Throwable e) {
            failed = true;
        }
        // This fallback call is not guarded, so an exception here reaches the caller.
        if (failed) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        }
    }

    private PendingIntent pending(Context ctx, String kind) {
        Intent i = new Intent(ctx, ExpiryAlarmReceiver.class);
        i.setAction(ACTION);
        i.putExtra(EXTRA_KIND, kind);
        int hashCode = kind.hashCode();
        // Request codes are d3 → 4103, d1 → 4101, paused → 4102, and expired or any other kind →
        // 4100. PendingIntent identity ignores extras, so these distinct codes keep the kinds from
        // replacing one another, and FLAG_UPDATE_CURRENT rewrites the kind extra on reuse.
        int code = hashCode != -995321554 ? hashCode != 3149 ? (hashCode == 3151 && kind.equals(KIND_D3))
                ? 4103 : 4100 : !kind.equals(KIND_D1) ? 4100 : 4101 : !kind.equals(KIND_PAUSED) ? 4100 : 4102;
        PendingIntent broadcast = PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Intrinsics.checkNotNullExpressionValue(broadcast, "getBroadcast(...)");
        return broadcast;
    }

    // ── Pause-Notiz (einmalig) ────────────────────────────────────────────

    /**
     * Paused notice ONCE per pause. If the subscription has already expired,
     * the expiry pass runs instead.
     */
    public void notifyPausedOnce(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Context appCtx = ctx.getApplicationContext();
        Intrinsics.checkNotNull(appCtx);
        if (!SubscriptionManager.hasAnySubscription(appCtx)) {
            return;
        }
        // The stored kind doubles as the "already shown for this pause" flag; any later expiry
        // notice overwrites it and lets a new pause notify again.
        if (SubscriptionManager.getExpiryNoticeKind(appCtx).equals(KIND_PAUSED)) {
            return; // already notified
        }
        // When it actually expired → the expiry pass notifies instead.
        long expire = SubscriptionManager.getExpireAt(appCtx);
        long now = System.currentTimeMillis() / 1000;
        if (expire > 0 && now >= expire) {
            checkAndNotify(appCtx);
            return;
        }
        // Recorded before showing or deferring, so repeat calls return at the check above even
        // while the notice waits for the window.
        SubscriptionManager.setExpiryNotice(appCtx, KIND_PAUSED, expire);
        long nowMs = System.currentTimeMillis();
        if (!inDayWindow(nowMs)) {
            setAlarm(appCtx, KIND_PAUSED, deliveryAtMs(nowMs + 60_000L));
        } else {
            showPaused(appCtx);
        }
    }

    /** Handles a reminder alarm of the given kind. */
    public void onAlarm(Context ctx, String kind) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(kind, "kind");
        if (kind.equals(KIND_PAUSED)) {
            // Pause notice no longer pending → nothing to show.
            if (!SubscriptionManager.getExpiryNoticeKind(ctx).equals(KIND_PAUSED)) {
                return;
            }
            long nowMs = System.currentTimeMillis();
            if (!inDayWindow(nowMs)) {
                setAlarm(ctx, KIND_PAUSED, deliveryAtMs(nowMs + 60_000L));
                return;
            }
            Context appCtx = ctx.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
            showPaused(appCtx);
            return;
        }
        // Expiry alarm (d3/d1/expired): re-arm the alarms, then show what is due (or defer it).
        // Re-arming replaces the alarm that just fired; with no positive
        // expiry nothing is re-armed.
        long expire = SubscriptionManager.getExpireAt(ctx);
        if (expire > 0) {
            Context appCtx = ctx.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
            scheduleAlarms(appCtx, expire);
        }
        checkAndNotify(ctx);
    }

    // ── Anzeige ───────────────────────────────────────────────────────────

    private void show(Context ctx, String kind, long expire, long now) {
        ensureChannel(ctx);
        // Rounds up: 2 days and 1 s (172801 s) gives (172801 + 86399) / 86400 = 3.
        int daysLeft = (int) ((expire - now + DAY - 1) / DAY);
        if (daysLeft < 0) {
            daysLeft = 0;
        }
        Pair<String, String> content;
        if (Intrinsics.areEqual(kind, KIND_EXPIRED)) {
            content = new Pair<>("Срок подписки закончился",
                    "VPN недоступен до продления. Откройте приложение или бота.");
        } else if (Intrinsics.areEqual(kind, KIND_D1)) {
            content = new Pair<>("Подписка заканчивается завтра",
                    "Продлите в Telegram-боте или кабинете, чтобы доступ не прервался.");
        } else {
            // d3 applies only with more than one day left, so this keeps the count at 1 or more
            // for the text.
            if (daysLeft < 1) {
                daysLeft = 1;
            }
            // Russian plural for days: 1 and 21 take one form, 2–4 and 22–24 a second, 5–20 and
            // 11–14 the third.
            int n = daysLeft % 10;
            String sfx = (n != 1 || daysLeft % 100 == 11) ? ((2 <= n && n < 5)
                    && (12 > daysLeft % 100 || daysLeft % 100 >= 15) ? "дня" : "дней") : "день";
            content = new Pair<>("Подписка заканчивается через " + daysLeft + ' ' + sfx,
                    "Продлите в боте или кабинете, чтобы VPN не отключился.");
        }
        String title = content.component1();
        String text = content.component2();

        Context ctx2 = ctx;
        PackageManager pm = ctx2.getPackageManager();
        // When the package has no launch intent, an explicit MAIN/LAUNCHER intent restricted to
        // this package is built instead.
        Intent launch = pm.getLaunchIntentForPackage(ctx2.getPackageName());
        if (launch != null) {
            launch = launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Intrinsics.checkNotNullExpressionValue(launch, "addFlags(...)");
        } else {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx2.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intrinsics.checkNotNullExpressionValue(launch, "addFlags(...)");
        }
        PendingIntent tap = PendingIntent.getActivity(ctx, NOTICE_ID, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_mono)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Support link from the secure prefs, opened lazily once per process.
        DeviceSecurePrefs lock = DeviceSecurePrefs.INSTANCE;
        SharedPreferences prefs = DeviceSecurePrefs.cached;
        // Double-checked under the DeviceSecurePrefs lock, so open and migrateFrom run once per
        // process however many threads arrive.
        if (prefs == null) {
            synchronized (lock) {
                prefs = DeviceSecurePrefs.cached;
                if (prefs == null) {
                    Context appCtx = ctx.getApplicationContext();
                    Intrinsics.checkNotNull(appCtx);
                    prefs = DeviceSecurePrefs.open(appCtx, "raldarex_secure");
                    DeviceSecurePrefs.migrateFrom(appCtx, "raldarex", prefs);
                    // Publishing cached last means the unlocked read above only returns prefs that
                    // have already gone through migrateFrom.
                    DeviceSecurePrefs.cached = prefs;
                }
            }
        }
        String stored = prefs.getString("support_url", "");
        // A null stored value becomes "" before trimming.
        String url = StringsKt.trim(stored != null ? stored : "").toString();
        if (StringsKt.isBlank(url)) {
            // A blank stored link falls back to a built-in one, so the renew action is always
            // added.
            url = "https://t.me/example_helpdesk";
        }
        if (!StringsKt.isBlank(url)) {
            Intent act = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // Request code NOTICE_ID + 1 keeps this PendingIntent distinct from the tap intent.
            PendingIntent actPi = PendingIntent.getActivity(ctx, NOTICE_ID + 1, act,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new NotificationCompat.Action(0, "Продлить", actPi));
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(NOTICE_ID, b.build());
        }
    }

    /**
     * Same channel, id and tap intent as show but without the renew action, so it replaces any
     * expiry notice on screen.
     */
    private void showPaused(Context ctx) {
        ensureChannel(ctx);
        String title = "Доступ приостановлен";
        String text = "Подписка на паузе. Продлите в боте или кабинете.";
        Context ctx2 = ctx;
        PackageManager pm = ctx2.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(ctx2.getPackageName());
        if (launch != null) {
            launch = launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Intrinsics.checkNotNullExpressionValue(launch, "addFlags(...)");
        } else {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(ctx2.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intrinsics.checkNotNullExpressionValue(launch, "addFlags(...)");
        }
        PendingIntent tap = PendingIntent.getActivity(ctx, NOTICE_ID, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_mono)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManager nm2 = (NotificationManager) ctx.getSystemService(NotificationManager.class);
        if (nm2 != null) {
            nm2.notify(NOTICE_ID, b.build());
        }
    }

    // ── Helfer ────────────────────────────────────────────────────────────

    /**
     * Moves a delivery time into the 8–21 MSK window at a random minute and
     * second, seeded by year and day of year so the slot is stable per day.
     */
    public long deliveryAtMs(long atMs) {
        Calendar cal = Calendar.getInstance(ZONE);
        cal.setTimeInMillis(Math.max(atMs, System.currentTimeMillis() + 5_000L));
        // Calendar fields 1, 6 and 11 are YEAR, DAY_OF_YEAR and HOUR_OF_DAY; year Y and day D give
        // the seed Y*1000 + D, so every call on the same MSK day draws the same minute.
        long seed = (cal.get(1) * 1000L) + cal.get(6);
        // 780 minutes spans 08:00 to 20:59, so every drawn slot falls inside the window; for
        // example, a draw of 130 gives 10:10.
        int drawMinutes = 13 * 60;
        Random random = new Random(seed ^ 0xA11A11L);
        int minutes = random.nextInt(drawMinutes);
        int hourNow = cal.get(11);
        int hour;
        int minute;
        if (HOUR_FROM <= hourNow && hourNow < HOUR_TO) {
            cal.set(Calendar.HOUR_OF_DAY, (minutes / 60) + HOUR_FROM);
            cal.set(Calendar.MINUTE, minutes % 60);
            cal.set(Calendar.SECOND, random.nextInt(50));
            cal.set(Calendar.MILLISECOND, 0);
            // Example: at 15:00 a slot drawn for 09:40 is already past, so the next day's slot is
            // used.
            if (cal.getTimeInMillis() < System.currentTimeMillis() + 5_000L) {
                // Today's slot is already too close → use tomorrow's slot.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                // seed + 1 is the next day's seed within the same year, so this slot matches the
                // one that day would draw.
                Random nextDay = new Random((seed + 1 ^ 0xA11A11L));
                minutes = nextDay.nextInt(drawMinutes);
                hour = (minutes / 60) + HOUR_FROM;
                minute = minutes % 60;
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, nextDay.nextInt(50));
            }
            return cal.getTimeInMillis();
        } else {
            // Before 08:00 today's slot is always later than now; from 21:00 on the date moves to
            // tomorrow, keeping the minutes drawn from the input day's seed.
            if (hourNow >= HOUR_TO) {
                // After 21:00 → tomorrow
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }
            hour = (minutes / 60) + HOUR_FROM;
            minute = minutes % 60;
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, random.nextInt(50));
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTimeInMillis();
        }
    }

    public boolean inDayWindow(long ms) {
        Calendar cal = Calendar.getInstance(ZONE);
        cal.setTimeInMillis(ms);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        // Example: 20:59 MSK is inside the window, 21:00 is not.
        return HOUR_FROM <= h && h < HOUR_TO;
    }

    private void ensureChannel(Context ctx) {
        // Below Android O notifications have no channels, so nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // An existing channel is kept untouched, so user changes to it survive later calls.
        if (nm.getNotificationChannel(CHANNEL) != null) {
            return;
        }
        // Channel settings come from NotificationChannels.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Срок подписки", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Напоминания об окончании подписки");
        nm.createNotificationChannel(ch);
    }
}
