/*
 * Drives the main screen under Robolectric through the paid-version paths: a purchase attempt with
 * no store reachable, the full-version look, the banner and interstitial counters, thank-you
 * donations, and the rate-the-app prompt. Each test seeds the shared "mainPreferences" file,
 * starts MainActivity through start(), and calls settle() after any step whose answer comes from
 * billing or ad work on other threads. The activity reads the same preferences object. Values
 * written before start() steer what it shows, and values read afterwards show what it did.
 */
package com.evtero.finance.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtero.finance.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.PurchaseManager;

/** G6: the full version with real billing (unpaid here), thanks donations, ads in the free version, rating. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The file the activity itself reads; every write here uses commit() so the value is stored
     * before the activity starts.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

    @Before
    public void notFirstRun() {
        // Runs before each test so every test starts past the first-launch state.
        prefs.edit().putBoolean("firstLaunch", false).commit();
    }

    private MainActivity start() {
        // setup() carries the activity through create, start and resume, and settle() then lets
        // billing and ads report back before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets billing's and the ads' background work answer on the main thread. */
    private static void settle() {
        // Thirty rounds of idling the main looper with a 10 ms pause give other threads about 300
        // ms to post results, and each idle runs whatever they posted so far.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static View header(MainActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void buyingWithoutAStoreLeavesTheFreeVersion() {
        // A stored date of 0 makes the last check look as old as possible, so start() must run the
        // re-check and store a positive timestamp.
        prefs.edit().putLong("date", 0).commit();
        MainActivity activity = start();
        assertTrue("the 72-hour re-check ran", prefs.getLong("date", 0) > 0);
        // Reading with default 1 and expecting 1 shows the level stayed at the free value after
        // the re-check.
        assertEquals(1, prefs.getInt("app", 1));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(activity.getString(R.string.dialog_title_promo), ((TextView) header(activity, R.id.removeAdsTextView)).getText().toString());

        // Opens the purchase dialog through the same handler the drawer uses.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_purchase));
        settle();
        AlertDialog promo = latestDialog();
        assertEquals("", ((TextView) promo.findViewById(R.id.promo_status_text)).getText().toString());
        assertEquals(View.INVISIBLE, promo.findViewById(R.id.promo_progress).getVisibility());
        // With no store the positive button ends in the upgrade toast, and both the stored level
        // and getLicenseLevel() stay at 1.
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.upgrade_product_toast_3), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("app", 1));
        assertEquals(1, activity.getLicenseLevel());
    }

    @Test
    public void fullVersionSetByTheTestShowsNoAds() {
        // 250 is the level this class uses for the full version. With it the bottom navigation
        // shows, the header thanks the user and the ad container stays empty.
        prefs.edit().putInt("app", 250).commit();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(activity.getString(R.string.title_thank), ((TextView) header(activity, R.id.removeAdsTextView)).getText().toString());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void freeVersionShowsTheBannerAndTriesAnInterstitialEveryThirtyVisits() {
        // Both counters start at their trigger values. After start the banner counter is back to
        // 0, but timesMain stays at 30 because no interstitial was filled and shown.
        prefs.edit().putInt("timesMain", 30).putInt("timesBanner", 10).commit();
        MainActivity activity = start();
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals("the banner reloads after ten visits", 0, prefs.getInt("timesBanner", -1));
        assertEquals("no interstitial was shown (no fill)", 30, prefs.getInt("timesMain", -1));
    }

    @Test
    public void thanksDonationsWithoutAStore() {
        MainActivity activity = start();
        List<List> answers = new ArrayList<>();
        PurchaseManager thanks = new PurchaseManager();
        // answers::add collects each product list the manager reports. A single empty list means
        // connecting found no products.
        thanks.connect(activity, answers::add);
        settle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).isEmpty());
        // Asking for a thank-you product that was never loaded ends in the same toast as the
        // failed upgrade.
        thanks.purchaseThanks(2);
        assertEquals(activity.getString(R.string.upgrade_product_toast_3), ShadowToast.getTextOfLatestToast());

        // Called directly with a product key, so only the dialog's message text is checked.
        activity.showThanksDialog("thanks_large");
        assertEquals(activity.getString(R.string.thank_you_dialog_message_3),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void rateTheAppLaterNoAndRate() {
        // Six expense rows are written through the app's own helper before start. With them in
        // place the header shows the rate link and hides the about link.
        for (int i = 0; i < 6; i++) {
            new app.core.FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                    "INSERT INTO Expenses (Date, Time, Account_id, Category_id, Sum) VALUES ('2025-03-01', '10:00', 1, 6, -1)");
        }
        MainActivity activity = start();
        View rate = header(activity, R.id.textRateApp);
        assertEquals(View.VISIBLE, rate.getVisibility());
        assertEquals(View.GONE, header(activity, R.id.aboutTextView).getVisibility());

        rate.performClick();
        // The neutral button stores 35 in rate_records and leaves rated false.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(35, prefs.getInt("rate_records", 0));
        assertTrue(!prefs.getBoolean("rated", false));

        rate.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button starts an ACTION_VIEW intent for a store details URI, sets rated,
        // and swaps the rate link for the about link.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith("market://details?id="));
        assertTrue(prefs.getBoolean("rated", false));
        assertEquals(View.GONE, rate.getVisibility());
        assertEquals(View.VISIBLE, header(activity, R.id.aboutTextView).getVisibility());
    }
}
