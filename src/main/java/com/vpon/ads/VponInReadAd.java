package com.vpon.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The app's in-read video view; InReadAdController plays its ad in it.
 */
public class VponInReadAd extends RelativeLayout {
    /**
     * Fixed at construction; a different key needs a new view.
     */
    private final String licenseKey;

    public VponInReadAd(Context context, String licenseKey) {
        super(context);
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }
}
