/*
 * Drives ExampleActivity under Robolectric in 200 steps of 50 ms of main-looper time, letting
 * worker threads reach the AdServer it starts between steps. Each step fakes page start and finish
 * for any newly loaded banner or interstitial URL, and whenever the app has started VponAdActivity
 * it builds that activity from the intent. At step 150 the shown ad activity gets a back press.
 * Afterwards it takes the app through pause, stop and destroy and prints the "Example" log lines
 * and the beacon requests the server saw.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.vpon.ads.VponAdActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import adserver.AdServer;
import pelvarix.RequestSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric: runs ExampleActivity for ten seconds of its time against
 * the ad server stand-in, standing in for the page loads and the video that Robolectric's
 * WebView and MediaPlayer don't make, then prints what the app logged and the beacons sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Keys join the web view and its URL, so each page's callbacks fire once per web view.
     */
    private final Set<String> loadedPages = new HashSet<>();

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(0);
        System.setProperty(RequestSender.SERVER_PROPERTY, server.base());
        // Robolectric's player needs media info for this URL: a 4000 ms video with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base() + "/video/ad.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        Activity shown = null;
        for (int step = 0; step < 200; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Real time for the request threads and the server to answer before the next looper
            // step.
            Thread.sleep(10);
            pageLoaded(app.get().banner.webView);
            pageLoaded(app.get().interstitial.webView);
            Intent started = shadowOf(app.get()).getNextStartedActivity();
            if (started != null && VponAdActivity.class.getName().equals(started.getComponent().getClassName())) {
                shown = Robolectric.buildActivity(VponAdActivity.class, started).setup().get();
            }
            // Step 150 is 7.5 s of looper time; the shown ad activity then gets a back press.
            if (step == 150 && shown != null) {
                shown.onBackPressed();
            }
        }
        app.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Example")) {
            System.out.println(item.msg);
        }
        System.out.println("beacons: " + server.requests("/beacon/"));
        server.stop();
    }

    private void pageLoaded(WebView webView) {
        if (webView != null && shadowOf(webView).getLastLoadedUrl() != null && loadedPages.add(webView + shadowOf(webView).getLastLoadedUrl())) {
            shadowOf(webView).getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
    }
}
