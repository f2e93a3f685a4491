package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client: Play services is not served here.
 * The device's advertising id is made once, at random, and kept with its limit flag (off) in
 * this stand-in's own preferences, as the device's settings would keep them.
 */
public final class AdvertisingIdClient {

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences settings = context.getSharedPreferences("play_services_stand_in_ad_id", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            if (!settings.contains("id")) {
                settings.edit().putString("id", UUID.randomUUID().toString()).putBoolean("limit", false).commit();
            }
        }
        return new Info(settings.getString("id", ""), settings.getBoolean("limit", false));
    }
}
