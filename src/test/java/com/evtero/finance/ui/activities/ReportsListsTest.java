/*
 * Robolectric tests open the report screens over the entries seeded by ReportsData.fill: incomes
 * and expenses, transfers, balances and an account's statement. They check rows, totals, sorting,
 * search and which editor each entry opens. Before each test the data is refilled and the report
 * period preference is set. Helpers start a screen with the main clock moved a second ahead, take
 * the next started intent while checking its class, and long-press the first row to choose a popup
 * item. Two tests run the app in Arabic and restore the JVM's default locale afterwards.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static app.budget.ReportsData.click;
import static app.budget.ReportsData.idle;
import static app.budget.ReportsData.popupItem;
import static app.budget.ReportsData.texts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Locale;

import app.budget.ReportsData;

/** C1 incomes and expenses, C2 transfers, C3 balances, C5 an account's statement and the drill-down by comment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ReportsListsTest {

    /**
     * The preference store the screens read, written here to set the report period, language,
     * version and balance choice.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

    @Before
    public void fill() {
        // Refilled before every test, so each one starts from the same entries whatever an earlier
        // test edited.
        ReportsData.fill(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("firstLaunch", false).putInt("dateDiapason", 7).commit(); // this month
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The target class is set on the intent itself. A caller can therefore pass a bare Intent
        // or one captured from another screen.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        // Taps within a second of the clock's start would be taken for double taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Takes the next intent the activity started and fails unless it targets the given class. The
     * intent is returned so the caller can read its extras or start it.
     */
    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void longPress(AbsListView list, String popupItem) {
        // Calls the long-click listener directly with row 0's view and id, so the list must
        // already have a laid-out first row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        popupItem(popupItem);
    }

    @Test
    public void incomesAndExpensesWithTabsSortSearchAndEntries() {
        // With income_Type 0 the screen opens on the expenses tab, whose fragment is tagged "f1".
        ExpensesActivity screen = start(ExpensesActivity.class, new Intent().putExtra("income_Type", 0));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(screen.getString(R.string.expense), tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        View page = screen.getSupportFragmentManager().findFragmentByTag("f1").requireView();
        ListView list = page.findViewById(R.id.listViewExpenses);
        assertEquals("100.00", texts(page, R.id.textViewTotal));
        assertEquals("Bob's taxi (Family)", texts(list.getChildAt(0), android.R.id.text2));
        assertEquals("€ 10.00", texts(list.getChildAt(1), R.id.textViewExpSum));
        // Moving the list exercises the scroll handling that hides the add button.
        list.smoothScrollBy(100, 10); // the add button hides while the list moves
        idle();

        shadowOf(screen).clickMenuItem(R.id.action_sorting);
        // Item 3 of the sorting dialog sorts by amount, which puts the $ 30.00 entry second.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 3); // by amount
        assertEquals("$ 30.00", texts(list.getChildAt(1), R.id.textViewExpSum));

        // Search in the comments; a quote is searched as typed, a '%' is not applied.
        shadowOf(screen).clickMenuItem(R.id.action_search);
        EditText search = screen.findViewById(R.id.searchText);
        // Each search text in turn must leave one row totalling 50.00.
        for (String text : new String[]{"Bob's", "%"}) {
            search.setText(text);
            idle();
            assertEquals(1, list.getCount());
            assertEquals("50.00", texts(page, R.id.textViewTotal));
        }
        // Clearing the search restores the full list for the taps below.
        search.setText("");
        idle();

        // An entry opens its editor; the popup's copy opens a copy.
        click(list, 0);
        // A tap opens the expense editor with the entry's id under expense_ID.
        assertEquals(ReportsData.taxiId, next(screen, AddExpenseActivity.class).getLongExtra("expense_ID", 0));
        longPress(list, "Copy");
        assertTrue(next(screen, AddExpenseActivity.class).getBooleanExtra("copy", false));
        tabs.selectTab(tabs.getTabAt(0));
        idle();
        View incomes = screen.getSupportFragmentManager().findFragmentByTag("f0").requireView();
        // The incomes page is the fragment tagged "f0". Its total is shown with a grouping
        // separator, 1,000.00.
        assertEquals(screen.getString(R.string.income) + " 1,000.00", tabs.getTabAt(0).getText() + " " + texts(incomes, R.id.textViewTotal));
        click(incomes.findViewById(R.id.listViewExpenses), 0);
        // Income entries open AddIncomeActivity but pass their id under the same expense_ID key.
        assertEquals(ReportsData.salaryId, next(screen, AddIncomeActivity.class).getLongExtra("expense_ID", 0));
    }

    /** The transfer editor saved with a new amount; its result goes back to the screen that opened it. */
    private static void editTransfer(Activity caller, String amount) {
        // Activities built separately by Robolectric are not linked. The editor's result code and
        // intent are therefore handed back to the caller with receiveResult, so the caller
        // refreshes as it would after a real return.
        Intent edit = next(caller, AddExchangeActivity.class);
        assertEquals(ReportsData.transferId, edit.getLongExtra("expense_ID", 0));
        AddExchangeActivity editor = Robolectric.buildActivity(AddExchangeActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.add_from_sum)).setText(amount);
        editor.findViewById(R.id.fabSaveExchange).performClick();
        idle();
        shadowOf(caller).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    @Test
    public void transfersAsPairsEditedAndCopied() {
        ExpensesActivity expenses = start(ExpensesActivity.class, new Intent().putExtra("income_Type", 0));
        shadowOf(expenses).clickMenuItem(R.id.action_exchanges);
        ExchangesActivity screen = start(ExchangesActivity.class, next(expenses, ExchangesActivity.class));
        ListView list = screen.findViewById(R.id.listV);
        assertEquals(1, list.getCount());
        // One transfer, shown as a pair: $ -100.00 out of Cash and € 50.00 into Euro card.
        assertEquals("Cash Me $ -100.00 Euro card Family € 50.00 To euro", texts(list.getChildAt(0), android.R.id.text1,
                android.R.id.text2, R.id.row_amount_from, R.id.account_to_name, R.id.account_from_name_g, R.id.row_amount_to,
                R.id.account_to_name_g));
        longPress(list, "Copy");
        assertTrue(next(screen, AddExchangeActivity.class).getBooleanExtra("copy", false));
        click(list, 0);
        editTransfer(screen, "120");
        // After the edit's result is delivered, the list shows the new amount as an outflow.
        assertEquals("$ -120.00", texts(list.getChildAt(0), R.id.row_amount_from));

        // The same pairs on the main screen's transfers tab (full version, set by the test).
        prefs.edit().putInt("app", 250).putLong("date", System.currentTimeMillis()).commit();
        MainActivity main = start(MainActivity.class, new Intent());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_expenses);
        idle();
        ListView pairs = main.getSupportFragmentManager().findFragmentById(R.id.main_content).requireView().findViewById(R.id.listView);
        assertEquals("Cash Euro card To euro", texts(pairs.getChildAt(0), android.R.id.text1, R.id.categoryTo, R.id.comm));
        click(pairs, 0);
        editTransfer(main, "130");
        // The list is looked up again after the result, instead of reusing the earlier reference.
        pairs = main.getSupportFragmentManager().findFragmentById(R.id.main_content).requireView().findViewById(R.id.listView);
        assertEquals("$ -130.00", texts(pairs.getChildAt(0), R.id.sum));
    }

    /** C2 in a language with other digits: the period's bounds keep the Latin digits of the stored dates. */
    @Test
    public void transfersListedInALanguageWithOtherDigits() {
        Locale system = Locale.getDefault();
        // Only the app's language preference is set. The screen started with it decides the digits
        // it shows.
        prefs.edit().putString("language", "ar").commit();
        try {
            ExchangesActivity screen = start(ExchangesActivity.class, new Intent());
            assertEquals(1, ((ListView) screen.findViewById(R.id.listV)).getCount());
        } finally {
            // The default Locale is JVM-wide. Restoring it in finally keeps later tests out of
            // Arabic even when an assertion fails.
            Locale.setDefault(system);
        }
    }

    /** C1 in a language with other digits: the month's expenses are listed and totalled. */
    @Test
    public void expensesListedInALanguageWithOtherDigits() {
        Locale system = Locale.getDefault();
        prefs.edit().putString("language", "ar").commit();
        try {
            ExpensesActivity screen = start(ExpensesActivity.class, new Intent().putExtra("income_Type", 0));
            View page = screen.getSupportFragmentManager().findFragmentByTag("f1").requireView();
            // The expected total is formatted in the default locale as it stands after the screen
            // started. It is 100 in whatever digits that locale uses.
            assertEquals(new DecimalFormat("0.00").format(100), texts(page, R.id.textViewTotal));
            assertEquals("Bob's taxi (Family)", texts(((ListView) page.findViewById(R.id.listViewExpenses)).getChildAt(0), android.R.id.text2));
        } finally {
            Locale.setDefault(system);
        }
    }

    @Test
    public void balancesByCurrencyOpenTheAccountStatement() {
        // updateFlag is passed as false, as the budget test also does.
        BalanceActivity screen = start(BalanceActivity.class, new Intent().putExtra("updateFlag", false));
        ExpandableListView list = screen.findViewById(R.id.balance_list);
        // USD: Bank card -50, Cash 830; EUR: Euro card 240 + start sum 100.
        assertEquals("USD $ 780.00", texts(list.getChildAt(0), R.id.group_acc_sum, R.id.sum_tree));
        assertEquals("Cash $ 830.00", texts(list.getChildAt(2), R.id.acc_name_tree, R.id.accSum_tree));
        assertEquals("EUR € 340.00", texts(list.getChildAt(3), R.id.group_acc_sum, R.id.sum_tree));
        // Rows count groups and children together: 0 USD, 1 Bank card, 2 Cash, 3 EUR, 4 Euro card.
        // Row 4 opens the statement of account 3.
        click(list, 4);
        Intent statement = next(screen, ReportDetailsActivity.class);
        assertEquals(3, statement.getLongExtra("account_ID", 0));
        // An expense_ID of -1 opens the details screen as an account statement rather than for one
        // entry.
        assertEquals(-1, statement.getLongExtra("expense_ID", 0));

        // The other kind of account: none here, the list is empty.
        ((Spinner) screen.findViewById(R.id.balanceItem)).setSelection(1);
        idle();
        assertEquals(0, list.getCount());
        assertEquals(1, prefs.getInt("balanceItem", 0));
    }

    @Test
    public void anAccountStatementAndTheDrillDownByComment() {
        // The statement of account 2, opened with expense_ID -1 and spinnerItem 0 as the balances
        // screen does.
        ReportDetailsActivity screen = start(ReportDetailsActivity.class,
                new Intent().putExtra("expense_ID", -1L).putExtra("spinnerItem", 0).putExtra("account_ID", 2L));
        ListView list = screen.findViewById(R.id.listViewDetail);
        assertEquals(3, list.getCount()); // transfer, lunch, salary
        TextView sum = screen.findViewById(R.id.sumDetail);
        // Balance at the end, opening balance, incomes, expenses of the period.
        for (String summary : new String[]{"830.00", "40.00", "1,000.00", "130.00", "830.00"}) {
            assertEquals(summary, sum.getText().toString());
            sum.performClick();
        }
        // The rows, in order, are a transfer, an expense and an income, and each opens its own
        // editor.
        Class<?>[] editors = {AddExchangeActivity.class, AddExpenseActivity.class, AddIncomeActivity.class};
        for (int i = 0; i < 3; i++) {
            click(list, i);
            next(screen, editors[i]);
        }

        // From the report grouped by comment: the entries with that comment, a quote in it included.
        ReportDetailsActivity byComment = start(ReportDetailsActivity.class, new Intent()
                .putExtra("expense_ID", ReportsData.taxiId).putExtra("spinnerItem", 1).putExtra("income_Type", 0));
        ListView entries = byComment.findViewById(R.id.listViewDetail);
        assertEquals(1, entries.getCount());
        assertEquals("Bob's taxi (Family) $ 50.00", texts(entries.getChildAt(0), android.R.id.text2, R.id.sum_text_view));
        assertEquals("50.00", ((TextView) byComment.findViewById(R.id.sumDetail)).getText().toString());
        // The add button is not shown in this drill-down.
        assertNotEquals(View.VISIBLE, byComment.findViewById(R.id.addButton).getVisibility());
    }
}
