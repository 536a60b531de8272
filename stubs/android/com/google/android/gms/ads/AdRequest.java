/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves. There is no
 * ad network: every load reports, on the main thread, that no ad was filled, and nothing is
 * ever shown.
 */
package com.google.android.gms.ads;

/**
 * An ad request. It carries nothing: there is no network to send it to.
 */
public final class AdRequest {

    /** The request was fine, but no ad was there to fill it. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
