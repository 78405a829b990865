/*
 * Saves one on/off setting each time a switch changes. The kind given at construction picks the
 * key: 0 prefer_fastest, 1 auto_refresh, 2 auto_connect, 3 auto_failover; any other value writes
 * nothing. Each branch gets the shared DeviceSecurePrefs.cachedPrefs store and creates it once if
 * it is still missing. It then stores the switch state with apply. The callback must be a
 * TvActivity, or the cast in the branch throws.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.raldarex.vpn.TvActivity;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the preference key written by onCheckedChanged; values outside 0–3 make the listener
     * do nothing.
     */
    public final int kind;
    /**
     * Cast to TvActivity in every branch and used only as the Context for building the store.
     */
    public final KeyEvent.Callback callback;

    public SettingToggleListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
            case 0:
                TvActivity activity = (TvActivity) this.callback;
                Context ctx = activity;
                DeviceSecurePrefs deviceSecurePrefs = DeviceSecurePrefs.INSTANCE;
                SharedPreferences sp = DeviceSecurePrefs.cachedPrefs;
                // Double-checked lazy creation: the store is read without the lock, then read
                // again while holding DeviceSecurePrefs.INSTANCE, so only one thread creates and
                // migrates it.
                if (sp == null) {
                    synchronized (deviceSecurePrefs) {
                        sp = DeviceSecurePrefs.cachedPrefs;
                        if (sp == null) {
                            // The application context is used because the store is kept in a
                            // static field that outlives this activity.
                            Context app = ctx.getApplicationContext();
                            SharedPreferences source = DeviceSecurePrefs.createSecurePrefs(app, "raldarex_secure");
                            // Migration from the "raldarex" store runs before the new store is
                            // published to cachedPrefs, so the cache is only set after migration.
                            DeviceSecurePrefs.migratePrefs(app, "raldarex", source);
                            DeviceSecurePrefs.cachedPrefs = source;
                            sp = source;
                        }
                    }
                }
                // apply updates the in-memory value at once and writes to disk in the background,
                // so the UI thread is not blocked.
                sp.edit().putBoolean("prefer_fastest", isChecked).apply();
                return;
            case 1:
                TvActivity activity2 = (TvActivity) this.callback;
                Context ctx2 = activity2;
                DeviceSecurePrefs deviceSecurePrefs2 = DeviceSecurePrefs.INSTANCE;
                SharedPreferences sp2 = DeviceSecurePrefs.cachedPrefs;
                // Same lazy creation as case 0; the four branches differ only in the key they
                // write.
                if (sp2 == null) {
                    synchronized (deviceSecurePrefs2) {
                        sp2 = DeviceSecurePrefs.cachedPrefs;
                        if (sp2 == null) {
                            Context app2 = ctx2.getApplicationContext();
                            SharedPreferences source2 = DeviceSecurePrefs.createSecurePrefs(app2, "raldarex_secure");
                            DeviceSecurePrefs.migratePrefs(app2, "raldarex", source2);
                            DeviceSecurePrefs.cachedPrefs = source2;
                            sp2 = source2;
                        }
                    }
                }
                sp2.edit().putBoolean("auto_refresh", isChecked).apply();
                return;
            case 2:
                TvActivity activity3 = (TvActivity) this.callback;
                Context ctx3 = activity3;
                DeviceSecurePrefs deviceSecurePrefs3 = DeviceSecurePrefs.INSTANCE;
                SharedPreferences sp3 = DeviceSecurePrefs.cachedPrefs;
                if (sp3 == null) {
                    synchronized (deviceSecurePrefs3) {
                        sp3 = DeviceSecurePrefs.cachedPrefs;
                        if (sp3 == null) {
                            Context app3 = ctx3.getApplicationContext();
                            SharedPreferences source3 = DeviceSecurePrefs.createSecurePrefs(app3, "raldarex_secure");
                            DeviceSecurePrefs.migratePrefs(app3, "raldarex", source3);
                            DeviceSecurePrefs.cachedPrefs = source3;
                            sp3 = source3;
                        }
                    }
                }
                sp3.edit().putBoolean("auto_connect", isChecked).apply();
                return;
            case 3:
                TvActivity activity4 = (TvActivity) this.callback;
                Context ctx4 = activity4;
                DeviceSecurePrefs deviceSecurePrefs4 = DeviceSecurePrefs.INSTANCE;
                SharedPreferences sp4 = DeviceSecurePrefs.cachedPrefs;
                if (sp4 == null) {
                    synchronized (deviceSecurePrefs4) {
                        sp4 = DeviceSecurePrefs.cachedPrefs;
                        if (sp4 == null) {
                            Context app4 = ctx4.getApplicationContext();
                            SharedPreferences source4 = DeviceSecurePrefs.createSecurePrefs(app4, "raldarex_secure");
                            DeviceSecurePrefs.migratePrefs(app4, "raldarex", source4);
                            DeviceSecurePrefs.cachedPrefs = source4;
                            sp4 = source4;
                        }
                    }
                }
                sp4.edit().putBoolean("auto_failover", isChecked).apply();
                return;
        }
    }
}
