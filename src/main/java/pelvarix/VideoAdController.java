package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vpon.ads.VponAdRequest;
import com.vpon.view.VponVideoView;

import java.io.IOException;

/**
 * Base of the video ad controllers: the ad server answers VAST, which is parsed, given a media
 * file to play and handed to onVideoAdReceived on the main thread.
 */
public abstract class VideoAdController extends AbsAdnController {

    public interface VideoAdCallback extends AdBase.AdBaseCallback<VideoAdData> {

    }

    public VponVideoView videoView = null;
    public VideoAdInfo videoAdInfo = null;
    public int videoContentType = 0;

    public VideoAdController(Context context, String licenseKey) {
        super(context, licenseKey);
    }

    @Override
    public String getAdFormat() {
        return "ir";
    }

    @Override
    public void onAdResponse(String body) {
        final VastAd vast;
        try {
            // A parse failure is reported as INTERNAL_ERROR.
            vast = new VastParser(body).parse(new VastAd());
        } catch (IOException e) {
            notifyAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
            return;
        }
        VastData.MediaFile video = null;
        for (VastData.MediaFile mediaFile : vast.getMediaFiles()) {
            // a file for a scripted player (VPAID) can't play in the MediaPlayer
            if (video == null && mediaFile.apiFramework == null && mediaFile.url != null && !mediaFile.url.isEmpty()) {
                video = mediaFile;
            }
        }
        if (video == null) {
            // No playable file is reported as NO_FILL rather than as an error.
            notifyAdFailed(VponAdRequest.VponErrorCode.NO_FILL);
            return;
        }
        vast.setVideo(video);
        vast.setAdFormat(getAdFormat());
        // The result is handed to onVideoAdReceived on the main thread.
        mainHandler.post(() -> onVideoAdReceived(vast));
    }

    public void onVideoAdReceived(VideoAdInfo adInfo) {
        this.videoAdInfo = adInfo;
        // Cleared so the loaded notification can be sent for this new ad.
        this.loadedNotified = false;
    }

    @Override
    public boolean isOmEnabled() {
        // OM applies only when a loaded ad lists at least one vendor.
        return videoAdInfo != null && !videoAdInfo.getVendors().isEmpty();
    }

    public void notifyStarted() {
        onAdStarted();
    }

    /**
     * Opens the ad's click-through url in the browser.
     */
    public void openClickThrough() {
        String url = videoAdInfo == null ? null : videoAdInfo.getVideoClick();
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the browser start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    public void attachView(VponVideoView adVideoView, int videoContentType) {
        this.videoView = adVideoView;
        this.videoContentType = videoContentType;
    }

    public void loadVideo(String cacheFilePath, AdBase.AdBaseCallback callback) {
        try {
            videoView.setVideoPath(cacheFilePath);
        } catch (IOException e) {
            // A failure to set the path is reported as INTERNAL_ERROR.
            notifyAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * VideoStateDispatcher calls it when the player's full screen control is used: the ad goes
     * on playing full screen.
     */
    public void play() {
        launchFullScreen();
    }

    @Override
    public abstract void pause();

    public void stop() {
        if (videoView != null) {
            // videoView is null until attachView is called.
            videoView.releaseVideo();
        }
    }

    public abstract void launchFullScreen();

    public abstract void exitFullScreen();

    public abstract void markDestroyOnExit();

    public abstract void adjustFullScreenVideoPanelByDirection(VponVideoView videoView, int screenDirection);
}
