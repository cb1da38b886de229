/*
 * Drives a home-screen widget and an ongoing notification, both sharing one RemoteViews layout of
 * toggle buttons (wifi, bluetooth, gps, network type, mobile data, wifi tethering) and a RAM-clean
 * button. onReceive stores the broadcast action in intentstr, refreshes the static manager and
 * component, and calls onUpdate, which leads to updateAll. updateAll rebuilds the views via
 * createView and classifies the action with clickAction. It then rebinds the button intents and
 * either toggles a radio through setClick or repaints every icon through setFirstColor. Each icon
 * shows the primary color when its feature is on and a theme-dependent disabled color otherwise.
 * Any method that touches rv or cm needs createView to have run first on that instance.
 */
package receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.seventwoone.superpowersaver.R;

import synoRix.ConnectManager;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * These strings serve both as the actions of the button PendingIntents and as the keys that
	 * clickAction and setClick match on.
	 */
	private static final String wifi = "wifi";
	private static final String wifitet = "wifitet";
	private static final String bluetooth = "bluetooth";
	private static final String gps = "gps";
	private static final String data = "data";
	private static final String gsm = "4g3g2g";
	private static final String ram = "ram";
	
	/**
	 * Static, so they are shared by all instances. createView and onReceive assign them, and
	 * setPendingIntent and pushWidgetUpdate read them.
	 */
	static AppWidgetManager manager;
	static ConnectManager cm;
	static ComponentName thisWidget;
	/**
	 * Replaced by each createView call. Every setter edits this object, and pushWidgetUpdate sends
	 * it to the widget.
	 */
	RemoteViews rv;
	boolean click = false;
	Intent intent;
	PendingIntent pIntent;
	NotificationManager notificationmanager;
	/**
	 * Holds the action of the last broadcast until updateAll clears it.
	 */
	String intentstr ="";
	/**
	 * Free memory in megabytes, as returned by getMemory, sampled before and after a RAM clean.
	 */
	long freebefore;
	long freeafter;
	Handler handler;
	Context context;
	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		this.context = ctx ;
		updateAll(ctx);

		super.onUpdate(ctx, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * createView must come first, because every branch below writes into the fresh rv and relies
	 * on the manager and cm it sets.
	 */
	public void updateAll(Context ctx){
		createView(ctx);
		String act = clickAction(ctx);
		
		// act is compared by reference. This matches only because clickAction returns these same
		// string literals, which Java interns.
		if (act == "click"){
			setPendingIntent(ctx);
			setClick(intentstr, ctx);
		}else if((act == "update") || (act == "enabled")){
			setPendingIntent(ctx);
			setFirstColor(ctx);	
		}else if (act == "push"){
			setPendingIntent(ctx);
			handler = null;
			setFirstColor(ctx);
		}
		// Cleared so that a later updateAll with no new broadcast classifies as "push".
		intentstr ="";
	}
	/**
	 * For example, "wifi" or "ram" gives "click", ACTION_APPWIDGET_UPDATE gives "update", and ""
	 * or "null" gives "push".
	 */
	public String clickAction(Context context){
		String act;
		if((intentstr.equals(wifi)) || (intentstr.equals(bluetooth)) || (intentstr.equals(gps)) || (intentstr.equals(gsm)) || (intentstr.equals(data)) || (intentstr.equals(wifitet)) || (intentstr.equals(ram))){
			act = "click";				
		}else{
			if(intentstr.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
				act = "update";			
			}else if(intentstr.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)){
				act="enabled";				
			}else act="push";
	 }
		return act;
	}

	public void setPendingIntent(Context context) {
		// The same bindings are applied to the shared rv, and the views are pushed separately for
		// each placed widget id.
		int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);

		for (int widgetId : allWidgetIds) {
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
	public PendingIntent getPendingSelfIntent(Context context, String action) {
		  // Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT. The differing action
		  // is what keeps them distinct, so each button gets its own broadcast.
		  Intent intent = new Intent(context, getClass());
		  intent.setAction(action);
		  return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 }
	public PendingIntent getPendingIntent(Context context, String action, PendingIntent pi) {
		  // Builds the same broadcast as getPendingSelfIntent and returns it.
		  Intent intent = new Intent(context, getClass());
		  intent.setAction(action);
		  return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 }
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// String.valueOf turns a null action into "null", which clickAction maps to "push".
		intentstr = String.valueOf(intent.getAction());
		
		manager = AppWidgetManager.getInstance(ctx);
		thisWidget = new ComponentName(ctx.getPackageName(),
				WidgetProvider.class.getName());
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		// Every broadcast delivered here runs the full update, including button clicks.
		onUpdate(ctx, manager, appWidgetIds);
		
		// The notification copy of the layout is refreshed only while the NotifWidget preference
		// is on.
		if(checkWidgetEnabled(ctx)==true){
			updateNotification(ctx);
		}
		super.onReceive(ctx, intent);
		
	}

	public void pushWidgetUpdate(Context context) {

		// Updates every widget instance through the component name in one call, using whatever
		// state rv currently holds.
		manager.updateAppWidget(thisWidget, rv);

	}
	/**
	 * Creates a new ConnectManager and RemoteViews on each call, discarding earlier edits.
	 * setTheme then pushes the blank themed layout.
	 */
	public void createView(Context context){
		cm = new ConnectManager();
	    cm.createContext(context);
		rv = new RemoteViews(context.getPackageName(), R.layout.widget);
		thisWidget = new ComponentName(context, WidgetProvider.class);
		manager = AppWidgetManager.getInstance(context);
		setTheme(context);
	} 
	
	
	@SuppressWarnings("deprecation")
	public void setTheme(Context ctx){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);	
		// A true theme value gives a light gray background (#dfdfdf), and false gives a dark gray
		// (#ff515252).
		if(sharedPrefs.getBoolean("theme", false)){	
				rv.setInt(R.id.LinearLayout1, "setBackgroundColor", Color.parseColor("#dfdfdf"));
				rv.setInt(R.id.ActionsLayout,"setBackgroundColor", Color.parseColor("#dfdfdf"));}
		else if(!sharedPrefs.getBoolean("theme", false)){
			rv.setInt(R.id.LinearLayout1, "setBackgroundColor", Color.parseColor("#ff515252"));
			rv.setInt(R.id.ActionsLayout,"setBackgroundColor", Color.parseColor("#ff515252"));
		}
		pushWidgetUpdate(ctx);
	}
	
	
	
	/**
	 * Returns a color resource id, not a color value. The two branches are complementary, so the
	 * initial -1 is always replaced.
	 */
	public int getDisableColor (Context context){
		int disblcolor=-1;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(sharedPrefs.getBoolean("theme", false)){
		disblcolor = R.color.gray_transparent;
		}
		else if(!sharedPrefs.getBoolean("theme", false)){
			disblcolor = R.color.gray_row_color;
		}
		return disblcolor;
	}
	
	public void setFirstColor(Context context) {
		// Queries each feature's current state afresh and paints all six toggle icons before
		// making a single push.
		cm = new ConnectManager();
		cm.createContext(context);
		int disblcolor = getDisableColor(context);
		
		if (cm.checkWf()) {
			rv.setImageViewResource(R.id.wifiaction, R.color.color_set_1_primary);
		} else {
			rv.setImageViewResource(R.id.wifiaction, disblcolor);
		}
		if (cm.checkBt()) {
			rv.setImageViewResource(R.id.bluetoothaction, R.color.color_set_1_primary);
		} else {
			rv.setImageViewResource(R.id.bluetoothaction, disblcolor);
		}
		if (cm.checkGps()) {
			rv.setImageViewResource(R.id.gpsaction, R.color.color_set_1_primary);
		} else if(!cm.checkGps()){
			rv.setImageViewResource(R.id.gpsaction,disblcolor);
		}
		// The network-type icon uses the inverse test: it gets the primary color when checkGsm
		// returns false.
		if (!cm.checkGsm()) {
			rv.setImageViewResource(R.id.gsmaction, R.color.color_set_1_primary);
		} else {
			rv.setImageViewResource(R.id.gsmaction, disblcolor);
		}
		if (cm.checkData()) {
			rv.setImageViewResource(R.id.dataaction, R.color.color_set_1_primary);
		} else if(!cm.checkData()){
			rv.setImageViewResource(R.id.dataaction, disblcolor);
		}
		if (cm.checkWfTet()) {
			rv.setImageViewResource(R.id.wifitetaction, R.color.color_set_1_primary);
		} else{
			rv.setImageViewResource(R.id.wifitetaction, disblcolor);
		}
		 pushWidgetUpdate(context);
	}

	/**
	 * A click flashes the tapped icon in the light color and pushes it at once, then flips that
	 * feature to the opposite of its current state. It uses the cm set by createView earlier in
	 * updateAll.
	 */
	public void setClick(String action, Context context) {
		getDisableColor(context);
		click = true;
		if (wifi.equals(action)) {
			rv.setImageViewResource(R.id.wifiaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkWf()) {
				cm.wfOnOff(false);
			} else
				cm.wfOnOff(true);

		} else if (bluetooth.equals(action)) {
			rv.setImageViewResource(R.id.bluetoothaction,
					R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkBt()) {
				cm.btOnOff(false);
			} else if (!cm.checkBt()){
				cm.btOnOff(true);
				}

		} else if (gps.equals(action)) {
			rv.setImageViewResource(R.id.gpsaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkGps()) {
				cm.gpsOnOff(false);
			}else if(!cm.checkGps()){
				cm.gpsOnOff(true);
			}
		} else if (gsm.equals(action)) {
			rv.setImageViewResource(R.id.gsmaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			// Unlike the other toggles, gsmOnOff receives the same value that checkGsm returned.
			if (cm.checkGsm()) {
				cm.gsmOnOff(true);
			} else {
				cm.gsmOnOff(false);
			}

		} else if (data.equals(action)) {
			rv.setImageViewResource(R.id.dataaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkData()) {
				cm.mobConOnOff(false);
			}else if(!cm.checkData()){
				cm.mobConOnOff(true);
			}
		}else if (wifitet.equals(action)) {
			rv.setImageViewResource(R.id.wifitetaction, R.color.color_set_1_light);
			pushWidgetUpdate(context);
			if (cm.checkWfTet()) {
				cm.wifiTetheringOnOff(false);
			}else{
				cm.wifiTetheringOnOff(true);
			}
		}else if(ram.equals(action)){
			clearRam(context);
		}
		 // The radio change may take time to settle, so all icons are repainted after 5000 ms from
		 // the state read at that moment.
		 updateDelayedColors(context);
		
	}
	public void updateDelayedColors(final Context ctx){
		// new Handler() binds to the current thread's looper. The delayed run also resets click.
		handler = new Handler();
		
		handler.postDelayed(new Runnable(){
			
			public void run(){
				setFirstColor(ctx);
			    click=false;
			}
				
		}, 5000);
	}
	/**
	 * Repaints only the icon affected by a system state broadcast. It reuses the existing rv and
	 * cm, so createView must already have run on this instance.
	 */
	public void listenChanges(String action, final Context context) {
		final int color = getDisableColor(context);

		// On a connectivity change, the data icon is set immediately. The network-type icon and
		// the push wait 1500 ms, so the data change becomes visible only then.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			
			if(cm.checkData()){
				rv.setImageViewResource(R.id.dataaction, R.color.color_set_1_primary);
			}else{
				rv.setImageViewResource(R.id.dataaction, color);
			}
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				
				public void run(){
					if (!cm.checkGsm()) {
						rv.setImageViewResource(R.id.gsmaction, R.color.color_set_1_primary);
					} else {
						rv.setImageViewResource(R.id.gsmaction, color);
						
					}
					if(checkWidgetEnabled(context)==true){			
						updateNotification(context);
					}
					pushWidgetUpdate(context);
				}
					
			}, 1500);
				
		}else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
			if (cm.checkGps()) {
				rv.setImageViewResource(R.id.gpsaction,
						R.color.color_set_1_primary);
			}else{
				rv.setImageViewResource(R.id.gpsaction, color);
				}
			pushWidgetUpdate(context);

		}else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			if (cm.checkBt()) {
				rv.setImageViewResource(R.id.bluetoothaction,
						R.color.color_set_1_primary);
			}else{
				rv.setImageViewResource(R.id.bluetoothaction, color);
				}
			pushWidgetUpdate(context);

		}else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			if (cm.checkWf()) {
				rv.setImageViewResource(R.id.wifiaction,
						R.color.color_set_1_primary);
			}else{
				rv.setImageViewResource(R.id.wifiaction,color);
				}
			pushWidgetUpdate(context);
		
		}else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
			if (cm.checkWfTet()) {
				rv.setImageViewResource(R.id.wifitetaction,R.color.color_set_1_primary);
			}else{
				rv.setImageViewResource(R.id.wifitetaction,color);
				}
			pushWidgetUpdate(context);
		
		}else if (("android.intent.action.SERVICE_STATE".equals(action)) || ("gravitybox.intent.action.CHANGE_NETWORK_TYPE".equals(action))){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				
				public void run(){
					if (!cm.checkGsm()) {
						rv.setImageViewResource(R.id.gsmaction, R.color.color_set_1_primary);
					} else {
						rv.setImageViewResource(R.id.gsmaction, color);
						
					}
					if(checkWidgetEnabled(context)==true){			
						updateNotification(context);
					}
					pushWidgetUpdate(context);
				}
					
			}, 1500);
		}
	}
	/**
	 * Binds the button intents into rv and posts an ongoing, non-cancellable notification with id
	 * 0 that uses rv as its content.
	 */
	public void CustomNotification(Context context){
		intent = new Intent(context, getClass());
		// This intent has no action, so tapping the notification body reaches onReceive as "null"
		// and causes a "push" repaint.
		pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.wifibtn,
				getPendingIntent(context, wifi , pIntent));

		rv.setOnClickPendingIntent(R.id.bluetoothbtn,
				getPendingIntent(context, bluetooth, pIntent));

		rv.setOnClickPendingIntent(R.id.gpsbtn,
				getPendingIntent(context, gps, pIntent));
		rv.setOnClickPendingIntent(R.id.gsmbtn,
				getPendingIntent(context, gsm, pIntent));
		rv.setOnClickPendingIntent(R.id.databtn,
				getPendingIntent(context, data, pIntent));
		rv.setOnClickPendingIntent(R.id.wifitetbtn,
				getPendingIntent(context, wifitet, pIntent));
		rv.setOnClickPendingIntent(R.id.clnrambtn,
				getPendingIntent(context, ram, pIntent));
		 
		 NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
		 .setSmallIcon(R.drawable.notif_widget)
		 .setTicker(context.getString(R.string.notifWidget))
		 .setContentIntent(pIntent)
		 .setOngoing(true)
		 .setAutoCancel(false)
		 .setContent(rv);

		 
		 notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		 notificationmanager.notify(0, nb.build());
}
/**
 * Applies the same bindings as CustomNotification but returns an unbuilt framework
 * Notification.Builder, leaving the posting to the caller.
 */
public Notification.Builder getNotification(Context context){
	intent = new Intent(context, getClass());
	pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	rv.setOnClickPendingIntent(R.id.wifibtn,
			getPendingIntent(context, wifi , pIntent));

	rv.setOnClickPendingIntent(R.id.bluetoothbtn,
			getPendingIntent(context, bluetooth, pIntent));

	rv.setOnClickPendingIntent(R.id.gpsbtn,
			getPendingIntent(context, gps, pIntent));
	rv.setOnClickPendingIntent(R.id.gsmbtn,
			getPendingIntent(context, gsm, pIntent));
	rv.setOnClickPendingIntent(R.id.databtn,
			getPendingIntent(context, data, pIntent));
	rv.setOnClickPendingIntent(R.id.wifitetbtn,
			getPendingIntent(context, wifitet, pIntent));
	rv.setOnClickPendingIntent(R.id.clnrambtn,
			getPendingIntent(context, ram, pIntent));
	 
	 return new Notification.Builder(context)
	 .setSmallIcon(R.drawable.notif_widget)
	 .setTicker(context.getString(R.string.notifWidget))
	 .setContentIntent(pIntent)
	 .setOngoing(true)
	 .setAutoCancel(false)
	 .setContent(rv);
}
public void updateNotification(Context context){
	Notification.Builder notification = getNotification(context);
	notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	// Reusing id 0 replaces the notification posted by CustomNotification instead of adding a
	// second one.
	notificationmanager.notify(0, notification.getNotification());
}
public void disableNotification(Context context){
	notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	notificationmanager.cancel(0);
}
public boolean checkWidgetEnabled(Context context){
	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	return sharedPrefs.getBoolean("NotifWidget", false);
}
/**
 * Records free memory, asks cm to kill tasks, and reports the result 3000 ms later. For example,
 * 800 MB free before and 950 MB after shows "150 " followed by the cleaned message. A gain of zero
 * or less shows the already-clean message instead.
 */
public void clearRam(final Context ctx){
	freebefore = getMemory(ctx);
	cm.taskkill();
	Toast.makeText(ctx, ctx.getString(R.string.ramCleaning), Toast.LENGTH_LONG).show();
	handler = new Handler();
	handler.postDelayed(new Runnable(){
		
		public void run(){
			freeafter = getMemory(ctx);
			if(freeafter-freebefore>0)
			{
				Toast.makeText(ctx, (freeafter-freebefore)+" "+ctx.getString(R.string.ramCleaned),Toast.LENGTH_LONG).show();
			}
			else 
			{
				Toast.makeText(ctx, ctx.getString(R.string.ramClean),Toast.LENGTH_LONG).show();
			}   
		}
			
	}, 3000);
	
	
}
public long getMemory(Context context){
	final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	activityManager.getMemoryInfo(mi);
	// availMem is in bytes, and dividing by 1048576 gives whole megabytes, truncated. For example,
	// 1610612736 bytes gives 1536.
	return mi.availMem / 1048576L;
}
}
