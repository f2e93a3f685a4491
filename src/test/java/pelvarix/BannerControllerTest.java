package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.vpon.ads.VponAdSize;
import com.vpon.ads.VponBanner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BannerControllerTest extends AdServerTestBase {

    @Test
    public void bannerLoadsShowsCountsItsImpressionAndRefreshes() throws Exception {
        Activity host = host();
        VponBanner banner = new VponBanner(host, "banner-key", VponAdSize.BANNER);
        host.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        BannerController controller = new BannerController(banner);
        controller.setAdListener(heard);
        // The ad's answer overrides this, as the 1000 asserted below shows.
        controller.refreshInterval = 300;
        controller.loadAd(new AdRequestParams(), null);

        await(() -> banner.getChildCount() == 1);
        AdWebView webView = (AdWebView) banner.getChildAt(0);
        String creative = server.base() + "/creative/banner.html";
        assertEquals(creative, shadowOf(webView).getLastLoadedUrl());
        assertEquals(1000, controller.refreshInterval);
        // Robolectric's WebView loads no page: stand in for its page events
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, creative, null);
        client.onPageFinished(webView, creative);
        // A second page-finished event must not make the listener hear loaded twice.
        client.onPageFinished(webView, creative);
        // A banner is placed inline in the injected MRAID script.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("mraid.PLACEMENT_TYPE.INLINE"));
        assertEquals(List.of("loaded"), heard.calls);

        await(() -> server.requests("/beacon/impression").size() == 1);
        // A second ad request shows the refresh fired, driven by the looper clock in await.
        await(() -> server.requests("/api/ad").size() >= 2);
        assertTrue(server.requests("/api/ad").get(0).contains("lk=banner-key&format=320x50_mb"));
        controller.destroy();
        // Destroying sends no further impression.
        assertEquals(1, server.requests("/beacon/impression").size());
    }

    @Test
    public void aSecondLoadReplacesThePendingRefresh() throws Exception {
        Activity host = host();
        VponBanner banner = new VponBanner(host, "banner-key", VponAdSize.BANNER);
        host.setContentView(banner);
        BannerController controller = new BannerController(banner);
        controller.refreshInterval = 300;
        controller.loadAd(new AdRequestParams(), null);
        controller.loadAd(new AdRequestParams(), null);
        // Two loads and one refresh make three requests; a second pending refresh would push the
        // count higher.
        await(() -> server.requests("/api/ad").size() >= 3);
        // Gives any request still in flight time to arrive before counting.
        Thread.sleep(300);
        assertEquals(3, server.requests("/api/ad").size());
        controller.destroy();
    }

    @Test
    public void bannerWithoutAdSizeFailsWithoutARequest() throws Exception {
        BannerController controller = new BannerController(new VponBanner(host(), "banner-key", null));
        controller.setAdListener(heard);
        // With no ad size the failure is reported at once, before any request is made.
        controller.loadAd(new AdRequestParams(), null);
        assertEquals(List.of("failed INVALID_REQUEST"), heard.calls);
        // Long enough for a wrongly sent request to reach the server.
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
        controller.destroy();
    }

    @Test
    public void mraidScriptCarriesTheOmScriptOnlyForAnAdWithOmData() throws Exception {
        // Only the ad whose answer has Open Measurement data gets the OM script in its mraid.js.
        assertFalse(mraidScript(load("banner-key")).contains("omidBridge"));
        BannerController withOm = load("om-banner-key");
        assertTrue(mraidScript(withOm).contains("omidBridge"));
        // once on screen, the ad's OM session measures its web view
        await(() -> withOm.getAdSessionWrapper().isSessionActive());
        // The session measures the same web view the controller shows.
        assertSame(withOm.webView, withOm.getAdSessionWrapper().getAdSession().getAdView());
    }

    private BannerController load(String licenseKey) throws Exception {
        Activity host = host();
        VponBanner banner = new VponBanner(host, licenseKey, VponAdSize.BANNER);
        host.setContentView(banner);
        BannerController controller = new BannerController(banner);
        AdRequestParams params = new AdRequestParams();
        params.setTestMode(false);
        controller.loadAd(params, null);
        // Waits only for the web view, not for its page events.
        await(() -> controller.webView != null);
        return controller;
    }

    /**
     * Asks the ad's web view client for a script and for mraid.js, as the page would.
     */
    private String mraidScript(BannerController controller) throws Exception {
        WebViewClient client = shadowOf(controller.webView).getWebViewClient();
        // Other creative scripts are not served locally: the client returns null and the web view
        // loads them itself.
        assertNull(client.shouldInterceptRequest(controller.webView, request(server.base() + "/creative/ad.js")));
        WebResourceResponse response = client.shouldInterceptRequest(controller.webView, request(server.base() + "/creative/mraid.js"));
        // Serving mraid.js marks the controller as MRAID enabled.
        assertTrue(controller.mraidEnabled);
        String script = new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(script.contains("setPlacementType"));
        return script;
    }

    private static WebResourceRequest request(String url) {
        // Only the url varies; the other fields hold the fixed values of a plain GET subresource.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
