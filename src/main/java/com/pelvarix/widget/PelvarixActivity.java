package com.pelvarix.widget;

import com.vpon.ads.VponAdActivity;

/**
 * The full-screen ad activity under its second name; it is VponAdActivity.
 */
public class PelvarixActivity extends VponAdActivity {
}
