/*
 * Checks that a plain start of MainActivity shows HomeFragment in container_body and that the
 * toolbar, set as the action bar, carries the app name.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;

import com.seventwoone.superpowersaver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeUnderTheToolbar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container_body) instanceof HomeFragment);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The title comes from the app name because the toolbar is installed as the support action
        // bar.
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
    }
}
