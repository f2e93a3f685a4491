/*
 * Builds the web view that shows a web ad creative and the TLS socket factory that the SDK's
 * downloads use. The view fills its parent, runs JavaScript and passes page events to a
 * MraidWebViewClient bound to the given controller.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The web view that renders a web ad creative through its controller's MraidWebViewClient.
 */
public class AdWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context, AdContainer controller) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Creatives are HTML that rely on scripts, so JavaScript is switched on.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new MraidWebViewClient(controller));
    }

    public void setBlockLoadImage(boolean block) {
        // Only images fetched over the network are held back; the page itself still loads.
        getSettings().setBlockNetworkImage(block);
    }

    /**
     * A TLS socket factory trusting the platform's certificate authorities.
     */
    public static SSLSocketFactory createSocketFactory(Context context) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        trustManagerFactory.init((KeyStore) null);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; a null SecureRandom makes the
        // default source be used.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
