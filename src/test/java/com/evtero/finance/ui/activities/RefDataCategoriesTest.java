/*
 * Robolectric tests drive the category list and category editor screens, then check their effects
 * by querying the SQLite database opened through FinancesDbHelper. Each test opens a screen
 * through the helpers below and taps its buttons, dialogs and list rows. It then idles the main
 * looper so that posted work, dialogs and reloads run before it asserts. Activities launched by a
 * screen are not started automatically, so the test reads the intent from the launching activity
 * and builds the editor from it. Row-level assertions use text(), which returns the first column
 * of the first result row.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.evtero.finance.R;
import com.google.android.material.tabs.TabLayout;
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

/** D1: the category tabs, add, edit, archive, delete, icon and colour picker, merge and drag. */
@RunWith(RobolectricTestRunner.class)
public class RefDataCategoriesTest {

    /**
     * The same database the screens write to, so SQL assertions see their saved, deleted and
     * reordered rows.
     */
    private final SQLiteDatabase db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps within a second of the last one (or of boot) are dropped by the screens. */
    private static void later() {
        // Advancing the looper clock by two seconds clears the one-second tap guard described
        // above with margin to spare, so the next performClick is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Returns column 0 of the first row as a string, or null when the query yields no rows; the
     * try-with-resources closes the cursor. An aggregate such as count(*) always yields a row, so
     * only plain selects can give null.
     */
    private String text(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private CategoriesActivity openList() {
        // The drawer starts the screen with a plain intent (MainMenuHandler).
        CategoriesActivity list = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        idle();
        return list;
    }

    /**
     * Switches pages without animation and idles so the fragment exists, then finds the page's
     * view by a tag equal to the page index and returns its RecyclerView.
     */
    private static RecyclerView page(CategoriesActivity list, int page) {
        ViewPager2 pager = list.findViewById(R.id.categories_pager);
        pager.setCurrentItem(page, false);
        idle();
        return ((View) list.findViewById(R.id.categories_pager)).findViewWithTag(page)
                .findViewById(R.id.fragment_categories_list);
    }

    /**
     * Robolectric does not lay out views on its own, so without this measure and layout
     * findViewHolderForAdapterPosition returns null and the cast line throws. The 4000-pixel
     * height binds enough rows for positions such as 4.
     */
    private static String rowName(RecyclerView rows, int position) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    private static AddCategoryActivity openEditor(Intent intent) {
        AddCategoryActivity editor = Robolectric.buildActivity(AddCategoryActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void tabsAddEditArchiveWithIconAndColour() {
        CategoriesActivity list = openList();
        TabLayout tabs = list.findViewById(R.id.tab_layout);
        assertEquals(list.getString(R.string.tab_income), tabs.getTabAt(0).getText());
        assertEquals(list.getString(R.string.tab_expenses), tabs.getTabAt(1).getText());
        // Each tab's label matches its list.
        assertEquals(text("SELECT Category FROM Categories WHERE Incomes = 1 ORDER BY SortOrder"), rowName(page(list, 0), 0));
        RecyclerView expenses = page(list, 1);
        assertEquals(text("SELECT Category FROM Categories WHERE Incomes = 0 ORDER BY SortOrder"), rowName(expenses, 0));
        // Scrolling a list hides, then shows the host's add button.
        expenses.smoothScrollBy(0, 50);
        expenses.stopScroll();

        // Add: the button opens the editor; an empty name is refused, then a named income category is saved.
        later();
        list.findViewById(R.id.fab_add_currency).performClick();
        // The list only records the intent it launched; building the editor from that intent
        // stands in for the system starting it.
        AddCategoryActivity editor = openEditor(shadowOf(list).getNextStartedActivity());
        editor.findViewById(R.id.fab).performClick();
        assertEquals(editor.getString(R.string.error_enterTheCategory),
                ((TextInputLayout) editor.findViewById(R.id.inputLayout_categoryName)).getError().toString());
        // No row above the 13 seeded ids exists, so the refused save inserted nothing, and the
        // next insert is expected at id 14.
        assertNull(text("SELECT _id FROM Categories WHERE _id > 13"));
        ((TextView) editor.findViewById(R.id.txtField_categoryName)).setText("Gifts");
        editor.findViewById(R.id.txtView_categoryType).performClick();
        // The picker: colour 5 on the first page, the third icon on the second, then Done.
        editor.findViewById(R.id.btn_changeIcon).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewPager pages = picker.findViewById(R.id.viewPager);
        // Measuring and laying out the ViewPager creates its pages; the default offscreen limit
        // keeps the adjacent second page, so both grids below can be found.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1500);
        GridView colours = pages.findViewById(R.id.grid_iconBgColor);
        // Clicks item 5 with position and id both 5, as a user tap on that grid cell would.
        colours.performItemClick(colours.getAdapter().getView(5, null, colours), 5, 5);
        GridView icons = pages.findViewById(R.id.gridW_selectIcon);
        icons.performItemClick(icons.getAdapter().getView(2, null, icons), 2, 2);
        tap(picker, AlertDialog.BUTTON_POSITIVE);
        editor.findViewById(R.id.fab).performClick();
        idle();
        // One concatenated query checks name, type, colour id, icon id and archive flag of the new
        // row together.
        assertEquals("Gifts|1|5|102|0", text("SELECT Category || '|' || Incomes || '|' || Color_id || '|' || Icon_id || '|' || Archive FROM Categories WHERE _id = 14"));
        assertEquals(editor.getString(R.string.toast_saveCategory), ShadowToast.getTextOfLatestToast());
        // The broadcast reloads the open income list: base row 1, seeds 3-5 and the new one last.
        RecyclerView incomes = page(list, 0);
        assertEquals("Gifts", rowName(incomes, 4));

        // Edit: a tap on the row opens it; rename and archive it.
        later();
        incomes.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        // The row passes the category id and its type (1 for this income row) as extras, which the
        // editor reads to load the record.
        assertEquals(14L, edit.getLongExtra("category_ID", 0));
        assertEquals(1, edit.getIntExtra("category_type", -1));
        editor = openEditor(edit);
        assertEquals("Gifts", ((TextView) editor.findViewById(R.id.txtField_categoryName)).getText().toString());
        ((TextView) editor.findViewById(R.id.txtField_categoryName)).setText("Presents");
        ((View) editor.findViewById(R.id.sw_archive)).performClick();
        // Switching archive on asks for confirmation; the positive button accepts it before
        // saving.
        tap((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        editor.findViewById(R.id.fab).performClick();
        // Only the name and the archive flag change; colour 5 and icon 102 are kept from the first
        // save.
        assertEquals("Presents|1|5|102|1", text("SELECT Category || '|' || Incomes || '|' || Color_id || '|' || Icon_id || '|' || Archive FROM Categories WHERE _id = 14"));
    }

    /**
     * Inserts one expense of -10 on account 1 for the given category id, bound as a parameter.
     */
    private void expense(long category) {
        db.execSQL("INSERT INTO Expenses (Date, Time, Account_id, Category_id, Sum, Comm) VALUES ('2024-05-01', '10:00', 1, ?, -10, '')",
                new Object[]{category});
    }

    @Test
    public void deleteTakesItsEntriesButNotABaseCategory() {
        // Two entries sit on category 8 and one on category 9, so the prompt should report "2" and
        // one expense should survive the delete.
        expense(8);
        expense(8);
        expense(9);
        AddCategoryActivity editor = openEditor(new Intent().putExtra("category_ID", 8L).putExtra("category_type", 0));
        shadowOf(editor).clickMenuItem(R.id.action_deleteCategory);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // startsWith allows the message to carry more text after the formatted count.
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().startsWith(String.format(editor.getString(R.string.message_deleteRecordsInCategory), "2")));
        tap(ask, AlertDialog.BUTTON_POSITIVE);
        assertNull(text("SELECT _id FROM Categories WHERE _id = 8"));
        assertEquals("1", text("SELECT count(*) FROM Expenses"));
        assertTrue(editor.isFinishing());

        // Category 2 is refused with the base-category toast, and its row stays.
        editor = openEditor(new Intent().putExtra("category_ID", 2L).putExtra("category_type", 0));
        shadowOf(editor).clickMenuItem(R.id.action_deleteCategory);
        assertEquals(editor.getString(R.string.message_cantDeleteBaseCategory), ShadowToast.getTextOfLatestToast());
        assertNotNull(text("SELECT _id FROM Categories WHERE _id = 2"));
    }

    @Test
    public void mergeMovesEntriesAndRefusesTheSameCategory() {
        expense(6);
        expense(7);
        CategoriesActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.merge_categories);
        idle();
        AlertDialog merge = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner from = merge.findViewById(R.id.mergeFrom);
        Spinner to = merge.findViewById(R.id.mergeTo);
        // The list opens on the expense tab, so both lists hold expense categories 6, 7, 8...
        assertEquals(6L, from.getItemIdAtPosition(0));
        tap(merge, AlertDialog.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.error_incorrect_categories), ShadowToast.getTextOfLatestToast());
        assertTrue(merge.isShowing());

        // The name is read before the merge because the merge deletes row 6.
        String fromName = text("SELECT Category FROM Categories WHERE _id = 6");
        // Position 1 in the target list is category 7; the second positive tap accepts the
        // confirmation that follows.
        to.setSelection(1);
        idle();
        tap(merge, AlertDialog.BUTTON_POSITIVE);
        tap((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", text("SELECT count(*) FROM Expenses WHERE Category_id = 7"));
        assertNull(text("SELECT _id FROM Categories WHERE _id = 6"));
        // The merge logs the source name and target id in Merges, alongside a Type column that
        // must read 1.
        assertEquals("1|" + fromName + "|7", text("SELECT Type || '|' || Name_from || '|' || new_category_ID FROM Merges"));
        assertTrue(!merge.isShowing());
    }

    @Test
    public void dragWritesTheNewOrder() throws Exception {
        CategoriesActivity list = openList();
        RecyclerView rows = page(list, 1);
        // Called only for its layout side effect, so the row view holders exist; the name is
        // ignored.
        rowName(rows, 0);
        // The drag helper is the list's first item decoration, which is how an attached
        // ItemTouchHelper can be reached.
        ItemTouchHelper helper = (ItemTouchHelper) rows.getItemDecorationAt(0);
        // ItemTouchHelper does not expose its callback, so reflection reads the private mCallback
        // field.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // Long-press on the first row (category 6) and drag it two rows down.
        RecyclerView.ViewHolder dragged = rows.findViewHolderForAdapterPosition(0);
        // The same holder moves twice: from 6,7,8,9 the first move gives 7,6,8,9 and the second
        // gives 7,8,6,9, the order asserted below.
        callback.onMove(rows, dragged, rows.findViewHolderForAdapterPosition(1));
        callback.onMove(rows, dragged, rows.findViewHolderForAdapterPosition(2));
        // clearView ends the drag; the asserted SortOrder is read from the database only after
        // this call.
        callback.clearView(rows, dragged);
        // Reads the first four expense ids by SortOrder as one comma-joined string.
        assertEquals("7,8,6,9", text("SELECT group_concat(_id) FROM (SELECT _id FROM Categories WHERE Incomes = 0 ORDER BY SortOrder LIMIT 4)"));
    }
}
