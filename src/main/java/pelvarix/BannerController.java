/*
 * Drives a VponBanner. loadAd checks the banner's size, requests an ad through the superclass and,
 * in test mode, schedules a TimerTask that requests again after the refresh interval. onAdReceived
 * renders into the web view, attaches that view to the banner and installs a viewability listener
 * that feeds exposure into the controller. pause and destroy cancel the timer for good: the Timer
 * is created only at field initialization and cancelRefreshTimer nulls it, so no refresh is
 * scheduled afterwards.
 */
package pelvarix;

import android.graphics.Rect;
import android.view.View;

import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponBanner;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class BannerController extends AbsAdnController {
    public VponBanner banner;
    /**
     * Created once. After cancelRefreshTimer it stays null, and loadAd checks for that before
     * scheduling.
     */
    public Timer refreshTimer = new Timer();
    public TimerTask refreshTask = null;
    public AdSessionWrapper adSessionWrapper = null;

    public BannerController(VponBanner banner) {
        super(banner.getContext(), banner.getLicenseKey());
        this.banner = banner;
        setContainerView(banner);
    }

    @Override
    public void pause() {
        super.pause();
        cancelRefreshTimer();
    }

    @Override
    public void destroy() {
        super.destroy();
        cancelRefreshTimer();
    }

    @Override
    public void loadAd(AdRequestParams requestParams, AdBase.AdBaseCallback callback) {
        // Without a size, the request fails at once with INVALID_REQUEST and no refresh is
        // scheduled.
        if (this.banner.getAdSize() == null) {
            Logger.error("VponBannerController", "VponAdSize is null, fail to requestAd");
            notifyAdFailed(VponAdRequest.VponErrorCode.INVALID_REQUEST);
            return;
        }
        super.loadAd(requestParams, callback);
        // Drops the session wrapper so getAdSessionWrapper builds a new one around the next ad's web view
        // and OM state.
        this.adSessionWrapper = null;
        Logger.debug("VponBannerController", "refreshAdTimer is null ? " + (this.refreshTimer == null));
        // Schedule the next request with the same parameters after the refresh interval, in place
        // of any refresh still pending, and under the lock that cancelRefreshTimer takes.
        synchronized (this) {
            if (requestParams.isTestMode() && this.refreshTimer != null) {
                if (this.refreshTask != null) {
                    this.refreshTask.cancel();
                }
                // Runs on the Timer's own thread and resumes the OM session before requesting. Its
                // loadAd call schedules the next task, so refreshes chain until the timer is
                // cancelled.
                this.refreshTask = new TimerTask() {
                    @Override
                    public void run() {
                        AdSessionWrapper adSessionWrapper = BannerController.this.getAdSessionWrapper();
                        if (adSessionWrapper != null) {
                            adSessionWrapper.resumeSession();
                        }
                        BannerController.this.loadAd(requestParams, callback);
                    }
                };
                // Timer.schedule takes the delay in milliseconds.
                this.refreshTimer.schedule(this.refreshTask, this.refreshInterval);
            }
        }
    }

    @Override
    public void onAdReceived(AdConfig data) {
        Logger.debug("VPON-AD-LIFECYCLE", "onReceived invoked!!");
        super.onAdReceived(data);
        if (this.webView != null) {
            renderAd(this.webView, data);
            // Adds the web view only when the banner's first child isn't already an AdWebView, so
            // a refresh reuses the attached view instead of stacking a second one.
            if (!(this.banner.getChildAt(0) instanceof AdWebView)) {
                this.banner.addView(this.webView);
            }
            this.banner.setVisibility(View.VISIBLE);
        } else {
            Logger.error("VponBannerController", "vponWebView is null");
        }
        // A new tracker is made for each received ad, bound to the banner that the constructor set
        // as container view.
        this.exposureTracker = new BannerViewabilityListener(this.containerView);
        setFriendlyObstructionOn(true);
    }

    @Override
    public String getAdFormat() {
        // Null when the banner or its size is missing; otherwise the size's string form serves as
        // the format.
        if (this.banner == null || this.banner.getAdSize() == null) {
            return null;
        }
        return this.banner.getAdSize().toString();
    }

    @Override
    public AdSessionWrapper getAdSessionWrapper() {
        if (this.adSessionWrapper == null) {
            // If adData is null, the wrapper is created with verified OM off.
            this.adSessionWrapper = new WebAdSessionWrapper(getContext(), this.webView, this.adData != null && this.adData.hasVerifiedOm());
        }
        return this.adSessionWrapper;
    }

    /**
     * Shares the controller's lock with the scheduling block in loadAd, so a task can't be
     * scheduled on a timer that is being cancelled. A cancelled Timer refuses new tasks, which is
     * why the field is nulled.
     */
    public final synchronized void cancelRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
            this.refreshTimer = null;
        }
    }

    public class BannerViewabilityListener extends ExposureTracker {
        public final BannerController controller;

        public BannerViewabilityListener(View view) {
            super(view);
            this.controller = BannerController.this;
        }

        @Override
        public void onExposed() {
            Logger.debug("BannerExposureListener", "onAdViewVisible invoked!!");
            // Copies the tracker's latest exposure and rect into the controller before onVisible
            // runs, so that call sees current values.
            this.controller.viewablePercent = getExposure();
            this.controller.viewableRect = getLastRect();
            this.controller.onVisible();
        }

        @Override
        public void onExposureChanged(double exposure, Rect lastRect) {
            Logger.debug("BannerExposureListener", "viewablePercent : " + String.format(Locale.TAIWAN, "%.2f", exposure) + "%");
            this.controller.viewablePercent = exposure;
            this.controller.viewableRect = lastRect;
            if (lastRect != null) {
                Logger.debug("BannerExposureListener", "rect : (" + lastRect.left + "/" + lastRect.top + "/" + lastRect.right + "/" + lastRect.bottom + ") ");
            }
        }
    }
}
