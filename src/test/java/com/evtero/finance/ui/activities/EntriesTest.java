/*
 * Drives the entry screens through Robolectric against the database opened by FinancesDbHelper.
 * The tests cover the calculator, the due planned dialog, expenses, incomes, transfers, debts and
 * planned-entry reminders. insert seeds Expenses rows, and start builds a screen from key/value
 * extras. Dialogs are answered with tap and confirm, and spinners are set by item id through
 * select. Results are checked with rows, which flattens a query into "a,b;c,d;" text, and with
 * localMessages, which records notify_update_data broadcasts. Several assertions rely on the ids
 * rows receive, counting from 1 in a fresh table.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.evtero.finance.alarm.BootUpReceiver;
import com.evtero.finance.ui.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.core.FinancesDbHelper;

/** Entries: the calculator (A3), the due planned dialog (A4), expenses, incomes, transfers and debts (B1-B6). */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /**
     * Each test runs on a fresh instance, so these fields, including the open database, are
     * created anew for every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
    private final SQLiteDatabase db = new FinancesDbHelper(app).getWritableDatabase();
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the given views in order, like pressing calculator keys one after another.
     */
    private static void tap(Dialog dialog, int... ids) {
        for (int id : ids) dialog.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Selects by adapter item id rather than position, so tests can name database ids. If several
     * items match, the last one wins. If none match, the selection is left as it was.
     */
    private static void select(Spinner spinner, long id) {
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemIdAtPosition(i) == id) spinner.setSelection(i);
        idle();
    }

    /**
     * The latest dialog may be a framework or an androidx AlertDialog. Any other dialog type makes
     * the cast fail.
     */
    private static void confirm(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /**
     * Extras come as key/value pairs. Long and Boolean values keep their type, and anything else
     * is cast to String, which throws for other types. An odd count throws when the missing value
     * is read.
     */
    private <T extends Activity> T start(Class<T> screen, Object... extras) {
        Intent intent = new Intent(app, screen);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Long) intent.putExtra((String) extras[i], (Long) v);
            else if (v instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) v);
            else intent.putExtra((String) extras[i], (String) v);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Feeds the toolbar's menu item straight to onOptionsItemSelected rather than opening the
     * overflow menu.
     */
    private static void menu(Activity a, int toolbar, int item) {
        Menu menu = ((Toolbar) a.findViewById(toolbar)).getMenu();
        a.onOptionsItemSelected(menu.findItem(item));
    }

    /**
     * Columns are joined with ',' and each row ends with ';'. For example, three rows of Planned
     * give "0;1;1;", and an empty result gives "".
     */
    private String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : ",").append(c.getString(i));
                sb.append(';');
            }
        }
        return sb.toString();
    }

    /**
     * Registered on the application context, so it keeps collecting for the rest of the test,
     * including broadcasts sent from screens started later.
     */
    private List<String> localMessages() {
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("notify_update_data"));
        return messages;
    }

    /**
     * Person 1 and 10:00 are fixed. Rows get ids 1, 2, 3… in insert order, which the tests use as
     * expense_ID.
     */
    private void insert(String date, int account, int category, int planned, double sum, String comment) {
        db.execSQL("INSERT INTO Expenses(Date, Time, Account_id, Person_id, Category_id, Planned, Sum, Comm) VALUES (?, '10:00', ?, 1, ?, ?, ?, ?)",
                new Object[]{date, account, category, planned, sum, comment});
    }

    // A3: the home button's calculator starts the entry screens with its result.
    @Test
    public void homeCalculatorOpensTheEntryScreensWithTheSum() {
        prefs.edit().putBoolean("firstLaunch", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.floatingButton).performClick();
        Dialog calc = ShadowDialog.getLatestDialog();
        tap(calc, R.id.addButton); // an operator can't start the expression
        assertEquals("", ((TextView) calc.findViewById(R.id.expression)).getText().toString());
        // 12+3 evaluates to 15. The expense key passes it as the string extra "Sum" with
        // expense_ID 0, the value the tests use for a new entry.
        tap(calc, R.id.oneButton, R.id.twoButton, R.id.addButton, R.id.threeButton, R.id.expenseButton);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddExpenseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("15", next.getStringExtra("Sum"));
        assertEquals(0L, next.getLongExtra("expense_ID", -1));
        assertFalse(calc.isShowing());

        main.findViewById(R.id.floatingButton).performClick(); // the same dialog, reset
        tap(calc, R.id.fiveButton, R.id.divideButton, R.id.decimalButton, R.id.zeroButton, R.id.incomeButton);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddIncomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("Sum")); // 5/0.0 = "∞" goes as 0

        main.findViewById(R.id.floatingButton).performClick(); // a point can't follow ")", as a digit can't
        // The evaluated result is shown while typing. The rejected point and the digit after it
        // leave the expression, so the result stays 2+3 = 5.
        tap(calc, R.id.open_paren_button, R.id.twoButton, R.id.addButton, R.id.threeButton, R.id.close_paren_button,
                R.id.decimalButton, R.id.fiveButton);
        assertEquals("(2+3)", ((TextView) calc.findViewById(R.id.expression)).getText().toString());
        assertEquals("5", ((TextView) calc.findViewById(R.id.result)).getText().toString());
    }

    // A4: a due planned entry is offered on the main screen; Done clears Planned, Edit opens it.
    @Test
    public void duePlannedEntryIsMarkedDoneOrOpened() {
        prefs.edit().putBoolean("firstLaunch", false).commit();
        // Two planned entries are past due and one is far in the future. Only the two past ones
        // should be offered.
        insert("2020-01-02", 1, 6, 1, -40, "rent");
        insert("2020-01-03", 1, 3, 1, 70, "pay");
        insert("2099-01-03", 1, 6, 1, -10, "later");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The dialog shows the amount without its sign: the rent entry of -40 appears as 40.0.
        assertEquals("40.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.expenseSumma)).getText().toString());
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Done clears Planned on the first entry only. The future entry keeps 1.
        assertEquals("0;1;1;", rows("SELECT Planned FROM Expenses ORDER BY _id"));

        assertEquals("70.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.expenseSumma)).getText().toString());
        // The second due entry is offered next. Its negative button opens it for editing, and a
        // positive sum opens the income screen with that row's id.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(AddIncomeActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2L, edit.getLongExtra("expense_ID", 0));
        AddIncomeActivity income = Robolectric.buildActivity(AddIncomeActivity.class, edit).setup().get();
        idle();
        assertFalse(((SwitchCompat) income.findViewById(R.id.sw_FutureIncoming)).isChecked());
        // The planned switch starts unchecked, so saving stores the entry as no longer planned.
        income.findViewById(R.id.add_incoming_fab).performClick();
        assertEquals("0;0;1;", rows("SELECT Planned FROM Expenses ORDER BY _id"));
    }

    // B1 and A3 (an amount field's calculator): a new expense with every field.
    @Test
    public void addExpense() {
        List<String> messages = localMessages();
        AddExpenseActivity a = start(AddExpenseActivity.class, "expense_ID", 0L, "Sum", "0");
        a.findViewById(R.id.sum).performClick();
        Dialog calc = ShadowDialog.getLatestDialog();
        // 60×2 gives 120, and applying copies it into the sum field and closes the calculator.
        tap(calc, R.id.sixButton, R.id.zeroButton, R.id.multiplyButton, R.id.twoButton, R.id.applyResultButton);
        assertEquals("120", text(a, R.id.sum));
        assertFalse(calc.isShowing());
        select(a.findViewById(R.id.category), 9);
        select(a.findViewById(R.id.account), 2);
        select(a.findViewById(R.id.person), 2);
        a.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 0 is January and the stored date is 2026-01-05.
        picker.updateDate(2026, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.time).performClick();
        AlertDialog timeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.TimePicker time = timeDialog.findViewById(R.id.time_picker_with_day);
        time.setHour(9);
        time.setMinute(15);
        timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((TextView) a.findViewById(R.id.comment)).setText("Lunch");
        a.findViewById(R.id.save_fab).performClick();
        idle();

        // The screen shows 120, but the expense is stored with a negative sum and Planned 0.
        assertEquals("2026-01-05,09:15,2,2,9,0,-120,Lunch;",
                rows("SELECT Date, Time, Account_id, Person_id, Category_id, Planned, Sum, Comm FROM Expenses"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("do_update", 0));
        assertEquals(List.of("Update Expenses"), messages);
        boolean widgetTold = false;
        // Scans every broadcast sent through the application for a widget-update intent addressed
        // to a component whose class name ends in expensesWidget.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            widgetTold |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && sent.getComponent().getClassName().endsWith("expensesWidget");
        assertTrue(widgetTold);

        // The next new expense starts from the account, category and person just used.
        a = start(AddExpenseActivity.class, "expense_ID", 0L);
        assertEquals(2, ((Spinner) a.findViewById(R.id.account)).getSelectedItemId());
        assertEquals(9, ((Spinner) a.findViewById(R.id.category)).getSelectedItemId());
        assertEquals(2, ((Spinner) a.findViewById(R.id.person)).getSelectedItemId());
    }

    // B1 checks: the budget warning (Cancel keeps the screen, Save saves), comment suggestions, the category
    // guess and the "add new" category row.
    @Test
    public void budgetWarningCommentGuessAndNewCategoryRow() {
        // Three -50 entries today in category 9, against a budget of 180 for the same month. The
        // period is the first day of the current month, built by keeping "yyyy-MM-" and appending
        // "01".
        for (int i = 0; i < 3; i++) insert(today, 1, 9, 0, -50, "Coffee shop");
        db.execSQL("INSERT INTO Budget(Period, Category_id, Currency_id, Sum) VALUES (?, 9, 1, 180)",
                new Object[]{today.substring(0, 8) + "01"});
        AddExpenseActivity a = start(AddExpenseActivity.class, "expense_ID", 0L, "Sum", "40");
        AutoCompleteTextView comment = a.findViewById(R.id.comment);
        comment.setText("Coff");
        idle();
        assertEquals("Coffee shop", comment.getAdapter().getItem(0));
        comment.setText("Coffee shop");
        // Choosing the suggestion picks category 9, the category of the earlier entries with that
        // comment.
        comment.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(9, ((Spinner) a.findViewById(R.id.category)).getSelectedItemId());

        a.findViewById(R.id.save_fab).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("$ 10.00")); // 150 + 40 - 180
        // Cancel keeps the screen open and saves nothing, so the count stays 3.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        assertEquals("3;", rows("SELECT count(*) FROM Expenses"));
        a.findViewById(R.id.save_fab).performClick();
        // Confirming saves the entry as row 4 with a negative sum.
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("-40;", rows("SELECT Sum FROM Expenses WHERE _id = 4"));

        ActivityController<AddExpenseActivity> screen = Robolectric.buildActivity(AddExpenseActivity.class,
                new Intent(app, AddExpenseActivity.class).putExtra("expense_ID", 0L)).setup();
        idle();
        Spinner category = screen.get().findViewById(R.id.category);
        // Selecting the row with item id 100000 starts AddCategoryActivity instead of choosing a
        // category.
        select(category, 100000);
        Intent add = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AddCategoryActivity.class.getName(), add.getComponent().getClassName());
        db.execSQL("INSERT INTO Categories(Category, Incomes) VALUES ('Books', 0)"); // saved there
        // Pausing and resuming reloads the categories and selects the new one. The expected 14 is
        // the id the insert above receives in the seeded table.
        screen.pause().resume();
        idle();
        assertEquals(14, category.getSelectedItemId());
    }

    // B2: edit, copy and delete an expense.
    @Test
    public void editCopyAndDeleteExpense() {
        insert("2026-01-05", 2, 8, 0, -50.5, "tea");
        AddExpenseActivity a = start(AddExpenseActivity.class, "expense_ID", 1L);
        // The stored -50.5 is shown unsigned with two decimals, and the date in short numeric
        // form.
        assertEquals("50.50", text(a, R.id.sum));
        assertEquals("1/5/26", text(a, R.id.date));
        assertEquals(8, ((Spinner) a.findViewById(R.id.category)).getSelectedItemId());
        assertEquals(a.getString(R.string.edit_expense), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        ((TextView) a.findViewById(R.id.sum)).setText("60");
        a.findViewById(R.id.save_fab).performClick();
        // Saving an edit rewrites row 1 in place with the new sum, kept negative.
        assertEquals("2026-01-05,-60,tea;", rows("SELECT Date, Sum, Comm FROM Expenses"));

        a = start(AddExpenseActivity.class, "expense_ID", 1L, "copy", true);
        a.findViewById(R.id.save_fab).performClick();
        // A copy is saved as a new row dated today. The original row is unchanged.
        assertEquals("1,2026-01-05,-60;2," + today + ",-60;", rows("SELECT _id, Date, Sum FROM Expenses"));

        a = start(AddExpenseActivity.class, "expense_ID", 1L);
        menu(a, R.id.toolbar, R.id.delete);
        // Confirming the delete removes only row 1 and shows expense_deleted.
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2;", rows("SELECT _id FROM Expenses"));
        assertEquals(a.getString(R.string.expense_deleted), ShadowToast.getTextOfLatestToast());
    }

    // B3: add, edit, copy and delete an income; its edit menu holds one delete item.
    @Test
    public void addEditCopyAndDeleteIncome() {
        List<String> messages = localMessages();
        AddIncomeActivity a = start(AddIncomeActivity.class, "expense_ID", 0L, "Sum", "500");
        select(a.findViewById(R.id.spCategory), 4);
        ((TextView) a.findViewById(R.id.etComment)).setText("salary");
        // No account or person is chosen, so the income is stored on account 1 with a positive sum
        // and Planned 0. The local broadcast says "Update Income".
        a.findViewById(R.id.add_incoming_fab).performClick();
        idle();
        assertEquals("1,4,0,500,salary;", rows("SELECT Account_id, Category_id, Planned, Sum, Comm FROM Expenses"));
        assertEquals(List.of("Update Income"), messages);

        a = start(AddIncomeActivity.class, "expense_ID", 1L);
        assertEquals("500", text(a, R.id.etSum));
        ((TextView) a.findViewById(R.id.etSum)).setText("-550"); // the sign is dropped
        a.findViewById(R.id.add_incoming_fab).performClick();
        assertEquals("550;", rows("SELECT Sum FROM Expenses"));

        start(AddIncomeActivity.class, "expense_ID", 1L, "copy", true).findViewById(R.id.add_incoming_fab).performClick();
        // The copy adds a second row with the same sum and category, so two rows match.
        assertEquals("2;", rows("SELECT count(*) FROM Expenses WHERE Sum = 550 AND Category_id = 4"));

        a = start(AddIncomeActivity.class, "expense_ID", 1L);
        Menu menu = ((Toolbar) a.findViewById(R.id.my_toolbar)).getMenu();
        int visible = 0;
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) visible++;
        // Of the edit menu's items, only delete is visible.
        assertEquals(1, visible);
        menu(a, R.id.my_toolbar, R.id.delete);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2;", rows("SELECT _id FROM Expenses"));
    }

    // B4: a transfer between two non-primary currencies, edit, copy and delete.
    @Test
    public void transferBetweenAccounts() {
        // These currencies become ids 2 and 3, and the accounts 3 and 4, after the seeded rows.
        // Dollars' rate is 90 and Euros' rate is 100.
        db.execSQL("INSERT INTO Currency(Name, Symbol, ExchangeRate) VALUES ('USD', '$', 90), ('EUR', '€', 100)");
        db.execSQL("INSERT INTO Accounts(Name, Currency_id, Person_id) VALUES ('Dollars', 2, 1), ('Euros', 3, 1)");
        List<String> messages = localMessages();
        AddExchangeActivity a = start(AddExchangeActivity.class, "expense_ID", 0L, "Sum", "100");
        // From Euros (4) to Dollars (3). The rate field shows 90/100 = 0.90.
        select(a.findViewById(R.id.from_account), 4);
        select(a.findViewById(R.id.to_account), 3);
        assertEquals("0.90", text(a, R.id.exchange_rate)); // 1 EUR = 100/90 USD
        // 100 / 0.90 = 111.11 in the receiving account.
        assertEquals("111.11", text(a, R.id.add_to_sum));
        ((TextView) a.findViewById(R.id.exchange_rate)).setText("."); // a rate still being typed
        ((TextView) a.findViewById(R.id.add_from_sum)).setText("100");
        // With the rate field holding only ".", changing the from-amount leaves the to-amount at
        // its last value instead of failing.
        assertEquals("111.11", text(a, R.id.add_to_sum));
        ((TextView) a.findViewById(R.id.exchange_rate)).setText("0.90");
        a.findViewById(R.id.fabSaveExchange).performClick();
        idle();
        // A transfer is saved as two rows: -100 on the source account and +111.11 on the target,
        // with categories 2 and 1.
        assertEquals("4,2,-100;3,1,111.11;", rows("SELECT Account_id, Category_id, Sum FROM Expenses"));
        assertEquals(List.of("Update Exchanges"), messages);
        // Its rows are not edited as an expense or an income: those screens close.
        assertTrue(start(AddExpenseActivity.class, "expense_ID", 1L).isFinishing());
        assertTrue(start(AddIncomeActivity.class, "expense_ID", 2L, "copy", true).isFinishing());

        a = start(AddExchangeActivity.class, "expense_ID", 1L);
        assertEquals("111.11", text(a, R.id.add_to_sum));
        // On reopening, the rate is recomputed from the stored amounts: 100 / 111.11 = 0.90001,
        // shown to four places.
        assertEquals("0.9000", text(a, R.id.exchange_rate)); // from the saved amounts
        a.findViewById(R.id.add_from_sum).performClick();
        // Clearing and entering 9 sets the from-amount, and 9 / 0.9 gives 10 on the other side.
        tap(ShadowDialog.getLatestDialog(), R.id.clear_button, R.id.nineButton, R.id.applyResultButton);
        assertEquals("10", text(a, R.id.add_to_sum));
        a.findViewById(R.id.fabSaveExchange).performClick();
        assertEquals("4,-9;3,10;", rows("SELECT Account_id, Sum FROM Expenses"));

        // Copying a transfer inserts another pair of rows, so there are four in total.
        start(AddExchangeActivity.class, "expense_ID", 1L, "copy", true).findViewById(R.id.fabSaveExchange).performClick();
        assertEquals("4;", rows("SELECT count(*) FROM Expenses"));

        a = start(AddExchangeActivity.class, "expense_ID", 1L);
        menu(a, R.id.add_exchange_toolbar, R.id.delete_finance);
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Deleting transfer row 1 removes its partner row 2 as well.
        assertEquals("3;4;", rows("SELECT _id FROM Expenses"));
    }

    // B5: the debts list opens Add debt; a debt is added, edited and deleted; the list groups them.
    @Test
    public void debtsAddEditDeleteAndList() {
        ActivityController<DebtsActivity> list = Robolectric.buildActivity(DebtsActivity.class).setup();
        // Runs main-looper work delayed by up to two seconds, so the list has loaded before its
        // empty state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DebtsActivity debts = list.get();
        // 0 is View.VISIBLE: with no debts, the empty state is shown.
        assertEquals(0, debts.findViewById(R.id.empty_state_container).getVisibility());
        debts.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(debts).getNextStartedActivity();
        AddDebtActivity a = Robolectric.buildActivity(AddDebtActivity.class, add).setup().get();
        idle();
        a.findViewById(R.id.calc_icon_debt).performClick(); // empty amount: the calculator starts at 0
        assertEquals(app.getString(R.string.calculator_value_not_number), ShadowToast.getTextOfLatestToast());
        // Enters 300 in the calculator. The debt is saved with account 1, category 1, Is_dell 1
        // and sum -300.
        tap(ShadowDialog.getLatestDialog(), R.id.threeButton, R.id.zeroButton, R.id.zeroButton, R.id.applyResultButton);
        ((TextView) a.findViewById(R.id.edit_exp_d)).setText("John");
        a.findViewById(R.id.save_item_d).performClick();
        assertEquals("1,1,1,-300,John;", rows("SELECT Account_id, Category_id, Is_dell, Sum, Comm FROM Expenses"));
        // The list only refreshes once it receives the add screen's result.
        shadowOf(debts).receiveResult(add, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        idle();
        // 8 is View.GONE. The negative total shows the 300 owed.
        assertEquals(8, debts.findViewById(R.id.debtorCard).getVisibility());
        assertEquals("$ 300.00", text(debts, R.id.total_negative));

        a = start(AddDebtActivity.class, "expense_ID", 1L);
        assertEquals("300", text(a, R.id.sum_exp_d));
        ((RadioButton) a.findViewById(R.id.fetch_rb_d)).setChecked(true);
        a.findViewById(R.id.save_item_d).performClick();
        assertEquals("300;", rows("SELECT Sum FROM Expenses"));

        a = start(AddDebtActivity.class, "expense_ID", 1L);
        // The button state on reopening reflects the positive sum.
        assertTrue(((RadioButton) a.findViewById(R.id.fetch_rb_d)).isChecked());
        menu(a, R.id.toolbar_ad, R.id.delete_item);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", rows("SELECT _id FROM Expenses"));
    }

    // B6: saving a planned entry sets its alarm, PlannedReceiver notifies, BootUpReceiver re-arms.
    @Test
    public void plannedEntryReminder() {
        insert(today, 1, 6, 0, -5, "newest first"); // id 1
        AddExpenseActivity a = start(AddExpenseActivity.class, "expense_ID", 0L, "Sum", "40");
        ((SwitchCompat) a.findViewById(R.id.planned_expense)).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog timeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.TimePicker) timeDialog.findViewById(R.id.time_picker_with_day)).setHour(8);
        ((android.widget.TimePicker) timeDialog.findViewById(R.id.time_picker_with_day)).setMinute(30);
        timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        a.findViewById(R.id.save_fab).performClick();
        // The screen's result reports a planned save, and the new row, id 2, has Planned 1.
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("Planned", false));
        assertEquals("1;", rows("SELECT Planned FROM Expenses WHERE _id = 2"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // The alarm fires at the chosen local day and time, with seconds and milliseconds zeroed.
        assertEquals(day.getTimeInMillis(), alarm.getTriggerAtMs());
        // The alarm's broadcast carries the entry's id, 2.
        assertEquals(2L, shadowOf(alarm.operation).getSavedIntent().getLongExtra("expense_ID", 0));

        // Editing an older planned entry sets the alarm on that entry's id, not on the newest one.
        insert(today, 1, 6, 0, -7, "newest"); // id 3
        a = start(AddExpenseActivity.class, "expense_ID", 2L);
        a.findViewById(R.id.save_fab).performClick();
        // Saving entry 2 again keeps a single alarm rather than adding a second one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // No broadcast PendingIntent with request code 3 exists, so nothing was armed for the
        // newest entry's id.
        assertNull(PendingIntent.getBroadcast(app, 3, new Intent(app, com.evtero.finance.alarm.PlannedReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));

        try {
            // Sending the alarm's PendingIntent delivers it to PlannedReceiver. If it was
            // cancelled, the test fails.
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 2, the same as the entry id.
        Notification shown = shadowOf(notifications).getNotification(2);
        assertEquals(app.getString(R.string.plannedtitle), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Planned today: $ 40.00, account Bank card", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        alarms.cancel(alarm.operation);
        // The alarm is cancelled first, so a matching alarm afterwards can only come from
        // BootUpReceiver re-arming it.
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        boolean rearmed = false;
        // Searches all scheduled alarms for one at the same trigger time whose intent carries
        // entry id 2.
        for (ShadowAlarmManager.ScheduledAlarm again : shadowOf(alarms).getScheduledAlarms())
            rearmed |= again.getTriggerAtMs() == day.getTimeInMillis()
                    && shadowOf(again.operation).getSavedIntent().getLongExtra("expense_ID", 0) == 2L;
        assertTrue(rearmed);
    }
}
