/*
 * Creates LocationService with a single place, Home at 52.5, 13.25, whose settings are Wi-Fi on,
 * Bluetooth off and sync on. The device starts from the opposite state: Wi-Fi off, Bluetooth on,
 * master sync off. Location fixes are then fed in through the LocationManager shadow. A fix a few
 * metres from Home must apply the place's settings, and one far away must leave everything as it
 * was.
 */
package services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import brareBex.GetPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    Application app;
    WifiManager wifi;
    BluetoothAdapter bluetooth;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GetPreferences gp = new GetPreferences();
        gp.createPref(app);
        gp.setDefaultStringValues("LocationModes", "Home,");
        gp.setDefaultStringValues("HomeLatLng", "52.5,13.25");
        gp.setCustomValues("HomeLWifi", true);
        gp.setCustomValues("HomeLBluetooth", false);
        gp.setCustomValues("HomeLSync", true);
        ContentResolver.setMasterSyncAutomatically(false);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        wifi.setWifiEnabled(false);
        bluetooth.enable();
        // The service is created last, so its onCreate sees the stored places and the starting
        // device state. Only create runs here, not onStartCommand.
        Robolectric.buildService(LocationService.class).create();
    }

    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the listeners registered with the LocationManager;
        // idling the main looper runs anything they post.
        shadowOf(lm).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fixNearAPlaceAppliesItsSettings() {
        // 0.00005° of latitude is about 5.6 m, and at 52.5° latitude 0.00005° of longitude is
        // about 3.4 m, so this fix is roughly 6.5 m from Home.
        fix(52.50005, 13.25005);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void fixFarAwayChangesNothing() {
        // 0.1° further north is about 11 km from Home, so Wi-Fi must stay off and Bluetooth on.
        fix(52.6, 13.25);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(bluetooth.isEnabled());
    }
}
