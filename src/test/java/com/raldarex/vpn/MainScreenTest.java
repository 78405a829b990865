/*
 * Checks that launching TvActivity fills the main screen from stored prefs: the version line, both
 * switches, and the off-state button and status texts.
 */
package com.raldarex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {
    /** The launcher starts TvActivity, which shows its version line and the switches from prefs. */
    @Test
    public void launcherShowsVersionAndSwitches() {
        // The two switches get opposite values, so the asserts show each switch reads its own key.
        // commit() writes them before the activity is built.
        prefs().edit().putBoolean("auto_connect", true).putBoolean("auto_refresh", false).commit();
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertEquals("TV · 1.0 (1) · com.raldarex.vpn", a.binding.versionText.getText().toString());
        assertTrue(a.binding.autoConnectSwitch.isChecked());
        assertEquals(false, a.binding.autoRefreshSwitch.isChecked());
        assertEquals("Включить VPN", a.binding.onOffButton.getText().toString());
        assertEquals("Отключено", a.binding.connectionStatus.getText().toString());
    }
}
