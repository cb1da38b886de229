/*
 * Runs a daily time window and a repeating app-stopping task from AlarmManager broadcasts.
 * setAlarm schedules a start broadcast and a finish broadcast each day from the stored starttime
 * and finishtime. The start action turns features off through ConnectManager and the finish action
 * turns them back on, while backOldMode saves and restores the stored mod around the window.
 * setAppAlarm schedules the appAlarm broadcast, whose handler force-stops flagged apps through a
 * root shell. createContext must run before the other methods, because it sets the context,
 * ConnectManager and GetPreferences they use.
 */
package receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import synoRix.ConnectManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import brareBex.GetPreferences;

public class AlarmReceiver extends BroadcastReceiver {

    AlarmManager am;
    AlarmManager am2;
    AlarmManager am3;
    PendingIntent pendingIntent;
    PendingIntent pendingIntent2;
    PendingIntent pendingIntent3;
    Context context;
    ConnectManager cm;
    GetPreferences gp;
    Calendar calendar;
    Calendar calendar2;
    int hour;
    int minute;
    boolean check = false;
    String mod;
    Calendar now;
    String clock;

    @Override
    public void onReceive(Context context, Intent intent) {

        createContext(context);

        // The start action disables (enable false) and the finish action re-enables. The
        // connectivity action is only passed on to ConnectManager.
        if(intent.getAction().equals("receivers.AlarmReceiver.start")) {

            enableDisable(false);

        } else if(intent.getAction().equals("receivers.AlarmReceiver.finish")) {

            enableDisable(true);

        } else if(intent.getAction().equals("receivers.AlarmReceiver.appAlarm")) {

            stopApps();

        } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {

            cm.iNetworkSet(context);

        }

    }

    public void createContext(Context ctx) {

        context = ctx;
        cm = new ConnectManager();
        gp = new GetPreferences();
        cm.createContext(context);
        gp.createPref(context);

    }


    public void setAppAlarm(Context context, int time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Request code 3 and the appAlarm action identify this alarm, so UnregisterAlarmBroadcast
        // can rebuild the same PendingIntent to cancel it. Cancelling first replaces any earlier
        // schedule.
        pendingIntent3 = PendingIntent.getBroadcast(context, 3, new Intent("receivers.AlarmReceiver.appAlarm"), 0);
        am3 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am3.cancel(pendingIntent3);
        // The first run is now, and it repeats every time minutes, so 60 gives 3,600,000 ms. From
        // API 19 the interval is inexact.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            am3.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar
                    .getTimeInMillis(), (time * 60000), pendingIntent3);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            am3.setRepeating(AlarmManager.RTC_WAKEUP, calendar
                    .getTimeInMillis(), (time * 60000), pendingIntent3);
        }
    }

    public void setAlarm(Context context) {

        // Relies on gp already having been set by createContext.
        gp.createPref(context);

        now = Calendar.getInstance();

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, getStartTime("hour"));
        calendar.set(Calendar.MINUTE, getStartTime("minute"));

        // A time already past today moves to tomorrow: at 16:00, a 14:30 start first fires
        // tomorrow at 14:30.
        if (calendar.before(now)) calendar.add(Calendar.DATE, 1);

        // Request codes 1 and 2 keep the start and finish PendingIntents apart, and must match the
        // ones UnregisterAlarmBroadcast rebuilds.
        pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent("receivers.AlarmReceiver.start"), 0);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pendingIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar
                    .getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar
                    .getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }


        calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(System.currentTimeMillis());
        calendar2.set(Calendar.HOUR_OF_DAY, getFinishTime("hour"));
        calendar2.set(Calendar.MINUTE, getFinishTime("minute"));

        if (calendar2.before(now)) calendar2.add(Calendar.DATE, 1);

        pendingIntent2 = PendingIntent.getBroadcast(context, 2, new Intent("receivers.AlarmReceiver.finish"), 0);

        am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am2.cancel(pendingIntent2);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            am2.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar2
                    .getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent2);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            am2.setRepeating(AlarmManager.RTC_WAKEUP, calendar2
                    .getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent2);
        }

        // If the window is already open, the start broadcast will not fire until tomorrow, so
        // features are turned off now.
        if (isTimerActive()) {
            enableDisable(false);
        }

    }

    /**
     * Reads starttime as text, with the hour at chars 0-1 and the minute at chars 3-4, so "07:45"
     * gives 7 and 45. Without a stored value the time is 14:30. Any argument other than "hour"
     * returns the minute.
     */
    public int getStartTime(String time) {

        gp.createPref(context);
        int hour = 14;
        int minute = 30;
        String value = gp.getDefaultStringValues("starttime");

        if (time.equals("hour")) {
            if (!value.equals("error")) {
                hour = Integer.valueOf(value.substring(0, 2));
            }
        } else {
            if (!value.equals("error")) {
                minute = Integer.valueOf(value.substring(3, 5));
            }
            return minute;
        }

        return hour;
    }

    /**
     * Uses the same layout as getStartTime but reads finishtime, with 15:30 as the default.
     */
    public int getFinishTime(String time) {

        gp.createPref(context);
        int hour = 15;
        int minute = 30;
        String value = gp.getDefaultStringValues("finishtime");

        if (time.equals("hour")) {
            if (!value.equals("error")) {
                hour = Integer.valueOf(value.substring(0, 2));
            }
        } else {
            if (!value.equals("error")) {
                minute = Integer.valueOf(value.substring(3, 5));
            }
            return minute;
        }

        return hour;
    }

    public int getCurHour() {

        calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);

        return hour;

    }

    public int getCurMinute() {

        calendar = Calendar.getInstance();
        minute = calendar.get(Calendar.MINUTE);

        return minute;

    }

    /**
     * TimerMode must hold an integer string, because it is parsed and passed to ConnectManager
     * together with the direction. backOldMode then saves or restores the stored mod.
     */
    public void enableDisable(boolean enable) {

        mod = gp.getDefaultStringValues("TimerMode");
        cm.createContext(context);
        cm.disableEnableAll(enable, Integer.valueOf(mod));
        backOldMode(enable);

    }

    /**
     * On disable, the current mod is saved to LastMode before being set to 0. A mod of 0 is not
     * saved, so disabling again inside the window keeps the mode saved first. Enable restores it
     * and sets LastMode back to "0", so a later window that starts at mode 0 ends at 0.
     */
    public void backOldMode(boolean enable) {

        gp.createPref(context);

        if (!enable) {
            if (gp.getMod() != 0)
                gp.setDefaultStringValues("LastMode", String.valueOf(gp.getMod()));
            gp.setMod(0);
        }

        if (enable) {
            gp.setMod(Integer.valueOf(gp.getDefaultStringValues("LastMode")));
            gp.setDefaultStringValues("LastMode", "0");
        }

    }

    /**
     * "alarm" cancels both daily alarms. If called inside the window it also re-enables features
     * at once, because the finish broadcast will no longer come. "app" cancels only the repeating
     * app alarm, and other values do nothing.
     */
    public void UnregisterAlarmBroadcast(String alarmType) {

        if (alarmType.equals("alarm")) {
            // The intents are rebuilt with the same request codes and actions, so they match the
            // scheduled ones.
            pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent("receivers.AlarmReceiver.start"), 0);
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent2 = PendingIntent.getBroadcast(context, 2, new Intent("receivers.AlarmReceiver.finish"), 0);
            am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
            am2.cancel(pendingIntent2);
            pendingIntent2.cancel();
            if (isTimeBetween()) {
                enableDisable(true);
            }
        } else if (alarmType.equals("app")) {
            pendingIntent3 = PendingIntent.getBroadcast(context, 3, new Intent("receivers.AlarmReceiver.appAlarm"), 0);
            am3 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am3.cancel(pendingIntent3);
            pendingIntent3.cancel();
        }

    }

    public boolean isTimeBetween() {

        boolean valid = false;
        // Times are built without zero padding, such as "7:5:00", which the lenient parser
        // accepts. All three times are parsed onto the same day, so only the time of day is
        // compared.
        String startTime = String.valueOf(getStartTime("hour") + ":" + getStartTime("minute") + ":00");
        String endTime = String.valueOf(getFinishTime("hour") + ":" + getFinishTime("minute") + ":00");
        String currentTime = String.valueOf(getCurHour() + ":" + getCurMinute() + ":00");

        String dateFormat = "HH:mm:ss";

        Calendar cStart = setTimeToCalendar(dateFormat, startTime, false);
        Calendar cEnd = setTimeToCalendar(dateFormat, endTime, false);
        Calendar cNow = setTimeToCalendar(dateFormat, currentTime, false);

        Date curDate = cNow.getTime();

        // A start after the finish means the window crosses midnight. With 22:00 to 06:00, 23:00
        // and 05:00 are inside and 12:00 is not; the exact start and end both count as outside.
        if (cStart.getTime().after(cEnd.getTime())) {
            if ((curDate.equals(cEnd.getTime()) || curDate.after(cEnd.getTime()))
                    & (curDate.equals(cStart.getTime()) || curDate.before(cStart.getTime()))) {
                valid = false;
            } else
                valid = true;
        }
        else if (cStart.getTime().before(cEnd.getTime())) {

            // A same-day window includes both of its ends. Equal start and finish match neither
            // branch, so the result is false.
            if ((curDate.equals(cStart.getTime()) || curDate.after(cStart.getTime()))
                    && (curDate.equals(cEnd.getTime()) || curDate.before(cEnd.getTime()))) {

                valid = true;
            }
        }
        return valid;

    }

    /**
     * Every call in this file passes false for addADay.
     */
    private Calendar setTimeToCalendar(String dateFormat, String date, boolean addADay) {

        Date time = null;
        try {
            time = new SimpleDateFormat(dateFormat).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        if (addADay) {
            cal.add(Calendar.DATE, 1);
        }

        return cal;
    }

    /**
     * True only when the TimeEnable flag in the preferences file is set and the current time is
     * inside the window.
     */
    public boolean isTimerActive() {

        check = false;
        gp.createPref(context);
        if (gp.getCustomValues("TimeEnable")) {
            check = isTimeBetween();
        }

        return check;
    }

    /**
     * Parses 12-hour hh:mm text; text that fails to parse gives new Date(0).
     */
    private Date parseDate(String date) {
        final String inputFormat = "hh:mm";

        SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat);
        Date date1 = null;

        try {
            date1 = inputParser.parse(date);
        } catch (java.text.ParseException ex) {
            date1 = new Date(0);
        }

        return date1;
    }

    /**
     * True exactly when start and finish differ in hour or minute, so 10:00 to 10:00 gives false.
     * The second test decides the result.
     */
    public boolean checkTimeFormat(int startHour, int finishHour, int startMinute, int finishMinute) {

        check = false;

        if (startHour == finishHour && startMinute == finishMinute) {
            check = false;
        }
        if (startHour != finishHour || startMinute != finishMinute) {
            check = true;
        }
        return check;
    }

    /**
     * Force-stops, through an asynchronous root command, each installed package that is not in the
     * stopped state and whose package name is stored as true. This app and the foreground app are
     * skipped, and the foreground app is looked up again for each such package.
     */
    public void stopApps() {

        List<PackageInfo> PackList = context.getPackageManager().getInstalledPackages(0);
        gp.createPref(context);
        for (int i=0; i < PackList.size(); i++)
        {
            PackageInfo PackInfo = PackList.get(i);
            // skip packages that are in the stopped state
            if ((PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                String PackageName = PackInfo.applicationInfo.packageName;
                if (PackageName.equals(context.getPackageName())) continue;
                    if(gp.getCustomValues(PackageName)) {
                    String currentApp = gp.getForegroundApp();
                        if (PackageName.equals("NULL") || PackageName.equals(currentApp)) continue;
                        gp.doExec(new String[]{"am force-stop " + PackageName});

                }
            }
        }

    }
}
