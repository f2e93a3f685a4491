/*
 * Shows a full-screen web ad. onAdReceived builds a container with a close button, renders the ad
 * into the web view and puts that view at the bottom of the container. showInterstitialAd acts
 * only while showable is set, and clears it. It lets the web view load images, closes the exposure
 * tracker, registers the controller under the ad format and starts PelvarixActivity or
 * VponAdActivity with that key. destroy, which the close button also runs, finishes the activity,
 * reports onAdClosed and then calls the superclass.
 */
package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.pelvarix.widget.PelvarixActivity;
import com.vpon.ads.R;
import com.vpon.ads.VponAdActivity;

public final class InterstitialController extends AbsAdnController {
    public AdSessionWrapper adSessionWrapper = null;

    public InterstitialController(Context context, String licenseKey) {
        super(context, licenseKey);
    }

    @Override
    public String getAdFormat() {
        // A fixed format string, unlike the banner's size-based one.
        return "mi";
    }

    @Override
    public void loadAd(AdRequestParams adRequestParams, AdBase.AdBaseCallback callback) {
        super.loadAd(adRequestParams, callback);
        // Reset so the next getAdSessionWrapper wraps the new ad's web view.
        this.adSessionWrapper = null;
    }

    @Override
    public AdSessionWrapper getAdSessionWrapper() {
        if (this.adSessionWrapper == null) {
            // Reads adData without a null check, so this expects an ad to have been received.
            this.adSessionWrapper = new WebAdSessionWrapper(getContext(), this.webView, this.adData.hasVerifiedOm());
        }
        return this.adSessionWrapper;
    }

    @Override
    public void destroy() {
        // Each call reports onAdClosed again when a listener is set, whether it comes from the
        // close button or from elsewhere.
        if (this.activity != null) {
            this.activity.finish();
        }
        if (this.adListener != null) {
            Logger.debug("VPON-AD-LIFECYCLE", "###onAdClosed invoked!!");
            this.adListener.onAdClosed();
        }
        super.destroy();
    }

    @Override
    public String getPlacementType() {
        return "mraid.PLACEMENT_TYPE.INTERSTITIAL";
    }

    @Override
    public void onAdReceived(AdConfig data) {
        super.onAdReceived(data);
        // A fresh container is made for every received ad and becomes the container view.
        ViewGroup render = createContainerView();
        setContainerView(render);
        if (this.webView != null) {
            renderAd(this.webView, data);
            ViewParent viewParent = this.webView.getParent();
            Logger.error("VponInterstitialController", "viewParent instanceOf ViewGroup ? " + (viewParent instanceof ViewGroup));
            // A view can have only one parent, so the web view is detached from any earlier
            // container before being added.
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(this.webView);
            }
            // Index 0 puts the web view first in drawing order, so the inflated close button is
            // drawn on top of it.
            render.addView(this.webView, 0);
        }
        this.exposureTracker = new InterstitialViewabilityListener(render);
        setFriendlyObstructionOn(true);
    }

    public void showInterstitialAd(boolean containerByPelvarixActivity) {
        Logger.debug("VponInterstitialController", "showInterstitialAd(" + containerByPelvarixActivity + ") invoked!!");
        if (this.showable) {
            this.showable = false;
            if (this.webView != null) {
                // The web view must be touched on the main thread, so callers on other threads
                // post the change.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InterstitialController.this.webView.setBlockLoadImage(false);
                        }
                    });
                } else {
                    this.webView.setBlockLoadImage(false);
                }
            }
            if (this.exposureTracker != null) {
                this.exposureTracker.close();
            }
            // The ad format is both the registry key and the intent extra value.
            registerController(this.adData.getAdFormat(), this);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("k3y_vp0n_controller_", this.adData.getAdFormat());
            if (containerByPelvarixActivity) {
                intent.setClass(getContext(), PelvarixActivity.class);
            } else {
                intent.setClass(getContext(), VponAdActivity.class);
            }
            getContext().startActivity(intent);
            return;
        }
        // Reached when showable is already false, for example on a second call; no activity is
        // launched.
        Logger.error("VponInterstitialController", "InterstitialAd had been fired only once");
    }

    public final ViewGroup createContainerView() {
        // Inflated without a parent; onAdReceived makes it the container view.
        RelativeLayout container = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.vpon_interstitial_ad_container, null, false);
        container.findViewById(R.id.vpon_interstitial_default_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("VponInterstitialController", "close clicked!!");
                InterstitialController.this.destroy();
            }
        });
        return container;
    }

    public class InterstitialViewabilityListener extends ExposureTracker {
        public final InterstitialController controller;

        public InterstitialViewabilityListener(View view) {
            super(view);
            this.controller = InterstitialController.this;
        }

        @Override
        public void onExposed() {
            Logger.debug("VponInterstitialController", "onAdViewVisible invoked!!");
            this.controller.viewablePercent = getExposure();
            this.controller.viewableRect = getLastRect();
            this.controller.onVisible();
        }

        @Override
        public void onExposureChanged(double exposure, Rect lastRect) {
            this.controller.viewablePercent = exposure;
            this.controller.viewableRect = lastRect;
        }
    }
}
