/*
 * Loads banners against a local test ad server and checks the request and the outcome. One test
 * checks the query string that the ad request carries and the fields parsed from the answer. The
 * other checks that no fill, a server error and an unreachable server each reach the listener as a
 * failure, in order.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.Uri;

import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponAdSize;
import com.vpon.ads.VponBanner;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class AdRequestTest extends AdServerTestBase {

    private BannerController load(String licenseKey, AdRequestParams params) {
        BannerController controller = new BannerController(new VponBanner(host(), licenseKey, VponAdSize.BANNER));
        controller.setAdListener(heard);
        // Test mode is turned off, which is why the request below is expected to carry test=0.
        params.setTestMode(false);
        controller.loadAd(params, null);
        return controller;
    }

    @Test
    public void requestCarriesTargetingAndDeviceDataAndTheAnswerFillsAdConfig() throws Exception {
        AdRequestParams params = new AdRequestParams();
        params.addKeyword("sports");
        params.addContentUrl("https://news.example/a");
        Location location = new Location("gps");
        location.setLatitude(25.5);
        location.setLongitude(121.5);
        params.setLocation(location);
        params.setGender(VponAdRequest.Gender.FEMALE);
        // GregorianCalendar counts months from zero, so 4 is May and the request is expected to
        // show 1990-05-17.
        params.setBirthday(new GregorianCalendar(1990, 4, 17).getTime());
        params.setAgeRangeStart(25);
        // The start and end of the range are sent together as one value, 25-34.
        params.setAgeRangeEnd(34);
        params.setSiteKeyword("news");
        BannerController controller = load("banner-key", params);
        // adData is set once the answer has been parsed, so the request has already been recorded
        // by then.
        await(() -> controller.adData != null);

        Uri request = Uri.parse(server.requests("/api/ad").get(0));
        assertEquals("banner-key", request.getQueryParameter("lk"));
        assertEquals("320x50_mb", request.getQueryParameter("format"));
        assertEquals("sports", request.getQueryParameter("keywords"));
        assertEquals("https://news.example/a", request.getQueryParameter("content_urls"));
        // Latitude and longitude are joined with a comma, with no space between them.
        assertEquals("25.5,121.5", request.getQueryParameter("location"));
        assertEquals("FEMALE", request.getQueryParameter("gender"));
        assertEquals("1990-05-17", request.getQueryParameter("birthday"));
        assertEquals("25-34", request.getQueryParameter("age_range"));
        assertEquals("news", request.getQueryParameter("site_keyword"));
        assertEquals("0", request.getQueryParameter("test"));
        assertEquals(DeviceInfo.getAdvertisingId(), request.getQueryParameter("adid"));
        assertFalse(DeviceInfo.getAdvertisingId().isEmpty());
        assertEquals("0", request.getQueryParameter("limit_ad_tracking"));
        assertEquals("0.android.com.vpon.ads", request.getQueryParameter("app_id"));

        AdConfig ad = controller.adData;
        assertEquals(server.base() + "/beacon/impression?ad=banner", ad.getImpressionUrl());
        assertTrue(ad.isAppDetectionSwitch());
        assertEquals(List.of("com.android.", "com.google."), ad.getAppDetectionBlockList());
        // The answer for this key carries no Open Measurement part, so getOmData returns null.
        assertEquals(null, ad.getOmData());
        controller.destroy();
    }

    @Test
    public void noFillServerErrorAndNetworkFailureReachTheListener() throws Exception {
        load("unknown-key", new AdRequestParams());
        // Waiting after each load keeps the three failures in the order that the assertion below
        // expects.
        await(() -> heard.calls.size() == 1);
        load("error-key", new AdRequestParams());
        await(() -> heard.calls.size() == 2);
        // RequestSender.redirect now sends every request to port 1 on the loopback address, where
        // nothing answers, so this load fails as a network error.
        System.setProperty(RequestSender.SERVER_PROPERTY, "http://127.0.0.1:1");
        load("banner-key", new AdRequestParams());
        await(() -> heard.calls.size() == 3);
        assertEquals(List.of("failed NO_FILL", "failed INTERNAL_ERROR", "failed NETWORK_ERROR"), heard.calls);
    }
}
