/*
 * Builds the auto-sleep settings screen from an XML preference resource. Once usage access is
 * granted, it fills two categories with a checkbox for each launchable app, split into user and
 * system apps. One shared change listener serves the on/off switch, the interval list and every
 * app checkbox. The switch starts or stops the alarm through AlarmReceiver, an interval change
 * restarts it while the switch is on, and an app checkbox stores its key and checked state through
 * GetPreferences. The permission check runs in onCreate and again in onResume, so the app lists
 * are rebuilt each time the screen returns.
 */
package activity;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.seventwoone.superpowersaver.R;

import java.util.List;

import brareBex.GetPreferences;

import receivers.AlarmReceiver;

public class AutoSleepFragment extends PreferenceFragment {
/**
 * Shared listener, also attached to each app checkbox made in getApps, so it must be assigned
 * before checkPerm can reach getApps.
 */
Preference.OnPreferenceChangeListener change;
GetPreferences gp;
SwitchPreference onOff;
ListPreference time;
Context context;
Toolbar mToolbar;
Preference.OnPreferenceClickListener click;
/**
 * Set the first time the usage access settings screen is opened and never cleared in this class,
 * so that prompt opens at most once for each fragment instance.
 */
boolean asked;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getActivity();
    addPreferencesFromResource(R.xml.autosleepsettings);
    gp = new GetPreferences();
    gp.createPref(context);
    
    // The casts assume the XML declares these keys with these preference types; a mismatch throws
    // ClassCastException.
    time = (ListPreference) findPreference("AutoSleepTime");
    onOff = (SwitchPreference) findPreference("AutoSleep");
    
    change = new Preference.OnPreferenceChangeListener() {
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Anything other than the switch or the list is an app checkbox, whose newValue is a
		// Boolean and is cast as one in the last branch.
		if (preference.equals(onOff)){
			if(newValue.equals(true)){
			    startAlarm();
			    }
			else{
			    stopAlarm();
			    }
			}else if(preference.equals(time)){
			    // The alarm is restarted for an interval change only while auto-sleep is on. The
			    // list has not stored newValue yet, so it is set first for startAlarm to read.
			    if(onOff.isChecked() == true){
				time.setValue((String) newValue);
				startAlarm();
				}
			    }
			else{
			gp.createPref(context);
			gp.setCustomValues(preference.getKey(), (Boolean) newValue);
			}
		    // Returning true lets the preference also store newValue itself, on top of what the
		    // branches did.
		    return true;
		}
	};
	
    onOff.setOnPreferenceChangeListener(change);
    time.setOnPreferenceChangeListener(change);
    
    checkPerm();
    }

public void checkPerm(){
    // Below Lollipop no usage access check is made and the lists are filled at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
	    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
			    android.os.Process.myUid(), context.getPackageName());
	    boolean granted = mode == AppOpsManager.MODE_ALLOWED;
	    // When access is missing, the list stays unfilled. onResume calls checkPerm again, so it
	    // fills after the user returns from the settings screen. The settings screen opens only
	    // once per visit, so a user who declines is not sent back there.
	    if (!granted & !asked) {
		asked = true;
		Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
		startActivity(intent);
		Toast.makeText(context, "Enable Usage Access Permission !", Toast.LENGTH_SHORT).show();
	    }
	    else if (granted) addApps();
	}else addApps();
    }
    
public void addApps(){
    PreferenceCategory userCategory = (PreferenceCategory) findPreference("SleepApps");
    PreferenceCategory systemCategory = (PreferenceCategory) findPreference("SystemApps");
    // Clearing first keeps repeated calls, such as the one from each onResume, from adding the
    // same apps twice.
    userCategory.removeAll();
    systemCategory.removeAll();
    getApps(userCategory, systemCategory);
    }
    
public void getApps(PreferenceCategory userCategory, PreferenceCategory system) {
    List < PackageInfo > PackList = context.getPackageManager().getInstalledPackages(0);
    CheckBoxPreference[] apps = new CheckBoxPreference[PackList.size()];
    for (int i = 0; i < PackList.size(); i++) {
	PackageInfo PackInfo = PackList.get(i);
	// Only packages with a launcher entry are listed, and this app itself is left out.
	if (context.getPackageManager().getLaunchIntentForPackage(PackInfo.applicationInfo.packageName) != null) {
	    if (!PackInfo.packageName.equals(context.getPackageName())) {
		String PackageName = PackInfo.applicationInfo.packageName;
		String AppName = PackInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
		Drawable icon = PackInfo.applicationInfo.loadIcon(context.getPackageManager());
		apps[i] = new CheckBoxPreference(context);
		// The package name is the key, so each checkbox's state is stored under it, and the shared
		// listener passes that key to GetPreferences.
		apps[i].setKey(PackageName);
		apps[i].setIcon(icon);
		apps[i].setTitle(AppName);
		// A package without FLAG_SYSTEM goes to the user category; one with the flag set, such as
		// a preinstalled app, goes to the system category.
		if ((PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
		    userCategory.addPreference(apps[i]);
		    apps[i].setOnPreferenceChangeListener(change);
		}else{
		    system.addPreference(apps[i]);
		    apps[i].setOnPreferenceChangeListener(change);
		    }
		}	
	    }
    }
}

public void startAlarm() {
    AlarmReceiver ar = new AlarmReceiver();
    ar.createContext(context);
    // The interval is read from the list, which is why the interval branch sets the value before
    // calling here; it must be an integer string, since Integer.valueOf throws
    // NumberFormatException otherwise.
    ar.setAppAlarm(context.getApplicationContext(), Integer.valueOf(time.getValue()));
    }
    
public void stopAlarm() {
    AlarmReceiver ar = new AlarmReceiver();
    ar.createContext(context);
    ar.UnregisterAlarmBroadcast("app");
    }
    
@Override
public void onResume() {
    // The toolbar belongs to the hosting activity and is retitled on each resume, since the other
    // screens shown here set their own titles on it.
    mToolbar = getActivity().findViewById(R.id.toolbar);
    mToolbar.setTitle(context.getString(R.string.AutoSleep));
    checkPerm();
    super.onResume();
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
