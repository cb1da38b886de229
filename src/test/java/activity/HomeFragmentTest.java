/*
 * Checks the Home screen that MainActivity shows first. Each press of the power button moves the
 * saved mode through 1, 3, 2, 0 and updates the label and background. Each press also starts
 * UpdateService for a nonzero mode or stops it at 0. A press while the timer window covers the
 * current time is refused. The list shows only stopped user apps and launches the one tapped.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.seventwoone.superpowersaver.R;

import brareBex.GetPreferences;
import host.Phone;
import services.UpdateService;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    Application app;
    GetPreferences gp = new GetPreferences();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.mediaPlays();
        // Binds the shared GetPreferences to the app so the test reads the mode the screen saves.
        gp.createPref(app);
    }

    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void powerCyclesTheModesAndRunsTheService() {
        MainActivity activity = start();
        Button power = (Button) activity.findViewById(R.id.power);
        TextView text = (TextView) activity.findViewById(R.id.choose);
        ShadowApplication shadow = shadowOf(app);
        // Expected steps from mode 0 are soft (1), custom (3), hard (2), then off (0), and texts
        // and looks line up with them by index.
        int[] modes = {1, 3, 2, 0};
        int[] texts = {R.string.softmod, R.string.custompower, R.string.hardpower, R.string.chooseMode};
        int[] looks = {R.drawable.batterysoft, R.drawable.batterycustom, R.drawable.batteryhard, R.drawable.notrunning};
        for (int i = 0; i < modes.length; i++) {
            power.performClick();
            assertEquals(modes[i], gp.getMod());
            assertEquals(activity.getString(texts[i]), text.getText().toString());
            assertEquals(looks[i], shadowOf(power.getBackground()).getCreatedFromResId());
            ComponentName service = new ComponentName(app, UpdateService.class);
            // Any nonzero mode starts the service, and mode 0 stops it.
            if (modes[i] != 0) {
                assertEquals(service, shadow.getNextStartedService().getComponent());
            } else {
                assertEquals(service, shadow.getNextStoppedService().getComponent());
            }
        }
    }

    @Test
    public void powerIsRefusedWhileTheTimerRuns() {
        Calendar now = Calendar.getInstance();
        // A window from the previous hour's :00 to the next hour's :59 covers the current time; %
        // 24 wraps it, so at 00:xx it runs from 23:00 to 01:59.
        gp.setDefaultStringValues("starttime", String.format("%02d:00", (now.get(Calendar.HOUR_OF_DAY) + 23) % 24));
        gp.setDefaultStringValues("finishtime", String.format("%02d:59", (now.get(Calendar.HOUR_OF_DAY) + 1) % 24));
        gp.setCustomValues("TimeEnable", true);
        MainActivity activity = start();
        activity.findViewById(R.id.power).performClick();
        // The mode stays 0, the TimerRunning toast shows, and no service is started.
        assertEquals(0, gp.getMod());
        assertEquals(activity.getString(R.string.TimerRunning), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stoppedAppIsListedAndLaunchedByItsRow() {
        Phone.installApp(app, "org.example.notes", "Notes", ApplicationInfo.FLAG_STOPPED, true);
        Phone.installApp(app, "org.example.maps", "Maps", 0, true);
        // This app is stopped but flagged as system, so it is left out; Maps is not stopped, so
        // only Notes is listed.
        Phone.installApp(app, "org.example.system", "System", ApplicationInfo.FLAG_STOPPED | ApplicationInfo.FLAG_SYSTEM, true);
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the first row's view launches Notes.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.notes", launched.getComponent().getPackageName());
    }
}
