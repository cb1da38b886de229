/*
 * Scans installed packages for cache folders one package per background task, then lists the
 * non-empty ones in an expandable list where the user ticks entries and deletes them. getApps
 * resets the counters and starts a chain of UpdateTotal tasks on the serial executor. Each task
 * takes the next package through getApp; when a folder is found, an IncreaseTotal task animates
 * the running megabyte counter and then queues the next scan. packCount, totalSize, incSize and
 * list are shared by these tasks. Once every package is scanned, the collected list goes into one
 * adapter group and the clean button appears; setCleanAll then deletes the ticked folders.
 */
package activity;

import adapter.ExpandableListAdapter;

import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.seventwoone.superpowersaver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import brareBex.FileIO;
import brareBex.GetPreferences;

public class CacheFragment extends ListFragment {
Context context;
/**
 * Static, so they are shared by all instances and reassigned in each onActivityCreated.
 */
public static TextView usage, pckgText, totalText;
public static final int FETCH_PACKAGE_SIZE_COMPLETED = 100;
public static final int ALL_PACKAGE_SIZE_COMPLETED = 200;
/**
 * Running sum in bytes of the cache folders found so far, added to on the UI thread in
 * UpdateTotal.onProgressUpdate.
 */
long totalSize = 0;
/**
 * Start value of the next counter animation, so each IncreaseTotal run continues from the last
 * value shown instead of from 1.
 */
int incSize = 1;
/**
 * Index of the next package for getApp; the scan chain ends when it equals PackList.size().
 */
int packCount = 0;
ExpandableListAdapter adp;
GetPreferences gp;
List<PackageInfo> PackList;
ProgressDialog dialog;
String packName = "";
Thread addApp;
public static Button clean;
Toolbar mToolbar;
Button.OnClickListener onClickClean;
ExpandableListView.OnChildClickListener itemClickListener;
ExpandableListView lv;
ArrayList<HashMap<String, Object>> list;
FileIO fio;
/**
 * True when the last scan step produced no entry, which sends UpdateTotal straight on to the next
 * scan without animating.
 */
boolean hmIsEmpty = false;
AsyncTask updTotal;
Handler handler = new Handler();

private List<String> listDataHeader; 
private HashMap<String, ArrayList<HashMap<String, Object>>> listDataChild;
				
public void CacheFragment() {}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.cache_fragment, null, false);
    }

@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    context = getActivity();
    gp = new GetPreferences();
    fio = new FileIO();
    getListView().setDividerHeight(0);
    
    lv = getActivity().findViewById(android.R.id.list);
    usage = getActivity().findViewById(R.id.usage1);
    pckgText = getActivity().findViewById(R.id.pckgText);
    totalText = getActivity().findViewById(R.id.titleText1);
    clean = getActivity().findViewById(R.id.CleanButton);
    clean.setTextColor(Color.WHITE);

    onClickClean = new Button.OnClickListener() {
	@Override
	public void onClick(View v) {
	    setCleanAll();
	    }
	};
    itemClickListener = new ExpandableListView.OnChildClickListener() {
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	    // A tap toggles the selection the adapter holds; returning true marks the click as
	    // handled.
	    adp.clickUpdate(groupPosition, childPosition);
	    return true;
	    }
	};

    clean.setOnClickListener(onClickClean);
    lv.setOnChildClickListener(itemClickListener);
    getApps();
    }

@Override
public void onListItemClick(ListView l, View v, int position, long id) {

    }

public void setCleanAll() {
    ArrayList<String> updatedPaths = new ArrayList<>();
    boolean check = false;
    int items = 0;
    // _selected holds one boolean row per group and one entry per child, and is null when the
    // adapter has no data.
    if(adp._selected != null) /* Ignore when empty list */  items = adp._selected.length;
    if (adp._selected != null) {
    // Both indices run from the end downward, so if a removal shifts later entries, those entries
    // have already been visited.
    for(int i = items-1 ; i >=0 ; i--) {
	    for(int j = adp._selected[i].length-1 ; j >=0 ; j--) {
		if (adp._selected[i][j]) {
		    check = true;
		    @SuppressWarnings("unchecked")
		    String path = (String) ((HashMap<String, Object>)adp.getChild(i, j)).get("cur");
		        FileIO.DeleteRecursive(new File(path));
			adp.remove(i,j);
		    }
		}
	}
	// The button and total are refreshed only when at least one entry was deleted.
	if (check) {
	    adp.updateCleanButton();
	    adp.updateTotalText();
	    }
	}
}
public void getApps() {
    totalSize = 0;
    packCount = 0;
    
    listDataHeader = new ArrayList<String>();
    listDataChild = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    list = new ArrayList<HashMap<String, Object>>();
    
    // Every cache found goes under this single group header.
    listDataHeader.add(context.getString(R.string.allApps));
    
    PackList = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
    // The serial executor runs one background step at a time, in the order the steps are queued.
    new UpdateTotal().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
}

public HashMap<String, Object> getApp() {
    PackageInfo PackInfo = PackList.get(packCount);
    HashMap<String, Object> hm = new HashMap<String, Object>();
    // The index advances before any check, so each call consumes one package even when that
    // package is skipped.
    packCount++;
    // Skips this app and any package whose cache folder getDirs reports as null or missing; a
    // skipped package returns an empty map.
    if (!PackInfo.packageName.equals(context.getPackageName()) && (fio.getDirs(PackInfo) != null && fio.getDirs(PackInfo).exists())) {
    packName = PackInfo.packageName;
    String cachePath = fio.getDirs(PackInfo).getPath();
    String AppName = PackInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
    Drawable icon = PackInfo.applicationInfo.loadIcon(context.getPackageManager());
    long siz = FileIO.getFolderSize(fio.getDirs(PackInfo));
    String size = fio.getRamSize(FileIO.getFolderSize(fio.getDirs(PackInfo)));
    
    // A formatted size of "0" also leaves the map empty; only filled maps are added to list and
    // counted in the total.
    if (!size.equals("0")) {
	hm.put("txt", AppName);
	hm.put("cur", cachePath);
	hm.put("size", size);
	// The raw byte count is kept as a string beside the formatted size, and UpdateTotal parses it
	// back into totalSize.
	hm.put("realSize", String.valueOf(siz));
	hm.put("appicon", icon);
	hm.put("type", "cache");
	list.add(hm);
	}
    }
    return hm;
}

class IncreaseTotal extends AsyncTask<Void, Integer, Void> {
    @Override
    protected Void doInBackground(Void... params) {
	// Counts from incSize up to one below val, sleeping 3 ms per step, and stores each value in
	// incSize so the next run resumes there. For example, with incSize 1 and val 4 it publishes 1,
	// 2 and 3 and leaves incSize at 3; when val is at most incSize, nothing is published.
	int val = FileIO.byteToMega(totalSize);
	for (int i = incSize; i < val; i++) {
	    SystemClock.sleep(3);
	    publishProgress(i);
	    incSize = i;
	    }
	return null;
    }

    @Override
    protected void onProgressUpdate(Integer...progress) {
	// The 1024L literal makes the product a long, so incSize 3000 gives 3,145,728,000 bytes
	// without int overflow before getDigitGroup formats it.
	totalText.setText(progress[0] + " "+ fio.getDigitGroup(incSize * 1024L * 1024));
	}
    
    @Override
    protected void onPostExecute(Void result){
	// Each animation queues the next package scan, which keeps the chain going.
	new UpdateTotal().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
    }

class UpdateTotal extends AsyncTask<Void, HashMap<String, Object>, Void> {
    @Override
    protected Void doInBackground(Void... params) {
	// Once every package is consumed, an empty map is published, so the step counts as finding
	// nothing.
	publishProgress(packCount < PackList.size() ? getApp() : new HashMap<String, Object>());
	return null;
    }

    @Override
    protected void onProgressUpdate(HashMap<String, Object>... hm) {
	if (!hm[0].isEmpty()) {
	    hmIsEmpty = false;
	    // Every filled map from getApp carries realSize as a digit string, so this parse sees a
	    // number.
	    long size = Long.valueOf((String) hm[0].get("realSize"));		    
	    totalSize = (totalSize + size);
	    // The clean button stays hidden while the scan runs.
	    clean.setVisibility(Button.INVISIBLE);
	    pckgText.setText((String) hm[0].get("txt"));
	    }else hmIsEmpty = true;
    }
    
    @Override
    protected void onPostExecute(Void result){
	// A skipped package chains straight to the next scan. A found one first runs the counter
	// animation, which chains the next scan itself. The chain ends once every package has been
	// scanned. The count is read once, since a chained scan may already advance it on its own thread.
	boolean scanned = packCount == PackList.size();
	if(!scanned & (hmIsEmpty == true)) {
	    new UpdateTotal().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	    }
	if(!scanned & (hmIsEmpty == false)) {
	    new IncreaseTotal().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	    }
	if(scanned) {
	    // Reset so that the counter animation of a later getApps starts again from 1.
	    incSize = 1;
	    listDataChild.put(context.getString(R.string.allApps), list);
	    // adp is assigned only here, so the click handlers that use it depend on the scan having
	    // finished.
	    adp = new ExpandableListAdapter(context, listDataHeader, listDataChild);
	    lv.setAdapter(adp);
	    clean.setVisibility(Button.VISIBLE);
	    adp.updateTotalText();
	    pckgText.setText("");
	    adp.updateCleanButton();
	    fio.startEffect(context);
	    }
    }
}

@Override
public void onResume() {
    mToolbar = getActivity().findViewById(R.id.toolbar);
    // Retitles the shared toolbar on each resume, since the other screens set their own titles on
    // it.
    mToolbar.setTitle(context.getString(R.string.clnCache));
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
