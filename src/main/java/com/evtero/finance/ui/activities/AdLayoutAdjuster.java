/*
 * Runs once a banner finishes loading: it reads the banner height through
 * AddExpenseActivity.getAdView, turns those dp into pixels and sets the save button's bottom
 * margin so the button sits above the ad. Without a save button nothing changes.
 */
package com.evtero.finance.ui.activities;

import com.google.android.gms.ads.AdListener;

import android.view.ViewGroup;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

/**
 * Ad listener for AddExpenseActivity that moves the save button clear of the ad in onAdLoaded().
 */
class AdLayoutAdjuster extends AdListener {
    final AddExpenseActivity activity;

    AdLayoutAdjuster(AddExpenseActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        FloatingActionButton fab = this.activity.findViewById(R.id.save_fab);
        if (fab != null) {
            int adHeight = Objects.requireNonNull(AddExpenseActivity.getAdView(activity).getAdSize()).getHeight();
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            // The new bottom margin is the right margin plus the ad height in pixels; e.g. a 16 px
            // right margin, a 50 dp banner and density 2.0 give 16 + 100 = 116 px.
            int pixels = (mlp.rightMargin + Math.round(adHeight * this.activity.getResources().getDisplayMetrics().density));
            mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, pixels);
            fab.setLayoutParams(mlp);
        }
    }
}
