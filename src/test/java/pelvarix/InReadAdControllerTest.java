package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vpon.ads.R;
import com.vpon.ads.VponAdActivity;
import com.vpon.ads.VponInReadAd;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class InReadAdControllerTest extends AdServerTestBase {
    private ScrollView page;
    private InReadAdController controller;

    /**
     * Puts the in-read at the top of a scrolling page and lets its ad load and start.
     */
    private VponMediaPlayer playing() throws Exception {
        // Robolectric's MediaPlayer plays what it is told of: a 4 s video
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base() + "/video/ad.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Activity host = host();
        page = new ScrollView(host);
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        VponInReadAd inRead = new VponInReadAd(host, "inread-key");
        column.addView(inRead, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        column.addView(new LinearLayout(host), ViewGroup.LayoutParams.MATCH_PARENT, 3000);
        page.addView(column);
        host.setContentView(page);
        controller = new InReadAdController(inRead);
        controller.setAdListener(heard);
        controller.loadAd(new AdRequestParams(), null);
        await(() -> controller.videoView != null && controller.videoView.getVponMediaPlayer().isPlaying());
        assertEquals(List.of("loaded", "opened"), heard.calls);
        return controller.videoView.getVponMediaPlayer();
    }

    private void awaitBeacon(String path) throws InterruptedException {
        await(() -> server.requests("/beacon/" + path).size() == 1);
    }

    @Test
    public void playsWhileHalfOnScreenAndSendsItsBeacons() throws Exception {
        VponMediaPlayer player = playing();
        awaitBeacon("start");
        awaitBeacon("impression?ad=inread");
        awaitBeacon("midpoint");
        assertEquals(1, server.requests("/beacon/firstQuartile").size());

        page.scrollTo(0, controller.inReadAd.getHeight() * 3 / 4);
        awaitBeacon("pause");
        assertFalse(player.isPlaying());
        page.scrollTo(0, 0);
        awaitBeacon("resume");
        awaitBeacon("complete");
        assertEquals(1, server.requests("/beacon/thirdQuartile").size());

        List<String> measured = controller.getAdSessionWrapper().getAdSession().getEvents();
        assertEquals(List.of("loaded autoPlay=true", "start 4.0 1.0", "firstQuartile", "midpoint", "pause", "resume", "thirdQuartile", "complete"), measured);
    }

    @Test
    public void playsOnFullScreenAndBackWhereDestroyWaitsForTheExit() throws Exception {
        VponMediaPlayer player = playing();
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 720);
        controller.videoView.findViewById(R.id.vpon_fullscreen_btn).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(VponAdActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        com.vpon.view.VponVideoView full = (com.vpon.view.VponVideoView) content.getChildAt(0);
        assertSame(player, full.getVponMediaPlayer());
        assertSame(full, player.owner);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(720 * width / 1280, full.surfaceView.getLayoutParams().height);
        awaitBeacon("fullscreen");

        controller.destroy();
        assertTrue(player.isPlaying());
        full.findViewById(R.id.vpon_exit_fullscreen_btn).performClick();
        assertTrue(activity.isFinishing());
        awaitBeacon("exitFullscreen");
        assertNull(controller.videoView.getVponMediaPlayer());
        assertTrue(controller.getAdSessionWrapper().getAdSession().getEvents().contains("playerStateChange FULLSCREEN"));
    }

    @Test
    public void goesFullScreenBeforeTheVideoSizeIsKnown() throws Exception {
        playing();
        controller.videoView.findViewById(R.id.vpon_fullscreen_btn).performClick();
        Activity activity = Robolectric.buildActivity(VponAdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        com.vpon.view.VponVideoView full = (com.vpon.view.VponVideoView) content.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, full.surfaceView.getLayoutParams().height);
    }

    @Test
    public void playerErrorsAndTapsSendTheirVastUrls() throws Exception {
        VponMediaPlayer player = playing();
        shadowOf(player).invokeErrorListener(1, -110);
        shadowOf(player).invokeErrorListener(1, -1007);
        shadowOf(player).invokeErrorListener(100, 0);
        await(() -> server.requests("/beacon/error").size() == 3);
        assertEquals(Set.of("/beacon/error?code=402", "/beacon/error?code=405", "/beacon/error?code=400"),
                new HashSet<>(server.requests("/beacon/error")));

        controller.videoView.surfaceView.performClick();
        awaitBeacon("click?ad=inread");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals("https://advertiser.example/landing", browser.getDataString());
    }
}
