/*
 * Drives the person screens, labelled groups in the code, and checks the results in the database
 * that FinancesDbHelper opens for the Robolectric application. openList starts GroupsActivity and
 * moves the looper past its start-up delay. rows lays out the list so its view holders exist, and
 * openEditor builds AddGroupsActivity from an intent. tap clicks a dialog button and then runs the
 * work it posted. The assertions assume persons 1 and 2 exist at the start of each test, so a new
 * person gets id 3.
 */
package com.evtero.finance.ui.activities.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

/** D4: the persons (groups) list, add, edit, delete, merge and drag to reorder. */
@RunWith(RobolectricTestRunner.class)
public class RefDataGroupsTest {

    /**
     * A new test instance is made for each test method, so this handle belongs to that test's
     * application and its database.
     */
    private final SQLiteDatabase db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no row.
     */
    private String text(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static GroupsActivity openList() {
        // The drawer starts the screen with a plain intent (MainMenuHandler); taps within 1 s of boot are dropped.
        GroupsActivity list = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        // Two seconds of simulated time move the clock past the one-second window in which taps
        // are ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return list;
    }

    private static RecyclerView rows(GroupsActivity list) {
        RecyclerView rows = list.findViewById(R.id.rv);
        // Exact measure and layout make the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition returns a holder instead of null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows;
    }

    private static AddGroupsActivity openEditor(Intent intent) {
        AddGroupsActivity editor = Robolectric.buildActivity(AddGroupsActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * Idling after the click lets anything the button posted finish before the caller checks the
     * database or the screen.
     */
    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void addEditAndDeleteAPerson() {
        GroupsActivity list = openList();
        list.findViewById(R.id.fab).performClick();
        AddGroupsActivity editor = openEditor(shadowOf(list).getNextStartedActivity());
        // A name without a full name is refused.
        ((EditText) editor.findViewById(R.id.group_name)).setText("Ann");
        // The editor refuses a short name given without a full name. The error appears on the
        // full-name field, and the Persons count staying at 2 shows no row was written.
        editor.findViewById(R.id.fab).performClick();
        assertEquals(editor.getString(R.string.error_no_full_name),
                ((TextInputLayout) editor.findViewById(R.id.text_input_full_name)).getError().toString());
        assertEquals("2", text("SELECT count(*) FROM Persons"));
        ((EditText) editor.findViewById(R.id.group_full_name)).setText("Ann Smith");
        ((EditText) editor.findViewById(R.id.group_comment)).setText("sister");
        editor.findViewById(R.id.fab).performClick();
        idle();
        // The new person gets id 3 with the given name, full name and comment, and Archive is 0.
        assertEquals("Ann|Ann Smith|sister|0", text("SELECT Name || '|' || FullName || '|' || Comm || '|' || Archive FROM Persons WHERE _id = 3"));
        assertEquals(editor.getString(R.string.add_person_success_message), ShadowToast.getTextOfLatestToast());

        // The open list reloads; a tap on the new row opens it by its id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView rows = rows(list);
        assertEquals("Ann", ((TextView) rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rv_person_name)).getText().toString());
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The default of 0 makes a missing person_ID extra fail the check.
        assertEquals(3L, edit.getLongExtra("person_ID", 0));
        editor = openEditor(edit);
        ((EditText) editor.findViewById(R.id.group_name)).setText("Anna");
        editor.findViewById(R.id.switch_archive_group).performClick();
        // Turning on the archive switch asks for confirmation. Only after the positive button does
        // the save below store Archive 1.
        tap((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        editor.findViewById(R.id.fab).performClick();
        assertEquals("Anna|1", text("SELECT Name || '|' || Archive FROM Persons WHERE _id = 3"));

        // The same edit intent opens person 3 again, this time to delete it.
        editor = openEditor(edit);
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        tap((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(text("SELECT _id FROM Persons WHERE _id = 3"));
        // The deleted person no longer appears, and the open list's adapter is back to the two
        // seeded rows.
        assertEquals(2, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void mergeMovesAccountsAndEntriesAndRefusesTheSamePerson() {
        // An expense for person 1, plus account 1 moved to person 1, gives the merge both kinds of
        // rows to carry over.
        db.execSQL("INSERT INTO Expenses (Date, Time, Account_id, Person_id, Category_id, Sum) VALUES ('2024-05-01', '10:00', 1, 1, 6, -10)");
        db.execSQL("UPDATE Accounts SET Person_id = 1 WHERE _id = 1");
        // The name is read before the merge because the Persons row is deleted and the Merges log
        // must hold that name.
        String fromName = text("SELECT Name FROM Persons WHERE _id = 1");
        GroupsActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.menu_merge_persons);
        idle();
        AlertDialog merge = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(merge, AlertDialog.BUTTON_POSITIVE);
        // Both spinners start on the same person, so the first OK only shows the
        // merge_person_warning toast.
        assertEquals(list.getString(R.string.merge_person_warning), ShadowToast.getTextOfLatestToast());

        // Person 1 into person 2.
        ((Spinner) merge.findViewById(R.id.spin_for_user_dialog)).setSelection(1);
        idle();
        tap(merge, AlertDialog.BUTTON_POSITIVE);
        tap((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(text("SELECT _id FROM Persons WHERE _id = 1"));
        // The expense and every account now point to person 2; group_concat DISTINCT returning
        // just "2" rules out any account left on person 1.
        assertEquals("2|2", text("SELECT (SELECT Person_id FROM Expenses) || '|' || (SELECT group_concat(DISTINCT Person_id) FROM Accounts)"));
        // The merge logs a row with Type 3, the old person's name and the new person id 2.
        assertEquals("3|" + fromName + "|2", text("SELECT Type || '|' || Name_from || '|' || new_group_ID FROM Merges"));
        assertEquals(1, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void dragWritesTheNewOrder() throws Exception {
        // Adds a third person with SortOrder 2, so the list shows ids 1, 2 and 3 in that order.
        db.execSQL("INSERT INTO Persons (Name, FullName, SortOrder) VALUES ('Third', '', 2)");
        RecyclerView rows = rows(openList());
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // The private mCallback field of the first item decoration is read by reflection so the
        // drag can be driven directly.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(rows.getItemDecorationAt(0));
        // Long-press on the last row and drag it to the top.
        RecyclerView.ViewHolder dragged = rows.findViewHolderForAdapterPosition(2);
        callback.onMove(rows, dragged, rows.findViewHolderForAdapterPosition(1));
        // The row moves from position 2 to 1 and then to 0, and clearView ends the drag. The check
        // then expects the order 3, 1, 2.
        callback.onMove(rows, dragged, rows.findViewHolderForAdapterPosition(0));
        callback.clearView(rows, dragged);
        assertEquals("3,1,2", text("SELECT group_concat(_id) FROM (SELECT _id FROM Persons ORDER BY SortOrder)"));
    }
}
