/*
 * Checks what the app restores after BOOT_COMPLETED and PACKAGE_REPLACED: which services start,
 * the su command for cpu1, how many alarms are scheduled and notification 0. setUp clears the su
 * log and the deny marker. It then switches on the boot-time features in the default shared
 * preferences and sets mode 1 and one location mode through GetPreferences. startedServices drains
 * Robolectric's queue of started services, so each call sees only starts made since the previous
 * one.
 */
package receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import brareBex.GetPreferences;
import host.Phone;
import services.LocationService;
import services.UpdateService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Deletes the su log and the deny marker, so commands left by earlier tests cannot satisfy
        // the wait below and su does not refuse.
        Phone.clearSuLog();
        // commit writes synchronously, so the receiver reads these values as soon as the broadcast
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("OnBoot", true).putBoolean("MinCpu", true).putString("CpuValue", "1")
                .putBoolean("TimeEnable", true).putBoolean("LocationSwitch", true)
                .putBoolean("AutoSleep", true).putBoolean("NotifWidget", true).commit();
        GetPreferences gp = new GetPreferences();
        gp.createPref(app);
        gp.setMod(1);
        gp.setDefaultStringValues("LocationModes", "Home,");
    }

    Set<ComponentName> startedServices() {
        Set<ComponentName> started = new HashSet<>();
        ShadowApplication shadow = shadowOf(app);
        // getNextStartedService removes each intent it returns, and the loop stops at null, so the
        // queue is empty afterwards.
        for (Intent i = shadow.getNextStartedService(); i != null; i = shadow.getNextStartedService()) {
            started.add(i.getComponent());
        }
        return started;
    }

    @Test
    public void bootRestoresWhatWasOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Comparing sets ignores start order but still requires exactly these two services and no
        // others.
        assertEquals(new HashSet<>(Arrays.asList(new ComponentName(app, UpdateService.class), new ComponentName(app, LocationService.class))), startedServices());
        // The su command does not appear right away, so the test polls the su log for up to 10 s
        // while idling the looper, until it shows the chmod of cpu1's online file.
        Phone.until(() -> Phone.suCommands().contains("chmod 444 /sys/devices/system/cpu/cpu1/online"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly three alarms must be scheduled after boot with these preferences.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
    }

    /** Delivers PACKAGE_REPLACED to the manifest's receivers, as the phone does after an update. */
    void packageReplaced(String packageName) {
        // The data URI uses the package: scheme with the updated package's name. Each matching
        // manifest receiver gets onReceive directly with the app context, so the receiver itself
        // must check which package the URI names.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onlyThisPackagesUpdateRestores() {
        // An update of another package must start nothing and post no notification 0. Only after
        // this app's own package is replaced must UpdateService be among the started services.
        packageReplaced("org.example.other");
        assertTrue(startedServices().isEmpty());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        packageReplaced(app.getPackageName());
        assertTrue(startedServices().contains(new ComponentName(app, UpdateService.class)));
    }
}
