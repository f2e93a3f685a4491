package pelvarix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh ad server stand-in, with the SDK pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTestBase {
    protected AdServer server;
    protected Application app;
    protected final Heard heard = new Heard();

    /**
     * What the app's listener hears.
     */
    public static class Heard extends VponAdListener {
        public final List<String> calls = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            calls.add("loaded");
        }

        @Override
        public void onAdFailedToLoad(VponAdRequest.VponErrorCode errorCode) {
            calls.add("failed " + errorCode);
        }

        @Override
        public void onAdOpened() {
            calls.add("opened");
        }

        @Override
        public void onAdClosed() {
            calls.add("closed");
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base() reports the one used.
        server = AdServer.start(0);
        // RequestSender.redirect then sends every SDK request to this server.
        System.setProperty(RequestSender.SERVER_PROPERTY, server.base());
        app = RuntimeEnvironment.getApplication();
        // Drops static state from earlier tests so each test starts fresh.
        DeviceInfo.instance = null;
        AbsAdnController.controllers.clear();
    }

    @After
    public void stopServer() {
        // Cleared first so no later test keeps aiming requests at a stopped server.
        System.clearProperty(RequestSender.SERVER_PROPERTY);
        server.stop();
    }

    protected Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Lets the main looper and its clock run until the condition holds.
     */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // A 10 second wall-clock limit across all rounds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the main looper's clock 50 ms per round so delayed tasks such as refreshes
            // fire; the sleep gives network threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
