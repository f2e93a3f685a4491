/*
 * Turns video player callbacks into VAST tracking beacons and, when a listener is set, into
 * matching measurement-session notifications. Most callbacks log and then call reportEvent with a
 * VAST event name. reportEvent picks the URL list from the VastData and hands each URL to
 * sendBeacon, which queues an asynchronous request on the RequestSender built in the constructor.
 * The completed and fullscreen flags are shared across callbacks. They make each fullscreen entry
 * and exit report once per transition, and block fullscreen after completion until a rewind clears
 * it.
 */
package pelvarix;

import android.media.MediaPlayer;

import com.iab.omid.library.vpon.adsession.video.InteractionType;
import com.iab.omid.library.vpon.adsession.video.PlayerState;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoStateDispatcher implements VideoEventListener {

    private static final String TAG = "VideoStateDispatcher";

    public VideoAdController adController;
    public VastData vastData;
    /**
     * Stays null until setListener is called, and every callback checks it, so beacons still fire
     * when no listener is attached.
     */
    public AdSessionWrapper.VideoEvents listener = null;
    public RequestSender beaconSender = null;
    /**
     * Set by onFullscreen and cleared by onExitFullscreen, so a repeated enter or exit call is
     * ignored.
     */
    public boolean fullscreen = false;
    /**
     * Set by onComplete and cleared by onRewind; while it is true, onFullscreen does nothing.
     */
    public boolean completed = false;

    public VideoStateDispatcher(VideoAdController adController, VastData vastData) {
        this.adController = adController;
        this.vastData = vastData;
        try {
            // The sender is built on a socket factory derived from the controller's context.
            this.beaconSender = RequestSender.create(AdWebView.createSocketFactory(adController.getContext()));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // the beacon sender stays null
        }
    }

    public void setListener(AdSessionWrapper.VideoEvents listener) {
        this.listener = listener;
    }

    @Override
    public void onBufferStart() {
        Logger.info(TAG, "onBufferStart invoked!!");
        if (listener != null) listener.bufferStart();
    }

    @Override
    public void onBufferFinished() {
        Logger.info(TAG, "onBufferFinished invoked!!");
        if (listener != null) listener.bufferFinish();
    }

    @Override
    public void onLoaded() {
        Logger.info(TAG, "onLoaded invoked!!");
        AdLoadHelper.markLoaded(adController, true);
    }

    @Override
    public void onRewind() {
        Logger.info(TAG, "onRewind invoked!!");
        // Clearing completion lets a replayed video enter fullscreen again.
        this.completed = false;
        reportEvent("rewind");
    }

    @Override
    public void onMute() {
        Logger.info(TAG, "onMute invoked!!");
        reportEvent("mute");
        // Volume is reported as 0 on mute and 1 on unmute, not as the player's actual level.
        if (listener != null) listener.volumeChange(0f);
    }

    @Override
    public void onUnMute() {
        Logger.info(TAG, "onUnMute invoked!!");
        reportEvent("unmute");
        if (listener != null) listener.volumeChange(1f);
    }

    @Override
    public void onComplete() {
        Logger.info(TAG, "onComplete invoked!!");
        this.completed = true;
        reportEvent("complete");
        if (listener != null) listener.complete();
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause invoked!!");
        reportEvent("pause");
        if (listener != null) listener.pause();
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume invoked!!");
        reportEvent("resume");
        if (listener != null) listener.resume();
    }

    @Override
    public void onProgress(double progress) {
        // progress is not reported
    }

    @Override
    public void onFirstQuartile() {
        Logger.info(TAG, "onFirstQuartile invoked!!");
        reportEvent("firstQuartile");
        if (listener != null) listener.firstQuartile();
    }

    @Override
    public void onMidPoint() {
        Logger.info(TAG, "onMidPoint invoked!!");
        reportEvent("midpoint");
        if (listener != null) listener.midpoint();
    }

    @Override
    public void onThirdQuartile() {
        Logger.info(TAG, "onThirdQuartile invoked!!");
        reportEvent("thirdQuartile");
        if (listener != null) listener.thirdQuartile();
    }

    @Override
    public void onStart(float duration, float volume) {
        Logger.info(TAG, "onStart("+duration+"/"+volume+") invoked!!");
        adController.notifyStarted();
        // At start, both the start tracking URLs and the impression URLs fire, in that order,
        // before the listener is given the duration and volume.
        reportEvent("start");
        reportEvent("Impression");
        if (listener != null) listener.onVideoStarted(duration, volume);
    }
    
    @Override
    public void onError(int what) {
        Logger.warn(TAG, "onError("+what+") invoked!!");
        List<String> errUrls;
        // Player error codes pick which VAST error URL set is fired; I/O and timed-out errors
        // share one category, malformed and unsupported media another, and any other code falls
        // back to the general linear error.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_IO:
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errUrls = vastData.getErrorUrls(VastData.VastError.MEDIA_FILE_TIMEOUT);
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                errUrls = vastData.getErrorUrls(VastData.VastError.MEDIA_FILE_NOT_SUPPORTED_RUNTIME);
                break;
            default:
                errUrls = vastData.getErrorUrls(VastData.VastError.GENERAL_LINEAR_ERROR);
        }
        // An empty list fires nothing; each URL is logged and sent as its own request.
        for (String errUrl : errUrls) {
            Logger.info(TAG, "event.errors.url : "+errUrl);
            sendBeacon(errUrl);
        }
    }
    
    @Override
    public void onClickThrough() {
        adController.openClickThrough();
        // The click-through is opened before it is reported, and the beacons come from VastData's
        // click-tracking list, not from a named tracking event.
        reportEvent("ClickTracking");
        if (listener != null) {
            listener.onInteraction(InteractionType.CLICK);
        }
    }

    @Override
    public void onFullscreen() {
        // Entering fullscreen also starts playback; a second call while already fullscreen, or any
        // call after onComplete, is ignored.
        if (!completed && !fullscreen) {
            this.fullscreen = true;
            adController.play();
            reportEvent("fullscreen");
            if (listener != null) listener.onPlayerStateChanged(PlayerState.FULLSCREEN);
        }
    }

    @Override
    public void onExitFullscreen() {
        if (fullscreen) {
            this.fullscreen = false;
            // Leaving fullscreen pauses the ad instead of letting it keep playing.
            adController.pause();
            reportEvent("exitFullscreen");
            if (listener != null) listener.onPlayerStateChanged(PlayerState.NORMAL);
        }
    }

    public final void reportEvent(String event) {
        Logger.info(TAG, "reportEvent("+event+") invoked!!");
        // With no VastData no beacon is sent, though the callers still notify the listener.
        if (vastData != null) {
            List<String> eventUrls;
            // Only the exact strings Impression and ClickTracking select the dedicated lists. Any
            // other name, such as start or midpoint, is looked up among the tracking events, and
            // only their URLs are kept.
            if ("Impression".equals(event)) {
                eventUrls = vastData.getImpressionUrls();
            } else if ("ClickTracking".equals(event)) {
                eventUrls = vastData.getClickTrackingUrls();
            } else {
                eventUrls = new ArrayList<>();
                for (VastData.TrackingEvent trackEvent : vastData.getTrackingUrls(event)) {
                    eventUrls.add(trackEvent.getUrl());
                }
            }

            Logger.info(TAG, "event.size : "+eventUrls.size());
            for (String url : eventUrls) {
                sendBeacon(url);
            }
        }
    }

    public final void sendBeacon(String url) {
        // The request is queued asynchronously, so this returns before any response; a failure is
        // only logged and never retried.
        beaconSender.enqueue(url, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        // Closing the body releases the response's connection without reading its
                        // content.
                        response.body().close();
                    } catch (Exception e) {
                        // nothing to do here
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.error(TAG, "report.onFailure : "+t.getMessage());
            }
        });
    }

}
