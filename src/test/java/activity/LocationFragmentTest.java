/*
 * Checks the location screen, menu item 2. typeName enters a name in the LocationAdd dialog, and
 * pick answers the place picker the screen then starts. Place names are stored as a
 * comma-terminated list in LocationModes, coordinates under name + "LatLng", and ticks under name
 * + key. Adding, ticking, moving and deleting a place can therefore be read back through
 * GetPreferences. Blank or already listed names are refused before any picker starts, and the
 * switch starts and stops LocationService.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.seventwoone.superpowersaver.R;

import brareBex.GetPreferences;
import host.Phone;
import services.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {
    Application app;
    GetPreferences gp = new GetPreferences();
    LocationFragment screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.mediaPlays();
        gp.createPref(app);
        screen = Screens.open(2);
    }

    /**
     * Opens the LocationAdd dialog, types into its EditText, and confirms; an accepted name makes
     * the screen start the picker.
     */
    void typeName(String name) {
        Screens.tap(screen, "LocationAdd");
        ((EditTextPreference) screen.findPreference("LocationAdd")).getEditText().setText(name);
        Screens.press(Screens.OK);
    }

    /** The place picker answers the last request with the place the user chose. */
    void pick(double latitude, double longitude) {
        ShadowActivity activity = shadowOf(screen.getActivity());
        Intent request = activity.getNextStartedActivityForResult().intent;
        // Fails if the screen's request is missing or is not the place-picker action.
        assertEquals(PlacePicker.ACTION, request.getAction());
        Intent place = new Intent().putExtra(PlacePicker.EXTRA_LATITUDE, latitude).putExtra(PlacePicker.EXTRA_LONGITUDE, longitude);
        activity.receiveResult(request, Activity.RESULT_OK, place);
    }

    @Test
    public void placeIsAddedTickedMovedAndDeleted() {
        typeName("Home");
        pick(52.5, 13.25);
        ListPreference list = (ListPreference) screen.findPreference("LocationList");
        // Each stored name ends with a comma, as in "Home,".
        assertEquals("Home,", gp.getDefaultStringValues("LocationModes"));
        assertEquals("Home", list.getValue());
        // The summary shows the coordinates as "lat,lng", with each double printed as Java formats
        // it.
        assertEquals("52.5,13.25", screen.findPreference("LocationAddress").getSummary().toString());

        Screens.tap(screen, "LWifi");
        // The tick is stored under the place name plus the key: "HomeLWifi".
        assertTrue(gp.getCustomValues("HomeLWifi"));

        // Tapping the address starts the picker again, and the new place replaces Home's stored
        // coordinates.
        Screens.tap(screen, "LocationAddress");
        pick(48.0, 11.5);
        assertEquals("48.0,11.5", gp.getDefaultStringValues("HomeLatLng"));

        typeName("Gym");
        pick(40.0, -3.5);
        // Choosing entry 0 selects Home, and the delete item's title then names it.
        Screens.tap(screen, "LocationList");
        Screens.choose(0);
        assertEquals("Home " + app.getString(R.string.locDelete), screen.findPreference("LocationDelete").getTitle().toString());

        Screens.tap(screen, "LocationDelete");
        // Confirming deletion removes Home from the list and its stored values: the coordinates
        // read "error" and the tick reads false.
        Screens.press(Screens.OK);
        assertEquals("Gym,", gp.getDefaultStringValues("LocationModes"));
        assertEquals("error", gp.getDefaultStringValues("HomeLatLng"));
        assertEquals(false, gp.getCustomValues("HomeLWifi"));
    }

    @Test
    public void blankOrListedNamesAreRefusedWithoutPicker() {
        // A name of only spaces is refused like an empty one, and no picker request is made.
        typeName("  ");
        assertEquals(app.getString(R.string.nullName), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getActivity()).getNextStartedActivityForResult());
        // Presets Work in the stored list, so typing the same name is refused as a duplicate.
        gp.setDefaultStringValues("LocationModes", "Work,");
        typeName("Work");
        assertEquals(app.getString(R.string.sameMode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen.getActivity()).getNextStartedActivityForResult());
    }

    @Test
    public void switchStartsAndStopsLocationService() {
        ComponentName service = new ComponentName(app, LocationService.class);
        // Each tap toggles the switch: on starts the service, and off stops it.
        Screens.tap(screen, "LocationSwitch");
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
        Screens.tap(screen, "LocationSwitch");
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
    }
}
