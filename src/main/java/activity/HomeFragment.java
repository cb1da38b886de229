/*
 * Shows the home screen of a power-saving app: a power button that cycles through saving modes,
 * and a list of installed user apps that are currently in the stopped state. onCreateView finds
 * the views, paints the button from the saved mode, fills the list and wires four click handlers,
 * each of which forwards to a public method. The power button steps the mode stored through
 * GetPreferences and starts or stops UpdateService to match, playing a sound clip on entering or
 * leaving saving. Two floating buttons swap this fragment for ListFragment or CacheFragment on the
 * back stack, and onResume rebuilds the stopped-app list each time the screen returns.
 */
package activity;

import adapter.ListViewItem;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seventwoone.superpowersaver.R;

import java.util.HashMap;
import java.util.List;

import brareBex.GetPreferences;

import receivers.AlarmReceiver;

import services.UpdateService;

public class HomeFragment extends PreferenceFragment {
    Button power;
    TextView topText;
    ListView list;
    GetPreferences gp;
    /**
     * Open ListFragment and CacheFragment respectively.
     */
    FloatingActionButton fltbutton, cachebutton;
    /**
     * Application context taken in onCreateView, used for preferences, the package manager,
     * starting activities and services, and the sound clips.
     */
    Context context;
    /**
     * Clips played by startServ and stopServ; created in onCreateView and released in
     * onDestroyView, so they are usable only while the view exists.
     */
    MediaPlayer on, off;
    AlarmReceiver tm;

    public HomeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_layout, container, false);
        gp = new GetPreferences();
        tm = new AlarmReceiver();
        context = getActivity().getApplicationContext();
        power = rootView.findViewById(R.id.power);
        topText = rootView.findViewById(R.id.choose);
        list = rootView.findViewById(R.id.list);
        fltbutton = rootView.findViewById(R.id.fab);
        cachebutton = rootView.findViewById(R.id.memory);
        // Runs only after every view and helper above is assigned, since both methods read gp,
        // context and these views.
        setButtonColor();
        getStoppedApps();

        on = MediaPlayer.create(context, R.raw.buttonon);
        off = MediaPlayer.create(context, R.raw.buttonoff);


        // The listener fields are declared below this method; each handler only forwards to the
        // public method for the same action.
        onClickFab = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabClick(v);
            }
        };

        onClickCache = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cacheClick(v);
            }
        };

        onClickPower = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                powerClick(v);
            }
        };

        onClickList = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                stopListClick(parent, v, position, id);

            }
        };


        power.setOnClickListener(onClickPower);
        fltbutton.setOnClickListener(onClickFab);
        cachebutton.setOnClickListener(onClickCache);
        list.setOnItemClickListener(onClickList);
        getRootAccess();

        return rootView;
    }

    AdapterView.OnItemClickListener onClickList;

    View.OnClickListener onClickPower;

    View.OnClickListener onClickFab;

    View.OnClickListener onClickCache;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void stopListClick(AdapterView<?> parent, View v, int position, long id) {
        // The package name is read back from the row's cur view rather than looked up in the
        // adapter by position; nothing is launched when the package has no launch intent.
        String pckg = ((TextView) v.findViewById(R.id.cur)).getText().toString();
        if (context.getPackageManager().getLaunchIntentForPackage(pckg) != null) {
            Intent i = context.getPackageManager().getLaunchIntentForPackage(pckg);
            context.startActivity(i);
        }
        // The list is rebuilt afterwards, since a launched app normally leaves the stopped state
        // and should drop out.
        getStoppedApps();
    }

    public void fabClick(View v) {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        ListFragment fragment = new ListFragment();
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever fills container_body with a new ListFragment and records it under
        // "list" on the back stack, so Back brings this fragment back and its onCreateView runs
        // again.
        fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left).replace(R.id.container_body, fragment).addToBackStack("list").commit();
    }

    public void cacheClick(View v) {
        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        CacheFragment cache = new CacheFragment();
        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Same as fabClick, but opens CacheFragment under the back-stack name "cache".
        fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left).replace(R.id.container_body, cache).addToBackStack("cache").commit();
    }


    /**
     * Cycles the mode 0 to 1 to 3 to 2 and back to 0; for example a stored 3 shows the hard image,
     * stores 2 and keeps the service running, while a stored 2 resets the button and stops the
     * service.
     */
    public void powerClick(View v) {
        tm.createContext(context);

        // While the timer reports active, the click only shows a toast and the mode is left
        // unchanged.
        if (tm.isTimerActive()) {
            Toast.makeText(context, getString(R.string.TimerRunning), Toast.LENGTH_LONG).show();
        } else {
            gp.createPref(context);
            // A stored value outside 0 to 3 matches no branch, so the click then changes nothing.
            if (gp.getMod() == 0) {
                power.setBackgroundResource(R.drawable.batterysoft);
                topText.setText(getString(R.string.softmod));
                gp.setMod(1);
                startServ();
            } else if (gp.getMod() == 1) {
                power.setBackgroundResource(R.drawable.batterycustom);
                topText.setText(getString(R.string.custompower));
                gp.setMod(3);
                startServ();
            } else if (gp.getMod() == 3) {
                power.setBackgroundResource(R.drawable.batteryhard);
                topText.setText(getString(R.string.hardpower));
                gp.setMod(2);
                startServ();
            } else if (gp.getMod() == 2) {
                power.setBackgroundResource(R.drawable.notrunning);
                topText.setText(getString(R.string.chooseMode));
                gp.setMod(0);
                stopServ();
            }
        }
    }

    /**
     * Starts from the not-running look and switches to a mode image only when UpdateService is
     * reported running, so a saved mode with the service stopped still shows as not running; a
     * mode of 0 or any other value keeps the default.
     */
    public void setButtonColor() {
        power.setBackgroundResource(R.drawable.notrunning);
        topText.setText(getString(R.string.chooseMode));
        gp.createPref(context);
        if (gp.isMyServiceRunning("services.UpdateService")) {
            if (gp.getMod() == 1) {
                power.setBackgroundResource(R.drawable.batterysoft);
                topText.setText(getString(R.string.softmod));
            } else if (gp.getMod() == 2) {
                power.setBackgroundResource(R.drawable.batteryhard);
                topText.setText(getString(R.string.hardpower));
            } else if (gp.getMod() == 3) {
                power.setBackgroundResource(R.drawable.batterycustom);
                topText.setText(getString(R.string.custompower));
            }
        }
    }

    /**
     * Builds a fresh adapter on every call instead of updating the old one, so the list matches
     * the package state at that moment; each entry is a map with txt, cur, appicon and a constant
     * home marker.
     */
    public void getStoppedApps() {
        String PackageName, AppName;
        Drawable icon;
        ListViewItem adp;
        adp = new ListViewItem(getActivity().getBaseContext());
        List<PackageInfo> PackList = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < PackList.size(); i++) {
            PackageInfo PackInfo = PackList.get(i);
            // launchable non-system apps that are in the stopped state
            if ((PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                if ((PackInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    if (context.getPackageManager().getLaunchIntentForPackage(PackInfo.applicationInfo.packageName) != null) {
                        // This app itself is never listed.
                        if (!PackInfo.packageName.equals(context.getPackageName())) {
                            PackageName = PackInfo.applicationInfo.packageName;
                            AppName = PackInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                            icon = PackInfo.applicationInfo.loadIcon(context.getPackageManager());
                            HashMap<String, Object> hm = new HashMap<String, Object>();
                            hm.put("txt", AppName);
                            hm.put("cur", PackageName);
                            hm.put("appicon", icon);
                            hm.put("home", "home");
                            adp.addItem(hm);
                        }
                    }
                }
            }

        }
        list.setAdapter(adp);
        list.setDividerHeight(0);

    }

    /**
     * Hands a one-element command array to doExec each time the view is created.
     */
    public void getRootAccess() {
        String cmd[] = {""};
        gp.doExec(cmd);
    }

    public void startServ() {
        Intent intent = new Intent(context, UpdateService.class);
        context.startService(intent);
        gp.createPref(context);
        // The mode is read again after setMod, so the on clip sounds only when that read gives 1,
        // which is the step out of mode 0; the steps into 3 and 2 start the service silently.
        if (gp.getMod() == 1) {
            on.start();
        }
    }

    public void stopServ() {
        Intent intent = new Intent(context, UpdateService.class);
        context.stopService(intent);
        gp.createPref(context);
        // Likewise the off clip plays only when the stored mode reads 0.
        if (gp.getMod() == 0) {
            off.start();
        }
    }

    @Override
    public void onResume() {
        // Restores the shared toolbar title, which ListFragment replaces with its own, and
        // refreshes the list, since apps may have started or stopped while another screen was
        // shown.
        Toolbar mToolbar = getActivity().findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.app_name));
        getStoppedApps();
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // onCreateView makes new clips each time the screen is shown again, so these are freed.
        on.release();
        off.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
