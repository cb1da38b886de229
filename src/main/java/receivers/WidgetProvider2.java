/*
 * Drives a home-screen widget whose row of toggle buttons is also mirrored in an ongoing
 * notification. Every broadcast enters through onReceive, which stores the action string,
 * refreshes the static AppWidgetManager and ComponentName, and calls onUpdate. From there,
 * updateAll builds a fresh RemoteViews, binds each button to a broadcast back to this class, and
 * then either toggles the tapped setting or repaints every indicator from ConnectManager state
 * checks. The single RemoteViews in rv is shared by the widget and the notification, so createView
 * must run before any method that reads rv or cm.
 */
package receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.seventwoone.superpowersaver.R;

import synoRix.ConnectManager;

public class WidgetProvider2 extends AppWidgetProvider {
	private static final String wifi = "wifi";
	private static final String bluetooth = "bluetooth";
	private static final String gps = "gps";
	private static final String data = "data";
	private static final String gsm = "4g3g2g";
	private static final String wifitet = "wifitet";
	private static final String ram ="ram";
	/**
	 * Set only by onUpdate; the other methods receive their context as a parameter.
	 */
	Context context;
	/**
	 * Rebuilt by every createView call, so any button bindings and colors set earlier are dropped
	 * unless they are applied again before the next push.
	 */
	RemoteViews rv;
	/**
	 * Set while a toggle's delayed repaint is still pending, and cleared when that repaint runs.
	 */
	boolean click = false;
	/**
	 * Static, so every provider instance that the system creates per broadcast reuses the last
	 * value set by onReceive or createView.
	 */
	static ComponentName thisWidget;
	Handler handler;
	static ConnectManager cm;
	static AppWidgetManager manager;
	Intent intent;
	PendingIntent pIntent;
	NotificationManager notificationmanager;
	/**
	 * Megabyte readings taken before and after a task kill; clearRam reports their difference.
	 */
	long freebefore;
	long freeafter;
	/**
	 * Holds the action of the broadcast being handled. An empty or unmatched value makes
	 * clickAction choose "push".
	 */
	String intentstr = "";

	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context = context;
		updateAll(context);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Only createView runs on every path. An action that does not fall into any branch still gets
	 * a rebuilt view, but no bindings and no colors.
	 */
	public void updateAll(Context context) {
		createView(context); 
		String act = clickAction(context);

		if (act.equals("click")) {
			setPendingIntent(context);
			setClick(intentstr,context);
		} else if (act.equals("update") || act.equals("enabled")) {
			setPendingIntent(context);
			setFirstColor(context);
		} else if (act.equals("push")) {
			setPendingIntent(context);
			handler = null;
			setFirstColor(context);
		}

		// Cleared so that a later updateAll without a new onReceive falls through to the "push"
		// branch.
		intentstr = "";
	}

	/**
	 * Maps the stored action to a branch. For example, "gps" gives "click" and
	 * ACTION_APPWIDGET_UPDATE gives "update". Anything else gives "push", including system
	 * broadcasts and the "null" sent by a tap on the notification body.
	 */
	public String clickAction(Context context) {

		String act;
		if (intentstr.equals(wifi) || intentstr.equals(bluetooth)
				|| intentstr.equals(gps) || intentstr.equals(gsm)
				|| intentstr.equals(data) || intentstr.equals(wifitet)
				 || intentstr.equals(ram)) {

			act = "click";
		} else if (intentstr.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			act = "update";
		} else if (intentstr
				.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
			act = "enabled";
		} else {
			act = "push";
		}

		return act;
	}

	/**
	 * Every iteration sets the same seven bindings on the shared rv and pushes it to one widget
	 * id. When no widgets are placed, the array is empty and nothing is updated.
	 */
	public void setPendingIntent(Context context) {

		int[] ids = manager.getAppWidgetIds(thisWidget);
		for (int widgetId : ids) {

			rv.setOnClickPendingIntent(R.id.wifibtn,
					getPendingSelfIntent(context, wifi));
			rv.setOnClickPendingIntent(R.id.bluetoothbtn,
					getPendingSelfIntent(context, bluetooth));
			rv.setOnClickPendingIntent(R.id.gpsbtn,
					getPendingSelfIntent(context, gps));
			rv.setOnClickPendingIntent(R.id.gsmbtn,
					getPendingSelfIntent(context, gsm));
			rv.setOnClickPendingIntent(R.id.databtn,
					getPendingSelfIntent(context, data));
			rv.setOnClickPendingIntent(R.id.wifitetbtn,
					getPendingSelfIntent(context, wifitet));
			rv.setOnClickPendingIntent(R.id.clnrambtn,
					getPendingSelfIntent(context, ram));
			manager.updateAppWidget(widgetId, rv);
		}
	}

	/**
	 * Request code 0 is used for all buttons. Intents that differ in their action are still
	 * separate PendingIntents, so the seven buttons do not overwrite each other, while
	 * FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
	 */
	public PendingIntent getPendingSelfIntent(Context context, String action) {
		Intent intent = new Intent(context, getClass());
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds the same broadcast as getPendingSelfIntent; the result depends only on context and
	 * action.
	 */
	public PendingIntent getPendingIntent(Context context, String action,
		PendingIntent pi) {
	Intent intent = new Intent(context, getClass());
	intent.setAction(action);
	return PendingIntent.getBroadcast(context, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT);
}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast is routed through onUpdate, and this action string decides the branch
		// taken in updateAll. A tap on the notification's body has no action and reads "null".
		intentstr = String.valueOf(intent.getAction());
		manager = AppWidgetManager.getInstance(context);
		thisWidget = new ComponentName(context.getPackageName(),
				WidgetProvider2.class.getName());
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		onUpdate(context, manager, appWidgetIds);
		// The notification is refreshed after the widget so that it shows the colors that onUpdate
		// just painted into rv.
		if(checkWidgetEnabled(context)==true){
			updateNotification(context);
		}
		super.onReceive(context, intent);
	}

	/**
	 * Sends rv to every instance of this provider at once, unlike setPendingIntent, which goes
	 * through the ids one at a time.
	 */
	public void pushWidgetUpdate(Context context) {
		manager.updateAppWidget(thisWidget, rv);
	}

	public void createView(Context context) {

		cm = new ConnectManager();
		cm.createContext(context);
		rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		thisWidget = new ComponentName(context, WidgetProvider2.class);
		manager = AppWidgetManager.getInstance(context);
		setTheme(context);

	}

	/**
	 * A "theme" value of true selects the light gray background, and false or a missing value
	 * selects the dark one. The push applies the background immediately, before any colors are
	 * set.
	 */
	public void setTheme(Context context) {
		SharedPreferences	sharedPrefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		if (sharedPrefs.getBoolean("theme", false)==true) {
			rv.setInt(R.id.LinearLayout1, "setBackgroundColor",
					Color.parseColor("#dfdfdf"));
			rv.setInt(R.id.ActionsLayout, "setBackgroundColor",
				Color.parseColor("#dfdfdf"));
		} else if (sharedPrefs.getBoolean("theme",false)==false) {
			rv.setInt(R.id.LinearLayout1, "setBackgroundColor",
					Color.parseColor("#ff515252"));
			rv.setInt(R.id.ActionsLayout, "setBackgroundColor",
				Color.parseColor("#ff515252"));
		}
		pushWidgetUpdate(context);
	}

	/**
	 * Returns a color resource id, not a color value, because callers pass it to
	 * setImageViewResource. Since the preference is a boolean, one of the two branches always
	 * replaces the -1.
	 */
	public int getDisableColor(Context context){
		int color=-1;
		SharedPreferences	sharedPrefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		if (sharedPrefs.getBoolean("theme", false)==true) {
			
			color = R.color.gray_transparent;
			
		} else if (sharedPrefs.getBoolean("theme",false)==false) {
			
			color = R.color.gray_row_color;
		}
		return color;
	}
	
	/**
	 * Each indicator gets the primary color when its check reports the setting on, and the theme's
	 * disabled color otherwise; the gsm indicator takes the primary color when checkGsm returns
	 * false. All changes go out in one push at the end.
	 */
	public void setFirstColor(Context context) {
		cm = new ConnectManager();
		cm.createContext(context);
		int color = getDisableColor(context);
		
		if (cm.checkWf()) {
			rv.setImageViewResource(R.id.wifiaction,
					R.color.color_set_1_primary);

		} else {
			rv.setImageViewResource(R.id.wifiaction, color);
		}
		if (cm.checkBt()) {
			rv.setImageViewResource(R.id.bluetoothaction,
					R.color.color_set_1_primary);
		} else {
			rv.setImageViewResource(R.id.bluetoothaction, color);
		}
		if (cm.checkGps()) {
			rv.setImageViewResource(R.id.gpsaction,
					R.color.color_set_1_primary);
		}

		else if (cm.checkGps()==false) {
			rv.setImageViewResource(R.id.gpsaction, color);
			
		}
		if (cm.checkGsm()==false) {
			rv.setImageViewResource(R.id.gsmaction,
					R.color.color_set_1_primary);
		} else {
			rv.setImageViewResource(R.id.gsmaction, color);
			
		}
		if (cm.checkData()) {
			rv.setImageViewResource(R.id.dataaction,
					R.color.color_set_1_primary);
		}

		else if (cm.checkData()==false) {
			rv.setImageViewResource(R.id.dataaction, color);
			
		}
		if (cm.checkWfTet()) {
			rv.setImageViewResource(R.id.wifitetaction,
					R.color.color_set_1_primary);
		} else {
			rv.setImageViewResource(R.id.wifitetaction,color);
		}
	
		pushWidgetUpdate(context);
	}
	
	/**
	 * The tapped indicator is first painted the light color and pushed, giving instant feedback.
	 * Only then is the setting flipped to the opposite of its current state.
	 */
	public void setClick(String action,Context context) {
		getDisableColor(context);
		click = true;
		if (wifi.equals(action)) {
			rv.setImageViewResource(R.id.wifiaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkWf()) {
				cm.wfOnOff(false);
			} else {
				cm.wfOnOff(true);
			}
		} else if (bluetooth.equals(action)) {
			rv.setImageViewResource(R.id.bluetoothaction,
					R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkBt()) {
				cm.btOnOff(false);
			} else if (cm.checkBt() == false) {
				cm.btOnOff(true);
			}
		}

		else if (gps.equals(action)) {
			rv.setImageViewResource(R.id.gpsaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkGps()) {
				cm.gpsOnOff(false);
			}

			else if (cm.checkGps() == false) {
				cm.gpsOnOff(true);
			}
		}

		else if (gsm.equals(action)) {
			// For gsm, the value passed to gsmOnOff equals the current checkGsm result rather than
			// its opposite.
			rv.setImageViewResource(R.id.gsmaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkGsm()) {
				cm.gsmOnOff(true);
			} else {
				cm.gsmOnOff(false);
			}
		}

		else if (data.equals(action)) {
			rv.setImageViewResource(R.id.dataaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkData()) {
				cm.mobConOnOff(false);
			}

			else if (cm.checkData() == false) {
				cm.mobConOnOff(true);
			}
		}
		
		else if (wifitet.equals(action)) {
			rv.setImageViewResource(R.id.wifitetaction,
					R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkWfTet()) {
				cm.wifiTetheringOnOff(false);
			} else {
				cm.wifiTetheringOnOff(true);
			}
		}
		else if (ram.equals(action)) {
			clearRam(context);
		}
		// Runs for every action, including ones that matched no branch.
		updateDelayedColors(context);
		}
	

	/**
	 * Waits 5000 ms so the radio has time to change state, then repaints all indicators from real
	 * state and clears click. The Handler is stored in the handler field, which updateAll's "push"
	 * branch sets to null.
	 */
	public void updateDelayedColors(final Context ctx){
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				setFirstColor(ctx);
				click = false;
			}
		}, 5000);
	}
	
	
	 /**
	  * Repaints the one indicator that matches a system state broadcast, using rv and cm from an
	  * earlier createView on this instance. Actions that match none of the branches change
	  * nothing.
	  */
	 public void listenChanges(String action,final Context context) {

		 final int color =getDisableColor(context);
			
		
		if (action=="android.net.conn.CONNECTIVITY_CHANGE") {

			
			if (cm.checkData()) {
				rv.setImageViewResource(R.id.dataaction,
						R.color.color_set_1_primary);
			} else {
				rv.setImageViewResource(R.id.dataaction, color);
			}
			// Mobile data is read at once, but the network-type indicator and the notification
			// wait 1500 ms before reading gsm state.
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
			
			if (cm.checkGsm()==false) {
				rv.setImageViewResource(R.id.gsmaction,
						R.color.color_set_1_primary);
			} else {
				rv.setImageViewResource(R.id.gsmaction, color);
			}
			if(checkWidgetEnabled(context)==true){
			updateNotification(context);
			}
			pushWidgetUpdate(context);}}, 1500);
		}

	 else if (action=="android.location.PROVIDERS_CHANGED") {
			if (cm.checkGps()) {
				rv.setImageViewResource(R.id.gpsaction,
						R.color.color_set_1_primary);
			} else {
				rv.setImageViewResource(R.id.gpsaction, color);
			}
			 pushWidgetUpdate(context);
	}

		else if (action=="android.bluetooth.adapter.action.STATE_CHANGED") {

					if (cm.checkBt()) {
						rv.setImageViewResource(R.id.bluetoothaction,
								R.color.color_set_1_primary);
					} else {
						rv.setImageViewResource(R.id.bluetoothaction, color);
					}
					 pushWidgetUpdate(context);
			}
		

		else if (action=="android.net.wifi.WIFI_STATE_CHANGED") {

					if (cm.checkWf()) {
						rv.setImageViewResource(R.id.wifiaction,
								R.color.color_set_1_primary);
					} else {
						rv.setImageViewResource(R.id.wifiaction,color);
					}
					 pushWidgetUpdate(context);
			}
		
		else if (action=="android.net.wifi.WIFI_AP_STATE_CHANGED")	 {

					if (cm.checkWfTet()) {
						rv.setImageViewResource(R.id.wifitetaction,
								R.color.color_set_1_primary);
					} else {
						rv.setImageViewResource(R.id.wifitetaction,color);
					}
					 pushWidgetUpdate(context);
		}
		
	else	if (action=="gravitybox.intent.action.CHANGE_NETWORK_TYPE"||action=="android.intent.action.SERVICE_STATE"){
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				
		if (cm.checkGsm()==false) {
			rv.setImageViewResource(R.id.gsmaction,
					R.color.color_set_1_primary);
		} else {
			rv.setImageViewResource(R.id.gsmaction, color);
		}
		if(checkWidgetEnabled(context)==true){
			updateNotification(context);
		}
		pushWidgetUpdate(context);}}, 1500);
		
	}
	}
		

	


	/**
	 * Posts the widget's current rv as an ongoing notification with id 0, which replaces any
	 * earlier one. A tap on its body sends an intent with no action, which onReceive turns into a
	 * "push" repaint.
	 */
	public void CustomNotification(Context context) {
		intent = new Intent(context, getClass());
		pIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.wifibtn,
				getPendingIntent(context, wifi,pIntent));
		rv.setOnClickPendingIntent(R.id.bluetoothbtn,
				getPendingIntent(context, bluetooth,pIntent));
		rv.setOnClickPendingIntent(R.id.gpsbtn,
				getPendingIntent(context, gps,pIntent));
		rv.setOnClickPendingIntent(R.id.gsmbtn,
				getPendingIntent(context, gsm,pIntent));
		rv.setOnClickPendingIntent(R.id.databtn,
				getPendingIntent(context, data,pIntent));
		rv.setOnClickPendingIntent(R.id.wifitetbtn,
				getPendingIntent(context, wifitet,pIntent));
		rv.setOnClickPendingIntent(R.id.clnrambtn,
				getPendingIntent(context, ram,pIntent));
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notif_widget).setTicker(context.getString(R.string.notifWidget)).setContentIntent(pIntent)
		.setOngoing(true).setAutoCancel(false).setContent(rv);

		
		notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationmanager.notify(0, builder.build());
	
	}
	
	
	/**
	 * Returns the same notification setup with the platform builder but does not post it. The
	 * shared rv carries whatever indicator colors were last painted.
	 */
	public Notification.Builder getNotification(Context context) {
		intent = new Intent(context, getClass());
		pIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.wifibtn,
				getPendingIntent(context, wifi,pIntent));
		rv.setOnClickPendingIntent(R.id.bluetoothbtn,
				getPendingIntent(context, bluetooth,pIntent));
		rv.setOnClickPendingIntent(R.id.gpsbtn,
				getPendingIntent(context, gps,pIntent));
		rv.setOnClickPendingIntent(R.id.gsmbtn,
				getPendingIntent(context, gsm,pIntent));
		rv.setOnClickPendingIntent(R.id.databtn,
				getPendingIntent(context, data,pIntent));
		rv.setOnClickPendingIntent(R.id.wifitetbtn,
				getPendingIntent(context, wifitet,pIntent));
		rv.setOnClickPendingIntent(R.id.clnrambtn,
				getPendingIntent(context, ram,pIntent));
		
		return new Notification.Builder(context)
		.setSmallIcon(R.drawable.notif_widget).setTicker(context.getString(R.string.notifWidget)).setContentIntent(pIntent)
		.setOngoing(true).setAutoCancel(false).setContent(rv);
	
	}
	
	/**
	 * Posts under id 0, the same id that CustomNotification uses and disableNotification cancels.
	 */
	public void updateNotification(Context context){
		Notification.Builder notification  =getNotification(context);
		notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationmanager.notify(0, notification.getNotification());
		
	}
	
	public void disableNotification(Context context){
		notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationmanager.cancel(0);
		
	}
	
	/**
	 * Reads the "NotifWidget" preference; it defaults to false, so the notification is not posted
	 * until that preference is set.
	 */
	public boolean checkWidgetEnabled(Context context){
		SharedPreferences sharedPref = PreferenceManager
		.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean("NotifWidget", false);
	}
	
	/**
	 * Compares free memory before the task kill with free memory 3000 ms later. For example, 800
	 * MB before and 950 after shows "150" with the ramCleaned text; 950 before and 900 after gives
	 * -50, so the ramClean text is shown instead.
	 */
	public void clearRam(final Context ctx){
		freebefore=getMemory(ctx);
		cm.taskkill();
		Toast.makeText(ctx, ctx
				.getString(R.string.ramCleaning), Toast.LENGTH_LONG).show();
		handler=new Handler();
		handler.postDelayed(new Runnable() {
		public void run() {
			freeafter=getMemory(ctx);  
		if(freeafter-freebefore>0){
			Toast.makeText(
					ctx,
					(freeafter - freebefore) + " "
							+ ctx.getString(R.string.ramCleaned),
					Toast.LENGTH_LONG).show();
		}
		else{
			Toast.makeText(ctx,
					ctx.getString(R.string.ramClean),
						Toast.LENGTH_LONG).show();
		}}
		}, 3000);
	}
		  
	// Available memory in megabytes
	public long getMemory(Context context) {
	
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// The division is integer, so partial megabytes are truncated; for example, 1,572,864,000
		// bytes becomes 1500.
		return mi.availMem / 1048576L;
	}

}
