/*
 * Watches network-provider location updates while the service runs and, when the device comes
 * within 15 metres of a location saved for a mode, passes that mode to
 * ConnectManager.locationDisable. Preferences hold a comma-separated list of mode names under
 * "LocationModes" and, for each mode, a "lat,lng" string under the mode name plus "LatLng".
 * onCreate builds the helpers and subscribes. Each update first checks that the mode list is
 * non-empty, then setModes walks the list comparing distances, and onDestroy removes the listener.
 */
package services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import synoRix.ConnectManager;

import brareBex.GetPreferences;

public class LocationService extends Service implements LocationListener {

    LocationManager lm;
    GetPreferences gp;
    ConnectManager cm;
    Context context;

    @Override
    public void onCreate() {
        gp = new GetPreferences();
        cm = new ConnectManager();
        context = this;
        subscribeToLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (checkModes()){
            setModes(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Builds two Location objects only to use distanceTo, which returns metres between the points;
     * the provider names are mere labels.
     */
    public float distance(double latA,double lngA, double latB, double lngB) {


        Location locationA = new Location("point A");

        locationA.setLatitude(latA);
        locationA.setLongitude(lngA);

        Location locationB = new Location("point B");

        locationB.setLatitude(latB);
        locationB.setLongitude(lngB);

        return locationA.distanceTo(locationB);
    }

    /**
     * Returns null when the stored value counts as empty under isEmptyString; otherwise splits on
     * commas, so "52.1,4.3" gives ["52.1", "4.3"].
     */
    public String[] getModeLtLn(String mode){
        gp.createPref(context);
        String[] items = null;
        String modeltln = gp.getDefaultStringValues(mode+"LatLng");
        if (!isEmptyString(modeltln)) {
            items = modeltln.split(",");
        }
        return items;
    }

    /**
     * Expects the mode to have a saved location with latitude at index 0 and longitude at index 1,
     * since getModeLtLn returns null when nothing is stored. The int cast truncates, so 15.9
     * metres becomes 15.
     */
    public int getDistance(String mode, double lat, double ln){
        String[] items = getModeLtLn(mode);
        return (int) distance(Double.valueOf(items[0]), Double.valueOf(items[1]), lat, ln);
    }

    // Disables every mode whose saved location lies within 15 metres of the current one
    public void setModes(double lat, double ln){
        for (int i = 0; i < getModes().length; i++){
            // Because of the truncation in getDistance, any distance under 16 metres matches.
            if (getDistance(getModes()[i], lat, ln)<=15){
                disable(getModes()[i]);
            }
        }
    }

    public void disable(String mode){
        cm.createContext(context);
        cm.locationDisable(mode);
    }


    public String[] getModes(){
        gp.createPref(context);
        String[] items = null;
        String data = gp.getDefaultStringValues("LocationModes");
        if (!isEmptyString(data)) {
            items = data.split(",");
        }

        return items;
    }

    /**
     * Same emptiness test as getModes, so a true result means getModes returns a non-null array;
     * onLocationChanged relies on this before calling setModes.
     */
    public boolean checkModes(){
        gp.createPref(context);
        boolean check;
        String data = gp.getDefaultStringValues("LocationModes");
        if (!isEmptyString(data)) {
            check = true;
        } else {
            check = false;
        }

        return check;
    }

    /**
     * Treats null, whitespace-only text and the literal text "null" as empty.
     */
    public static boolean isEmptyString(String text) {
        return (text == null || text.trim().equals("null") || text == "error" || text.trim().length() <= 0);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only as a started service.
        return null;
    }

    public void subscribeToLocationUpdates() {
        lm = (LocationManager) this
                .getSystemService(LOCATION_SERVICE);

        // Zero minimum time and distance request every update the network provider produces,
        // delivered to this service's onLocationChanged.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in subscribeToLocationUpdates so no updates arrive after
        // the service ends.
        lm.removeUpdates(this);
        super.onDestroy();
    }
}
