/*
 * Restores features when its broadcast arrives. It reads on/off switches from the default
 * SharedPreferences and stored data through GetPreferences. Depending on those switches it
 * rebuilds the notification widget, starts UpdateService, sets the CPU governor, reschedules the
 * daily timer, starts LocationService and schedules the app-stopping alarm. The AlarmReceiver
 * objects are created directly, so createContext is called before any scheduling.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import synoRix.ConnectManager;

import brareBex.GetPreferences;

import services.LocationService;
import services.UpdateService;

public class BootReceiver extends BroadcastReceiver {

    GetPreferences gp;
    WidgetProvider wp;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        ConnectManager cm = new ConnectManager();
        cm.createContext(context);
        gp = new GetPreferences();
        gp.createPref(context);

        wp = new WidgetProvider();

        if (sharedPrefs.getBoolean("NotifWidget", false)) {
            wp.createView(context);
            wp.CustomNotification(context);
            wp.setFirstColor(context);
            wp.updateNotification(context);
        }

        if (sharedPrefs.getBoolean("OnBoot", false)) {
            // A stored mod of 0 leaves UpdateService unstarted.
            if (gp.getMod() != 0) {
                Intent serviceLauncher = new Intent(context, UpdateService.class);
                context.startService(serviceLauncher);
            }

            if (sharedPrefs.getBoolean("MinCpu", false)) {
                // CpuValue is stored as text; without it, -1 is passed.
                cm.cpuGovernor(true, Integer.parseInt(sharedPrefs.getString("CpuValue", "-1")));
            }

            if (sharedPrefs.getBoolean("TimeEnable", false)) {
                // createContext must come before setAlarm, which reads preferences through the gp
                // that createContext sets.
                AlarmReceiver ar = new AlarmReceiver();
                ar.createContext(context);
                ar.setAlarm(context.getApplicationContext());
            }
        }

        if (sharedPrefs.getBoolean("LocationSwitch", false)) {

            String data = gp.getDefaultStringValues("LocationModes");

            // The service starts only when LocationModes holds a non-empty stored value; "error"
            // means it was never stored.
            if (!data.equals("error") && !data.equals("")) {
                Intent i = new Intent(context, LocationService.class);
                context.startService(i);
            }

        }

        if (sharedPrefs.getBoolean("AutoSleep", false)) {

            AlarmReceiver ar = new AlarmReceiver();
            ar.createContext(context);
            // AutoSleepTime is a number of minutes stored as text, 60 by default, and becomes the
            // repeat interval.
            ar.setAppAlarm(context.getApplicationContext(), Integer.valueOf(sharedPrefs.getString("AutoSleepTime", "60")));

        }
    }
}
