/*
 * Drives the About screen in Robolectric, starting from a main screen that already holds data.
 * Before each test, the app is marked as already launched and MainActivity is set up so that its
 * static database is open. The setup then adds one expense and one extra account, picks About in
 * the drawer, and builds AboutActivity from the intent MainActivity started. Each test goes
 * through answer, which clicks a button, checks the "are you sure" dialog and presses one of its
 * buttons, and then checks table sizes with count. Wiping only takes effect once AboutActivity's
 * result is fed back to the same MainActivity.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.accounts.AccountsActivity;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** G5: About, opened from the drawer: delete the history, wipe the data. */
@RunWith(RobolectricTestRunner.class)
public class DataAboutTest {

    /**
     * Kept as the controller, so the wipe test can hand AboutActivity's result back to this same
     * MainActivity instance.
     */
    private ActivityController<MainActivity> main;
    /**
     * Kept so that receiveResult can be given the same intent whose result it delivers.
     */
    private Intent aboutIntent;
    private AboutActivity about;

    @Before
    public void openAbout() {
        // Written with commit rather than apply, so the flag is stored before MainActivity is
        // built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("firstLaunch", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity.database is only usable after setup() above, so these inserts must come
        // after it. Expenses then holds exactly one row.
        MainActivity.database.execSQL("INSERT INTO Expenses (Date, Time, Account_id, Person_id, Category_id, Sum, Comm)"
                + " VALUES ('2025-03-01', '10:00', 1, 1, 6, -12.5, 'bread')");
        // The delete test later expects three accounts, so the database before this insert holds
        // two. The wipe test expects two again afterwards.
        MainActivity.database.execSQL("INSERT INTO Accounts (Name, Currency_id, Person_id, Cash_Type) VALUES ('Savings', 1, 2, 0)");
        // Calls the drawer handler directly with the About menu item instead of opening the
        // drawer, then reads the intent it started.
        main.get().onNavigationItemSelected(((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        aboutIntent = shadowOf(main.get()).getNextStartedActivity();
        about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
    }

    /**
     * Counts rows in the table on MainActivity's shared database, so it sees whatever
     * AboutActivity changed.
     */
    private long count(String table) {
        return DatabaseUtils.queryNumEntries(MainActivity.database, table);
    }

    /**
     * The button must open an androidx AlertDialog, or the cast fails. The title check makes sure
     * the confirmation is the dialog being answered. Idling the main looper afterwards runs work
     * posted by the click, such as broadcasts, before the caller asserts.
     */
    private void answer(int button, int action) {
        about.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.are_you_sure),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteHistoryAfterConfirming() {
        // The About screen shows the app name followed by a space and the version.
        assertEquals(about.getString(R.string.app_name) + " 1.2.2", ((TextView) about.findViewById(R.id.aboutAppVersion)).getText().toString());
        List<String> messages = new ArrayList<>();
        // Collects the "message" extra of each local notify_update_data broadcast, so the test can
        // see which data the delete announced.
        LocalBroadcastManager.getInstance(about).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("notify_update_data"));
        // The negative button cancels, so the single expense is still there.
        answer(R.id.deleteHistoryBtn, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count("Expenses"));

        // Confirming clears Expenses but keeps all three accounts. It broadcasts "Update
        // Expenses", finishes About, and starts AccountsActivity.
        answer(R.id.deleteHistoryBtn, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("Expenses"));
        assertEquals(3, count("Accounts"));
        assertTrue(messages.contains("Update Expenses"));
        assertTrue(about.isFinishing());
        assertEquals(AccountsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wipeDataLeavesAFreshDatabase() {
        // Wiping only finishes About with result code 1. At this point the database has not yet
        // been checked.
        answer(R.id.wipeDataBtn, DialogInterface.BUTTON_POSITIVE);
        assertTrue(about.isFinishing());
        assertEquals(1, shadowOf(about).getResultCode());
        // MainActivity acts on the result. After the looper runs, the database holds no expenses
        // and only the two accounts that were there before the extra one was added.
        shadowOf(main.get()).receiveResult(aboutIntent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("Expenses"));
        assertEquals(2, count("Accounts"));
    }
}
