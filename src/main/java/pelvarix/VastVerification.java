package pelvarix;

import java.util.List;

/**
 * One VAST Verification: vendor key, verification parameters and OMID script urls.
 */
public final class VastVerification {
    public final String vendor;
    public final String params;
    /**
     * Stored as passed; getJsResources returns this same list, which OmVendor then shares.
     */
    public final List<String> jsResources;

    public VastVerification(String vendor, String params, List<String> jsResources) {
        this.vendor = vendor;
        this.params = params;
        this.jsResources = jsResources;
    }

    public List<String> getJsResources() {
        return jsResources;
    }
}
