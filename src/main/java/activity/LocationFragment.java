/*
 * Lets the user keep a list of named locations, each with a map position and a set of on/off
 * toggles, and starts or stops the location service. Location names are kept as one
 * comma-separated string under "LocationModes", and each location's data is stored under keys made
 * by joining its name with a suffix such as "LatLng" or "LWifi". The shared change listener
 * handles adding, selecting and toggling, and the click listener handles editing the address and
 * deleting. Adding a location is done in two steps: the name is kept in the value field, and the
 * place picker's result in onActivityResult then stores that name and its coordinates. After each
 * edit, setLocationList and updateValues copy the stored data back into the list and the
 * checkboxes.
 */
package activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.seventwoone.superpowersaver.R;

import java.util.Arrays;

import brareBex.GetPreferences;

import services.LocationService;

public class LocationFragment extends PreferenceFragment {
    GetPreferences gp;
    Preference delete, address;
    /**
     * One checkbox per per-location toggle; each preference key is also the suffix used to store
     * that toggle for the selected location.
     */
    CheckBoxPreference wf, bt, gps, mobdat, gsm, wftet, sync;
    EditTextPreference ladd;
    SwitchPreference lswitch;
    ListPreference lp;
    PreferenceCategory lsettings;
    Preference.OnPreferenceChangeListener change;
    Preference.OnPreferenceClickListener click;
    /**
     * Last value passed to the change listener; for a new location it keeps the typed name until
     * the place picker returns.
     */
    String value;
    /**
     * Request codes that tell onActivityResult whether a picked place creates a new location or
     * moves the selected one.
     */
    private static final int PLACE_PICKER_REQUEST = 1;
    private static final int PLACE_PICKER_UPDATE = 2;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.locationsettings);
        context = getActivity();
        gp = new GetPreferences();
        // The helper must be set up with the context before any read or write below.
        gp.createPref(context);
        // region sets objects to page objects
        lswitch = (SwitchPreference) findPreference("LocationSwitch");
        ladd = (EditTextPreference) findPreference("LocationAdd");
        lp = (ListPreference) findPreference("LocationList");
        lsettings = (PreferenceCategory) findPreference("LocationSettings");
        address = findPreference("LocationAddress");
        delete = findPreference("LocationDelete"); //endregion
        wf = (CheckBoxPreference) findPreference("LWifi");
        bt = (CheckBoxPreference) findPreference("LBluetooth");
        gps = (CheckBoxPreference) findPreference("LGps");
        mobdat = (CheckBoxPreference) findPreference("LMobileData");
        gsm = (CheckBoxPreference) findPreference("LGsm");
        wftet = (CheckBoxPreference) findPreference("LWifiTethering");
        sync = (CheckBoxPreference) findPreference("LSync");
        // Fills the list and the checkboxes from stored data before the listeners are attached, so
        // this setup does not trigger them.
        setLocationList();
        //check and listens to change/clicks events
        change = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                value = String.valueOf(newValue);
                if (preference.equals(ladd)) {
                    // The existing names, used to reject a duplicate; the trailing comma leaves no
                    // empty item after split.
                    String[] items = gp.getDefaultStringValues("LocationModes").split(",");
                    if (value.trim().equals(""))
                        Toast.makeText(context, context.getString(R.string.nullName), Toast.LENGTH_LONG).show();
                    else if (Arrays.asList(items).contains(value))
                        Toast.makeText(context, context.getString(R.string.sameMode), Toast.LENGTH_LONG).show();
                    try {
                        // The map opens only for a non-blank name that is not already used, and
                        // the name stays in value for onActivityResult.
                        if (!value.trim().equals("") & !Arrays.asList(items).contains(value))
                            startMapForResult(PLACE_PICKER_REQUEST);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    }
                } else if (preference.equals(lp)) {
                    // Selecting a location loads its address summary and its saved toggles into
                    // the screen.
                    updateValues(value);
                } else if (preference.equals(lswitch)) {
                    if (value.equals("true"))
                        startService();
                    else if ((value.equals("false")))
                        stopService();
                } else {
                    value = String.valueOf(newValue);
                    // Any other preference is a toggle checkbox, saved under the selected
                    // location's name plus the checkbox key, for example "Home" plus "LWifi".
                    gp.setCustomValues(lp.getValue() + preference.getKey().toString(), Boolean.valueOf(value));
                    setLocationList();
                }
                // Returning true lets each preference save its new value, including a location
                // name that was rejected above.
                return true;
            }
        };
        click = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (preference.equals(address)) {
                    try {
                        // The picker result moves the selected location instead of adding a new
                        // one.
                        startMapForResult(PLACE_PICKER_UPDATE);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    }
                }
                // Deleting goes through a confirmation dialog rather than removing at once.
                if (preference.equals(delete)) alertDialog();
                return true;
            }
        };
        lswitch.setOnPreferenceChangeListener(change);
        lp.setOnPreferenceChangeListener(change);
        ladd.setOnPreferenceChangeListener(change);
        wf.setOnPreferenceChangeListener(change);
        bt.setOnPreferenceChangeListener(change);
        gps.setOnPreferenceChangeListener(change);
        mobdat.setOnPreferenceChangeListener(change);
        gsm.setOnPreferenceChangeListener(change);
        wftet.setOnPreferenceChangeListener(change);
        sync.setOnPreferenceChangeListener(change);
        delete.setOnPreferenceClickListener(click);
        address.setOnPreferenceClickListener(click);
    }

    //code to display alert dialog to check if user really want to delete so it don't accidently get cleared
    public void alertDialog() {
        // The title names the selected location, so the user can see which entry will be removed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(lp.getValue() + " " + context.getString(R.string.locDelete));
        builder.setMessage(context.getString(R.string.rUsure));
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button deletes; both buttons close the dialog.
                deleteLocation();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //deletes a selected location in the list
    public void deleteLocation() {
        // Removes the selected name from the list string and deletes every key stored for it.
        String data = gp.getDefaultStringValues("LocationModes");
        String mode = lp.getValue();
        // rebuild the list without the whole entry, so names containing it stay intact
        StringBuilder newMode = new StringBuilder();
        // Compares whole items: deleting "Work" from "Home,Work,Work2," leaves "Home,Work2,", and
        // empty items are dropped.
        for (String item : data.split(",")) {
            if (!item.isEmpty() && !item.equals(String.valueOf(mode)))
                newMode.append(item).append(",");
        }
        gp.setDefaultStringValues("LocationModes", newMode.toString());
        //deleting custom shared preferences values
        gp.deleteCustomValues(mode + "LatLng");
        gp.deleteCustomValues(mode + "LWifi");
        gp.deleteCustomValues(mode + "LBluetooth");
        gp.deleteCustomValues(mode + "LGps");
        gp.deleteCustomValues(mode + "LMobileData");
        gp.deleteCustomValues(mode + "LGsm");
        gp.deleteCustomValues(mode + "LWifiTethering");
        gp.deleteCustomValues(mode + "LSync");
        // Picks another selection or locks the screen once no names remain.
        checkModesNull();
    }

    //checks if there are other locations for users or dis-able all check boxes
    public void checkModesNull() {
        // If the list is now empty, every toggle is cleared and disabled so nothing can be saved
        // without a location.
        String newMode = gp.getDefaultStringValues("LocationModes");
        if (isEmptyString(newMode)) {
            lp.setEnabled(false);
            delete.setEnabled(false);
            delete.setTitle(context.getString(R.string.locDelete));
            address.setSummary("");
            address.setEnabled(false);
            wf.setChecked(false);
            wf.setEnabled(false);
            bt.setChecked(false);
            bt.setEnabled(false);
            gps.setChecked(false);
            gps.setEnabled(false);
            mobdat.setChecked(false);
            mobdat.setEnabled(false);
            gsm.setChecked(false);
            gsm.setEnabled(false);
            wftet.setChecked(false);
            wftet.setEnabled(false);
            sync.setChecked(false);
            sync.setEnabled(false);
        } else {
            String[] items = newMode.split(",");
            // Selects the last remaining name, so "Home,Gym," selects "Gym", and then refreshes
            // the screen.
            lp.setValue(items[items.length - 1]);
            setLocationList();
        }
    }

    //checks if string is empty
    public static boolean isEmptyString(String text) {
        // Returns true for null, for the text "null" with spaces trimmed, and for text that is
        // blank after trimming.
        return (text == null || text.trim().equals("null") || text == "error" || (text.trim().length() <= 0));
    }

    //starts location service
    public void startService() {
        String data = gp.getDefaultStringValues("LocationModes");
        // With no saved locations the user only gets a hint, and the service is still started.
        if (isEmptyString(data))
            Toast.makeText(context, context.getText(R.string.plsLocAdd), Toast.LENGTH_LONG).show();
        // The service is started and stopped with the same explicit intent.
        Intent intent = new Intent(context, LocationService.class);
        context.startService(intent);
    }

    //stops location service
    public void stopService() {
        Intent intent = new Intent(context, LocationService.class);
        context.stopService(intent);
    }

    //updates preferences values back to user interface
    public void updateValues(String value) {
        lp.setEnabled(true);
        address.setEnabled(true);
        // The summary shows the stored "lat,lng" text of the given location.
        address.setSummary(gp.getDefaultStringValues(value + "LatLng"));
        delete.setEnabled(true);
        delete.setTitle(value + " " + context.getString(R.string.locDelete));
        wf.setEnabled(true);
        bt.setEnabled(true);
        gps.setEnabled(true);
        mobdat.setEnabled(true);
        gsm.setEnabled(true);
        wftet.setEnabled(true);
        sync.setEnabled(true);
        // Each checkbox shows the value stored under the location name plus its own key.
        wf.setChecked(gp.getDefaultBoolValues(value + "LWifi"));
        bt.setChecked(gp.getDefaultBoolValues(value + "LBluetooth"));
        gps.setChecked(gp.getDefaultBoolValues(value + "LGps"));
        mobdat.setChecked(gp.getDefaultBoolValues(value + "LMobileData"));
        gsm.setChecked(gp.getDefaultBoolValues(value + "LGsm"));
        wftet.setChecked(gp.getDefaultBoolValues(value + "LWifiTethering"));
        sync.setChecked(gp.getDefaultBoolValues(value + "LSync"));
    }

    public void setLocationList() {
        // Looks the preferences up again, so it also works when called before the fields are set
        // in onCreate.
        lp = (ListPreference) findPreference("LocationList");
        lsettings = (PreferenceCategory) findPreference("LocationSettings");
        String data = gp.getDefaultStringValues("LocationModes");
        if (isEmptyString(data))
            lp.setEnabled(false);
        else if (!isEmptyString(data)) {
            // The list shows the names and uses them as values, so the selected value is the
            // location name itself.
            String[] items = data.split(",");
            lp.setEntries(items);
            lp.setEntryValues(items);
            // If a name is already selected, its data is loaded into the screen.
            if (!isEmptyString(lp.getValue()))
                updateValues(lp.getValue());
            lsettings.setEnabled(true);
            updateValues(lp.getValue());
        }
    }

    //adds new shared preferences variables for the location selected
    public void addLocation(String name, String Lat, String Lng) {
        // Adds the name with a trailing comma, so "Home," becomes "Home,Work,"; a blank or missing
        // list starts over with just the name.
        String v = gp.getDefaultStringValues("LocationModes");
        if (!isEmptyString(v)) {
            gp.setDefaultStringValues("LocationModes", v + name + ",");
        }
        if (isEmptyString(v)) {
            gp.setDefaultStringValues("LocationModes", name + ",");
        }
        // The coordinates are stored as "lat,lng" text under the name plus "LatLng".
        gp.setDefaultStringValues(name + "LatLng", Lat + "," + Lng);
    }

    //updates shared preferences variables for the location selected
    public void updateLocation(String Lat, String Lng) {
        // Writes the new coordinates under whichever name is selected in the list.
        ListPreference lp = (ListPreference) findPreference("LocationList");
        gp.setDefaultStringValues(lp.getValue() + "LatLng", Lat + "," + Lng);
    }

    //creates and starts google play places api
    public void startMapForResult(int request) throws GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        // The picker opens as an activity, and its result comes back to onActivityResult with the
        // given request code.
        startActivityForResult(builder.build(((Activity) context)), request);
    }

    //receives the result and latitudes and longitudes from google play places api
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick falls through to the superclass, so no location is added or
        // changed.
        if ((requestCode == PLACE_PICKER_REQUEST) && (resultCode == Activity.RESULT_OK)) {
            final Place place = PlacePicker.getPlace(context, data);
            // Uses the name kept in value by the change listener when the name was entered.
            addLocation(value, String.valueOf(place.getLatLng().latitude), String.valueOf(place.getLatLng().longitude));
            // The new location becomes the selected one before the list is rebuilt.
            lp.setValue(value);
            setLocationList();
        } else if ((requestCode == PLACE_PICKER_UPDATE) && (resultCode == Activity.RESULT_OK)) {
            // The picked place replaces the coordinates of the selected location.
            final Place place = PlacePicker.getPlace(context, data);
            updateLocation(String.valueOf(place.getLatLng().latitude), String.valueOf(place.getLatLng().longitude));
            setLocationList();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        // The toolbar belongs to the host activity, so this screen sets its title each time it
        // becomes visible.
        Toolbar mToolbar = getActivity().findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.LocationOption));
        super.onResume();
    }
}
