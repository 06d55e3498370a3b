package com.evtero.finance.ui.activities.main;

import Y0.a_2;
import Y0.k_2;

class InterstitialContentCallback extends k_2 {
	final InterstitialLoadCallback loadCallback;

	@Override
	public void c(a_2 adError) {
	}

	@Override
	public void e() {
	}

	@Override
	public void b() {
	}

	InterstitialContentCallback(InterstitialLoadCallback interstitialLoadCallback) {
		super();
        this.loadCallback = interstitialLoadCallback;
	}
}
