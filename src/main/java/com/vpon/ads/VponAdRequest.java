package com.vpon.ads;

/**
 * Values of an ad request: the user's gender and the reasons an ad fails to load.
 */
public final class VponAdRequest {

    public enum Gender {
        UNSPECIFIED,
        MALE,
        FEMALE
    }

    public enum VponErrorCode {
        INTERNAL_ERROR,
        INVALID_REQUEST,
        NETWORK_ERROR,
        /**
         * The server answered successfully with an empty body.
         */
        NO_FILL
    }
}
