package activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;

import com.seventwoone.superpowersaver.R;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Opens MainActivity's screens from its menu and taps them as a user would. */
final class Screens {
    private Screens() {
    }

    /** Starts MainActivity and opens the menu item at index (Settings, Options, Location, Auto-sleep). */
    static <T extends Fragment> T open(int index) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(index));
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        @SuppressWarnings("unchecked")
        T screen = (T) activity.getFragmentManager().findFragmentById(R.id.container_body);
        return screen;
    }

    static void tap(PreferenceFragment screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the dialog that is showing. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Chooses the item at index in the list dialog that is showing. */
    static void choose(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
}
