/*
 * Builds a vertical column holding a banner view and an in-read video view, wraps each in its
 * controller and starts all three ad loads in onCreate with one shared request setup. The
 * interstitial is shown from its own loaded callback, while banner and in-read follow the
 * activity's pause, resume and destroy. Every listener logs under the tag "Example" as "<name>:
 * <event>", which is the text the host test prints.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponAdSize;
import com.vpon.ads.VponBanner;
import com.vpon.ads.VponInReadAd;

import pelvarix.AdRequestParams;
import pelvarix.BannerController;
import pelvarix.InReadAdController;
import pelvarix.InterstitialController;

/**
 * An app's screen with a banner and an in-read video ad; it shows an interstitial once that has
 * loaded, and logs what its listeners hear under the tag "Example".
 */
public class ExampleActivity extends Activity {
    /**
     * Public so the host test can reach the controllers' web views through the activity.
     */
    public BannerController banner;
    public InReadAdController inRead;
    public InterstitialController interstitial;

    /**
     * Listener that logs each callback prefixed with the ad's name, e.g. "banner: failed NO_FILL".
     */
    class Logging extends VponAdListener {
        final String ad;

        Logging(String ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded() {
            Log.i("Example", ad + ": loaded");
        }

        @Override
        public void onAdFailedToLoad(VponAdRequest.VponErrorCode errorCode) {
            Log.i("Example", ad + ": failed " + errorCode);
        }

        @Override
        public void onAdOpened() {
            Log.i("Example", ad + ": opened");
        }

        @Override
        public void onAdClosed() {
            Log.i("Example", ad + ": closed");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        VponBanner bannerView = new VponBanner(this, "banner-key", VponAdSize.BANNER);
        // The banner fills the width at a fixed 150 pixels high; the in-read view below it wraps
        // its content.
        column.addView(bannerView, ViewGroup.LayoutParams.MATCH_PARENT, 150);
        VponInReadAd inReadView = new VponInReadAd(this, "inread-key");
        column.addView(inReadView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(column);

        // One params object with test mode off serves all three requests, and no callback object
        // is passed to loadAd.
        AdRequestParams params = new AdRequestParams();
        params.setTestMode(false);
        banner = new BannerController(bannerView);
        banner.setAdListener(new Logging("banner"));
        banner.loadAd(params, null);
        inRead = new InReadAdController(inReadView);
        inRead.setAdListener(new Logging("in-read"));
        inRead.loadAd(params, null);
        interstitial = new InterstitialController(this, "interstitial-key");
        // Calling super keeps the "interstitial: loaded" log line ahead of showing, and the ad is
        // shown as soon as it has loaded.
        interstitial.setAdListener(new Logging("interstitial") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitial.showInterstitialAd(false);
            }
        });
        interstitial.loadAd(params, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        banner.pause();
        inRead.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        banner.resume();
        inRead.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        banner.destroy();
        inRead.destroy();
    }
}
