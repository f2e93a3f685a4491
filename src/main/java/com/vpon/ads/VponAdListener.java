package com.vpon.ads;

/**
 * What an ad tells the app, always on the main thread; override the calls of interest.
 */
public abstract class VponAdListener {

    public void onAdLoaded() {
    }

    /**
     * Also called for error, empty or unparsable answers, not only network failures.
     */
    public void onAdFailedToLoad(VponAdRequest.VponErrorCode errorCode) {
    }

    /**
     * The ad is on screen: an interstitial shown or a video started.
     */
    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
