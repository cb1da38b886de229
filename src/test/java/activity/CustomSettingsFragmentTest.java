/*
 * Checks custom mode. Ticking Wifi on the Options screen (menu item 1) stores it. Then, with mode
 * 3 set and UpdateService running, a screen-off broadcast turns Wi-Fi off while Bluetooth, which
 * was not ticked, stays on.
 */
package activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import brareBex.GetPreferences;
import host.Phone;
import services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomSettingsFragmentTest {

    @Test
    public void customModeSwitchesOnlyTheTickedItems() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.mediaPlays();
        CustomSettingsFragment screen = Screens.open(1);
        Screens.tap(screen, "Wifi");
        GetPreferences gp = new GetPreferences();
        gp.createPref(app);
        // The tick is saved under the key "Wifi", where a new GetPreferences reads it.
        assertTrue(gp.getCustomValues("Wifi"));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        wifi.setWifiEnabled(true);
        bluetooth.enable();
        // Mode 3 is the custom mode, the one in which only the ticked items are switched.
        gp.setMod(3);
        // The service is created and started before the broadcast so that it is running when
        // screen-off arrives.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Drains the main looper so the broadcast is handled before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(wifi.isWifiEnabled());
        assertTrue(bluetooth.isEnabled());
    }
}
