package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception of the same name: Play services is not served
 * here. Thrown when Play services needs an update the user can make.
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int errorCode) {
        super("Play services needs repair: " + errorCode);
    }
}
