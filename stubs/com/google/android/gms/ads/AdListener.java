// Stand-in for the Google Mobile Ads SDK (its API is not served here): only the members this app calls,
// written from its callers. No ad is ever loaded or shown; every load reports "no fill".
package com.google.android.gms.ads;

/** Told by an AdView how its load ended. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
