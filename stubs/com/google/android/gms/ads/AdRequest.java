// Stand-in for the Google Mobile Ads SDK (its API is not served here): only the members this app calls,
// written from its callers. No ad is ever loaded or shown; every load reports "no fill".
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code of a load for which no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    AdRequest() {
    }

    /** A load that always comes back empty. */
    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", ERROR_DOMAIN);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
