/*
 * Drives one ad placement from request to display: loadAd builds the request URL and sends it from
 * a new thread, onAdResponse parses the JSON into an AdConfig, and onAdReceived stores it on the
 * main thread, resets the per-ad flags and creates the AdWebView once. Subclasses render the page,
 * and the web view hook then reports it loaded once per ad. onVisible sends the impression and
 * starts the Open Measurement session, while pause, resume and destroy close or restart tracking
 * and the session. App callbacks pass through runOnMain, which skips them when no listener is set.
 */
package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the ad controllers: asks the ad server for an ad, renders a web ad in an AdWebView,
 * tracks its exposure and impression, and tells the app through its VponAdListener on the main
 * thread.
 */
public abstract class AbsAdnController implements AdContainer {
    private static final String TAG = "AbsAdnController";
    public static final String AD_REQUEST_URL = "https://m.adsdk.example/api/ad";
    /**
     * Registry shared by all controllers, keyed by the string given to registerController and read
     * by VponAdActivity from its intent extra; destroy drops the entry holding this controller.
     */
    public static final Map<String, AbsAdnController> controllers = new HashMap<>();

    /**
     * Held weakly so the controller doesn't keep its context alive; getContext returns null once
     * it is collected, which loadAd reports as INTERNAL_ERROR.
     */
    public WeakReference<Context> contextRef;
    public final String licenseKey;
    public View containerView;
    public AdWebView webView;
    public AdConfig adData;
    public VponAdListener adListener;
    public Activity activity;
    public ExposureTracker exposureTracker;
    /**
     * In ms; the ad response sets it, until then a refresh waits this default.
     */
    public int refreshInterval = 30 * 1000;
    /**
     * True from the moment an ad is received until destroy; it is what isAdReady reports.
     */
    public boolean showable = false;
    public double viewablePercent = 0;
    public Rect viewableRect;
    public boolean mraidEnabled = false;
    /**
     * Per-ad flags, reset in onAdReceived, so the loaded callback and the impression go out once
     * per ad.
     */
    public boolean loadedNotified = false;
    public boolean impressionSent = false;
    public boolean friendlyObstructionOn = false;
    public RequestSender requestSender;
    public final List<DataListener> dataListeners = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final WebViewHook webViewHook = new WebViewHook() {
        @Override
        public void onPageStarted(WebView webView) {
            // A new page starts with MRAID marked off; setMraidEnabled turns it on.
            mraidEnabled = false;
        }

        @Override
        public void onPageReady(WebView webView) {
            // The placement type is inserted as a bare script expression, so it names the MRAID
            // constant rather than a quoted string; the guard skips pages without mraid.
            webView.evaluateJavascript("if (window.mraid) { mraid.setPlacementType(" + getPlacementType() + "); }", null);
            notifyLoaded();
        }

        @Override
        public void onPageFinished(WebView webView) {
            // A finished page counts as ready; notifyLoaded keeps repeated finishes from calling
            // onAdLoaded twice.
            onPageReady(webView);
        }
    };

    public AbsAdnController(Context context, String licenseKey) {
        this.contextRef = new WeakReference<>(context);
        this.licenseKey = licenseKey;
        try {
            // On failure requestSender stays null, and loadAd and sendBeacon then only report a
            // failure or return.
            this.requestSender = RequestSender.create(AdWebView.createSocketFactory(context));
        } catch (GeneralSecurityException e) {
            Logger.error(TAG, "no request sender", e);
        }
    }

    public static void registerController(String format, AbsAdnController controller) {
        controllers.put(format, controller);
    }

    public static AbsAdnController getRegisteredController(String format) {
        return controllers.get(format);
    }

    @Override
    public Context getContext() {
        return contextRef.get();
    }

    public void setContainerView(View containerView) {
        this.containerView = containerView;
    }

    public View getContainerView() {
        return containerView;
    }

    @Override
    public void setView(View view) {
        setContainerView(view);
    }

    @Override
    public View getView() {
        return getContainerView();
    }

    public abstract String getAdFormat();

    /**
     * The Open Measurement session of the current ad.
     */
    public abstract AdSessionWrapper getAdSessionWrapper();

    public String getPlacementType() {
        return "mraid.PLACEMENT_TYPE.INLINE";
    }

    public boolean isOmEnabled() {
        return adData != null && adData.getOmData() != null;
    }

    @Override
    public void setAdListener(VponAdListener vponAdListener) {
        this.adListener = vponAdListener;
    }

    @Override
    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends the ad request from a worker thread; the answer reaches onAdResponse, a failure the
     * listener.
     */
    @Override
    public void loadAd(AdRequestParams adRequestParams, AdBaseCallback adBaseCallback) {
        final Context context = getContext();
        final String format = getAdFormat();
        new Thread(() -> {
            // Checked on the worker thread, and this failure still reaches the listener on the
            // main thread through runOnMain.
            if (requestSender == null || context == null) {
                notifyAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
                return;
            }
            requestSender.enqueue(buildRequestUrl(context, format, adRequestParams), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    String text = "";
                    // Whichever body is present is closed by try-with-resources, on the error path
                    // too.
                    try (ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody()) {
                        if (!response.isSuccessful()) {
                            Logger.warn(TAG, "ad request answered " + response.code());
                            // A non-2xx answer counts as an internal error, a failed body read as
                            // a network error, and an empty body as no fill: e.g. a 200 with empty
                            // text gives NO_FILL.
                            notifyAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
                            return;
                        }
                        if (body != null) {
                            text = body.string();
                        }
                    } catch (IOException e) {
                        notifyAdFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR);
                        return;
                    }
                    if (text.isEmpty()) {
                        notifyAdFailed(VponAdRequest.VponErrorCode.NO_FILL);
                    } else {
                        onAdResponse(text);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.warn(TAG, "ad request failed: " + t.getMessage());
                    notifyAdFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR);
                }
            });
        }).start();
    }

    /**
     * The ad request: license key, ad format, targeting and device data. Blocks for the
     * advertising id, so it runs off the main thread.
     */
    public String buildRequestUrl(Context context, String format, AdRequestParams params) {
        DeviceInfo device = DeviceInfo.getInstance(context.getApplicationContext());
        // May block, hence the call from loadAd's worker thread.
        String advertisingId = device.fetchAdvertisingId();
        Point screen = device.getScreenSize();
        // HttpUrl percent-encodes each query value; these fields are always sent, the ones below
        // only when set.
        HttpUrl.Builder url = HttpUrl.get(AD_REQUEST_URL).newBuilder()
                .addQueryParameter("lk", licenseKey)
                .addQueryParameter("format", format)
                .addQueryParameter("adid", advertisingId)
                .addQueryParameter("limit_ad_tracking", device.refreshLimitAdTracking() ? "1" : "0")
                .addQueryParameter("app_id", device.getAppId())
                .addQueryParameter("screen", screen.x + "x" + screen.y)
                .addQueryParameter("orientation", device.getOrientationName())
                .addQueryParameter("test", params.isTestMode() ? "1" : "0")
                .addQueryParameter("gender", params.getGender().name());
        if (!params.getKeywords().isEmpty()) {
            url.addQueryParameter("keywords", TextUtils.join(",", params.getKeywords()));
        }
        if (!params.getContentUrls().isEmpty()) {
            url.addQueryParameter("content_urls", TextUtils.join(",", params.getContentUrls()));
        }
        if (params.getLocation() != null) {
            url.addQueryParameter("location", params.getLocation().getLatitude() + "," + params.getLocation().getLongitude());
        }
        if (params.getBirthday() != null) {
            url.addQueryParameter("birthday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(params.getBirthday()));
        }
        // Sent if either end is set, e.g. 18 and 30 give "18-30"; an unset end is written as -1.
        if (params.getAgeRangeStart() != -1 || params.getAgeRangeEnd() != -1) {
            url.addQueryParameter("age_range", params.getAgeRangeStart() + "-" + params.getAgeRangeEnd());
        }
        // "-1" is the value that leaves the site keyword out.
        if (!"-1".equals(params.getSiteKeyword())) {
            url.addQueryParameter("site_keyword", params.getSiteKeyword());
        }
        return url.build().toString();
    }

    /**
     * A web ad's answer: JSON that becomes the AdConfig handed to onAdReceived on the main thread.
     */
    public void onAdResponse(String body) {
        final AdConfig config = new AdConfig();
        try {
            JSONObject json = new JSONObject(body);
            // In seconds, 30 when absent; onAdReceived turns it into ms, e.g. 30 becomes 30000.
            config.setRefreshInterval(json.optInt("refresh", 30));
            // The only required field: without banner_url, getString throws and the request fails
            // as INTERNAL_ERROR.
            config.setBannerUrl(json.getString("banner_url"));
            config.setImpressionUrl(json.optString("impression_url"));
            config.setClickUrl(json.optString("click_url"));
            config.setAppDetectionSwitch(json.optBoolean("app_detection"));
            config.setAppDetectionUrl(json.optString("app_detection_url"));
            config.setAppDetectionMethod(json.optString("app_detection_method", "GET"));
            config.parseBlockList(json.optString("block_list"));
            // Falls back to this controller's own format when the answer names none.
            config.setAdFormat(json.optString("format", getAdFormat()));
        } catch (JSONException e) {
            Logger.error(TAG, "bad ad response", e);
            notifyAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
            return;
        }
        // onAdReceived runs on the main thread because it may create the web view.
        mainHandler.post(() -> onAdReceived(config));
    }

    /**
     * Keeps the new ad and prepares the web view that shows it; subclasses render it.
     */
    public void onAdReceived(AdConfig adConfig) {
        // Stops tracking the previous ad before its data is replaced.
        if (exposureTracker != null) {
            exposureTracker.close();
        }
        // Also passes the new config to every DataListener.
        updateAdData(adConfig);
        refreshInterval = adConfig.getRefreshInterval() * 1000;
        loadedNotified = false;
        impressionSent = false;
        showable = true;
        // One web view serves all later ads; destroy clears it so a later ad gets a new one.
        if (webView == null) {
            webView = new AdWebView(getContext(), this);
        }
    }

    public void renderAd(AdWebView adWebView, AdConfig adConfig) {
        adWebView.loadUrl(adConfig.getBannerUrl());
    }

    public final void notifyLoaded() {
        // E.g. two page-finished calls for one ad still yield one onAdLoaded.
        if (!loadedNotified) {
            loadedNotified = true;
            onAdLoaded();
        }
    }

    public void notifyAdFailed(VponAdRequest.VponErrorCode errorCode) {
        Logger.warn(TAG, "ad failed: " + errorCode);
        // Callable from any thread: runOnMain moves the listener call to the main thread.
        runOnMain(() -> adListener.onAdFailedToLoad(errorCode));
    }

    /**
     * Runs a listener call on the main thread, when there is a listener.
     */
    public final void runOnMain(Runnable call) {
        Runnable guarded = () -> {
            // The listener is read when the call runs, not when it is posted, so after
            // setAdListener(null) a queued call does nothing.
            if (adListener != null) {
                call.run();
            }
        };
        // On the main thread the call runs at once rather than after pending messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            mainHandler.post(guarded);
        }
    }

    /**
     * Half of the ad is on screen: the impression goes out once an ad, and an ad with OM data
     * starts its measurement session.
     */
    public void onVisible() {
        if (adData == null) {
            return;
        }
        // Needs a non-empty impression URL; once it is sent, later visibility of the same ad sends
        // nothing.
        if (!impressionSent && !adData.isImpressionUrlEmpty()) {
            impressionSent = true;
            sendBeacon(adData.getImpressionUrl());
        }
        if (isOmEnabled() && webView != null) {
            AdSessionWrapper session = getAdSessionWrapper();
            // The session is set up only while inactive, so a repeated onVisible doesn't register
            // or start it again.
            if (!session.isSessionActive()) {
                session.registerAdView(webView);
                if (friendlyObstructionOn && containerView instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) containerView;
                    // With obstructions on, every other child of the container, e.g. a close
                    // button, is excluded from the ad's viewability measurement.
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (container.getChildAt(i) != webView) {
                            session.getAdSession().addFriendlyObstruction(container.getChildAt(i));
                        }
                    }
                }
                session.startSession();
            }
        }
    }

    public void onViewable() {
        onVisible();
    }

    public void sendBeacon(String url) {
        if (requestSender == null) {
            return;
        }
        requestSender.enqueue(url, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body is closed to release its connection; its content is unused.
                if (response.body() != null) {
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.warn(TAG, "beacon failed: " + t.getMessage());
            }
        });
    }

    /**
     * Views over the ad, such as a close button, don't count against its exposure.
     */
    public void setFriendlyObstructionOn(boolean isFriendlyObsOn) {
        this.friendlyObstructionOn = isFriendlyObsOn;
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
        if (exposureTracker != null) {
            // Tracking stops while paused; resume starts it again and resumes the OM session.
            exposureTracker.close();
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
        if (exposureTracker != null) {
            exposureTracker.start();
        }
        if (isOmEnabled()) {
            getAdSessionWrapper().resumeSession();
        }
    }

    public void destroy() {
        if (exposureTracker != null) {
            exposureTracker.close();
        }
        if (isOmEnabled()) {
            getAdSessionWrapper().endSession();
        }
        if (webView != null) {
            // Detached before destroy so no layout still holds the destroyed web view.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // Cleared so onAdReceived builds a fresh web view and the other methods skip it.
            webView = null;
        }
        showable = false;
        activity = null;
        // Drops the registry entry, so a VponAdActivity started with this key finishes instead of
        // showing a destroyed ad.
        controllers.values().remove(this);
    }

    @Override
    public boolean isReady() {
        return isAdReady();
    }

    @Override
    public boolean isAdReady() {
        return showable;
    }

    @Override
    public void setAdData(AdConfig adConfig) {
        this.adData = adConfig;
    }

    @Override
    public AdConfig getAdData() {
        return adData;
    }

    @Override
    public void updateAdData(AdConfig adConfig) {
        setAdData(adConfig);
        for (DataListener listener : dataListeners) {
            listener.onDataChanged(adConfig);
        }
    }

    @Override
    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    @Override
    public void onAdError(VponAdRequest.VponErrorCode errorCode) {
        notifyAdFailed(errorCode);
    }

    /**
     * Fires an MRAID event in the creative.
     */
    @Override
    public void sendEvent(String eventType) {
        if (webView != null) {
            // eventType is placed inside a single-quoted script string; the guard skips pages
            // without mraid.
            webView.evaluateJavascript("if (window.mraid) { mraid.fireEvent('" + eventType + "'); }", null);
        }
    }

    @Override
    public Rect getBounds() {
        Rect bounds = new Rect();
        if (containerView != null) {
            // Stays empty when there is no container view.
            containerView.getGlobalVisibleRect(bounds);
        }
        return bounds;
    }

    @Override
    public void setMraidEnabled(boolean isEnabled) {
        this.mraidEnabled = isEnabled;
    }

    @Override
    public WebViewHook getWebViewHook() {
        return webViewHook;
    }

    @Override
    public void onAdLoaded() {
        runOnMain(() -> adListener.onAdLoaded());
    }

    @Override
    public void onAdStarted() {
        // Being on screen reaches the app as onAdOpened.
        runOnMain(() -> adListener.onAdOpened());
    }

    @Override
    public void onAdPaused() {
        // Pause and completion only reach the log, not the app.
        Logger.debug(TAG, "ad paused");
    }

    @Override
    public void onAdClosed() {
        runOnMain(() -> adListener.onAdClosed());
    }

    @Override
    public void onAdCompleted() {
        Logger.debug(TAG, "ad completed");
    }

    @Override
    public void onAdFailed() {
        notifyAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
    }
}
