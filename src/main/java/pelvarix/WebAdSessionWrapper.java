package pelvarix;

import android.content.Context;
import android.view.View;

import com.iab.omid.library.vpon.adsession.AdSession;

/**
 * The Open Measurement session of a web ad, made when first asked for.
 */
public final class WebAdSessionWrapper implements AdSessionWrapper {
    public final AdWebView webView;
    public final boolean verified;
    public AdSession adSession = null;

    public WebAdSessionWrapper(Context context, AdWebView webView, boolean verified) {
        this.webView = webView;
        this.verified = verified;
    }

    @Override
    public AdSession getAdSession() {
        if (adSession == null) {
            adSession = AdSession.createHtmlAdSession(webView, verified);
        }
        return adSession;
    }

    @Override
    public void startSession() {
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
        if (adSession != null) {
            adSession.finish();
        }
    }

    /**
     * Starts the session again when it was made and stopped.
     */
    @Override
    public void resumeSession() {
        if (adSession != null && !adSession.isStarted()) {
            adSession.start();
        }
    }
}
