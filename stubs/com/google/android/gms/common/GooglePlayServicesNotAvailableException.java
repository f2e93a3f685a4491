package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception of the same name: Play services is not served
 * here. Thrown when the device has no Play services.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Play services not available: " + errorCode);
    }
}
