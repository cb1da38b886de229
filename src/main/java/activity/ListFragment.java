/*
 * Scans running services and installed apps, one app per background task, into a two-group
 * expandable list, and force-stops the selected apps through root commands. setApps resets the
 * cursors and snapshots installed packages and running services, then starts a chain of serially
 * executed tasks: getApps handles the service at runCount, getInstalledApps the package at
 * instCount, and each task starts the next from onPostExecute. A scan that yields an app first
 * runs IncreaseTotal, which animates the total in titleText and then resumes whichever phase
 * isInstApps names. The running phase adds its group first, and the installed phase builds the
 * adapter once every package has been seen.
 */
package activity;

import adapter.ExpandableListAdapter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seventwoone.superpowersaver.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brareBex.FileIO;
import brareBex.GetPreferences;

public class ListFragment extends android.app.ListFragment {
    PackageManager pm;
    Toolbar mToolbar;
    /**
     * Static, so every instance sees the views assigned by the most recent onActivityCreated.
     */
    public static TextView usage, titleText, pckgText;
    public static Button cleanAll;
    ActivityManager am;
    String PackageName, packName;
    ExpandableListAdapter adp;
    ExpandableListView lv;
    GetPreferences gp;
    /**
     * Running sum of the realSize values of running entries, added in getApps.onProgressUpdate and
     * converted with byteToMega as the counter's target; installed entries never add to it.
     */
    long totalsize;
    FileIO fio;


    public static final int FETCH_PACKAGE_SIZE_COMPLETED = 100;
    public static final int ALL_PACKAGE_SIZE_COMPLETED = 200;
    /**
     * Cursors into serviceInfo and PackList; each scan call advances its cursor by one whether or
     * not the entry is listed, and a phase ends when the cursor equals the list size.
     */
    int instCount = 0;
    int runCount = 0;
    /**
     * Set in onProgressUpdate and read in the following onPostExecute to choose between chaining
     * straight on and running the counter animation.
     */
    boolean hmIsEmpty = false;
    /**
     * Turns true on the first getInstApp call and tells IncreaseTotal which phase to resume.
     */
    boolean isInstApps = false;
    /**
     * Last counter value shown by IncreaseTotal, so each animation continues from there instead of
     * from 1; reset to 1 when the installed phase ends.
     */
    int incSize = 1;
    Context context;
    ArrayList<HashMap<String, Object>> instlist, runlist;
    List<ActivityManager.RunningServiceInfo> serviceInfo;
    List<PackageInfo> PackList;
    private List<String> listDataHeader;
    private HashMap<String, ArrayList<HashMap<String, Object>>> listDataChild;


    View.OnClickListener cleanAllClick;
    ExpandableListView.OnChildClickListener itemClickListener;
    /**
     * Package names already listed as running; the running scan skips repeats, such as two
     * services of one app, and the installed scan skips apps already listed as running.
     */
    ArrayList<String> packages;

    public void ListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_fragment, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        gp = new GetPreferences();
        fio = new FileIO();
        titleText = getActivity().findViewById(R.id.titleText);
        pckgText = getActivity().findViewById(R.id.pckgText1);
        usage = getActivity().findViewById(R.id.usage);
        cleanAll = getActivity().findViewById(R.id.cleanAll);
        lv = getActivity().findViewById(android.R.id.list);
        this.getListView().setDividerHeight(0);

        cleanAllClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the selected apps first, then has the adapter refresh its total and button
                // from what is left.
                setCleanAll();
                adp.updateTotalText();
                adp.updateCleanButton();
            }
        };

        itemClickListener = new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                adp.clickUpdate(groupPosition, childPosition);
                // Returning true tells ExpandableListView the click is handled, so its default
                // child handling does not run.
                return true;

            }
        };


        cleanAll.setOnClickListener(cleanAllClick);
        lv.setOnChildClickListener(itemClickListener);
        // Starts the scan only after the views, listeners and helpers above exist, since the tasks
        // read them.
        setApps();
    }

    /**
     * Collects one am force-stop command per selected child, removes that child from the adapter,
     * and sends all commands in a single doExec call; _selected is indexed by group, then child.
     */
    public void setCleanAll() {
        List<String> cmd = new ArrayList();
        String pckg, command;

        int items = 0;
        if (adp._selected != null) {
            items = adp._selected.length;

        }

        // The root check runs before the loop; when the selection is null but root is available,
        // neither branch runs and no toast shows.
        boolean checkRootAccess = fio.checkRootAccess();
        if (adp._selected != null & checkRootAccess) {
            // Walks from the last group and child down to zero, so any shift caused by a removal
            // falls on positions already visited.
            for (int i = items - 1; i >= 0; --i) {
                for (int j = adp._selected[i].length - 1; j >= 0; --j) {
                    if (adp._selected[i][j]) {
                        pckg = (String) ((HashMap<String, Object>) adp.getChild(i, j)).get("cur");
                        command = "am force-stop " + pckg;
                        cmd.add(command);
                        gp.createPref(context);
                        adp.remove(i, j);
                    }
                }
            }

            // No command is sent when nothing was selected.
            if (cmd.size() >= 1) {
                gp.doExec(cmd.toArray(new String[cmd.size()]));
            }
        } else if (!fio.checkRootAccess()) {
            Toast.makeText(context, getString(R.string.noRoot), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Must run before any scan task, as it zeroes the cursors and creates the lists they fill;
     * both snapshots are taken once here, and Integer.MAX_VALUE asks for every service the system
     * reports.
     */
    public void setApps() {
        instCount = 0;
        runCount = 0;
        isInstApps = false;
        packages = new ArrayList<String>();
        PackList = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        serviceInfo = am.getRunningServices(Integer.MAX_VALUE);


        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, ArrayList<HashMap<String, Object>>>();
        instlist = new ArrayList<HashMap<String, Object>>();
        runlist = new ArrayList<HashMap<String, Object>>();


        // SERIAL_EXECUTOR runs these tasks one at a time, so only one background step at a time
        // touches the shared cursors and lists.
        new ListFragment.getApps().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs on the background thread; returns an empty map when the package is skipped, which the
     * task reads as a cue to chain on without animating.
     */
    public HashMap<String, Object> getInstApp() {
        isInstApps = true;
        PackageInfo PackInfo = PackList.get(instCount);
        HashMap<String, Object> hm = new HashMap<String, Object>();
        // The cursor moves before any filtering, so a skipped package still counts toward the end
        // of the phase.
        instCount++;
        packName = PackInfo.packageName;
        boolean notSystem = (PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        // Masking with FLAG_STOPPED gives either 0 or the positive flag, so less than 1 means not
        // stopped; each boolean folds in the one before, so enabledAndLaunchable holds only for
        // enabled, launchable, non-stopped, non-system packages.
        boolean notStopped = (PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) < 1 & notSystem;
        boolean launchable = context.getPackageManager().getLaunchIntentForPackage(PackInfo.applicationInfo.packageName) != null & notStopped;
        boolean enabledAndLaunchable = PackInfo.applicationInfo.enabled & launchable;


        if (!packages.contains(PackInfo.applicationInfo.packageName) & enabledAndLaunchable & !PackInfo.packageName.equals(context.getPackageName())) {
            // "cur" holds the package name, as for running entries, so setCleanAll can stop it.
            String PackageName = PackInfo.packageName;
            String AppName = PackInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            Drawable icon = PackInfo.applicationInfo.loadIcon(context.getPackageManager());

            // Apps whose folder size, as formatted by getRamSize, reads "0" are left out, and the
            // returned map then stays empty.
            if (!ListFragment.this.fio.getRamSize(FileIO.getFolderSize(ListFragment.this.fio.getDirs(PackInfo))).equals("0")) {

                hm.put("txt", AppName);
                hm.put("cur", PackageName);
                hm.put("appicon", icon);
                hm.put("type", "ins");

                instlist.add(hm);
            }
        }
        return hm;
    }

    /**
     * Runs on the background thread and lists the package behind the service at runCount once; the
     * map stays empty for system packages, for this app and for repeats.
     */
    public HashMap<String, Object> getRunApps() {
        String firstPackage;
        ApplicationInfo ai = null;
        HashMap<String, Object> hm = new HashMap<String, Object>();
        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        pm = context.getPackageManager();
        int uid;
        uid = serviceInfo.get(runCount).uid;
        // Several packages can share one uid; only the first one returned is used, so the service
        // is shown under that package.
        firstPackage = pm.getPackagesForUid(uid)[0];

        try {
            ai = pm.getApplicationInfo(firstPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        boolean notSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        boolean notSelfNotSystem = !ai.packageName.equals(context.getPackageName()) & notSystem;
        boolean notAdded = !packages.contains(ai.packageName) & notSelfNotSystem;


        if (notAdded) {
            packages.add(ai.packageName);
            PackageName = ai.packageName;
            String mem = this.fio.getRam(am.getProcessMemoryInfo(new int[]{this.serviceInfo.get(runCount).pid}));
            long siz = this.fio.getRamLong(am.getProcessMemoryInfo(new int[]{this.serviceInfo.get(runCount).pid}));
            String AppName = ai.loadLabel(context.getPackageManager()).toString();
            Drawable icon = ai.loadIcon(context.getPackageManager());
            // A formatted size of "0" is shown as Restarting... instead.
            if (mem.equals("0")) {
                mem = "Restarting...";
            }
            hm.put("txt", AppName);
            hm.put("cur", PackageName);
            hm.put("appicon", icon);
            hm.put("size", mem);

            // Stored as a string and parsed back to a long in getApps.onProgressUpdate to grow
            // totalsize.
            hm.put("realSize", String.valueOf(siz));
            hm.put("type", "run");

            runlist.add(hm);
        }


        // Advances after the checks, so every call moves to the next service even when nothing is
        // listed.
        runCount++;
        return hm;

    }


    @Override
    public void onResume() {
        mToolbar = getActivity().findViewById(R.id.toolbar);
        // Sets this screen's own title; HomeFragment restores its title in its onResume.
        mToolbar.setTitle(getString(R.string.sleep));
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

    /**
     * Animates titleText from incSize up to one below byteToMega(totalsize), pausing 3 ms per step
     * and saving each step in incSize; with incSize 1 and a target of 5 it shows 1, 2, 3, 4 and
     * leaves incSize at 4, so the next run starts at 4. If the target is not above incSize, the
     * loop does nothing and only the next scan task starts.
     */
    class IncreaseTotal extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int val = FileIO.byteToMega(totalsize);
            for (int i = incSize; i < val; i++) {
                SystemClock.sleep(3);
                publishProgress(i);
                incSize = i;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // incSize counts megabytes and is turned back into a byte count for getDigitGroup; the
            // 1024L keeps the product in long, since in int 2048 * 1024 * 1024 already passes
            // Integer.MAX_VALUE.
            titleText.setText(progress[0] + " " + ListFragment.this.fio.getDigitGroup(incSize * 1024L * 1024));
        }

        @Override
        protected void onPostExecute(Void result) {
            // isInstApps tells which phase produced the entry, so the chain resumes there.
            if (!isInstApps) {
                new ListFragment.getApps().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                new ListFragment.getInstalledApps().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }


        }
    }


    /**
     * Handles one package per task; past the end it publishes an empty map so onPostExecute can
     * finish the phase.
     */
    class getInstalledApps extends AsyncTask<Void, HashMap<String, Object>, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            publishProgress(instCount < PackList.size() ? getInstApp() : new HashMap<String, Object>());
            return null;
        }

        @Override
        protected void onProgressUpdate(HashMap<String, Object>... hm) {
            // Unlike running entries, installed ones add nothing to totalsize; the clean button
            // stays hidden while the scan goes on.
            if (!hm[0].isEmpty()) {
                hmIsEmpty = false;
                cleanAll.setVisibility(View.INVISIBLE);
                pckgText.setText((String) hm[0].get("txt"));
            } else {
                hmIsEmpty = true;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty result chains straight to the next entry, while a listed app first runs the
            // counter animation. The phase ends once every entry has been scanned. The count is read
            // once, since a chained task may already advance it on its own thread. Once the screen
            // has been left the scan stops, as getString needs an attached fragment.
            if (!isAdded()) {
                return;
            }
            boolean scanned = instCount == PackList.size();
            if (!scanned & hmIsEmpty) {
                new ListFragment.getInstalledApps().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
            if (!scanned & !hmIsEmpty) {
                new ListFragment.IncreaseTotal().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            if (scanned) {
                incSize = 1;
                listDataHeader.add(getString(R.string.otherApps));
                listDataChild.put(getString(R.string.otherApps), instlist);
                adp = new ExpandableListAdapter(context, listDataHeader, listDataChild);
                lv.setAdapter(adp);
                cleanAll.setVisibility(View.VISIBLE);
                // The final total replaces the counter text, and the package label is cleared.
                titleText.setText(fio.getRamSize(totalsize));
                pckgText.setText("");
                fio.startEffect(context);


            }
        }
    }

    /**
     * Handles one running service per task; past the end, including when serviceInfo is empty from
     * the start, it publishes an empty map so the phase ends at once.
     */
    class getApps extends AsyncTask<Void, HashMap<String, Object>, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            publishProgress(runCount < serviceInfo.size() ? getRunApps() : new HashMap<String, Object>());
            return null;
        }

        @Override
        protected void onProgressUpdate(HashMap<String, Object>... hm) {
            if (!hm[0].isEmpty()) {
                hmIsEmpty = false;
                // The parsed size joins totalsize before IncreaseTotal animates toward the new
                // total.
                long size = Long.valueOf((String) hm[0].get("realSize")).longValue();
                totalsize = totalsize + size;
                cleanAll.setVisibility(View.INVISIBLE);
                pckgText.setText((String) hm[0].get("txt"));
            } else {
                hmIsEmpty = true;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Once the screen has been left the scan stops, as getString needs an attached fragment.
            if (!isAdded()) {
                return;
            }
            boolean scanned = runCount == serviceInfo.size();
            if (!scanned & hmIsEmpty) {
                new ListFragment.getApps().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            if (!scanned & !hmIsEmpty) {
                new ListFragment.IncreaseTotal().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            // The running group is added before any installed one, so it becomes the first header;
            // the installed phase then begins with instCount still at 0 from setApps.
            if (scanned) {
                listDataHeader.add(getString(R.string.runApps));
                listDataChild.put(getString(R.string.runApps), runlist);
                new ListFragment.getInstalledApps().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

}
