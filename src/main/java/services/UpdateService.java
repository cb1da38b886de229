/*
 * Runs as a sticky started service with a receiver, registered in onCreate, that calls
 * ConnectManager.disableEnableAll with false when the screen turns off and with true when it turns
 * on. Depending on the "NotifIco" preference it also shows an ongoing foreground notification
 * describing the current mode. createPref must run first, because it sets the static ctx and the
 * helper objects that onStartCommand, the receiver and the notification methods use.
 * NotificationUpdate rewrites notification 1923 with either the start/finish times or the mode
 * text, and onDestroy unregisters the receiver and cancels that notification.
 */
package services;

import activity.MainActivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.seventwoone.superpowersaver.R;

import synoRix.ConnectManager;

import brareBex.GetPreferences;

public class UpdateService extends Service {

    String info;
    GetPreferences gp;
    Intent notificationIntent;
    PendingIntent contentIntent;
    Notification.Builder nbuilder;
    NotificationManager nmanager;
    /**
     * Static, so other code can reach the running service; createPref always sets it to this
     * service, not to the context passed in.
     */
    public static Context ctx;
    ConnectManager cm;

    @Override
    public void onCreate() {
        super.onCreate();
        createPref(getApplicationContext());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered through ctx, which createPref has just set to this service.
        // ACTION_USER_PRESENT is in the filter, but onReceive acts only on screen off and screen
        // on.
        UpdateService.ctx.registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        gp.createPref(ctx);
        // True shows the foreground notification; false leaves the service running without one.
        if (gp.getCustomValues("NotifIco")) {
            setNotification();
        } else if (!gp.getCustomValues("NotifIco")) {
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                cm.createContext(context);
                cm.disableEnableAll(false, 0);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                cm.createContext(context);
                cm.disableEnableAll(true, 0);
            }
        }
    };

    public void createPref(Context context){
        // The context argument is not used; ctx always becomes this service.
        ctx = this;
        gp = new GetPreferences();
        cm = new ConnectManager();
        cm.createContext(ctx);
    }


    public void setNotification(){
        gp.createPref(ctx);

        // Modes 1, 2 and 3 select the soft, hard and custom texts. Any other value leaves info
        // unchanged, which is null on the first call.
        int mod = gp.getMod();
        if (mod == 1){
            info = ctx.getString(R.string.softmod);
        } else if (mod == 2){
            info = ctx.getString(R.string.hardpower);
        } else if (mod == 3){
            info = ctx.getString(R.string.custompower);
        }

        notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Kept in a field because NotificationUpdate reuses it; if NotificationUpdate runs before
        // setNotification, it builds the notification with a null content intent.
        contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        nmanager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        nbuilder = new Notification.Builder(ctx)
                .setContentTitle(getString(R.string.NotifTitle))
                .setContentText(info)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // Ties notification id 1923 to this service; NotificationUpdate and onDestroy use the same
        // id to replace or cancel it.
        startForeground(1923, nbuilder.getNotification());
    }

    public void NotificationUpdate(String timeUpdate){
        gp.createPref(ctx);

        // "time" shows, for example, "22:00-07:00" built from the starttime and finishtime
        // preferences; any other argument falls back to the mode text.
        if (timeUpdate.equals("time")) {
            info = gp.getDefaultStringValues("starttime") + "-" + gp.getDefaultStringValues("finishtime");
        } else {
            int mod = gp.getMod();
            if (mod == 1) {
                info = ctx.getString(R.string.softmod);
            } else if (mod == 2) {
                info = ctx.getString(R.string.hardpower);
            } else if (mod == 3) {
                info = ctx.getString(R.string.custompower);
            }
        }


        nmanager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        nbuilder = new Notification.Builder(ctx)
                .setContentTitle(ctx.getString(R.string.NotifTitle))
                .setContentText(info)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        nmanager.notify(1923, nbuilder.getNotification());
    }

    @Override
    public void onDestroy() {
        // The receiver was registered through ctx, which is this service, so unregistering on this
        // matches that registration.
        unregisterReceiver(receiver);
        gp.createPref(ctx);
        // nmanager is set only after NotificationUpdate has run, so the check skips the cancel
        // when that method was never called.
        if (nmanager != null) {
            nmanager.cancel(1923);
        }
        super.onDestroy();
    }
}
