/*
 * A Robolectric test walks the budget screen over the entries seeded by ReportsData.fill. It reads
 * the expenses page's Groceries row and total, and the two popup actions on that row: the
 * category's operations, and the category's budget editor with its month picker. It then moves the
 * screen to next month, copies the previous month's budget over next month's, and deletes next
 * month's. Results are checked both in the visible rows and in the Budget table for category 6.
 * Each step idles the main looper so dialogs, fragments and list rows are in place before the next
 * one is read.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static app.budget.ReportsData.click;
import static app.budget.ReportsData.popupItem;
import static app.budget.ReportsData.texts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evtero.finance.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import app.budget.ReportsData;
import app.core.FinancesDbHelper;

/** C6: the budget pages, a category's budget for a month, copying last month's budget, deleting the period's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ReportsBudgetTest {

    /**
     * Advances the main looper's clock by one second and runs everything that falls due in that
     * time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Reads the first row of the budget list on the fragment tagged "f1". The name, spent amount,
     * budget and percentage are joined as the assertions show, for example "Groceries $ 50.00 $
     * 120.00 41%". There, 50 of 120 is 41.7 percent and is shown as 41%.
     */
    private static String groceries(BudgetActivity screen) {
        View row = ((ListView) screen.getSupportFragmentManager().findFragmentByTag("f1").requireView()
                .findViewById(R.id.listViewBudget)).getChildAt(0);
        return texts(row, android.R.id.text1, R.id.expense_value, R.id.budget_value, R.id.textInPercentBox);
    }

    /** Month and year pickers of a dialog set to the given month, then its positive button. */
    private static void pickMonth(Dialog dialog, int monthId, int yearId, Calendar month) {
        ((NumberPicker) dialog.findViewById(monthId)).setValue(month.get(Calendar.MONTH) + 1);
        ((NumberPicker) dialog.findViewById(yearId)).setValue(month.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, hence the +1 above: January is set on the picker as 1.
        positive(dialog);
    }

    /**
     * The month dialogs may be the AndroidX or the framework AlertDialog, so the positive button
     * is fetched from whichever class this one is. The idle afterwards lets the screen redraw.
     */
    private static void positive(Dialog dialog) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /**
     * Sums category 6's budget rows for one period. SUM over no rows is NULL, so IFNULL turns "no
     * budget" into -1, which the test checks after deleting. A new read handle is opened on each
     * call.
     */
    private static double budget(String period) {
        SQLiteDatabase db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Category 6 is the Groceries category that the Set budget intent carries.
        try (Cursor c = db.rawQuery("SELECT IFNULL(SUM(Sum), -1) FROM Budget WHERE Category_id = 6 AND Period = ?", new String[]{period})) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void budgetPagesSetCopyAndDelete() {
        ReportsData.fill(RuntimeEnvironment.getApplication());
        // The helpSumBudget preference is written as false before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("helpSumBudget", false).commit();
        Calendar nextMonth = Calendar.getInstance();
        // Day 1 is set before the month is added, so the formatted date is the first day of next
        // month, the same form as ReportsData.thisMonthStart.
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        String nextPeriod = ReportsData.ISO.format(nextMonth.getTime());

        // Opened as the home screen's budget card does: the expenses page.
        BudgetActivity screen = Robolectric.buildActivity(BudgetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BudgetActivity.class).putExtra("updateFlag", false)).setup().get();
        idle();
        View page = screen.getSupportFragmentManager().findFragmentByTag("f1").requireView();
        TabLayout tabs = screen.findViewById(R.id.sliding_tabs);
        assertEquals(screen.getString(R.string.expense), String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
        assertEquals("Groceries $ 50.00 $ 120.00 41%", groceries(screen));
        TextView total = page.findViewById(R.id.textview_total);
        // Before the tap the total shows the period's budget; after it, the expenses.
        assertEquals("120.00", total.getText().toString()); // the budget
        total.performClick();
        assertEquals("100.00", total.getText().toString()); // the expenses

        // Show operations: the category's report for the budget period, per currency.
        ListView list = page.findViewById(R.id.listViewBudget);
        // The row's popup offers both actions used below. Each is reached by a tap on row 0 and
        // then the item's title.
        click(list, 0);
        popupItem("Show operations");
        ReportGroupActivity operations = Robolectric.buildActivity(ReportGroupActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView rows = operations.findViewById(R.id.category_graph_list);
        // The category's report for the budget period lists one row.
        assertEquals(1, rows.getCount());
        assertEquals("Lunch (Family) $ 30.00", texts(rows.getChildAt(0), android.R.id.text2, R.id.sum_field));

        // Set budget: next month's Groceries through the category's budget screen and its month picker.
        click(list, 0);
        popupItem("Set budget");
        Intent set = shadowOf(screen).getNextStartedActivity();
        // The budget editor is opened for the tapped row's category, the same id 6 that budget()
        // queries.
        assertEquals(6, set.getLongExtra("category_ID", 0));
        AddBudgetActivity editor = Robolectric.buildActivity(AddBudgetActivity.class, set).setup().get();
        EditText sum = editor.findViewById(R.id.addBudgetSum);
        // The editor opens with the category's budget for the current period.
        assertEquals("120", sum.getText().toString());
        editor.findViewById(R.id.addBudgetPeriod).performClick();
        idle();
        pickMonth(ShadowDialog.getLatestDialog(), R.id.np_month_bd, R.id.np_year_bd, nextMonth);
        // Choosing a month with no budget resets the amount to 0 before 80 is typed.
        assertEquals("0", sum.getText().toString());
        sum.setText("80");
        editor.findViewById(R.id.addBudgetFab).performClick();
        idle();
        // The saved amount is stored under next month's period.
        assertEquals(80, budget(nextPeriod), 0.001);

        // The budget screen on next month.
        screen.findViewById(R.id.budget_date).performClick();
        idle();
        pickMonth(ShadowDialog.getLatestDialog(), R.id.spinner_month, R.id.spinner_year, nextMonth);
        // Next month has no expenses yet, so 0 of 80 gives 0%.
        assertEquals("Groceries $ 0.00 $ 80.00 0%", groceries(screen));

        // Copy last month's (this month's) budget over it, then delete next month's.
        shadowOf(screen).clickMenuItem(R.id.budget_copy);
        // The positive button confirms the copy. This month's 120 then replaces the 80 saved for
        // next month.
        positive(ShadowDialog.getLatestDialog());
        assertEquals(screen.getString(R.string.toast_copied), ShadowToast.getTextOfLatestToast());
        assertEquals("Groceries $ 0.00 $ 120.00 0%", groceries(screen));
        shadowOf(screen).clickMenuItem(R.id.budget_delete);
        positive(ShadowDialog.getLatestDialog());
        // Next month's budget is deleted. The row then shows the no-budget text, and the table has
        // no row for that period.
        assertEquals("Groceries $ 0.00 " + screen.getString(R.string.no_budget_plan) + " 0%", groceries(screen));
        assertEquals(-1, budget(nextPeriod), 0.001);
        // Deleting next month's budget leaves this month's 120 in place.
        assertEquals(120, budget(ReportsData.thisMonthStart), 0.001);
    }

}
