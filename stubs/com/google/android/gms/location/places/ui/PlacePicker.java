package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

/**
 * Stand-in for the Play Services place picker, whose screen only ran inside the Play Services app,
 * a host these machines lack. build gives the picker's Intent; the picker answers with a result
 * Intent carrying the chosen place's latitude and longitude, which getPlace reads.
 */
public class PlacePicker {
    public static final String ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    public static Place getPlace(Context context, Intent data) {
        return new Place(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0));
    }

    public static class IntentBuilder {
        public Intent build(Activity activity) throws GooglePlayServicesNotAvailableException,
                GooglePlayServicesRepairableException {
            return new Intent(ACTION);
        }
    }
}
