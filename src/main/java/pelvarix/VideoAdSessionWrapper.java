/*
 * Runs the Open Measurement session of a video ad for one vendor and turns each player callback
 * into a text event published on that session. The session is made on first use by the base class
 * from the vendor's name, parameters and script urls. onDurationChanged should come before start
 * so that the start event carries the real length.
 */
package pelvarix;

import android.content.Context;

import com.iab.omid.library.vpon.adsession.AdSession;
import com.iab.omid.library.vpon.adsession.video.InteractionType;
import com.iab.omid.library.vpon.adsession.video.PlayerState;

/**
 * The Open Measurement session of a video ad for one vendor; it also takes the player's events.
 */
public final class VideoAdSessionWrapper extends OmSessionWrapper implements AdSessionWrapper.VideoEvents {
    public final OmVendor vendor;
    public final boolean autoPlay;
    public long durationMillis = 0;

    public VideoAdSessionWrapper(Context context, OmVendor vendor, boolean autoPlay) {
        this.vendor = vendor;
        this.autoPlay = autoPlay;
    }

    @Override
    AdSession createAdSession() {
        // Only the vendor's fields are used here; the context given to the constructor is not
        // kept.
        return AdSession.createNativeAdSession(vendor.name, vendor.parameters, vendor.trackers);
    }

    @Override
    public void startSession() {
        super.startSession();
        // This event follows the start of the session, so it is published on a session that is
        // already running.
        publish("loaded autoPlay=" + autoPlay);
    }

    public void publish(String event) {
        // getAdSession makes the session if it does not exist yet, so publishing before
        // startSession still has a session to publish on.
        getAdSession().publishEvent(event);
    }

    @Override
    public void onVideoStarted(float duration, float volume) {
        // The numbers are written with Java's float formatting, for example start 15.0 1.0.
        publish("start " + duration + " " + volume);
    }

    @Override
    public void start() {
        // The duration is turned from milliseconds to seconds, for example 15000 becomes 15.0, and
        // the volume is fixed at 1. If no duration has been set yet, 0.0 is sent.
        onVideoStarted(durationMillis / 1000f, 1f);
    }

    @Override
    public void onDurationChanged(long durationMills) {
        this.durationMillis = durationMills;
    }

    @Override
    public void complete() {
        publish("complete");
    }

    @Override
    public void pause() {
        publish("pause");
    }

    @Override
    public void resume() {
        publish("resume");
    }

    @Override
    public void firstQuartile() {
        publish("firstQuartile");
    }

    @Override
    public void midpoint() {
        publish("midpoint");
    }

    @Override
    public void thirdQuartile() {
        publish("thirdQuartile");
    }

    @Override
    public void skip() {
        // This event is published under the name skipped, not skip.
        publish("skipped");
    }

    @Override
    public void bufferStart() {
        publish("bufferStart");
    }

    @Override
    public void bufferFinish() {
        publish("bufferFinish");
    }

    @Override
    public void volumeChange(float volume) {
        publish("volumeChange " + volume);
    }

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
        publish("playerStateChange " + playerState);
    }

    @Override
    public void onInteraction(InteractionType interactionType) {
        publish("adUserInteraction " + interactionType);
    }
}
