/*
 * Starts UpdateService in a chosen mode, set through GetPreferences.setMod before the service is
 * created. It then checks how the service reacts to screen broadcasts and what its foreground
 * notification says. start runs both onCreate and onStartCommand, so anything the service
 * registers or posts at start is in place before the test sends broadcasts.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.seventwoone.superpowersaver.R;

import brareBex.GetPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    Application app;
    GetPreferences gp = new GetPreferences();
    WifiManager wifi;
    BluetoothAdapter bluetooth;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        gp.createPref(app);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
    }

    ServiceController<UpdateService> start(int mode) {
        gp.setMod(mode);
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
    }

    void screen(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling delivers the screen broadcast to the receivers the service registered.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void softModeSwitchesOffWithTheScreenAndRestoresOnlyWhatItSwitched() {
        // Wi-Fi starts on and Bluetooth off. In mode 1, screen off must turn Wi-Fi off. Screen on
        // must turn it back on, while Bluetooth stays off because it was already off before the
        // screen went off.
        wifi.setWifiEnabled(true);
        bluetooth.disable();
        start(1);
        screen(Intent.ACTION_SCREEN_OFF);
        assertFalse(wifi.isWifiEnabled());
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void notificationNamesTheMode() {
        // NotifIco is set before start, so the service reads it when it goes to the foreground in
        // mode 2. The notification text must then be the hardpower string.
        gp.setCustomValues("NotifIco", true);
        UpdateService service = start(2).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.hardpower), shadowOf(notification).getContentText().toString());
    }
}
