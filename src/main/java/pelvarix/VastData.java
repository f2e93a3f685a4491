/*
 * Holds one VAST ad as it is parsed: its version, whether it is inline or a wrapper, its duration,
 * click urls, media files and tracking events, and its verifications. Setters and add methods fill
 * it. The getters give the live lists, or filtered copies for one event, and turn verifications
 * into OmVendor entries. getErrorUrls writes a VastError code into the error urls.
 */
package pelvarix;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed VAST video ad: what VastParser reads, the media file picked to play and the urls
 * that VideoStateDispatcher sends. VastAd, VideoAdInfo and VideoAdData are this class.
 */
public class VastData {

    /**
     * The VAST error codes that the player reports, filled into the [ERRORCODE] macro.
     */
    public enum VastError {
        /**
         * Each constant carries the numeric VAST code that getErrorUrls writes into the error
         * urls.
         */
        GENERAL_LINEAR_ERROR(400),
        MEDIA_FILE_TIMEOUT(402),
        MEDIA_FILE_NOT_SUPPORTED_RUNTIME(405);

        public final int code;

        VastError(int code) {
            this.code = code;
        }
    }

    public static final class TrackingEvent {
        public final String event;
        /**
         * The offset is kept as the raw text from the document and is not parsed here.
         */
        public final String offset;
        public final String url;

        public TrackingEvent(String event, String offset, String url) {
            this.event = event;
            this.offset = offset;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static final class MediaFile {
        public final String delivery;
        public final String width;
        public final String height;
        public final String url;
        public final String apiFramework;

        public MediaFile(String delivery, String width, String height, String url, String apiFramework) {
            this.delivery = delivery;
            this.width = width;
            this.height = height;
            this.url = url;
            this.apiFramework = apiFramework;
        }

        public String getUrl() {
            return url;
        }
    }

    public String version;
    /**
     * Once setInLine has been called this stays true; nothing sets it back to false.
     */
    public boolean inLine = false;
    public String duration;
    public String adTagUri;
    public String clickThrough;
    public String adFormat;
    public MediaFile video;
    /**
     * These lists are final and handed out as they are, so callers that add to a returned list
     * change this ad.
     */
    public final List<String> errors = new ArrayList<>();
    public final List<String> impressions = new ArrayList<>();
    public final List<String> clickTrackings = new ArrayList<>();
    public final List<MediaFile> mediaFiles = new ArrayList<>();
    public final List<TrackingEvent> trackings = new ArrayList<>();
    public final List<VastVerification> verifications = new ArrayList<>();

    public void setVersion(String version) {
        this.version = version;
    }

    public void setInLine() {
        this.inLine = true;
    }

    /**
     * A wrapper only points at another VAST document and holds no ad of its own.
     */
    public boolean isWrapper() {
        // A document with an ad tag uri that was also marked inline counts as inline, not as a
        // wrapper.
        return !inLine && adTagUri != null;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public void setAdTagUri(String adTagUri) {
        this.adTagUri = adTagUri;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public String getVideoClick() {
        return clickThrough;
    }

    public void addError(String url) {
        errors.add(url);
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getErrorUrls(VastError error) {
        List<String> urls = new ArrayList<>();
        for (String url : errors) {
            // Every occurrence of the macro is replaced; for example, with MEDIA_FILE_TIMEOUT an
            // entry ending in e=[ERRORCODE] becomes e=402. Urls without the macro are copied
            // unchanged.
            urls.add(url.replace("[ERRORCODE]", String.valueOf(error.code)));
        }
        return urls;
    }

    public void addImpression(String url) {
        impressions.add(url);
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getImpressionUrls() {
        // The same live list as getImpressions, not a copy.
        return getImpressions();
    }

    public void addClickTracking(String url) {
        clickTrackings.add(url);
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackings;
    }

    public void addMediaFile(String delivery, String width, String height, String url, String apiFramework) {
        mediaFiles.add(new MediaFile(delivery, width, height, url, apiFramework));
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setVideo(MediaFile video) {
        this.video = video;
    }

    public MediaFile getVideo() {
        return video;
    }

    public void addTracking(String event, String offset, String url) {
        trackings.add(new TrackingEvent(event, offset, url));
    }

    public List<TrackingEvent> getTrackings() {
        return trackings;
    }

    /**
     * The trackings tied to a named player event.
     */
    public List<TrackingEvent> getVideoTrackings() {
        List<TrackingEvent> events = new ArrayList<>();
        for (TrackingEvent tracking : trackings) {
            // Trackings without an event name are dropped; the result is a new list.
            if (tracking.event != null) {
                events.add(tracking);
            }
        }
        return events;
    }

    public List<TrackingEvent> getTrackingUrls(String event) {
        List<TrackingEvent> events = new ArrayList<>();
        for (TrackingEvent tracking : trackings) {
            // Calling equals on the argument means event must not be null, while trackings with a
            // null event are simply skipped.
            if (event.equals(tracking.event)) {
                events.add(tracking);
            }
        }
        return events;
    }

    public void addVerification(VastVerification verification) {
        verifications.add(verification);
    }

    public List<VastVerification> getVerifications() {
        return verifications;
    }

    public VastVerification getVerification() {
        // Only the first verification is returned, or null when there is none.
        return verifications.isEmpty() ? null : verifications.get(0);
    }

    /**
     * The Open Measurement vendors of the ad's verifications.
     */
    public List<OmVendor> getVendors() {
        List<OmVendor> vendors = new ArrayList<>();
        for (VastVerification verification : verifications) {
            // The verification's vendor becomes the OmVendor name, its params become parameters
            // and its script urls become trackers; a fresh list is built on each call.
            vendors.add(new OmVendor(verification.vendor, verification.params, verification.getJsResources()));
        }
        return vendors;
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }

    public String getAdFormat() {
        return adFormat;
    }
}
