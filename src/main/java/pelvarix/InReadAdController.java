/*
 * Plays a video ad inside a VponInReadAd, with an optional full-screen mode hosted by
 * VponAdActivity. onVideoAdReceived inflates the inline video view and wires a
 * VideoStateDispatcher as its viewership listener. When OM is on, it also starts a video ad
 * session that receives the dispatcher's events. The viewability listener plays the video at an
 * exposure of 50 or more and pauses it below that. Going full screen hands the media player and
 * listener to a new view, and exitFullScreen hands them back; while full screen, pause and resume
 * skip the inline video and destroy is deferred.
 */
package pelvarix;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.vpon.ads.R;
import com.vpon.ads.VponAdActivity;
import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponInReadAd;
import com.vpon.view.VponVideoView;

import java.io.IOException;

public final class InReadAdController extends VideoAdController {
    public VideoStateDispatcher viewershipListener = null;
    public VponInReadAd inReadAd = null;
    public AdSessionWrapper adSessionWrapper = null;
    public VponMediaPlayer mediaPlayer = null;
    /**
     * True between launchFullScreen and exitFullScreen.
     */
    public boolean fullScreen = false;
    /**
     * Set when destroy is called while full screen; exitFullScreen then runs destroy.
     */
    public boolean destroyOnExit = false;

    public InReadAdController(VponInReadAd inReadAd) {
        super(inReadAd.getContext(), inReadAd.getLicenseKey());
        setContainerView(inReadAd);
    }

    public VideoStateDispatcher getViewershipListener() {
        return this.viewershipListener;
    }

    @Override
    public void onVideoAdReceived(VideoAdInfo adInfo) {
        super.onVideoAdReceived(adInfo);
        if (getContainerView() instanceof VponInReadAd) {
            this.inReadAd = (VponInReadAd) getContainerView();
        }
        this.videoView = (VponVideoView) LayoutInflater.from(getContext()).inflate(R.layout.vpon_inread_ad_container, this.inReadAd, false);
        this.inReadAd.addView(this.videoView);
        this.inReadAd.setVisibility(View.VISIBLE);
        try {
            // The dispatcher must exist before getAdSessionWrapper below, which registers the
            // session as the dispatcher's listener.
            this.viewershipListener = new VideoStateDispatcher(this, adInfo);
            this.videoView.setVideoViewershipListener(this.viewershipListener);
            this.videoView.setVideoPath(adInfo.getVideo().getUrl());
        } catch (IOException e) {
            e.printStackTrace();
            // With no playable video the ad is hidden and its failure reported; no session starts.
            this.inReadAd.setVisibility(View.GONE);
            notifyAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
            return;
        }
        if (isOmEnabled()) {
            AdSessionWrapper adSession = getAdSessionWrapper();
            // Its return value is unused here; the call runs before the view is registered and the
            // session started.
            adSession.getAdSession();
            if (this.containerView != null) {
                adSession.registerAdView(this.containerView);
                adSession.startSession();
            }
        }
    }

    @Override
    public void setContainerView(View nativeAdView) {
        super.setContainerView(nativeAdView);
        // Each new container gets its own listener, so the tracker always watches the current
        // view.
        this.exposureTracker = new InReadViewabilityListener(nativeAdView);
    }

    @Override
    public AdSessionWrapper getAdSessionWrapper() {
        if (this.adSessionWrapper == null) {
            // Uses the first vendor of the video ad, so the vendor list must not be empty. It also
            // needs viewershipListener to be set, which onVideoAdReceived does before calling
            // this.
            this.adSessionWrapper = new VideoAdSessionWrapper(getContext(), this.videoAdInfo.getVendors().get(0), true);
            this.viewershipListener.setListener((AdSessionWrapper.VideoEvents) this.adSessionWrapper);
        }
        return this.adSessionWrapper;
    }

    @Override
    public void resume() {
        // Skipped while full screen because the player then belongs to the full-screen view.
        // super.resume is not called.
        if (!this.fullScreen && this.videoView != null) {
            this.videoView.resumeVideo();
        }
    }

    @Override
    public void pause() {
        if (!this.fullScreen && this.videoView != null) {
            this.videoView.pauseVideo();
        }
    }

    @Override
    public void destroy() {
        // Destroying while full screen is deferred; markDestroyOnExit lets exitFullScreen call
        // destroy once the inline view is back.
        if (!this.fullScreen) {
            if (isOmEnabled()) {
                // Goes through getAdSessionWrapper, which creates the wrapper if none exists yet.
                getAdSessionWrapper().resumeSession();
            }
            if (this.videoView != null) {
                this.videoView.releaseVideo();
            }
            super.destroy();
        } else {
            markDestroyOnExit();
        }
    }

    @Override
    public void setFriendlyObstructionOn(boolean isFriendlyObsOn) {
        super.setFriendlyObstructionOn(isFriendlyObsOn);
    }

    public VponVideoView createFullScreenVideoView() {
        // Inflated with inReadAd only as layout parent and not attached to it; the caller places
        // the returned view.
        VponVideoView fullScreenVideoView = (VponVideoView) LayoutInflater.from(getContext()).inflate(R.layout.vpon_inread_ad_container_full, this.inReadAd, false);
        // The full screen view takes over the player of the inline view
        if (this.videoView != null && this.videoView.getVponMediaPlayer() != null) {
            // Stored so exitFullScreen can give the same player back to the inline view, and so
            // the layout method can read its video size.
            this.mediaPlayer = this.videoView.getVponMediaPlayer();
            fullScreenVideoView.setVponMediaPlayer(this.mediaPlayer);
        }
        if (this.viewershipListener != null) {
            fullScreenVideoView.setVideoViewershipListener(this.viewershipListener);
        }
        return fullScreenVideoView;
    }

    @Override
    public void adjustFullScreenVideoPanelByDirection(VponVideoView videoView, int screenDirection) {
        Logger.debug("VponInReadAdController", "adjustFullScreenVideoPanelByDirection(" + screenDirection + ") invoked!!");
        // Does nothing until createFullScreenVideoView has stored a media player.
        if (videoView != null && this.mediaPlayer != null) {
            int fixedHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
            RelativeLayout.LayoutParams lp = null;
            // Landscape, or a video whose width is still 0, gets full width with wrap-content
            // height.
            if (screenDirection == Configuration.ORIENTATION_PORTRAIT && this.mediaPlayer.getVideoWidth() > 0) {
                // Fit the screen width and keep the video's aspect ratio, once its size is known
                DisplayMetrics metrics = DeviceInfo.getInstance(contextRef.get()).getDisplayMetrics();
                int fixedWidth = metrics.widthPixels;
                // Height scales with screen width to keep the aspect ratio: a 1280x720 video on a
                // 1080-pixel-wide screen gives 720*1080/1280 = 607.
                fixedHeight = (this.mediaPlayer.getVideoHeight() * metrics.widthPixels) / this.mediaPlayer.getVideoWidth();
                lp = new RelativeLayout.LayoutParams(fixedWidth, fixedHeight);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            videoView.updateVideoLayout(lp);
        }
    }

    @Override
    public void launchFullScreen() {
        if (!this.fullScreen) {
            // The same ad format string is both the registry key and the intent extra.
            registerController(this.videoAdInfo.getAdFormat(), this);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that isn't an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("k3y_vp0n_controller_", this.videoAdInfo.getAdFormat());
            intent.setClass(getContext(), VponAdActivity.class);
            getContext().startActivity(intent);
            // Flipped only after the activity is started; a second call while full screen does
            // nothing.
            this.fullScreen = !this.fullScreen;
        }
    }

    @Override
    public void exitFullScreen() {
        if (this.fullScreen) {
            if (this.activity != null) {
                this.activity.finish();
            }
            if (this.videoView != null) {
                if (this.viewershipListener != null) {
                    this.videoView.setVideoViewershipListener(this.viewershipListener);
                }
                if (this.mediaPlayer != null) {
                    this.videoView.setVponMediaPlayer(this.mediaPlayer);
                }
            }
            // Cleared before the deferred destroy, so destroy takes its teardown branch instead of
            // marking again.
            this.fullScreen = !this.fullScreen;
            if (this.destroyOnExit) {
                destroy();
            }
        }
    }

    @Override
    public void markDestroyOnExit() {
        this.destroyOnExit = true;
    }

    public class InReadViewabilityListener extends ExposureTracker {
        public final InReadAdController controller;

        public InReadViewabilityListener(View view) {
            super(view);
            this.controller = InReadAdController.this;
        }

        @Override
        public void onExposed() {
            this.controller.onViewable();
        }

        @Override
        public void onExposureChanged(double exposure, Rect lastRect) {
            Logger.debug("VponInReadAdController", "viewablePercent : " + exposure);
            this.controller.viewablePercent = exposure;
            // Play while at least half of the ad is visible
            if (this.controller.videoView != null) {
                if (exposure >= 50.0d) {
                    this.controller.videoView.playVideo();
                } else {
                    this.controller.videoView.pauseVideo();
                }
            }
        }
    }
}
