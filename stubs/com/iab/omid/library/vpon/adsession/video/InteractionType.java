package com.iab.omid.library.vpon.adsession.video;

/**
 * Stand-in for the OM SDK's user interaction types: the OM SDK is not served here.
 */
public enum InteractionType {
    CLICK,
    INVITATION_ACCEPTED
}
