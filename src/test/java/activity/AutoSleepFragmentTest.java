/*
 * Checks the auto-sleep screen, menu item 3, with three installed apps: two user apps and one
 * flagged as system. With usage access allowed, it ticks apps, arms a repeating alarm, changes its
 * interval, and fires it. It then checks that su force-stops every ticked app except the one last
 * moved to the foreground. Without usage access, the screen sends the user to the usage-access
 * settings once and lists nothing.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceCategory;
import android.provider.Settings;

import brareBex.GetPreferences;
import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoSleepFragmentTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.mediaPlays();
        Phone.clearSuLog();
        Phone.installApp(app, "org.example.chat", "Chat", 0, true);
        Phone.installApp(app, "org.example.game", "Game", 0, true);
        Phone.installApp(app, "org.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM, true);
    }

    /**
     * Sets the usage-stats app-op for this app's uid and package, which decides whether the screen
     * lists apps or redirects.
     */
    void usageAccess(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void tickedAppsAreStoppedByTheAlarmExceptTheForegroundOne() throws Exception {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        AutoSleepFragment screen = Screens.open(3);
        PreferenceCategory user = (PreferenceCategory) screen.findPreference("SleepApps");
        PreferenceCategory system = (PreferenceCategory) screen.findPreference("SystemApps");
        // User apps go under SleepApps and the FLAG_SYSTEM app under SystemApps, giving counts of
        // 2 and 1.
        assertEquals(2, user.getPreferenceCount());
        assertEquals(1, system.getPreferenceCount());
        Screens.tap(screen, "org.example.chat");
        Screens.tap(screen, "org.example.game");
        GetPreferences gp = new GetPreferences();
        gp.createPref(app);
        // A new GetPreferences reads the stored tick, which shows the tap was saved with the
        // package name as its key.
        assertTrue(gp.getCustomValues("org.example.chat"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Screens.tap(screen, "AutoSleep");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // With no time chosen, the alarm repeats every 60 minutes, which is 3,600,000 ms.
        assertEquals(60 * 60000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
        Screens.tap(screen, "AutoSleepTime");
        // The first entry of the time list reschedules the same single alarm at 15 minutes
        // (900,000 ms).
        Screens.choose(0);
        assertEquals(15 * 60000L, alarms.getScheduledAlarms().get(0).getIntervalMs());

        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A foreground event one second old marks Game as the app in use when the alarm fires, so
        // Game is spared.
        shadowOf(usage).addEvent("org.example.game", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        SettingsFragmentTest.fire(alarms, "receivers.AlarmReceiver.appAlarm");
        // The marker command is sent after firing, and waiting until it shows up in the log gives
        // the alarm's su commands time to be recorded before the checks.
        gp.doExec(new String[]{"# alarm handled"});
        Phone.until(() -> Phone.suCommands().contains("# alarm handled"));
        assertTrue(Phone.suCommands().contains("am force-stop org.example.chat"));
        assertFalse(Phone.suCommands().contains("am force-stop org.example.game"));

        // Unticking AutoSleep cancels the alarm it scheduled.
        Screens.tap(screen, "AutoSleep");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutUsageAccessItSendsTheUserToGrantIt() {
        usageAccess(AppOpsManager.MODE_IGNORED);
        AutoSleepFragment screen = Screens.open(3);
        // Opening the screen without access starts the usage-access settings and shows the toast.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Enable Usage Access Permission !", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((PreferenceCategory) screen.findPreference("SleepApps")).getPreferenceCount());
        // Neither the first resume nor a second one starts another activity, so the redirect
        // happens once.
        assertNull(shadowOf(app).getNextStartedActivity());
        screen.onResume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
