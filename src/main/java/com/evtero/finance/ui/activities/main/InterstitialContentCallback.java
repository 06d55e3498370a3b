/*
 * Full-screen content callback attached to each loaded interstitial. It ignores all three events
 * and only keeps the load callback that created it.
 */
package com.evtero.finance.ui.activities.main;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialContentCallback extends FullScreenContentCallback {
	final InterstitialLoadCallback loadCallback;

	@Override
	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	@Override
	public void onAdShowedFullScreenContent() {
	}

	@Override
	public void onAdDismissedFullScreenContent() {
	}

	InterstitialContentCallback(InterstitialLoadCallback interstitialLoadCallback) {
		super();
        this.loadCallback = interstitialLoadCallback;
	}
}
