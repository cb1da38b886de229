/*
 * Builds the general settings screen from a preference XML and wires its entries to actions. One
 * shared change listener passes each new value to gp, and one shared click listener reacts to taps
 * on checkboxes, lists and pickers. onActivityCreated must run first: it creates the helpers,
 * fills the CPU list into lp, and seeds the timer keys through setTimerMode and checkTimer before
 * any listener is attached. The power timer is a two-step flow in which PowerTimer shows a time
 * dialog and setTimer records the start, reopens the dialog for the finish, then checks and saves
 * both. The field check carries the step between those calls, and a context menu anchored on the
 * list view picks the timer mode.
 */
package activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seventwoone.superpowersaver.R;

import synoRix.ConnectManager;

import java.util.ArrayList;
import java.util.Calendar;

import brareBex.GetPreferences;

import receivers.AlarmReceiver;
import receivers.WidgetProvider;

import services.UpdateService;

public class SettingsFragment extends PreferenceFragment {

    ConnectManager cm;
    WidgetProvider wp;
    Context context;
    AlarmReceiver tm;
    GetPreferences gp;
    /**
     * Assigned in setCpuList and read by the MinCpu click handler, so setCpuList must run before
     * that listener can fire.
     */
    ListPreference lp;
    /**
     * Step of the two-dialog timer flow: 0 means the next chosen time is the start, 1 means it is
     * the finish; setTimer moves it from 0 to 1 and back to 0.
     */
    int check = 0;//check if pressed start/finish
    String start;
    String finish;
    Preference.OnPreferenceChangeListener change;
    Preference.OnPreferenceClickListener click;
    /**
     * Holds the latest new value as text; the change listener compares it with "true" and "false"
     * to tell checkbox values from list values.
     */
    String value;
    TimePickerDialog mTimePicker;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences must be inflated before every findPreference call below, otherwise each
        // lookup returns null and the listener wiring fails.
        addPreferencesFromResource(R.xml.generalsettings);

        context = getActivity();
        // Listeners read this at the moment of each tap, so they see the stored state at that time
        // rather than a copy taken here.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        tm = new AlarmReceiver();
        cm = new ConnectManager();
        cm.createContext(context);
        gp = new GetPreferences();
        wp = new WidgetProvider();

        Preference iNetwork = findPreference("iNEtwork");
        Preference cpu = findPreference("MinCpu");
        final Preference sim1=findPreference("Sim1");
        final Preference sim2=findPreference("Sim2");
        Preference timer=findPreference("TimePicker");
        Preference timerMode=findPreference("TimerMode");
        Preference timerenable=findPreference("TimeEnable");
        Preference notifWidget=findPreference("NotifWidget");
        Preference notifIcon=findPreference("NotifIcon");
        Preference theme=findPreference("theme");
        Preference gsmRoot=findPreference("gsmRootMode");

        final ListPreference networkPowSave = (ListPreference) findPreference("gsmPowerSave");
        final ListPreference networkNormal = (ListPreference) findPreference("gsmNormal");



        Preference cpuValues = findPreference("CpuValue");

        setCpuList();

        // The fragment's list view serves only as the anchor for the timer-mode context menu;
        // getView() is available because onActivityCreated runs after the view is created.
        final ListView ActivityList = getView().findViewById(android.R.id.list);
        // Fills the GSM and timer summaries, seeding timer defaults first, before any listener is
        // attached.
        setTimerMode();
        // Sim1 and Sim2 are kept mutually exclusive: whichever is stored as on disables the other,
        // and the click listener repeats this on each toggle.
        if(sharedPrefs.getBoolean("Sim1",false))
            sim2.setEnabled(false);
        if(sharedPrefs.getBoolean("Sim2",false))
            sim1.setEnabled(false);

        change=new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A change listener runs before the new value is saved, so newValue rather than
                // sharedPrefs holds the fresh state here. Checkbox values arrive as Boolean and
                // turn into "true" or "false"; list values arrive as strings.
                value=String.valueOf(newValue);
                if(value.equals("true") || value.equals("false"))
                    gp.setCustomValues(preference.getKey().toString(), Boolean.valueOf(value));
                else
                    gp.setDefaultStringValues(preference.getKey().toString(),value);
                // For the two GSM lists the value is an entry index as text: a value of "2" shows
                // getEntries()[2], the third entry, as the summary. If UpdateService is running
                // and iNEtwork is on, cm.iNetwork() is called again after the value is passed to
                // gp.
                if(preference.getKey().equals("gsmPowerSave") || preference.getKey().equals("gsmNormal")){
                        if(gp.isMyServiceRunning("services.UpdateService")& gp.getCustomValues("iNEtwork")){
                            cm.createContext(context);
                            cm.iNetwork();
                        }
                    if(preference.getKey().equals("gsmPowerSave"))
                        networkPowSave.setSummary(networkPowSave.getEntries()[Integer.parseInt(value.toString())]);
                    else if(preference.getKey().equals("gsmNormal"))
                        networkNormal.setSummary(networkNormal.getEntries()[Integer.parseInt(value.toString())]);
                    }
                // Returning true lets the preference save newValue.
                return true;
            }
        };
        click=new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Checkbox preferences toggle and save themselves before this listener runs, so
                // sharedPrefs already reports the new state in every branch below. MinCpu needs a
                // core count from lp; with none chosen, a toast asks for one and cm.cpuGovernor is
                // not called.
                if (preference.getKey().equals("MinCpu")) {
                    if (sharedPrefs.getBoolean("MinCpu", false)) {
                        if(lp.getValue()==null) {
                            Toast.makeText(context, "Choose Core Number to Sleep", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            cm.cpuGovernor(true,Integer.parseInt(lp.getValue()));
                        }
                    }else if (!sharedPrefs.getBoolean("MinCpu", false)) {
                        if(lp.getValue()==null) {
                            Toast.makeText(context, "Choose Core Number to Sleep", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            cm.cpuGovernor(false,Integer.parseInt(lp.getValue()));
                        }
                    }
                }
                if(preference.getKey().equals("Sim1")){
                    if(sharedPrefs.getBoolean("Sim1",false))
                        sim2.setEnabled(false);
                    else if(!sharedPrefs.getBoolean("Sim1",false))
                        sim2.setEnabled(true);

                }
                if(preference.getKey().equals("Sim2")){
                    if(sharedPrefs.getBoolean("Sim2",false))
                        sim1.setEnabled(false);
                    else if(!sharedPrefs.getBoolean("Sim2",false))
                        sim1.setEnabled(true);
                }
                if(preference.getKey().equals("TimePicker")){
                    check = 0;//a tap always asks for the start time first
                    PowerTimer();
                }
                if(preference.getKey().equals("TimerMode")){
                    // registerForContextMenu makes the fragment build the menu for ActivityList
                    // (onCreateContextMenu) and handle its choice (onContextItemSelected) before
                    // openContextMenu shows it.
                    registerForContextMenu(ActivityList);
                    getActivity().openContextMenu(ActivityList);
                }
                if(preference.getKey().equals("TimeEnable")){
                    if(sharedPrefs.getBoolean("TimeEnable",false))
                        startAlarm();
                    else if(!sharedPrefs.getBoolean("TimeEnable",false))
                        stopAlarm();

                }


                // Turning NotifWidget on builds, colors and shows the notification through wp;
                // turning it off rebuilds the view and then disables it.
                if(preference.getKey().equals("NotifWidget")){
                    if(sharedPrefs.getBoolean("NotifWidget",false)) {
                            wp.createView(context);
                            wp.CustomNotification(context);
                            wp.setFirstColor(context);
                            wp.updateNotification(context);
                    }
                    else if(!sharedPrefs.getBoolean("NotifWidget",false)) {
                            wp.createView(context);
                            wp.disableNotification(context);
                    }
                }

                // The NotifIcon state is copied to the key "NotifIco" through gp; then, if
                // UpdateService is running, it is stopped and started again in either state.
                if(preference.getKey().equals("NotifIcon")){
                    gp.createPref(context);
                    if(sharedPrefs.getBoolean("NotifIcon",false)) {
                        gp.setCustomValues("NotifIco",true);
                    }
                    if(!sharedPrefs.getBoolean("NotifIcon",false)) {
                        gp.setCustomValues("NotifIco",false);
                    }
                    if(gp.isMyServiceRunning("services.UpdateService")){
                        if(sharedPrefs.getBoolean("NotifIcon",false)) {
                            Intent i = new Intent(context, UpdateService.class);
                            context.stopService(i);
                            context.startService(i);
                        }else{
                            Intent i = new Intent(context, UpdateService.class);
                            context.stopService(i);
                            context.startService(i);
                        }
                    }

                }

                if(preference.getKey().equals("theme")){
                    setTheme(context);
                }

                // Returning false lets the framework continue its normal click handling after this
                // listener.
                return false;
            }
        };

        // Only these eight entries get the change listener, so only their new values pass through
        // gp; MinCpu, TimePicker, TimerMode, NotifIcon and theme rely on the click listener alone.
        iNetwork.setOnPreferenceChangeListener(change);
        sim1.setOnPreferenceChangeListener(change);
        sim2.setOnPreferenceChangeListener(change);
        gsmRoot.setOnPreferenceChangeListener(change);
        notifWidget.setOnPreferenceChangeListener(change);
        timerenable.setOnPreferenceChangeListener(change);
        networkPowSave.setOnPreferenceChangeListener(change);
        networkNormal.setOnPreferenceChangeListener(change);

        cpu.setOnPreferenceClickListener(click);
        sim1.setOnPreferenceClickListener(click);
        sim2.setOnPreferenceClickListener(click);
        timer.setOnPreferenceClickListener(click);
        timerMode.setOnPreferenceClickListener(click);
        timerenable.setOnPreferenceClickListener(click);
        notifWidget.setOnPreferenceClickListener(click);
        notifIcon.setOnPreferenceClickListener(click);
        theme.setOnPreferenceClickListener(click);
    }

    /**
     * Offers one fewer core than the device reports: with 4 processors cpuNumber becomes 3, and
     * both entries and values are "1", "2", "3". With a single processor the list is empty.
     */
    public void setCpuList() {
        int cpuNumber = Runtime.getRuntime().availableProcessors();
        cpuNumber = cpuNumber - 1;
        String entries[] = new String[cpuNumber];
        ArrayList<String> cpuList = new ArrayList<String>();
        for (int i = 0; i < (cpuNumber); i++) {
            cpuList.add(String.valueOf(i + 1));
        }
        lp = (ListPreference) findPreference("CpuValue");
        lp.setEntries(cpuList.toArray(entries));
        lp.setEntryValues(cpuList.toArray(entries));
    }

    /**
     * Rebuilds the widget view, color and pending intent, refreshes the notification only if
     * NotifWidget is on, then finishes the hosting activity and starts MainActivity with the extra
     * "Settings" set to "open".
     */
    public void setTheme(Context context) {

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        WidgetProvider wp = new WidgetProvider();

        wp.createView(context);
        wp.setFirstColor(context);
        wp.setPendingIntent(context);
        if (sharedPrefs.getBoolean("NotifWidget", false))
            wp.updateNotification(context);



        getActivity().finish();
        Intent i = new Intent(context, activity.MainActivity.class);
        i.putExtra("Settings", "open");
        context.startActivity(i);

    }

    /**
     * Each call builds a new 24-hour dialog preset to the current time; the title follows check,
     * StartTime for 0 and FinishTime for 1.
     */
    public void PowerTimer() {

        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
            mTimePicker = new TimePickerDialog(context,new TimePickerDialog.OnTimeSetListener()
            {
            // The counter belongs to this dialog only: just the even-numbered onTimeSet callbacks
            // reach setTimer, so the first pick in each dialog is used and a second callback from
            // the same dialog is dropped.
            int count = 0;
            @Override
            public void onTimeSet(TimePicker view, int selectedHour, int minute) {
                if(count %2 == 0)
                            setTimer(selectedHour, minute);
                count ++;}
            }, hour, minute, true);//Yes 24 hour time

        if(check==0)
            mTimePicker.setTitle(getString(R.string.StartTime));
        else if(check==1)
            mTimePicker.setTitle(getString(R.string.FinishTime));
        mTimePicker.show();
    }

    /**
     * Tracing a start of 9:05 and then a finish of 17:30: the first call stores "09:05", sets
     * check to 1 and opens the finish dialog. The second call parses 9 and 5 back out of start and
     * passes (9, 17, 5, 30) to tm.checkTimeFormat. On success both times are saved and the summary
     * becomes "09:05-17:30"; on failure check returns to 0 and a toast is shown, so the next tap
     * starts over.
     */
    public void setTimer(int selectedHour, int minute) {
        if (check == 0) {
            check = 1;
            // The %02d padding keeps hours at positions 0-1 and minutes at 3-4, which the
            // substring parsing in the finish step relies on.
            start=String.format("%02d:%02d", selectedHour, minute);
            PowerTimer();
        } else if(check==1) {
            tm.createContext(context);
            if(tm.checkTimeFormat(Integer.valueOf(start.substring(0,2)),selectedHour,Integer.valueOf(start.substring(3, 5)),minute)) {
                Preference time = findPreference("TimePicker");
                gp.createPref(context);
                finish=String.format("%02d:%02d", selectedHour, minute);
                time.setSummary(start + "-" + finish);
                gp.setDefaultStringValues("starttime", start);
                check = 0;//reset to ask for the start time next
                gp.setDefaultStringValues("finishtime", finish);
                tm.createContext(context);
                // Reschedules whenever TimeEnable is ticked, so the new times replace the pending
                // alarms.
                if(gp.getCustomValues("TimeEnable"))
                    tm.setAlarm(context);

            }else{
                check=0;
                Toast.makeText(context,getString(R.string.TimeFormat), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requires both GSM lists to hold a numeric value, since Integer.parseInt throws on a missing
     * one. checkTimer runs before the timer keys are read so they are seeded on first use.
     */
    public void setTimerMode(){

        Preference timeMode=findPreference("TimerMode");
        Preference timer=findPreference("TimePicker");
        final ListPreference networkPowSave = (ListPreference) findPreference("gsmPowerSave");
        final ListPreference networkNormal = (ListPreference) findPreference("gsmNormal");
        //setting GSM List Info
        networkPowSave.setSummary(networkPowSave.getEntries()[Integer.parseInt(networkPowSave.getValue())]);
        networkNormal.setSummary(networkNormal.getEntries()[Integer.parseInt(networkNormal.getValue())]);


        checkTimer();
        gp.createPref(context);
        String mod=gp.getDefaultStringValues("TimerMode");
        timer.setSummary(gp.getDefaultStringValues("starttime")+"-"+gp.getDefaultStringValues("finishtime"));
        // TimerMode "1", "2" and "3" map to the same summaries that onContextItemSelected sets;
        // any other value leaves the summary unchanged.
        if(mod.equals("1"))
            timeMode.setSummary(getString(R.string.softmod));
        else if(mod.equals("2"))
            timeMode.setSummary(getString(R.string.hardpower));
        else if(mod.equals("3"))
            timeMode.setSummary(getString(R.string.custompower));
    }

    /**
     * Seeds the timer defaults only when TimerMode, starttime and finishtime all read back as
     * "error"; if any one of them holds another value, nothing is written.
     */
    public void checkTimer(){
        gp.createPref(context);
        if(gp.getDefaultStringValues("TimerMode").equals("error") & gp.getDefaultStringValues("starttime").equals("error")
                & gp.getDefaultStringValues("finishtime").equals("error")){
            gp.setDefaultStringValues("TimerMode","1");
            gp.setDefaultStringValues("starttime","14:30");
            gp.setDefaultStringValues("finishtime", "15:30");
            gp.setDefaultStringValues("LastMode","0");
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.PowerTimerMode));
        getActivity().getMenuInflater().inflate(R.menu.choosemode, menu);
    }

    /**
     * Stores the picked mode as "1", "2" or "3" under TimerMode and updates the summary to match;
     * any other menu item goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Preference timerMode=findPreference("TimerMode");
        gp.createPref(context);
        switch (item.getItemId()) {
            case R.id.NormalMode:
                System.out.println("Normal");
                gp.setDefaultStringValues("TimerMode","1");
                timerMode.setSummary(getString(R.string.softmod));
                return true;
            case R.id.HardMode:
                System.out.println("Hard");
                gp.setDefaultStringValues("TimerMode","2");
                timerMode.setSummary(getString(R.string.hardpower));
                return true;
            case R.id.CustomMode:
                System.out.println("Custom");
                gp.setDefaultStringValues("TimerMode","3");
                timerMode.setSummary(getString(R.string.custompower));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Uses a fresh AlarmReceiver and passes the application context to setAlarm.
     */
    public void startAlarm(){

        AlarmReceiver ar=new AlarmReceiver();
        ar.createContext(context);
        ar.setAlarm(context.getApplicationContext());
    }
    /**
     * Uses a fresh AlarmReceiver with this context and calls UnregisterAlarmBroadcast with
     * "alarm".
     */
    public void stopAlarm(){

        AlarmReceiver ar=new AlarmReceiver();
        ar.createContext(context);
        ar.UnregisterAlarmBroadcast("alarm");

    }

    @Override
    public void onResume() {
        Toolbar mToolbar;
        mToolbar = getActivity().findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.GeneralOptions));
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
