package com.iab.omid.library.vpon.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the OM SDK's ad session: the OM SDK is not served here. It measures nothing; it
 * keeps the ad view, the friendly obstructions and, while started, the events that the SDK
 * publishes, so that a run can read them back.
 */
public final class AdSession {
    public final String vendorKey;
    public final String parameters;
    public final List<String> scriptUrls;
    private View adView;
    private final List<View> friendlyObstructions = new ArrayList<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private boolean started = false;

    private AdSession(String vendorKey, String parameters, List<String> scriptUrls) {
        this.vendorKey = vendorKey;
        this.parameters = parameters;
        this.scriptUrls = scriptUrls;
    }

    /**
     * A session for a web creative, whose page loads the verification scripts itself.
     */
    public static AdSession createHtmlAdSession(View webView, boolean verified) {
        AdSession session = new AdSession(verified ? "verified" : "", "", Collections.emptyList());
        session.adView = webView;
        return session;
    }

    /**
     * A session for a native video ad measured by one verification vendor.
     */
    public static AdSession createNativeAdSession(String vendorKey, String parameters, List<String> scriptUrls) {
        return new AdSession(vendorKey, parameters, scriptUrls);
    }

    public void registerAdView(View view) {
        this.adView = view;
    }

    public View getAdView() {
        return adView;
    }

    public void addFriendlyObstruction(View view) {
        friendlyObstructions.add(view);
    }

    public List<View> getFriendlyObstructions() {
        return friendlyObstructions;
    }

    public void start() {
        if (adView == null) {
            throw new IllegalStateException("No ad view registered");
        }
        started = true;
    }

    public void finish() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Records a measurement event, such as "start 10.0 1.0"; events outside a started session
     * are dropped.
     */
    public void publishEvent(String event) {
        if (started) {
            events.add(event);
        }
    }

    public List<String> getEvents() {
        return events;
    }
}
