/*
 * Checks the cache screen reached from Home's memory button. Two apps get external cache folders
 * of 2048 and 1024 bytes, and the test waits for the scan to show the clean button. It checks the
 * rows and the total, then ticks Maps and cleans. Only Maps's folder should be deleted, and the
 * row count and total should drop to what is left.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seventwoone.superpowersaver.R;

import host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheFragmentTest {

    /**
     * Writes one zero-filled file of the given size under Android/data/<package>/cache on external
     * storage and returns that folder; mkdirs creates the whole path first.
     */
    static File cacheOf(String packageName, int bytes) throws Exception {
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "data"))) {
            out.write(new byte[bytes]);
        }
        return cache;
    }

    @Test
    public void tickedCacheIsDeletedAndTotalsFollow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.mediaPlays();
        Phone.installApp(app, "org.example.maps", "Maps", 0, true);
        // News is installed with the last flag false, yet its cache is still listed and counted in
        // the total.
        Phone.installApp(app, "org.example.news", "News", 0, false);
        File maps = cacheOf("org.example.maps", 2048);
        File news = cacheOf("org.example.news", 1024);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView memory = (ImageView) activity.findViewById(R.id.memory);
        assertEquals(R.drawable.fab_cache, shadowOf(memory.getDrawable()).getCreatedFromResId());
        memory.performClick();
        // The click only queues the fragment transaction, and executing it makes the cache
        // screen's views findable.
        activity.getFragmentManager().executePendingTransactions();
        final Button clean = (Button) activity.findViewById(R.id.CleanButton);
        // The scan runs in the background, so this waits until it has made the clean button
        // visible.
        Phone.until(() -> clean.getVisibility() == View.VISIBLE);
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        TextView total = (TextView) activity.findViewById(R.id.titleText1);
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("Maps", ((HashMap<?, ?>) adapter.getChild(0, 0)).get("txt"));
        assertEquals("2 KB", ((HashMap<?, ?>) adapter.getChild(0, 0)).get("size"));
        // The total is 2048 + 1024 = 3072 bytes, shown as 3 KB.
        assertEquals("3 KB", total.getText().toString());

        String before = clean.getText().toString();
        ListFragmentTest.tick(list, 0, 0);
        // Ticking a row changes the clean button's label away from its starting text.
        assertNotEquals(before, clean.getText().toString());
        clean.performClick();
        assertFalse(maps.exists());
        assertTrue(news.exists());
        // Only News's 1024 bytes remain, so there is one row and a 1 KB total.
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("1 KB", total.getText().toString());
        // With nothing ticked after cleaning, the label falls back to the clnCache string followed
        // by a space.
        assertEquals(activity.getString(R.string.clnCache) + " ", clean.getText().toString());
    }
}
