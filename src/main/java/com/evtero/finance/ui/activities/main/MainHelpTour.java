/*
 * Runs a guided tour over the main screen when MainHelpTour is constructed with the MainActivity
 * as its context. The constructor looks up the toolbar, the fragment in the main content slot and
 * several of its views. It adds one TapTarget for each view it finds to a TapTargetSequence, in a
 * fixed order, and starts the sequence. When the user finishes or cancels, the listener reports
 * the outcome through sendHelpAnswer to Firebase Analytics. A view that is missing only drops its
 * own step, but an exception in the shared setup is printed and no tour appears.
 */
package com.evtero.finance.ui.activities.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evtero.finance.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import app.budget.HomeFragment;

/**
 * Спец класс для сопровождения начального тура
 */

public class MainHelpTour {

    /**
     * Static entry point for the anonymous listener, which forwards to the private logger. The id
     * becomes the event name (for example "help_is_finished") and the answer becomes the "answer"
     * parameter.
     */
    static void sendHelpAnswer(MainHelpTour helpTour, String id, String answer, Context context) {
        helpTour.logAnalyticsEvent(id, answer, context);
    }


    /**
     * Вспомогательный класс для отправки аналитики касательно помощи
     * @param itemId - идентификатор признака
     * @param answer - ответ пользователя
     */
    private void logAnalyticsEvent(String itemId, String answer, Context context) {
        // The bundle carries a single string parameter, so each tour outcome is logged as one
        // event with one "answer" value.
        Bundle params = new Bundle();
        params.putString("answer", answer);
        //logEvent принимает eventName и params
        FirebaseAnalytics.getInstance(context).logEvent(itemId, params);
    }

    MainHelpTour(Context context) {
        // The cast happens before the try block, so a context that is not a MainActivity throws
        // ClassCastException out of the constructor instead of being printed and skipped.
        MainActivity activity = (MainActivity) context;
        try {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
            // Both requireNonNull calls turn a missing fragment, or a fragment without a view,
            // into a NullPointerException. The outer handler catches it, so the whole tour is
            // dropped rather than shown in part.
            View fragmentView = Objects.requireNonNull(fragment).getView();
            FloatingActionButton fab = Objects.requireNonNull(fragmentView).findViewById(R.id.floatingButton);
            String fabDescription = context.getString(R.string.helpTour_floatBtn);
            // Above license level 200 the floating-button step points at the account button in the
            // activity, and the closing step's description changes to match. If that view is
            // absent, fab becomes null and only that step is dropped.
            if (activity.getLicenseLevel() > 200) {
                fab = activity.findViewById(R.id.floatBtn_account);
                fabDescription = context.getString(R.string.helpTour_floatBtn_fromacc);
            }
            TextView baseCurrencyViewDrawer = activity.findViewById(R.id.textView_basecurrency);
            LinearLayout noticeVator = activity.findViewById(R.id.layout_viator_general);
            Spinner currencySpinner = fragmentView.findViewById(R.id.home_expenses_currency_spinner);
            TextView totalMonthExpSum = null;
            TextView totalMonthIncSum = null;
            TextView yearExpSum = null;
            try {
                // If the fragment is not a HomeFragment, or the card lookup fails, the exception
                // is caught here and this target stays null. Card 3 has no null check, so a null
                // view surfaces as a caught NullPointerException with the same result.
                View view = ((HomeFragment) fragment).findCardView(3);
                totalMonthExpSum = view.findViewById(R.id.cardMonthExpensesValueTextView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                View view = ((HomeFragment) fragment).findCardView(0);
                if (view != null) {
                    // Cards 0 and 1 use the same title id, but each lookup searches only its own
                    // card view, so the two resolve to different TextViews.
                    totalMonthIncSum = view.findViewById(R.id.cardMonthExpenseTitleTextView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                View view = ((HomeFragment) fragment).findCardView(1);
                if (view != null) {
                    yearExpSum = view.findViewById(R.id.cardMonthExpenseTitleTextView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null toolbar throws here and ends the whole tour through the outer handler. A
            // missing sync badge just leaves this value null and skips its step.
            View onlySyncButton = toolbar.findViewById(R.id.badge_drawable_sync);

            // Steps are shown in the order they are added below: toolbar overflow, sync badge,
            // floating button, the three summary cards, the drawer's base currency, the currency
            // spinner, and finally the navigation icon.
            TapTargetSequence sequence = new TapTargetSequence(activity);
            // forToolbarOverflow can throw when the toolbar has no overflow button. Catching it
            // here skips only this step.
            try {
                sequence.target(TapTarget.forToolbarOverflow(toolbar, context.getString(R.string.helpTour_toolbar), context.getString(R.string.helpTour_attention))
                        .cancelable(true)
                        .outerCircleAlpha(0.9f));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (onlySyncButton != null) {
                sequence.target(TapTarget.forView(onlySyncButton, context.getString(R.string.helpTour_sync), context.getString(R.string.helpTour_sync_information))
                        .outerCircleAlpha(0.9f)
                        .cancelable(true)
                        .icon(ContextCompat.getDrawable(context, R.drawable.ic_cancel))
                        .transparentTarget(false));
            }
            if (fab != null) {
                sequence.target(TapTarget.forView(fab, context.getString(R.string.helpTour_fab), context.getString(R.string.helpTour_fab_information))
                        .outerCircleAlpha(0.9f)
                        .cancelable(true)
                        .transparentTarget(true)
                        .targetRadius(60));
            }
            if (totalMonthExpSum != null) {
                sequence.target(TapTarget.forView(totalMonthExpSum, context.getString(R.string.helpTour_chart), context.getString(R.string.helpTour_chart_information))
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .targetRadius(110)
                        .cancelable(true));
            }
            if (totalMonthIncSum != null) {
                sequence.target(TapTarget.forView(totalMonthIncSum, context.getString(R.string.helpTour_metaincome), context.getString(R.string.helpTour_metaincome_information))
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .targetRadius(110)
                        .cancelable(true));
            }
            if (yearExpSum != null) {
                sequence.target(TapTarget.forView(yearExpSum, context.getString(R.string.helpTour_metayearexpense), context.getString(R.string.helpTour_metayearexpense_information))
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .targetRadius(110)
                        .cancelable(true));
            }
            // The exchange step is added only while the notice layout is visible. The drawer's
            // base-currency label is therefore explained only when that notice is on screen.
            if (baseCurrencyViewDrawer != null && noticeVator != null && noticeVator.getVisibility() == View.VISIBLE) {
                sequence.target(TapTarget.forView(baseCurrencyViewDrawer, context.getString(R.string.helpTour_exchange), context.getString(R.string.helpTour_exchange_information))
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .targetRadius(80)
                        .cancelable(true));
            }

            // The spinner's selected view stays null until the adapter has laid out a row, and the
            // step is skipped in that case. The target is the text1 inside that row, not the whole
            // spinner.
            if (currencySpinner != null && currencySpinner.getVisibility() == View.VISIBLE && currencySpinner.getSelectedView() != null) {
                sequence.target(TapTarget.forView(currencySpinner.getSelectedView().findViewById(android.R.id.text1), context.getString(R.string.helpTour_spinner), context.getString(R.string.helpTour_spinner_information))
                        .outerCircleAlpha(0.9f)
                        .transparentTarget(true)
                        .targetRadius(80)
                        .cancelable(true));
            }
            try {
                // Closing step on the navigation icon. Its description is fabDescription, which
                // was chosen earlier by license level.
                sequence.target(TapTarget.forToolbarNavigationIcon(toolbar, context.getString(R.string.helpTour_ready), fabDescription)
                        .outerCircleAlpha(0.9f)
                        .cancelable(true));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // onSequenceStep is empty, so only the two end states are reported. Cancelling logs
            // "help_is_not_finished" with "no", and completing logs "help_is_finished" with "yes".
            sequence.listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean isFinished) {

                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                    sendHelpAnswer(MainHelpTour.this, "help_is_not_finished", "no", context);
                }

                @Override
                public void onSequenceFinish() {
                    sendHelpAnswer(MainHelpTour.this, "help_is_finished", "yes", context);
                }
            });
            // The listener is registered before start, so the cancel or finish outcome of this run
            // reaches analytics.
            sequence.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
