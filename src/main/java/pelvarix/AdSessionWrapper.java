/*
 * Declares a wrapper around an Open Measurement AdSession that can be started, resumed and ended,
 * that reports whether it is active, and that registers the ad view.
 */
package pelvarix;

import android.view.View;

import com.iab.omid.library.vpon.adsession.AdSession;
import com.iab.omid.library.vpon.adsession.video.InteractionType;
import com.iab.omid.library.vpon.adsession.video.PlayerState;

public interface AdSessionWrapper {

    AdSession getAdSession();

    void startSession();

    boolean isSessionActive();

    void registerAdView(View adView);

    void endSession();

    /**
     * Video playback events, such as start, quartiles, buffering, volume, player state and
     * interactions, kept apart from the session lifecycle.
     */
    interface VideoEvents {

        void onVideoStarted(float duration, float volume);
        void complete();
        void pause();
        void resume();
        void firstQuartile();
        void start();
        void thirdQuartile();
        void midpoint();
        void skip();
        void onDurationChanged(long durationMills);
        void onPlayerStateChanged(PlayerState playerState);
        void onInteraction(InteractionType interactionType);
        void bufferStart();
        void bufferFinish();
        void volumeChange(float volume);
    }

    void resumeSession();
}
