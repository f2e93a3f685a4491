package com.iab.omid.library.vpon.adsession.video;

/**
 * Stand-in for the OM SDK's video player states: the OM SDK is not served here.
 */
public enum PlayerState {
    MINIMIZED,
    COLLAPSED,
    NORMAL,
    EXPANDED,
    FULLSCREEN
}
