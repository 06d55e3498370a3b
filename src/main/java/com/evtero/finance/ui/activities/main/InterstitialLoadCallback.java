/*
 * Handles the result of an interstitial load started by MainActivity: a loaded ad is shown at
 * once, and a failed load is only logged.
 */
package com.evtero.finance.ui.activities.main;

import com.google.android.gms.ads.LoadAdError;

import android.util.Log;

import com.google.android.gms.ads.interstitial.InterstitialAd;

class InterstitialLoadCallback extends com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback {
	final MainActivity activity;

	public void onAdLoaded(InterstitialAd interstitialAd) {
        interstitialAd.show(this.activity);

        // Zeroing timesMain restarts the visit count that showAdsIfDue checks. A failed load
        // leaves it in place, so the next resume retries.
        this.activity.preferences.edit().
                putInt("timesMain", 0).apply();

		interstitialAd.setFullScreenContentCallback(new InterstitialContentCallback(this));

	}


	@Override
	public void onAdFailedToLoad(LoadAdError loadAdError) {
		Log.i("MainActivity", loadAdError.getMessage());
	}

	InterstitialLoadCallback(MainActivity activity) {
		super();
		this.activity = activity;
	}
}
