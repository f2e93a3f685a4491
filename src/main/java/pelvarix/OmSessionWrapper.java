package pelvarix;

import android.view.View;

import com.iab.omid.library.vpon.adsession.AdSession;

/**
 * The life of an Open Measurement session, shared by the web and the video wrappers; the
 * session is made when first asked for.
 */
abstract class OmSessionWrapper implements AdSessionWrapper {
    public AdSession adSession = null;

    /**
     * Called from getAdSession whenever no session is cached; its result is then kept.
     */
    abstract AdSession createAdSession();

    @Override
    public AdSession getAdSession() {
        if (adSession == null) {
            adSession = createAdSession();
        }
        return adSession;
    }

    @Override
    public void startSession() {
        // Starting, registering a view or publishing creates the session first if none exists.
        getAdSession().start();
    }

    @Override
    public boolean isSessionActive() {
        return adSession != null && adSession.isStarted();
    }

    @Override
    public void registerAdView(View adView) {
        getAdSession().registerAdView(adView);
    }

    @Override
    public void endSession() {
        // With no session ever made this does nothing; a finished session stays cached.
        if (adSession != null) {
            adSession.finish();
        }
    }

    /**
     * Starts the session again when it was made and stopped.
     */
    @Override
    public void resumeSession() {
        // Never creates a session; one that was never made stays absent.
        if (adSession != null && !adSession.isStarted()) {
            adSession.start();
        }
    }
}
