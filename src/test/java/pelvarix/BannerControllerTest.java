package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.vpon.ads.VponAdSize;
import com.vpon.ads.VponBanner;

import java.util.List;

import org.junit.Test;

public class BannerControllerTest extends AdServerTestBase {

    @Test
    public void bannerLoadsShowsCountsItsImpressionAndRefreshes() throws Exception {
        Activity host = host();
        VponBanner banner = new VponBanner(host, "banner-key", VponAdSize.BANNER);
        host.setContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        BannerController controller = new BannerController(banner);
        controller.setAdListener(heard);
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
        client.onPageFinished(webView, creative);
        assertEquals(List.of("loaded"), heard.calls);

        await(() -> server.requests("/beacon/impression").size() == 1);
        await(() -> server.requests("/api/ad").size() >= 2);
        assertTrue(server.requests("/api/ad").get(0).contains("lk=banner-key&format=320x50_mb"));
        controller.destroy();
        assertEquals(1, server.requests("/beacon/impression").size());
    }
}
