package com.vpon.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The app's banner view: the license key and size of its ad; BannerController fills it.
 */
public class VponBanner extends RelativeLayout {
    /**
     * Key and size are fixed at construction; there are no setters.
     */
    private final String licenseKey;
    private final VponAdSize adSize;

    public VponBanner(Context context, String licenseKey, VponAdSize adSize) {
        super(context);
        this.licenseKey = licenseKey;
        this.adSize = adSize;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public VponAdSize getAdSize() {
        return adSize;
    }
}
