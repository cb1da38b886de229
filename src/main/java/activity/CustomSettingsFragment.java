/*
 * Shows the custom settings screen from an XML preference resource and attaches one listener to
 * its seven toggles; the listener stores each new value through GetPreferences under the toggle's
 * key.
 */
package activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;

import com.seventwoone.superpowersaver.R;

import brareBex.GetPreferences;

public class CustomSettingsFragment extends PreferenceFragment {

String value;
GetPreferences gp;
Context context;
Preference.OnPreferenceChangeListener change;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);   
    addPreferencesFromResource(R.xml.customsettings);
    context = getActivity();
    gp = new GetPreferences();
    gp.createPref(context);
    // findPreference returns null for a key absent from the XML, and attaching the listener to it
    // below would then throw.
    Preference wf = findPreference("Wifi");
    Preference bt = findPreference("Bluetooth");
    Preference gps = findPreference("Gps");
    Preference mobdat = findPreference("MobileData");
    Preference gsm = findPreference("Gsm");
    Preference wftet = findPreference("WifiTethering");
    Preference sync = findPreference("Sync");
    
    change = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
		    
		    // newValue is turned into a string and parsed with Boolean.valueOf, which yields true
		    // only for "true" in any letter case, so any other value is stored as false.
		    value = String.valueOf(newValue);
		    gp.setCustomValues(preference.getKey().toString(), Boolean.valueOf(value));
		    
		    // Returning true also lets the preference store the new value itself.
		    return true;
		}
	};
	    
    wf.setOnPreferenceChangeListener(change);
    bt.setOnPreferenceChangeListener(change);
    gps.setOnPreferenceChangeListener(change);
    mobdat.setOnPreferenceChangeListener(change);
    gsm.setOnPreferenceChangeListener(change);
    wftet.setOnPreferenceChangeListener(change);
    sync.setOnPreferenceChangeListener(change);
    }

@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    }

@Override
public void onDetach() {
    super.onDetach();
    }

@Override
public void onResume() {
    // The toolbar belongs to the hosting activity and is retitled on each resume.
    Toolbar mToolbar = getActivity().findViewById(R.id.toolbar);
    mToolbar.setTitle(getString(R.string.Options));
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
