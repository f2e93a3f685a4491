/*
 * Creates an HTML Open Measurement session over the ad's web view, passing the verified flag
 * through unchanged; the base class makes the session on first use and starts and ends it.
 */
package pelvarix;

import android.content.Context;

import com.iab.omid.library.vpon.adsession.AdSession;

/**
 * The Open Measurement session of a web ad.
 */
public final class WebAdSessionWrapper extends OmSessionWrapper {
    public final AdWebView webView;
    public final boolean verified;

    public WebAdSessionWrapper(Context context, AdWebView webView, boolean verified) {
        this.webView = webView;
        this.verified = verified;
    }

    @Override
    AdSession createAdSession() {
        return AdSession.createHtmlAdSession(webView, verified);
    }
}
