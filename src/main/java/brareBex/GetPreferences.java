/*
 * Wraps a multi-process SharedPreferences file named preferences, system settings lookups and root
 * shell commands. createPref must be called first, because it stores the context and the single
 * editor that the getters, setters and system lookups use. Setters commit synchronously through
 * that editor. String reads return "error" for an absent key, a value that AlarmReceiver and
 * BootReceiver test for. Root commands go to an su shell, either on the calling thread or on an
 * AsyncTask through doExec.
 */
package brareBex;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetPreferences {

    Context context;
    Context otherAppsContext;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    ActivityManager manager;
    /**
     * val, stringValue and value hold the last result read, and each read method overwrites them.
     */
    int val = -1;
    String stringValue;
    boolean value;

    public int getSecureValue(String key) {

        val = -1;

        // From API 17 on the key is read from Settings.Global, and older releases read
        // Settings.Secure; a missing key gives -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val = Settings.Secure.getInt(context.getContentResolver(), key, -1);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val = Settings.Global.getInt(context.getContentResolver(), key, -1);
        }


        return val;
    }

    public String getSecureString(String key) {

        stringValue = "";

        // Uses the same split as getSecureValue. An absent key gives null, not the empty start
        // value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            stringValue = Settings.Secure.getString(context.getContentResolver(), key);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            stringValue = Settings.Global.getString(context.getContentResolver(), key);
        }


        return stringValue;
    }

    public void createContext() {

        otherAppsContext = null;
        try {
            // Leaves otherAppsContext null when that package is not installed.
            otherAppsContext = context.getApplicationContext().createPackageContext("com.seventwoone.superpowersaver", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    public void createPref(Context ctx) {
            context = ctx;
            // MODE_MULTI_PROCESS makes getSharedPreferences reload values written by other
            // processes. The editor is created once here and reused by every setter.
            sharedPref = context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
            editor = sharedPref.edit();
    }

    public int getMod() {
        // Reads 0 when mod was never stored.
        return sharedPref.getInt("mod", 0);
    }

    public void setMod(int mod) {
        editor.putInt("mod", mod);
        editor.commit();
    }

    public boolean getCustomValues(String key) {
        value = sharedPref.getBoolean(key, false);
        return value;
    }

    public void setCustomValues(String key, boolean enabled) {
        editor.putBoolean(key, enabled);
        editor.commit();
    }

    public void deleteCustomValues(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void setDefaultBoolValues(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getDefaultBoolValues(String key) {
        return sharedPref.getBoolean(key, false);
    }

    public String getDefaultStringValues(String key) {
        // An absent key reads as "error".
        return sharedPref.getString(key, "error").toString();
    }

    public void setDefaultStringValues(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void doExec(String[] command) {

        // Runs the commands off the main thread; no result or error reaches the caller.
        new MyTask().execute(command);

    }

    public static void doExecAndWait(String[] command) {
        Process process;
        try {
            // All commands go through one su session, each on its own line. The final exit closes
            // the shell so that waitFor returns. IO and interrupt failures are dropped.
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(
                    process.getOutputStream());
            for (int i = 0; i < command.length; i++) {
                os.writeBytes(command[i] + "\n");
                os.flush();
            }
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException | InterruptedException e) {

        }
    }

    /**
     * Reads until the end of the output. The read of -1 there throws inside the try and ends
     * reading.
     */
    public static String getTopApp(String cmd) {
        String line = "fuck";
        int BUFF_LEN = 1024*4;

        try {
            // Runs cmd in a root shell and appends all of its stdout to line's starting text.
            // Exceptions, including the one thrown at the end of output, are dropped.
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "system/bin/sh"});
            DataOutputStream stdin = new DataOutputStream(p.getOutputStream());
            stdin.writeBytes(cmd + "\n");
            stdin.writeBytes("exit\n");

            InputStream stdout = p.getInputStream();
            byte[] buffer = new byte[BUFF_LEN];
            int read;

            do
            {
                read = stdout.read(buffer);
                line = line + new String(buffer, 0, read);
            }
            while(read >= 0);
        }
        catch (Exception e)
        {

        }

        if (!line.isEmpty()) {
        line = clearPackageName(line);}
        return line;
    }

    /**
     * Returns the text between the last colon and the last slash when the marker is present,
     * otherwise an empty string. For a line ending in x:com.example.app/.Main, the result is
     * com.example.app.
     */
    public static String clearPackageName(String text) {
        String result = "";
        if (text.contains("F/A/T")) {
            result = text.substring(text.lastIndexOf(":") + 1, text.lastIndexOf("/"));

        }

        return result;
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by horizontal dpi over 160, so with an xdpi of 480, 10 dp becomes 30 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Inverse of dpToPx: with an xdpi of 480, 30 px becomes 10 dp.
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Runs doExecAndWait in the background. Its "t" result is passed to onPostExecute, which only
     * calls the superclass.
     */
    private class MyTask extends AsyncTask<String,Integer,String> {
        @Override
        protected String doInBackground(String... params) {

            doExecAndWait(params);

            return "t";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    public boolean isMyServiceRunning(String serv) {

        boolean check = false;
        manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the full class name with each running service the system reports, and stops at
        // the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serv.equals(service.service.getClassName())) {
                check = true;
                break;
            }
        }

        return check;

    }

    public String getForegroundApp() {
        String currentApp = "NULL";
        // From API 21, usage events of the last hour (3,600,000 ms) are scanned, and the last
        // MOVE_TO_FOREGROUND package wins. With no such event the result stays "NULL". Older
        // releases take the name of the first running process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            UsageEvents usageEvents = mUsageStatsManager.queryEvents(time - 1000 * 3600, time);
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() ==  UsageEvents.Event.MOVE_TO_FOREGROUND)
                {
                    currentApp = event.getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            currentApp = am.getRunningAppProcesses().get(0).processName;
        }

        return currentApp;
    }

}
