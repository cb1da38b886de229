package com.google.android.gms.location.places;

/** Stand-in for a place chosen in the Play Services place picker: only its coordinates. */
public class Place {
    private final LatLng latLng;

    public Place(double latitude, double longitude) {
        latLng = new LatLng(latitude, longitude);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** A latitude and longitude pair in degrees. */
    public static class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
