package com.google.android.gms.common;

/** Stand-in for the Play Services exception thrown when Play Services is missing. */
public class GooglePlayServicesNotAvailableException extends Exception {
}
