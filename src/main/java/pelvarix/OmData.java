package pelvarix;

import java.util.List;

/**
 * The Open Measurement part of a web ad: its verification type and vendors.
 */
public final class OmData {
    public final String type;
    /**
     * Stored as passed, not copied; changes to the caller's list show here.
     */
    public final List<OmVendor> vendors;

    public OmData(String type, List<OmVendor> vendors) {
        this.type = type;
        this.vendors = vendors;
    }

    public String getType() {
        return type;
    }
}
