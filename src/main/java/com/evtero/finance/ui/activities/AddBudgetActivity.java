/*
 * Lets the user enter or replace the budget amount for one category and one period, in one of the
 * primary currencies. Before onCreate runs, attachBaseContext applies the saved language; onCreate
 * then applies the saved theme, opens a writable database, reads the category_ID, income_Type and
 * month extras, and places the calendar on the period's start day. It fills the category and
 * currency spinners and prefills the sum with the budget already stored for that category and
 * period. Saving either updates the matching Budget row or inserts a new one, returns RESULT_OK
 * with do_update, finishes, and sends a local "notify_update_data" broadcast. The database stays
 * open for the activity's lifetime and is closed in onDestroy.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import app.core.CalculatorDialog;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;
import app.scroll.BudgetDateFragment;

public class AddBudgetActivity extends AppCompatActivity {

    private Spinner categorySpinner;
    private Spinner currencySpinner;
    private TextInputEditText sumEditText;
    private SpinnerAdapters categoryHelper;

    /**
     * Row id in Expenses used by the delete action; onCreateOptionsMenu shows the add menu while
     * it is 0 and the delete menu otherwise.
     */
    private long expenseId;
    private int incomeType;
    private Calendar calendar;
    private SQLiteDatabase database;
    private SharedPreferences preferences;
    /**
     * Day of the month on which a budget period starts, read from the "monthBegin" preference. A
     * value of 1 means calendar months; any other value makes a period run from that day to the
     * day before it in the next month.
     */
    private int monthBegin = 1;
    private BudgetDateFragment monthPicker;
    /**
     * Start day as it stood after the calendar normalized monthBegin. saveBudget forces this day
     * onto whatever month the picker holds, so a stored Period always falls on a period start day.
     */
    private int dayOfMonth;

    /**
     * Writes one budget row per category, currency and period. It updates the row when one exists
     * and inserts one otherwise, then closes the screen and notifies listeners.
     */
    private void saveBudget() {

        Intent intent = new Intent();
        intent.putExtra("do_update", 1);

        AppCompatEditText sumControl = findViewById(R.id.addBudgetSum);
        long categoryId = categorySpinner.getSelectedItemId();
        long currencyId = currencySpinner.getSelectedItemId();
        // With no positive currency selected, the save falls back to currency id 1.
        if (currencyId <= 0) currencyId = 1;

        ContentValues contentValues = new ContentValues();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The month comes from the picker, but the day is overwritten. With monthBegin 10, any
        // picked month is saved as the 10th of that month in yyyy-MM-dd form.
        Calendar instance = monthPicker.getCalendar();
        instance.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String period = dateFormat.format(instance.getTime());
        contentValues.put("Period", period);
        contentValues.put("Category_id", categoryId);
        contentValues.put("Currency_id", currencyId);
        // The sum is stored as the field's text; requireNonNull throws if the field has no text
        // object.
        contentValues.put("Sum", Objects.requireNonNull(sumControl.getText()).toString());

        // Matches on the exact Period string, so the query must use the same yyyy-MM-dd format
        // that onCreate uses to read totals.
        String sql = "SELECT _id, Period, Category_id, Currency_id, Sum FROM Budget" +
                " WHERE Category_id = " + categoryId +
                " AND Currency_id = " + currencyId +
                " AND Period = '" + period + "'";

        Cursor cursor = database.rawQuery(sql, null);
        // Only the first matching row is updated, by its _id; when nothing matches, a new row is
        // inserted with the same values.
        if (cursor.moveToFirst()) {
            String whereClause = "_id=" + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            database.update("Budget", contentValues, whereClause, null);
        } else database.insert("Budget", null, contentValues);
        cursor.close();

        intent.putExtra("income_Type", 1);

        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_down);
        sendUpdateBroadcast();
    }

    /**
     * Sends the broadcast only within this process through LocalBroadcastManager, for receivers
     * registered on the "notify_update_data" action.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent("notify_update_data");
        intent.putExtra("message", "Update Budget");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the period text from the calendar field; the parameter only chooses the layout. Both
     * branches use locale-specific patterns from getBestDateTimePattern.
     */
    private String formatPeriodLabel(int monthBegin) {
        String result;
        String pattern;
        if (monthBegin == 1) {
            pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMyyyy");
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            result = formatter.format(calendar.getTime());
            // Capitalizes the first character of the formatted month and year.
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        } else {
            pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMM");
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            String startLabel = formatter.format(calendar.getTime());
            pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMMyyyy");
            formatter = new SimpleDateFormat(pattern);
            // Works on a clone so the shared calendar is not shifted. Adding one month and
            // subtracting one day gives the period's last day: a period starting on the 15th ends
            // on the 14th of the next month, and only that end label carries the year.
            Calendar cal = (Calendar) calendar.clone();
            cal.add(Calendar.MONTH, 1);
            cal.add(Calendar.DATE, -1);
            String endLabel = formatter.format(cal.getTime());
            result = startLabel + " - " + endLabel;
        }
        return result;
    }

    /**
     * The sum field and the calculator icon both call this method; the dialog is given the sum
     * field.
     */
    private void openSumCalculator(View v) {
        new CalculatorDialog(sumEditText);
    }

    private void onSaveClick(View view) {
        saveBudget();
    }

    /**
     * Removes the Expenses row with id expenseId and shows a toast. It then returns RESULT_OK with
     * do_update, closes the dialog, finishes and broadcasts the update.
     */
    private void deleteExpense(DialogInterface dialog, int id) {
        String whereClause = "_id=" + expenseId;
        database.delete("Expenses", whereClause, null);
        Toast.makeText(getApplicationContext(), R.string.expenseDeleted, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.putExtra("do_update", 1);

        setResult(RESULT_OK, intent);
        dialog.cancel();
        finish();
        overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up);
        sendUpdateBroadcast();
    }

    private static void onCancelDelete(DialogInterface dialog, int id) {
        // just cancel the dialog
    }

    /**
     * Runs before onCreate, so it reads the preferences from the base context. A non-empty
     * "language" value wraps the context through PriceUtils.setAppLocale, so resources resolve in
     * that language; an empty value keeps the system locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        preferences = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String currentLanguage = preferences.getString("language", "");

        if (!Objects.requireNonNull(currentLanguage).equals("")) {
            Context context = PriceUtils.setAppLocale(base, currentLanguage);
            super.attachBaseContext(context);
        } else super.attachBaseContext(base);
    }

    /**
     * Reads category_ID again from the extras and throws if the activity was started without
     * extras. When the picker already holds a calendar, it is re-initialized with the current
     * calendar, monthBegin, database, sum field and category before it is shown.
     */
    public void getMonthClick(View view) {
        long categoryId = Objects.requireNonNull(getIntent().getExtras())
                .getLong("category_ID", 0);
        if (monthPicker.getCalendar() != null) {
            monthPicker.initWithDatabase(view, calendar, monthBegin, database,
                    sumEditText, categoryId);
        }
        monthPicker.show(getSupportFragmentManager(), "MonthYearPickerDialog");
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller receives the default RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_down_fast);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        expenseId = 0;

        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        // Theme 1 keeps the manifest theme; any other value indexes R.array.themes. setTheme must
        // run before super.onCreate and setContentView so the views inflate with it.
        int currentTheme = preferences.getInt("Theme", 1);
        if (currentTheme != 1) {
            TypedArray a = getResources().obtainTypedArray(R.array.themes);
            setTheme(a.getResourceId(currentTheme, 1));
            a.recycle();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);

        FinancesDbHelper helper = new FinancesDbHelper(this);
        database = helper.getWritableDatabase();

        // Themes other than 0 get a light background; theme 0 instead gets the icon and the FAB
        // tinted with colorTextFieldDark.
        if (currentTheme != 0) {
            CoordinatorLayout layout = findViewById(R.id.addBudgetCordinatorLayout);
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackgroundLight));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        categoryHelper = new SpinnerAdapters();

        if (currentTheme == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorTextFieldDark, typedValue, true);
            int color = typedValue.data;
            ImageView icon = findViewById(R.id.addBudgetIcon);
            icon.setColorFilter(color);
        }

        // The extras are required, and requireNonNull throws without them. A missing "month" gives
        // 0 milliseconds, the epoch.
        Bundle extras = getIntent().getExtras();
        long categoryId = Objects.requireNonNull(extras).getLong("category_ID", 0);
        incomeType = Objects.requireNonNull(extras)
                .getInt("income_Type", 0);
        long timeInMillis = Objects.requireNonNull(extras)
                .getLong("month", 0L);

        sumEditText = findViewById(R.id.addBudgetSum);
        // Placeholder only; it is replaced by the stored total further down.
        sumEditText.setText("0");
        sumEditText.setOnClickListener(this::openSumCalculator);

        ImageView calculator = findViewById(R.id.addBudgetIcon);
        calculator.setOnClickListener(this::openSumCalculator);

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        monthBegin = preferences.getInt("monthBegin", 1);
        // The calendar is lenient, so a start day beyond the month's length rolls over. With
        // monthBegin 31 in a 30-day month, the calendar lands on the 1st of the next month, and
        // dayOfMonth records 1.
        calendar.set(Calendar.DAY_OF_MONTH, monthBegin);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        monthPicker = new BudgetDateFragment();
        monthPicker.init(null, calendar, monthBegin);

        categorySpinner = findViewById(R.id.addBudgetCategorySpinner);

        TextView periodLabel = findViewById(R.id.addBudgetPeriod);
        periodLabel.setOnClickListener(this::getMonthClick);
        periodLabel.setText(formatPeriodLabel(monthBegin));

        // After filling the spinner, the loop selects the first entry whose id equals category_ID;
        // with no match, the spinner keeps its default selection.
        categoryHelper.populateCategories(categorySpinner, incomeType, database);

        for (int i = 0; i < categorySpinner.getCount(); i++) {
            if (categorySpinner.getItemIdAtPosition(i) == categoryId) {
                categorySpinner.setSelection(i);
                break;
            }
        }
        categorySpinner.setClickable(false);

        currencySpinner = findViewById(R.id.addBudgetCurrencySpinner);
        // Lists only currencies with PrimaryFlag 1, labeled "Name - Fullname" in SortOrder. The
        // cursor stays open for the adapter and is closed in onDestroy.
        String sql = "SELECT _id, Name || ' - ' || Fullname as Name" +
                " FROM Currency WHERE PrimaryFlag = 1 ORDER BY SortOrder";
        Cursor currencyCursor = database.rawQuery(sql, null);

        String[] from = new String[]{"Name"};
        int[] to = new int[]{android.R.id.text1};
        SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this,
                R.layout.support_simple_spinner_dropdown_item_light, currencyCursor, from, to, 0);
        currencySpinner.setAdapter(simpleCursorAdapter);

        currencySpinner.setClickable(false);

        double currentSum;
        // Totals every currency's budget for this category and period, converted by ExchangeRate;
        // IFNULL turns "no rows" into 0. For example, 100 at rate 1 plus 10 at rate 2 gives 120.
        sql = "SELECT IFNULL(Sum(bg.Sum * c.ExchangeRate), 0) as Sum FROM Budget as bg" +
                " JOIN Currency as c on bg.currency_id = c._id" +
                " WHERE bg.Category_id = " + categoryId +
                " AND bg.Period = '" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime()) + "'";

        Cursor sumCursor = database.rawQuery(sql, null);
        if (sumCursor.moveToFirst()) {
            currentSum = sumCursor.getDouble(sumCursor.getColumnIndexOrThrow("Sum"));
        } else currentSum = 0;
        sumCursor.close();

        String currentSumString = Double.toString(currentSum);
        // Drops a trailing ".0" so a whole number shows as "120" rather than "120.0"; a value such
        // as 12.5 is left as is.
        if (currentSumString.substring(currentSumString.length() - 2).equals(".0")) {
            currentSumString = currentSumString.substring(0, currentSumString.length() - 2);
        }
        sumEditText.setText(currentSumString);
        new CalculatorDialog(sumEditText);

        FloatingActionButton fab = findViewById(R.id.addBudgetFab);
        if (currentTheme == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorTextFieldDark, typedValue, true);
            fab.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        }
        fab.setOnClickListener(this::onSaveClick);

        PriceUtils.hideFabUntilDrawnFast(fab);
    }

    /**
     * Both menu resources must contain actionMenuSave, because findItem returning null would throw
     * on setVisible. The item is hidden because the FAB performs the save.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar;
        if (expenseId == 0) getMenuInflater().inflate(R.menu.add_item_menu, menu);
        else {
            actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar).setTitle(R.string.editExpense);
            getMenuInflater().inflate(R.menu.delete_item_menu, menu);
        }
        MenuItem item = menu.findItem(R.id.actionMenuSave);
        item.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The database opened in onCreate belongs to this activity and is closed only here, after
        // the currency list's cursor.
        ((SimpleCursorAdapter) currencySpinner.getAdapter()).getCursor().close();
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Up navigation cancels but still passes do_update to the caller.
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("do_update", 1);
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.nothing, R.anim.slide_out_down_fast);
        }
        if (id == R.id.actionMenuSave) saveBudget();
        // Deleting needs confirmation: the positive button runs deleteExpense, and the negative
        // button does nothing.
        if (id == R.id.actionMenuDelete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
            builder.setTitle(R.string.delete_dialog_title)
                    .setMessage(R.string.delete_dialog_message)
                    .setIcon(R.drawable.ic_error_outline_black_big_24dp)
                    .setCancelable(true)
                    .setPositiveButton(R.string.delete_button, this::deleteExpense);
            builder.setNegativeButton(R.string.cancel, AddBudgetActivity::onCancelDelete);
            builder.create().show();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (categorySpinner != null) {
            // reload the categories when the special entry with id 100000 is selected
            if (categorySpinner.getSelectedItemId() == 100000) {
                categoryHelper.populateCategories(categorySpinner, incomeType, database);
                // After the reload, the spinner selects position count - 2, the entry just before
                // the last one.
                categorySpinner.setSelection(categorySpinner.getCount() - 2);
            }
        }
    }
}
