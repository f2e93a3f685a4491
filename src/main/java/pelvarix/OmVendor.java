package pelvarix;

import java.util.List;

/**
 * One Open Measurement verification vendor: its key, parameters and script urls.
 */
public final class OmVendor {
    public final String name;
    public final String parameters;
    /**
     * For video ads these are the VastVerification script urls, shared rather than copied.
     */
    public final List<String> trackers;

    public OmVendor(String name, String parameters, List<String> trackers) {
        this.name = name;
        this.parameters = parameters;
        this.trackers = trackers;
    }
}
