/*
 * Covers MainActivity's navigation and its first run through Robolectric, with mainPreferences
 * edited directly. start builds the activity and runs the looper so its posted work finishes. Each
 * drawer item is called through onNavigationItemSelected, and the next started intent or the
 * dialog shown is checked. The bottom navigation test reads the fragment stored under the tag
 * MY_TAG, and the first-run test answers the currency picker and then the tour offer. The tests
 * that set firstLaunch to false skip the first-run dialogs.
 */
package com.evtero.finance.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.evtero.finance.R;
import com.evtero.finance.sms.BanksActivity;
import com.evtero.finance.ui.activities.AboutActivity;
import com.evtero.finance.ui.activities.CategoriesActivity;
import com.evtero.finance.ui.activities.CurrenciesActivity;
import com.evtero.finance.ui.activities.DebtsActivity;
import com.evtero.finance.ui.activities.ExportActivity;
import com.evtero.finance.ui.activities.ImportActivity;
import com.evtero.finance.ui.activities.PasswordActivity;
import com.evtero.finance.ui.activities.accounts.AccountsActivity;
import com.evtero.finance.ui.activities.groups.GroupsActivity;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.budget.ExpensesFragment;
import app.budget.HomeFragment;
import app.budget.ReportFragment;

/** S3: the drawer, bottom navigation and back key; S4: the first run. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after setup lets dialogs and fragments posted during creation appear before the
        // test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        prefs.edit().putBoolean("firstLaunch", false).commit();
        MainActivity activity = start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each row pairs a drawer item id with the activity class that item must start. The loop
        // checks them in turn, consuming one started intent per item.
        Object[][] screens = {{R.id.nav_accounts, AccountsActivity.class}, {R.id.nav_categories, CategoriesActivity.class},
                {R.id.nav_currencies, CurrenciesActivity.class}, {R.id.nav_persons, GroupsActivity.class},
                {R.id.nav_debts, DebtsActivity.class}, {R.id.nav_banks, BanksActivity.class},
                {R.id.nav_export, ExportActivity.class}, {R.id.nav_import, ImportActivity.class},
                {R.id.nav_password, PasswordActivity.class}, {R.id.nav_about, AboutActivity.class}};
        for (Object[] screen : screens) {
            activity.onNavigationItemSelected(menu.findItem((Integer) screen[0]));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), next.getComponent().getClassName());
            // The drawer opens PasswordActivity with new_flag true, while StartActivity opens it
            // with new_flag false.
            if (screen[1] == PasswordActivity.class) assertTrue(next.getBooleanExtra("new_flag", false));
            if (screen[1] == AboutActivity.class) assertEquals(1, next.getIntExtra("lic", -1));
        }
        // The remaining three items open no listed screen. Backup starts a document-create intent,
        // restore asks for permission with code 5, and purchase shows a dialog.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_backup_on_Sd));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_restore));
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_purchase));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Help in the options menu starts the main screen's tour.
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        // The tour adds a TapTargetView as the last child of the window's decor view.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);
    }

    @Test
    public void bottomNavigationSwitchesScreensAndBackReturnsHome() {
        // The bottom navigation is shown in the full version only; the paid state is set here, in the test.
        prefs.edit().putBoolean("firstLaunch", false).putInt("app", 250)
                .putLong("date", System.currentTimeMillis()).commit();
        MainActivity activity = start();
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        // The fragment under the tag MY_TAG is the current bottom screen, and it starts as
        // HomeFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MY_TAG") instanceof HomeFragment);

        bottom.setSelectedItemId(R.id.nav_cashflow);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MY_TAG") instanceof ReportFragment);
        // Switching tabs also changes the toolbar title, here to the cash flow title.
        assertEquals(activity.getString(R.string.title_cashflow), activity.toolbar.getTitle().toString());

        bottom.setSelectedItemId(R.id.nav_expenses);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MY_TAG") instanceof ExpensesFragment);

        // Back from a tab other than home switches to HomeFragment instead of finishing the
        // activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MY_TAG") instanceof HomeFragment);
        assertFalse(activity.isFinishing());
    }

    /**
     * firstLaunch is not written in this test, and the currency picker that appears shows that the
     * activity took its first-run path.
     */
    @Test
    public void firstRunPicksThePrimaryCurrencyThenOffersTheTour() {
        MainActivity activity = start();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = picker.findViewById(R.id.editCurrencySpinner);
        // Selects any item whose label starts with "EUR". If several items match, the last one
        // stays selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().startsWith("EUR")) spinner.setSelection(i);
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one currency row is marked primary after the choice, and it is EUR.
        try (Cursor c = MainActivity.database.rawQuery("SELECT Name, Symbol FROM Currency WHERE PrimaryFlag = 1", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("EUR", c.getString(0));
        }
        // Choosing EUR also stores symbolAfter as true.
        assertTrue(prefs.getBoolean("symbolAfter", false));

        // After the currency step, the next dialog offers the tour with the assistant message.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.assistant_dialog_message),
                ((android.widget.TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the tour offer clears firstLaunch, and the tour's TapTargetView is then on top
        // of the decor view.
        assertFalse(prefs.getBoolean("firstLaunch", true));
        android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);
    }
}
