/*
 * Re-initialises the app's background features when it receives a package broadcast whose data
 * mentions this app's own package name. It loads preferences through GetPreferences and checks
 * each flag in turn. It rebuilds the notification widget, starts UpdateService, schedules the time
 * alarm, starts LocationService and schedules the auto-sleep alarm, each only when its setting is
 * on.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import brareBex.GetPreferences;

import services.LocationService;
import services.UpdateService;

public class PackageUpdateReceiver extends BroadcastReceiver {
	WidgetProvider wp;
	GetPreferences gp;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// getData() is a Uri, and String.valueOf turns a missing one into "null". The contains
		// check then tests whether this app's own package is the one named in the broadcast.
		String update = String.valueOf(intent.getData());
		String packagename = context.getPackageName();
		if (update.contains(packagename)){
			
			SharedPreferences sharedPrefs
			= PreferenceManager.getDefaultSharedPreferences(context);	
		
		
		gp = new GetPreferences();
		gp.createPref(context);
		
		wp = new WidgetProvider();
		if(sharedPrefs.getBoolean("NotifWidget", false)){
			wp.createView(context);
			wp.CustomNotification(context);
			wp.setFirstColor(context);
			wp.updateNotification(context);
		}
		if(gp.getMod()!=0){
		  	Intent serviceLauncher = new Intent(context, UpdateService.class);
        	context.startService(serviceLauncher);
		}
		if(sharedPrefs.getBoolean("TimeEnable", false)){
			AlarmReceiver ar = new AlarmReceiver(); 
	    	 ar.createContext(context);
	    	 ar.setAlarm(context.getApplicationContext());
		}
		if(sharedPrefs.getBoolean("LocationSwitch", false)){
			String data = gp.getDefaultStringValues("LocationModes");
			  // Location mode values of "error" or "" are treated as unset, so the service is not
			  // started.
			  if((!data.equals("error")) && (!data.equals(""))){
				  Intent i = new Intent(context,LocationService.class);
				  context.startService(i);
				 }	
		}
		if(sharedPrefs.getBoolean("AutoSleep", false)){
			AlarmReceiver ar = new AlarmReceiver(); 
			 ar.createContext(context);
	    	 // AutoSleepTime is stored as a string and parsed here, defaulting to "60". A
	    	 // non-numeric stored value makes Integer.valueOf throw NumberFormatException.
	    	 ar.setAppAlarm(context.getApplicationContext(), Integer.valueOf(sharedPrefs.getString("AutoSleepTime", "60")));
	         }

		
	}
	}
}
