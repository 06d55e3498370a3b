package com.evtero.finance.ui.activities.main;

import Y0.l_2;

import android.util.Log;

import f1.a_2;

class InterstitialLoadCallback extends f1.b_2 {
	final MainActivity activity;

	@Override
	public void b(Object interstitialAd) {
		onAdLoaded((a_2) interstitialAd);
	}

	public void onAdLoaded(a_2 interstitialAd) {
        interstitialAd.d(this.activity);

        this.activity.preferences.edit().
                putInt("timesMain", 0).apply();

		interstitialAd.b(new InterstitialContentCallback(this));

	}


	@Override
	public void a(l_2 loadAdError) {
		Log.i("MainActivity", loadAdError.c());
	}

	InterstitialLoadCallback(MainActivity activity) {
		super();
		this.activity = activity;
	}
}
