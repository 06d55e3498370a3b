/*
 * Checks the free version's limit of 20 processed bank messages as counted by the main screen.
 * Rows are written straight into BankMessages, MainActivity is opened with the launch_SMS extra,
 * and counter() reads the remaining count from the dialog that appears. The same activity then
 * reopens the dialog from its menu after more rows are added, so the count is read again from the
 * database each time the dialog is built.
 */
package com.evtero.finance.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtero.finance.R;
import com.evtero.finance.sms.SmsNewListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.FinancesDbHelper;

/** E6: in the free version the main screen counts processed bank messages against the limit of 20. */
@RunWith(RobolectricTestRunner.class)
public class SmsLimitTest {

    /**
     * One writable handle on the app's database, shared by every messages() call in the test.
     */
    private final SQLiteDatabase db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    /**
     * Adds count identical rows, with Processed set to 1 for rows that count against the limit or
     * 0 for rows that do not.
     */
    private void messages(int count, int processed) {
        for (int i = 0; i < count; i++) {
            ContentValues m = new ContentValues();
            m.put("DateTime", "2024-05-01 12:30:00");
            m.put("Body", "Card *4567 purchase " + i);
            m.put("Bank_id", 1);
            m.put("Processed", processed);
            db.insert("BankMessages", null, m);
        }
    }

    /**
     * Idles the main looper so the dialog is on screen, then checks the remaining-count text of
     * the latest dialog and returns it for button clicks.
     */
    private static AlertDialog counter(int left) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Integer.toString(left), ((TextView) dialog.findViewById(R.id.noSmsCountText)).getText().toString());
        return dialog;
    }

    @Test
    public void freeVersionCountsProcessedMessagesAgainstTwenty() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mainPreferences", 0).edit()
                .putBoolean("firstLaunch", false).commit();
        // 15 processed and 2 unprocessed rows give 20 - 15 = 5 left, so only processed rows are
        // counted.
        messages(15, 1);
        messages(2, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("launch_SMS", true)).setup().get();
        AlertDialog five = counter(5);
        // With messages left, the positive button starts SmsNewListActivity for a result.
        five.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SmsNewListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Limit reached: the counter shows 0, offers no way to the messages, only the purchase.
        messages(6, 1);
        shadowOf(activity).clickMenuItem(R.id.action_show_sms);
        AlertDialog none = counter(0);
        assertEquals(View.GONE, none.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // The neutral button starts no activity and opens another dialog in place of the counter.
        none.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
        assertNotSame(none, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
