package com.google.android.gms.common;

/** Stand-in for the Play Services exception thrown when Play Services needs an update. */
public class GooglePlayServicesRepairableException extends Exception {
}
