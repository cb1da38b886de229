/*
 * Checks the settings screen, menu item 0, through taps, dialogs and alarms. It covers the SIM and
 * CPU-core switches with their su commands, the network power-save list, and the theme restart
 * that reopens on Settings. It also covers the ongoing notification widget and the power timer:
 * picking start and finish times, choosing the timer's mode, arming two alarms, and firing them to
 * switch mode and Wi-Fi. fire and alarm find a scheduled alarm by its PendingIntent action and
 * send it, and AutoSleepFragmentTest reuses fire.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.ListPreference;
import android.view.Window;

import com.seventwoone.superpowersaver.R;

import brareBex.GetPreferences;
import host.Phone;
import synoRix.ConnectManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    Application app;
    GetPreferences gp = new GetPreferences();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.mediaPlays();
        Phone.clearSuLog();
        gp.createPref(app);
    }

    @Test
    public void settingsScreenAppliesItsChoices() {
        SettingsFragment screen = Screens.open(0);
        Screens.tap(screen, "Sim1");
        // Ticking Sim1 disables Sim2, and a second tap enables it again.
        assertFalse(screen.findPreference("Sim2").isEnabled());
        Screens.tap(screen, "Sim1");
        assertTrue(screen.findPreference("Sim2").isEnabled());

        Screens.tap(screen, "MinCpu");
        // With no core chosen yet, ticking MinCpu shows a toast asking for a core.
        assertEquals("Choose Core Number to Sleep", ShadowToast.getTextOfLatestToast());
        ((ListPreference) screen.findPreference("CpuValue")).setValue("1");
        // With core 1 chosen, this tap logs su commands that make cpu1's online file writable
        // (664) and start mpdecision, and the next tap logs ones that write 0 to it and make it
        // read-only (444).
        Screens.tap(screen, "MinCpu");
        // The commands run off the main thread, so this waits until both are logged.
        Phone.until(() -> Phone.suCommands().containsAll(Arrays.asList("chmod 664 /sys/devices/system/cpu/cpu1/online", "start mpdecision")));
        Screens.tap(screen, "MinCpu");
        Phone.until(() -> Phone.suCommands().containsAll(Arrays.asList("echo 0 > /sys/devices/system/cpu/cpu1/online", "chmod 444 /sys/devices/system/cpu/cpu1/online")));

        ListPreference save = (ListPreference) screen.findPreference("gsmPowerSave");
        Screens.tap(screen, "gsmPowerSave");
        // Choosing entry 2 sets the summary to that entry, and ConnectManager reads the stored
        // choice back as network type 2.
        Screens.choose(2);
        assertEquals(save.getEntries()[2], save.getSummary());
        ConnectManager cm = new ConnectManager();
        cm.createContext(app);
        assertEquals(2, cm.changeNetworkType("save"));
    }

    @Test
    public void themeRestartsMainActivityOnSettings() {
        SettingsFragment screen = Screens.open(0);
        Screens.tap(screen, "theme");
        // Changing the theme finishes the activity and starts MainActivity again with Settings =
        // open, which the new instance turns into the Settings screen.
        assertTrue(screen.getActivity().isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals("open", restart.getStringExtra("Settings"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(again.getFragmentManager().findFragmentById(R.id.container_body) instanceof SettingsFragment);
    }

    @Test
    public void notificationWidgetIsPostedAndRemoved() {
        SettingsFragment screen = Screens.open(0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.tap(screen, "NotifWidget");
        // The widget is posted with id 0 as an ongoing notification built on the widget layout,
        // and a second tap removes it.
        Notification widget = shadowOf(notifications).getNotification(0);
        assertTrue((widget.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.widget, widget.contentView.getLayoutId());
        Screens.tap(screen, "NotifWidget");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Sets the time on the newest TimePickerDialog and confirms it; tapping TimePicker asks for a
     * start time and then a finish time.
     */
    void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        Screens.press(Screens.OK);
    }

    @Test
    public void powerTimerIsPickedArmedAndRunsItsMode() throws Exception {
        SettingsFragment screen = Screens.open(0);
        Screens.tap(screen, "TimePicker");
        pickTime(10, 0);
        // An equal start and finish (10:00 twice) is refused with the TimeFormat toast.
        pickTime(10, 0);
        assertEquals(app.getString(R.string.TimeFormat), ShadowToast.getTextOfLatestToast());

        java.util.Calendar now = java.util.Calendar.getInstance();
        // Start is two hours from now and finish an hour after that, both wrapped by % 24: at
        // 22:xx, start is 00 and finish is 01.
        int start = (now.get(java.util.Calendar.HOUR_OF_DAY) + 2) % 24;
        int finish = (start + 1) % 24;
        Screens.tap(screen, "TimePicker");
        pickTime(start, 5);
        pickTime(finish, 10);
        // The summary and the stored values both read "HH:05-HH:10".
        String times = String.format("%02d:05-%02d:10", start, finish);
        assertEquals(times, screen.findPreference("TimePicker").getSummary().toString());
        assertEquals(times, gp.getDefaultStringValues("starttime") + "-" + gp.getDefaultStringValues("finishtime"));

        Screens.tap(screen, "TimerMode");
        // HardMode is picked from the context menu and stored as "2", the hard mode number.
        screen.getActivity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.HardMode));
        assertEquals("2", gp.getDefaultStringValues("TimerMode"));
        assertEquals(app.getString(R.string.hardpower), screen.findPreference("TimerMode").getSummary().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Screens.tap(screen, "TimeEnable");
        // Enabling the timer schedules two alarms, one for start and one for finish.
        assertEquals(2, alarms.getScheduledAlarms().size());
        Screens.tap(screen, "TimePicker");
        // Picking new times while the timer is enabled reschedules the start alarm, which now
        // triggers at minute 30.
        pickTime(finish, 30);
        pickTime((finish + 1) % 24, 40);
        now.setTimeInMillis(alarm(alarms, "receivers.AlarmReceiver.start").triggerAtTime);
        assertEquals(30, now.get(java.util.Calendar.MINUTE));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // With mode 2 set, firing the start alarm turns Wi-Fi off and leaves the saved mode at 0.
        gp.setMod(2);
        fire(alarms, "receivers.AlarmReceiver.start");
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, gp.getMod());
        // The window is reset to cover the current time before firing finish, which turns Wi-Fi
        // back on and brings the mode back to 2.
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        Screens.tap(screen, "TimePicker");
        pickTime((hour + 23) % 24, 0);
        pickTime((hour + 1) % 24, 59);
        fire(alarms, "receivers.AlarmReceiver.finish");
        assertTrue(wifi.isWifiEnabled());
        assertEquals(2, gp.getMod());

        // Disabling the timer cancels both alarms.
        Screens.tap(screen, "TimeEnable");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Sends the alarm's PendingIntent directly and drains the main looper so the receiver has run
     * before the caller checks.
     */
    static void fire(ShadowAlarmManager alarms, String action) throws Exception {
        alarm(alarms, action).operation.send();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the given action, or fails the test
     * when none matches.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }
}
