package com.vpon.ads;

/**
 * A banner size in dp; its name is the ad format sent with the request.
 */
public final class VponAdSize {

    public static final VponAdSize BANNER = new VponAdSize(320, 50, "320x50_mb");

    public final int width;
    public final int height;
    public final String format;

    public VponAdSize(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    @Override
    public String toString() {
        return format;
    }
}
