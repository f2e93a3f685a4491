package com.vpon.ads;

/**
 * A banner size; its name (such as 320x50_mb) is the ad format sent with the request.
 */
public final class VponAdSize {

    public static final VponAdSize BANNER = new VponAdSize("320x50_mb");

    /**
     * Also what toString returns, so a size prints as its format.
     */
    public final String format;

    public VponAdSize(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return format;
    }
}
