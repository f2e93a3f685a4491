package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.pelvarix.widget.PelvarixActivity;
import com.vpon.ads.R;
import com.vpon.ads.VponAdActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InterstitialControllerTest extends AdServerTestBase {

    private InterstitialController loaded() throws Exception {
        InterstitialController controller = new InterstitialController(host(), "interstitial-key");
        controller.setAdListener(heard);
        controller.loadAd(new AdRequestParams(), null);
        await(controller::isReady);
        return controller;
    }

    private Activity show(InterstitialController controller, boolean byPelvarixActivity, Class<? extends Activity> expected) {
        controller.showInterstitialAd(byPelvarixActivity);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        controller.showInterstitialAd(byPelvarixActivity);
        assertNull(shadowOf(app).getNextStartedActivity());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(controller.getContainerView(), content.getChildAt(0));
        return activity;
    }

    @Test
    public void interstitialShowsOnceAndItsCloseButtonClosesIt() throws Exception {
        InterstitialController controller = loaded();
        ViewGroup container = (ViewGroup) controller.getContainerView();
        assertSame(controller.webView, container.getChildAt(0));
        // Robolectric's WebView loads no page: stand in for its page events
        WebViewClient client = shadowOf(controller.webView).getWebViewClient();
        client.onPageStarted(controller.webView, "https://creative/", null);
        client.onPageFinished(controller.webView, "https://creative/");
        assertTrue(shadowOf(controller.webView).getLastEvaluatedJavascript().contains("mraid.PLACEMENT_TYPE.INTERSTITIAL"));
        Activity activity = show(controller, false, VponAdActivity.class);
        await(() -> server.requests("/beacon/impression?ad=interstitial").size() == 1);

        container.findViewById(R.id.vpon_interstitial_default_close_btn).performClick();
        assertTrue(activity.isFinishing());
        assertNull(controller.webView);
        assertEquals(List.of("loaded", "opened", "closed"), heard.calls);
    }

    @Test
    public void backKeyClosesTheAdShownByPelvarixActivity() throws Exception {
        InterstitialController controller = loaded();
        Activity activity = show(controller, true, PelvarixActivity.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(List.of("opened", "closed"), heard.calls);
    }
}
