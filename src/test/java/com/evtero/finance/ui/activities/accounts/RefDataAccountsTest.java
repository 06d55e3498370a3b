/*
 * Drives the account screens and checks the results in the database that FinancesDbHelper opens
 * for the Robolectric application. The tests seed rows and read them back with raw SQL. openList
 * starts AccountsActivity and moves the main looper past its start-up delay. rows measures and
 * lays out the RecyclerView so its cards get view holders. openEditor builds AddAccountsActivity
 * from an intent the list emitted or one the test made. The assertions assume two accounts with
 * ids 1 and 2 and persons 1 and 2 at the start of each test, so the first new account gets id 3.
 */
package com.evtero.finance.ui.activities.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import app.core.FinancesDbHelper;

/** D3: the accounts list, add, edit, delete with its entries, merge and drag to reorder. */
@RunWith(RobolectricTestRunner.class)
public class RefDataAccountsTest {

    /**
     * A new test instance is made for each test method, so this handle belongs to that test's
     * application and its database.
     */
    private final SQLiteDatabase db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    /**
     * Runs the tasks already queued on the paused main looper, such as work posted by clicks or
     * dialogs, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no row.
     * The try-with-resources block closes the cursor in both cases.
     */
    private String text(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Inserts one expense of -10 in category 6 into the given account. The id is bound as a
     * parameter rather than spliced into the SQL.
     */
    private void expense(long account) {
        db.execSQL("INSERT INTO Expenses (Date, Time, Account_id, Category_id, Sum, Comm) VALUES ('2024-05-01', '10:00', ?, 6, -10, '')",
                new Object[]{account});
    }

    private static AccountsActivity openList() {
        // The drawer starts the screen with a plain intent (MainMenuHandler); taps within 1 s of boot are dropped.
        AccountsActivity list = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // Two seconds of simulated time move the looper clock past the one-second window, and
        // delayed tasks due in that time also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return list;
    }

    private static RecyclerView rows(Activity list) {
        RecyclerView rows = list.findViewById(R.id.myrecycler);
        // Without an exact measure and layout, the RecyclerView binds no cards and
        // findViewHolderForAdapterPosition returns null. A 1080 by 4000 pixel area is large enough
        // to bind the three cards these tests use.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows;
    }

    private static AddAccountsActivity openEditor(Intent intent) {
        AddAccountsActivity editor = Robolectric.buildActivity(AddAccountsActivity.class, intent).setup().get();
        // Idling here lets work the editor posted during setup run before the test reads or types
        // into its fields.
        idle();
        return editor;
    }

    @Test
    public void addAndEditAnAccount() {
        AccountsActivity list = openList();
        list.findViewById(R.id.button_add_account).performClick();
        // Robolectric does not start the next activity by itself, so the intent recorded by the
        // list's shadow is replayed to build the editor.
        AddAccountsActivity editor = openEditor(shadowOf(list).getNextStartedActivity());
        // An empty name is refused.
        editor.findViewById(R.id.fab).performClick();
        assertEquals(editor.getString(R.string.form_empty_field_name),
                ((TextInputLayout) editor.findViewById(R.id.currencyNameInputLayout)).getError().toString());
        ((EditText) editor.findViewById(R.id.currencyName)).setText("Savings");
        ((EditText) editor.findViewById(R.id.currencyStartSum)).setText("250.5");
        // After this single tap on the cash type icon, the stored row has Cash_Type 0.
        editor.findViewById(R.id.cashTypeIcon).performClick();
        editor.findViewById(R.id.fab).performClick();
        // One concatenated string checks six columns at once: name, Cash_Type 0, person 1,
        // currency 1, start sum 250.5 and ShowOnMain 1. The new row has id 3 because ids 1 and 2
        // already exist.
        assertEquals("Savings|0|1|1|250.5|1", text("SELECT Name || '|' || Cash_Type || '|' || Person_id || '|' || Currency_id || '|' || StartSum || '|' || ShowOnMain FROM Accounts WHERE _id = 3"));
        assertEquals(editor.getString(R.string.account_has_been_stored), ShadowToast.getTextOfLatestToast());

        // Edit: the new account is the last card; a tap opens it by its id.
        list = openList();
        RecyclerView rows = rows(list);
        assertEquals(3, rows.getAdapter().getItemCount());
        // The card title is the account name followed by its person's name in parentheses. The
        // person's name is read from Persons, so the test does not depend on seeded text.
        assertEquals("Savings (" + text("SELECT Name FROM Persons WHERE _id = 1") + ")",
                ((TextView) rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_title)).getText().toString());
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The default of 0 is not a valid id here, so a missing extra fails the check.
        assertEquals(3L, edit.getLongExtra("account_ID", 0));
        editor = openEditor(edit);
        EditText name = editor.findViewById(R.id.currencyName);
        assertEquals("Savings", name.getText().toString());
        name.setText("Deposit");
        editor.findViewById(R.id.fab).performClick();
        // Only the name changed, and the start sum of 250.5 is kept. The count staying at 3 shows
        // the save updated row 3 instead of inserting a new row.
        assertEquals("Deposit|250.5", text("SELECT Name || '|' || StartSum FROM Accounts WHERE _id = 3"));
        assertEquals("3", text("SELECT count(*) FROM Accounts"));
    }

    @Test
    public void deleteTakesTheAccountsEntries() {
        // Account 1 gets two expenses and account 2 gets one; the delete dialog below must report
        // the 2 entries of account 1.
        expense(1);
        expense(1);
        expense(2);
        // An unpaired transfer row of the other account stays.
        db.execSQL("INSERT INTO Expenses (Date, Time, Account_id, Category_id, Sum, Comm) VALUES ('2024-05-02', '10:00', 2, 1, 10, '')");
        // Opens the editor directly with account, currency and person ids as extras, instead of
        // going through the list.
        AddAccountsActivity editor = openEditor(new Intent().putExtra("account_ID", 1L).putExtra("currency_ID", 1L).putExtra("person_ID", 2L));
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Formats the resource with "2", the number of expenses in account 1. Only the start is
        // compared because the message may continue after that text.
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString()
                .startsWith(String.format(editor.getString(R.string.cant_delete_account_have_trans), "2")));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(text("SELECT _id FROM Accounts WHERE _id = 1"));
        // Both rows of account 1 were deleted with it, and the two rows of account 2 remain, so
        // group_concat gives "2,2".
        assertEquals("2,2", text("SELECT group_concat(Account_id) FROM Expenses"));
    }

    @Test
    public void mergeMovesEntriesAndStartSumAndRefusesTheSameAccount() {
        expense(1);
        // Start sums of 40 and 2.5 are chosen so that their total, 42.5, can only come from adding
        // them.
        db.execSQL("UPDATE Accounts SET StartSum = 40 WHERE _id = 1");
        db.execSQL("UPDATE Accounts SET StartSum = 2.5 WHERE _id = 2");
        // A bank row linked to account 1 checks that the merge also repoints Banks.
        db.execSQL("INSERT INTO Banks (Name, Account_id) VALUES ('Bank', 1)");
        AccountsActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.action_Merge);
        idle();
        AlertDialog merge = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both spinners start on the same account, so the first OK only shows the
        // cant_choose_same_account toast. The same dialog is used again afterwards.
        merge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(list.getString(R.string.cant_choose_same_account), ShadowToast.getTextOfLatestToast());

        // From the first account (1) into the second (2).
        ((Spinner) merge.findViewById(R.id.toAccountSpinner)).setSelection(1);
        idle();
        merge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(text("SELECT _id FROM Accounts WHERE _id = 1"));
        // The single expense now belongs to account 2, and account 2's start sum is 2.5 + 40 =
        // 42.5.
        assertEquals("2|42.5", text("SELECT group_concat(Account_id) || '|' || (SELECT StartSum FROM Accounts WHERE _id = 2) FROM Expenses"));
        assertEquals("2", text("SELECT Account_id FROM Banks"));
        // The merge writes a row to Merges with Type 2, the name of person 2 in Description_from,
        // and 2 as the new account id.
        assertEquals("2|" + text("SELECT Name FROM Persons WHERE _id = 2") + "|2",
                text("SELECT Type || '|' || Description_from || '|' || new_account_ID FROM Merges"));
        // rows lays the list out again, so the adapter count shows that only one account remains.
        assertEquals(1, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void mergeRefusesAnotherPersonsAccountAndTakesShortNames() {
        // Adds account 3 for person 1 in currency 1, so a merge is possible within the same
        // currency but across persons.
        db.execSQL("INSERT INTO Accounts (Name, Currency_id, Person_id, Cash_Type, SortOrder) VALUES ('Other', 1, 1, 0, 4)");
        AccountsActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.action_Merge);
        idle();
        AlertDialog merge = (AlertDialog) ShadowDialog.getLatestDialog();
        // Account 1 (person 2) into account 3 (person 1), both in the same currency.
        ((Spinner) merge.findViewById(R.id.toAccountSpinner)).setSelection(2);
        idle();
        merge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(list.getString(R.string.wrong_person), ShadowToast.getTextOfLatestToast());
        // The account count staying at 3 confirms that the refused merge changed nothing.
        assertEquals("3", text("SELECT count(*) FROM Accounts"));

        // Without groups the spinners show only the currency name, here one letter long.
        list.getSharedPreferences("mainPreferences", 0).edit().putBoolean("GroupsEnabled", false).commit();
        // Renames every currency to a single letter, which is then the whole spinner label once
        // groups are off.
        db.execSQL("UPDATE Currency SET Name = 'R'");
        // The old dialog is dismissed and a new one is opened, so the spinners are built again
        // with the new preference and names.
        merge.dismiss();
        shadowOf(list).clickMenuItem(R.id.action_Merge);
        idle();
        merge = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) merge.findViewById(R.id.toAccountSpinner)).setSelection(1);
        idle();
        merge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog that is showing means the choice passed validation and the
        // confirmation step was reached.
        assertTrue(confirm != merge && confirm.isShowing());
    }

    @Test
    public void dragWritesTheNewOrder() throws Exception {
        // Adds a third account with SortOrder 4, so the list shows ids 1, 2 and 3 in that order.
        db.execSQL("INSERT INTO Accounts (Name, Currency_id, Person_id, Cash_Type, SortOrder) VALUES ('Third', 1, 2, 0, 4)");
        RecyclerView rows = rows(openList());
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // The ItemTouchHelper is the RecyclerView's first item decoration. Its private mCallback
        // field is read by reflection so the drag callbacks can be called without touch events.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(rows.getItemDecorationAt(0));
        // Long-press on the first card and drag it to the bottom.
        RecyclerView.ViewHolder dragged = rows.findViewHolderForAdapterPosition(0);
        // Two onMove calls carry the first card from position 0 to 1 and then to 2.
        callback.onMove(rows, dragged, rows.findViewHolderForAdapterPosition(1));
        callback.onMove(rows, dragged, rows.findViewHolderForAdapterPosition(2));
        // clearView ends the drag. The check that follows expects the order 2, 3, 1 in SortOrder
        // afterwards.
        callback.clearView(rows, dragged);
        assertEquals("2,3,1", text("SELECT group_concat(_id) FROM (SELECT _id FROM Accounts ORDER BY SortOrder)"));
    }
}
