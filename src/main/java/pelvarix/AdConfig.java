/*
 * Holds the settings of one received ad: refresh interval, banner, impression and click URLs,
 * app-detection settings, ad format, viewability mode and an enabled flag. Setting the banner URL
 * parses its "om" query parameter, a JSON text, into OmData with one OmVendor per array entry.
 * hasVerifiedOm then reads that data's type. The block list is a synchronized list that
 * parseBlockList fills. Every field is public, so besides the accessors it can also be read and
 * written directly.
 */
package pelvarix;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdConfig {
    public int refreshInterval;
    public String bannerUrl;
    public String impressionUrl;
    public String clickUrl;
    public boolean appDetectionSwitch;
    public String appDetectionUrl;
    public String appDetectionMethod;
    public OmData omData;
    public String adFormat;
    public AdContainer.Orientation viewabilityMode = AdContainer.Orientation.NONE;
    public boolean enabled = false;

    public AdConfig() {
        // The synchronized wrapper keeps single add and addAll calls from different threads from
        // corrupting the list; iterating it still needs the caller to hold the list's lock.
        this.appDetectionBlockList = Collections.synchronizedList(new ArrayList<>());
    }
    public List<String> appDetectionBlockList;

    public int getRefreshInterval() {
        return this.refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getBannerUrl() {
        return this.bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
        // Re-parses OM data from the new URL. If the URL is null or empty, or has no non-empty
        // "om" parameter, the previous omData is kept rather than cleared.
        parseOmParam();
    }

    public String getImpressionUrl() {
        return this.impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public boolean isImpressionUrlEmpty() {
        return this.impressionUrl == null || this.impressionUrl.isEmpty();
    }

    public String getClickUrl() {
        return this.clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public boolean isAppDetectionSwitch() {
        return this.appDetectionSwitch;
    }

    public void setAppDetectionSwitch(boolean appDetectionSwitch) {
        this.appDetectionSwitch = appDetectionSwitch;
    }

    public String getAppDetectionUrl() {
        return this.appDetectionUrl;
    }

    public void setAppDetectionUrl(String appDetectionUrl) {
        this.appDetectionUrl = appDetectionUrl;
    }

    public void setAppDetectionMethod(String appDetectionMethod) {
        this.appDetectionMethod = appDetectionMethod;
    }

    public List<String> getAppDetectionBlockList() {
        return this.appDetectionBlockList;
    }

    /**
     * Appends and never replaces: each piece between semicolons is added, so "a;b" adds two items
     * and a second call with the same text lists each twice. String.split drops trailing empty
     * pieces, so "a;b;" also adds two, while "a;;b" adds an empty string between them.
     */
    public void parseBlockList(String blockList) {
        if (blockList == null || blockList.isEmpty()) {
            return;
        }
        String[] blockListArr = blockList.split(";");
        Collections.addAll(this.appDetectionBlockList, blockListArr);
    }

    public OmData getOmData() {
        return this.omData;
    }

    public void setOmData(OmData omData) {
        this.omData = omData;
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }

    public String getAdFormat() {
        return this.adFormat;
    }

    public void setViewabilityMode(AdContainer.Orientation viewabilityMode) {
        this.viewabilityMode = viewabilityMode;
    }

    public AdContainer.Orientation getViewabilityMode() {
        return this.viewabilityMode;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True only when OM data was parsed and its type is "dv" or "v"; null data or any other type
     * gives false.
     */
    public boolean hasVerifiedOm() {
        if (getOmData() == null) {
            return false;
        }
        String ovType = getOmData().getType();
        return "dv".equals(ovType) || "v".equals(ovType);
    }

    /**
     * Leaves out omData, adFormat, viewabilityMode and enabled.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("refreshInterval : ").append(this.refreshInterval).append("|");
        result.append("bannerUrl : ").append(this.bannerUrl).append("|");
        result.append("impressionUrl : ").append(this.impressionUrl).append("|");
        result.append("clickUrl : ").append(this.clickUrl).append("|");
        result.append("appDetectionSwitch : ").append(this.appDetectionSwitch).append("|");
        result.append("appDetectionUrl : ").append(this.appDetectionUrl).append("|");
        result.append("appDetectionMeth : ").append(this.appDetectionMethod).append("|");
        result.append("appDetectionBlockList : ").append(this.appDetectionBlockList);
        return result.toString();
    }

    public final void parseOmParam() {
        String omJson;
        // getQueryParameter returns the value already percent-decoded. The assignment inside the
        // condition runs only once the URL is known to be non-empty.
        if (this.bannerUrl != null && !this.bannerUrl.isEmpty() && (omJson = Uri.parse(this.bannerUrl).getQueryParameter("om")) != null && !omJson.isEmpty()) {
            setOmData(parseOmJson(omJson));
        }
    }

    /**
     * Expects an object with a type string under "t" and an array under "v". Each entry of that
     * array carries a "u" string array and, unless the type is "d", also "k" and "p" strings. Any
     * missing key or wrong value type throws JSONException, and then null is returned rather than
     * partial data, because omData is assigned only after the loop finishes.
     */
    public final OmData parseOmJson(String omJson) {
        OmData omData = null;
        try {
            JSONObject rootJson = new JSONObject(omJson);
            String type = rootJson.getString("t");
            JSONArray vendors = rootJson.getJSONArray("v");
            int vendorsAmount = vendors.length();
            List<OmVendor> vendorList = new ArrayList<>();
            for (int i = 0; i < vendorsAmount; i++) {
                JSONObject vendor = vendors.getJSONObject(i);
                JSONArray tracker = vendor.getJSONArray("u");
                List<String> trackerList = new ArrayList<>();
                for (int j = 0; j < tracker.length(); j++) {
                    trackerList.add(tracker.getString(j));
                }
                String name = "";
                String parameters = "";
                // For type "d", the vendor name and parameters stay empty strings and "k" and "p"
                // are never read.
                if (!"d".equals(type)) {
                    name = vendor.getString("k");
                    parameters = vendor.getString("p");
                }
                OmVendor vendorItem = new OmVendor(name, parameters, trackerList);
                vendorList.add(vendorItem);
            }
            omData = new OmData(type, vendorList);
            return omData;
        } catch (JSONException e) {
            return omData;
        }
    }
}
