/*
 * Callbacks through which an ad reports loading, playback, closing and failure.
 */
package pelvarix;

public interface AdCallback {
    void onAdLoaded();
    void onAdStarted();
    void onAdPaused();
    void onAdClosed();
    void onAdCompleted();
    void onAdFailed();
}
