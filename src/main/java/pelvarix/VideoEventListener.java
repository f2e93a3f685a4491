/*
 * Declares the callbacks of a video ad's player, covering loading, playback progress and
 * quartiles, pausing, muting, buffering, errors, clicks and full screen changes.
 */
package pelvarix;

/**
 * The events of a video ad's player, fired by VponVideoView.
 */
public interface VideoEventListener {
    void onLoaded();
    void onStart(float duration, float volume);
    void onProgress(double progress);
    void onFirstQuartile();
    void onMidPoint();
    void onThirdQuartile();
    void onComplete();
    void onPause();
    void onResume();
    void onRewind();
    void onMute();
    void onUnMute();
    void onBufferStart();
    void onBufferFinished();
    /**
     * The error is passed on as an integer code named what.
     */
    void onError(int what);
    void onClickThrough();
    void onFullscreen();
    void onExitFullscreen();
}
