/*
 * Checks the sleep list reached from Home's fab. Setup gives Music one running service whose
 * process uses 2048 KB and gives Notes a 3000-byte external cache. The scan therefore lists Music
 * in the first group and Notes in the second. The tests tick rows and press cleanAll to force-stop
 * apps through su. They also leave mid-scan and check that Home's player ends, remove the running
 * services, and deny root.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seventwoone.superpowersaver.R;

import host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListFragmentTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.mediaPlays();
        Phone.clearSuLog();
        Phone.installApp(app, "org.example.music", "Music", 0, true);
        Phone.installApp(app, "org.example.notes", "Notes", 0, true);
        // Uid 10001 maps to Music, which ties the running service below to that package.
        shadowOf(app.getPackageManager()).setPackagesForUid(10001, "org.example.music");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.uid = 10001;
        running.pid = 4321;
        // The process's PSS is looked up by pid 4321: 2048 KB, which the title shows as 2 MB.
        host.PhoneActivityManager.PSS_KB.put(4321, 2048);
        running.service = new android.content.ComponentName("org.example.music", "org.example.music.Player");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Arrays.asList(running));
        // A cache folder puts Notes in the second group even though it runs no service.
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/org.example.notes/cache");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "tiles"))) {
            out.write(new byte[3000]);
        }
    }

    /**
     * Opens the sleep list from Home's fab, waits until the background scan has made cleanAll
     * visible, and returns the list.
     */
    ExpandableListView openSleepList(MainActivity activity) {
        ImageView fab = (ImageView) activity.findViewById(R.id.fab);
        assertEquals(R.drawable.fab_sleep, shadowOf(fab.getDrawable()).getCreatedFromResId());
        fab.performClick();
        activity.getFragmentManager().executePendingTransactions();
        final View cleanAll = activity.findViewById(R.id.cleanAll);
        Phone.until(() -> cleanAll.getVisibility() == View.VISIBLE);
        return (ExpandableListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Expands the group before clicking, because a child of a collapsed group has no flat list
     * position to click.
     */
    static void tick(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    /**
     * Reads the label that a row's HashMap holds under "txt".
     */
    static String name(ExpandableListAdapter adapter, int group, int child) {
        return (String) ((HashMap<?, ?>) adapter.getChild(group, child)).get("txt");
    }

    @Test
    public void sleepListForceStopsTickedAppsThroughSu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = openSleepList(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Music", name(adapter, 0, 0));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals("Notes", name(adapter, 1, 0));
        // The single running process's 2048 KB is shown as 2 MB.
        assertEquals("2 MB", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        tick(list, 0, 0);
        tick(list, 1, 0);
        activity.findViewById(R.id.cleanAll).performClick();
        // The force-stops run in the background, so this waits for at least two logged su
        // commands.
        Phone.until(() -> Phone.suCommands().size() >= 2);
        assertTrue(Phone.suCommands().containsAll(Arrays.asList("am force-stop org.example.music", "am force-stop org.example.notes")));
        // Both stopped rows are removed from their groups.
        assertEquals(0, adapter.getChildrenCount(0) + adapter.getChildrenCount(1));
    }

    @Test
    public void leavingDuringTheScanStopsItAndHomeReleasesItsOldSounds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Holds Home's player before Home is replaced, so its state can be checked after going
        // back.
        MediaPlayer on = ((HomeFragment) activity.getFragmentManager().findFragmentById(R.id.container_body)).on;
        activity.findViewById(R.id.fab).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // Going back at once leaves the sleep list while its scan is still running.
        activity.getFragmentManager().popBackStackImmediate();
        // Waits one second for background work to settle before checking the player.
        long end = System.currentTimeMillis() + 1000;
        Phone.until(() -> System.currentTimeMillis() > end);
        // END is the state a released MediaPlayer reaches.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(on).getState());
    }

    @Test
    public void noRunningServicesEndsThatPhaseAndStillListsCachedApps() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty service list leaves the first group empty, but the cache phase still finds
        // Notes.
        shadowOf(am).setServices(new java.util.ArrayList<ActivityManager.RunningServiceInfo>());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListAdapter adapter = openSleepList(activity).getExpandableListAdapter();
        assertEquals(0, adapter.getChildrenCount(0));
        assertEquals("Notes", name(adapter, 1, 0));
    }

    @Test
    public void withoutRootNothingIsStoppedAndTheToastSaysSo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = openSleepList(activity);
        tick(list, 0, 0);
        // Root is denied after ticking, so only the clean press is affected.
        Phone.denyRoot(true);
        activity.findViewById(R.id.cleanAll).performClick();
        assertEquals(activity.getString(R.string.noRoot), ShadowToast.getTextOfLatestToast());
        // The ticked row stays listed and no force-stop command is logged.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(Phone.suCommands().stream().noneMatch(c -> c.startsWith("am force-stop")));
    }
}
