/*
 * Shows a list of saved transactions for a chosen date range, with a total above the list, in one
 * of two modes. A positive account_ID extra selects account mode, which lists one account's rows
 * and shows a balance summary that changes on each tap. Without it, a seed transaction named by
 * expense_ID supplies the category, currency, person, account and comment filters. onCreate sets
 * up the theme, the date range and these filter fields and then calls loadTransactions.
 * loadTransactions builds and runs the SQL, fills the list and the total, and in account mode
 * hands the summary to loadAccountReport. Tapping a row opens an editor through
 * expenseEditLauncher, which reloads the list when the editor returns, and dataChanged decides
 * whether leaving reports RESULT_OK or RESULT_CANCELED.
 */
package com.evtero.finance.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.core.CalculatorDialog;
import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;
import app.scroll.FabScrollBinder;

// Detailed report showing transactions for a selected account or filter
public class ReportDetailsActivity extends AppCompatActivity {
    /**
     * Labels for the range start and end; DatePeriod writes the dates into them whenever the range
     * is set or shifted.
     */
    private TextView startDateView, endDateView;
    private SharedPreferences preferences;
    private SQLiteDatabase database;
    private DatePeriod dateNavigator;
    private Date startDate, endDate;
    /**
     * comment is the seed row's comment with single quotes doubled, because it is placed inside a
     * quoted SQL literal. plannedFilter is either empty or " AND exp.Planned = 0", depending on
     * the ConsiderPlanned preference.
     */
    private String comment, plannedFilter;
    /**
     * The background of a freshly inflated template row, put back on rows that are not planned
     * because list row views get reused.
     */
    private Drawable defaultRowBackground;
    /**
     * Colour table indexed by a category's Color_id; it stays open while the activity lives and is
     * recycled in onDestroy.
     */
    private TypedArray colors;
    /**
     * spinnerItem picks the query shape (0, 1 or 2) and incomeType picks expense (0) or income (1)
     * handling. The category, currency, person and account ids come from the seed row. sortBy is
     * the saved sort mode.
     */
    private int spinnerItem, categoryId, currencyId, incomeType, personId, accountId, selectedRowColor, sortBy;
    /**
     * reportMode is the account summary shown last, and is 0 before the first one.
     * loadAccountReport pre-increments it, so the first call shows summary 1. bracketOffset is the
     * net number of period steps away from the preset range.
     */
    private int reportMode = 0, bracketOffset = 0;
    /**
     * The account_ID extra, which is -1 when the extra is missing. A positive value switches the
     * whole screen into account mode.
     */
    private long accountFilterId;
    /**
     * Set after an edit, a date change or a sort change; the home and back handlers turn it into
     * RESULT_OK.
     */
    private boolean dataChanged;
    /**
     * Only looked up in account mode and null otherwise, which is why onResume checks
     * accountFilterId before using it.
     */
    private FloatingActionButton addButton;
    // Reloads the list when an edit activity returns a non-cancelled result
    public final ActivityResultLauncher<Intent> expenseEditLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any result code other than RESULT_CANCELED means the editor saved.
                    if (result.getResultCode() != RESULT_CANCELED) {
                        // In account mode, loadTransactions calls loadAccountReport, which
                        // advances reportMode. Stepping it back first makes the reload show the
                        // same summary again: mode 3 becomes 2 here, and the reload brings it back
                        // to 3.
                        reportMode--;
                        loadTransactions(accountFilterId);
                        dataChanged = true;
                    }
                }
            }
    );

    /**
     * Every caller passes accountFilterId as the parameter, which hides the accountId field. That
     * is why the spinnerItem 2 queries name this.accountId, the seed row's account, on purpose.
     * The method builds the SQL, sums the rows or asks for the account summary, and binds the
     * cursor to the list.
     */
    private void loadTransactions(long accountId) {
        String query;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The BETWEEN bounds are inclusive. Dates are stored as yyyy-MM-dd text, so comparing them
        // as strings orders them by date. Locale.US keeps the digits ASCII.
        String dateFilter = " AND (exp.Date BETWEEN '" + dateFormatter.format(startDate) + "' AND '" + dateFormatter.format(endDate) + "') ";

        String sortOrder;
        // Modes 0 and 1 list the newest first. Modes 2 and 3 order by the amount converted with
        // ExchangeRate, ascending for incomeType 0 or account mode and descending otherwise. The
        // ordering uses the raw exp.Sum column, not the Sum alias that some queries negate.
        switch (sortBy) {
            case 0:
                sortOrder = " ORDER BY exp.Date DESC, exp.Time DESC"; break;
            case 1:
                sortOrder = " ORDER BY exp.Date DESC, exp.Time DESC"; break;
            case 2:
                if (incomeType == 0 || accountFilterId > 0)
                    sortOrder = " ORDER BY exp.Sum * c.ExchangeRate, exp.Date DESC, exp.Time DESC";
                else
                    sortOrder = " ORDER BY exp.Sum * c.ExchangeRate DESC, exp.Date DESC, exp.Time DESC";
                break;
            case 3:
                if (incomeType == 0 || accountFilterId > 0)
                    sortOrder = " ORDER BY exp.Sum * c.ExchangeRate, exp.Date DESC, exp.Time DESC";
                else
                    sortOrder = " ORDER BY exp.Sum * c.ExchangeRate DESC, exp.Date DESC, exp.Time DESC";
                break;
            default:
                sortOrder = " ORDER BY ";
        }

        // When groups are on, account and comment text gets the owning person's name appended in
        // parentheses, and some queries also filter on the person.
        final boolean groupsEnabled = preferences.getBoolean("GroupsEnabled", true);
        // In account mode the list holds every unplanned row of the account with category_id above
        // 0. Is_dell rows are not filtered out. The transaction's person comes through a LEFT
        // JOIN, so rows without one still appear, and the account owner joins as pers.
        if (accountId > 0) {
            query = (groupsEnabled ? "SELECT exp._id, exp.Date, exp.Time, IFNULL(p.Name, ''), a.Name || ' (' || pers.Name || ')' as account_Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum as Sum, exp.Comm || CASE IFNULL(p.Name, '') WHEN '' THEN '' ELSE ' (' || p.Name || ')' END as Comm, exp.Planned, exp.Is_dell"
                            : "SELECT exp._id, exp.Date, exp.Time, IFNULL(p.Name, ''), a.Name as account_Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum as Sum, exp.Comm, exp.Planned, exp.Is_dell")
                    + " FROM Expenses as exp LEFT JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as pers on a.person_id = pers._id JOIN Currency as c on a.currency_id = c._id WHERE exp.Planned = 0 "
                    + "AND exp.account_id = " + accountId + " AND exp.category_id > 0 " + dateFilter + sortOrder;
        } else {
            // Mode 0 matches category, currency, person and the exact comment. Mode 1 matches the
            // same but filters on the person only when groups are on. Mode 2 matches the category
            // and the seed row's account. incomeType 0 negates Sum and takes the person from the
            // row; incomeType 1 keeps the sign and takes the person from the account.
            switch (spinnerItem) {
                case 0:
                    // In the income variant below, p is joined as the account owner, so the p._id
                    // filter and the a.person_id filter select the same person.
                    if (incomeType == 0)
                        query = "SELECT exp._id, exp.Date, exp.Time, p.Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum * -1 as Sum, exp.Comm, exp.Planned, exp.Is_dell FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Currency as c on a.currency_id = c._id WHERE exp.Is_dell = 0 AND exp.category_id = " + categoryId + " AND c._id = " + currencyId + " AND p._id = " + personId + plannedFilter + " AND exp.Comm = '" + comment + "'" + dateFilter + sortOrder;
                    else if (incomeType == 1)
                        query = "SELECT exp._id, exp.Date, exp.Time, p.Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum as Sum, exp.Comm, exp.Planned, exp.Is_dell  FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id WHERE exp.Is_dell = 0 AND exp.category_id = " + categoryId + " AND c._id = " + currencyId + " AND p._id = " + personId + plannedFilter + " AND exp.Comm = '" + comment + "' AND a.person_id = " + personId + dateFilter + sortOrder;
                    else
                        query = "";
                    break;
                case 1:
                    // Without groups, the same comment from every person in this category and
                    // currency is included. With groups, each comment gets " (name)" appended and
                    // the list is limited to the seed person.
                    if (incomeType == 0)
                        query = (groupsEnabled ? "SELECT exp._id, exp.Date, exp.Time, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum * -1 as Sum, exp.Comm || ' (' || p.Name || ')' as Comm, exp.Planned, exp.Is_dell"
                                        : "SELECT exp._id, exp.Date, exp.Time, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum * -1 as Sum, exp.Comm, exp.Planned, exp.Is_dell")
                                        + " FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Currency as c on a.currency_id = c._id WHERE exp.Is_dell = 0 AND exp.category_id = " + categoryId + " AND c._id = " + currencyId + plannedFilter + " AND exp.Comm = '" + comment + "'" + (groupsEnabled ? " AND exp.person_id = " + personId : "") + dateFilter + sortOrder;
                    else if (incomeType == 1)
                        query = (groupsEnabled ? "SELECT exp._id, exp.Date, exp.Time, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum as Sum, exp.Comm || ' (' || p.Name || ')' as Comm, exp.Planned, exp.Is_dell"
                                        : "SELECT exp._id, exp.Date, exp.Time, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum as Sum, exp.Comm, exp.Planned, exp.Is_dell")
                                        + " FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id WHERE exp.Is_dell = 0 AND exp.category_id = " + categoryId + " AND c._id = " + currencyId + plannedFilter + " AND exp.Comm = '" + comment + "'" + (groupsEnabled ? " AND a.person_id = " + personId : "") + dateFilter + sortOrder;
                    else
                        query = "";
                    break;
                case 2:
                    // this.accountId is the seed row's account. The parameter is not positive in
                    // this branch, so it cannot be used here.
                    if (incomeType == 0)
                        query = (groupsEnabled ? "SELECT exp._id, exp.Date, exp.Time, p.Name, a.Name || ' (' || pers.Name || ')' as account_Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum * -1 as Sum, exp.Comm || ' (' || p.Name || ')' as Comm, exp.Planned, exp.Is_dell "
                                        : "SELECT exp._id, exp.Date, exp.Time, p.Name, a.Name as account_Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum * -1 as Sum, exp.Comm, exp.Planned, exp.Is_dell")
                                        + " FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Currency as c on a.currency_id = c._id JOIN Persons as pers on a.person_id = pers._id WHERE exp.Is_dell = 0 AND exp.category_id = " + categoryId + " AND a._id = " + this.accountId + plannedFilter + " AND exp.Comm = '" + comment + "'" + dateFilter + sortOrder;
                    else if (incomeType == 1)
                        query = (groupsEnabled ? "SELECT exp._id, exp.Date, exp.Time, p.Name, a.Name || ' (' || p.Name || ')' as account_Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum, exp.Comm, exp.Planned, exp.Is_dell"
                                        : "SELECT exp._id, exp.Date, exp.Time, p.Name, a.Name as account_Name, cat._id as cat_id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Sum, exp.Comm, exp.Planned, exp.Is_dell")
                                        + " FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id WHERE exp.Is_dell = 0 AND exp.category_id = " + categoryId + " AND a._id = " + this.accountId + plannedFilter + " AND exp.Comm = '" + comment + "'" + dateFilter + sortOrder;
                    else
                        query = "";
                    break;
                default:
                    query = "";
            }
        }
        // The cursor goes to the list adapter and is not closed here. Later reloads hand it to
        // changeCursor, which closes the cursor it replaces.
        Cursor queryResult = database.rawQuery(query, null);
        String numberPattern = preferences.getString("numberFormat", "");
        // numberFormat holds a DecimalFormat pattern. The default pattern "#,###,###,##0.00" turns
        // 1234567.5 into "1,234,567.50".
        NumberFormat numberFormatter = Objects.requireNonNull(numberPattern).equals("") ? new DecimalFormat("#,###,###,##0.00") : new DecimalFormat(preferences.getString("numberFormat", ""));
        double totalSum = 0;
        // In account mode the figure above the list comes from loadAccountReport and not from
        // adding up the rows. Tapping either the label or the value moves on to the next summary.
        if (accountId > 0) {
            loadAccountReport(accountId);
            TextView sumLabel = findViewById(R.id.sumLabelDetail), sumView = findViewById(R.id.sumDetail);
            View.OnClickListener summaryClickListener = view -> onSummaryClick(accountId, view);
            sumLabel.setOnClickListener(summaryClickListener);
            sumView.setOnClickListener(summaryClickListener);
            // One-time help overlay. The flag is saved even when showing it throws, so it is never
            // tried again.
            if (!preferences.getBoolean("helpSumBalance", false)) {
                try {
                    TapTargetView.showFor(this, TapTarget.forView(sumView, getString(R.string.help_balance_check_title), getString(R.string.help_balance_check))
                            .cancelable(false).targetRadius(70));
                } catch (Exception ex) { ex.printStackTrace(); }
                preferences.edit().putBoolean("helpSumBalance", true).apply();
            }
        } else {
            // Each row adds Sum × ExchangeRate, so 10 at a rate of 2.5 adds 25. The first row is
            // handled apart so the labels can be taken from it, and the while loop then goes on
            // from the second row.
            if (queryResult.moveToFirst()) {
                totalSum += queryResult.getDouble(queryResult.getColumnIndexOrThrow("Sum")) * queryResult.getDouble(queryResult.getColumnIndexOrThrow("ExchangeRate"));
                // Only the spinnerItem 2 queries select account_Name, so the toolbar shows the
                // account name in that mode.
                if (accountFilterId > 0 || spinnerItem == 2) {
                    String accountName = queryResult.getString(queryResult.getColumnIndexOrThrow("account_Name"));
                    TextView sumLabel = findViewById(R.id.sumLabelDetail);
                    ((Toolbar) findViewById(R.id.toolbar_detail)).setTitle(accountName);
                    sumLabel.setText(getString(R.string.balance_on_date));
                } else if (spinnerItem == 0) {
                    // Name here is p.Name, the person column that the mode 0 queries select.
                    String personName = queryResult.getString(queryResult.getColumnIndexOrThrow("Name"));
                    ((TextView) findViewById(R.id.sumLabelDetail)).setText(incomeType == 0 ? String.format(getString(R.string.balance_title_expense), personName) : String.format(getString(R.string.balance_sum_title), personName));
                } else if (incomeType == 1) {
                    ((TextView) findViewById(R.id.sumLabelDetail)).setText(getString(R.string.balance_income));
                }
            }
            while (queryResult.moveToNext()) totalSum += queryResult.getDouble(queryResult.getColumnIndexOrThrow("Sum")) * queryResult.getDouble(queryResult.getColumnIndexOrThrow("ExchangeRate"));
        }
        
         // Outside account mode the total is shown without its sign, so -150 is shown as 150. In
         // account mode sumDetail has already been set by loadAccountReport and is left alone.
         if (totalSum < 0 && accountFilterId < 0) totalSum *= -1;
        TextView sumDetailView = findViewById(R.id.sumDetail);
        if (accountFilterId < 0) sumDetailView.setText(numberFormatter.format(totalSum));

        ListView listView = findViewById(R.id.listViewDetail);
        if (accountFilterId > 0) {
            // Ties the add button to the list's scrolling; this only happens in account mode,
            // where the button is shown.
            new FabScrollBinder().bindFabToListView(listView, (FloatingActionButton) findViewById(R.id.addButton));
        }

        // Columns and views pair up by position. The view binder below handles all eight views and
        // returns true for each, so SimpleCursorAdapter's default binding never runs.
        String[] sourceFields = {"Date", "Time", "Category", "Color_id", "Icon_id", "Comm", "Sum", "Planned"};
        int[] targetViews = {R.id.date_text_view, R.id.time_text_view, android.R.id.text1, R.id.IconColor_view, R.id.IconID_view, android.R.id.text2, R.id.sum_text_view, R.id.line_planned};

        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this, R.layout.list_view, queryResult, sourceFields, targetViews, 0);

        SpinnerAdapters iconAdapters = new SpinnerAdapters();
        // A short day-and-month pattern in the device locale for display, and an ISO parser for
        // the stored date text.
        DateFormat shortDateFormat = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMM")),
                isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        listAdapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() == R.id.date_text_view) {
                String dateString = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                Date date = new Date();
                // If parsing fails, date keeps the current time, so today's day and month are
                // shown.
                try { date = isoDateFormat.parse(dateString); } catch (ParseException e) { e.printStackTrace(); }
                ((TextView) view).setText(shortDateFormat.format(date));
                return true;
            } else if (view.getId() == R.id.time_text_view) {
                String timeString = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                ((TextView) view).setText(dateNavigator.convertTimeToDisplay(timeString));
                return true;
            } else if (view.getId() == R.id.IconColor_view) {
                int colorS;
                // Normal rows take their colour from the category's Color_id index. Is_dell rows
                // use one of two fixed table entries, chosen by the sign of Sum.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("Is_dell")) == 0)
                    colorS = colors.getColor(cursor.getInt(columnIndex), 0);
                else {
                    boolean isNegative = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum")) < 0;
                    colorS = colors.getColor(isNegative ? 29 : 113, 0);
                }
                ((ImageView) view).setColorFilter(colorS);
                return true;
            } else if (view.getId() == R.id.IconID_view) {
                // Is_dell rows show a delete-forever icon in place of the category icon.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("Is_dell")) == 0)
                    iconAdapters.setCategoryIcon(view, cursor.getInt(columnIndex));
                else
                    ((ImageView) view).setImageResource(R.drawable.ic_delete_forever_white_24dp);
                return true;
            } else if (view.getId() == R.id.sum_text_view) {
                float rawAmount = cursor.getFloat(cursor.getColumnIndexOrThrow("Sum"));
                // In account mode the amount is shown without its sign, in the expense colour when
                // negative and the primary colour otherwise. Other modes keep the layout's colour
                // and the sign produced by the SQL.
                if (rawAmount < 0 && accountFilterId > 0) {
                    rawAmount *= -1; ((TextView) view).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorExpense));
                } else if (accountFilterId > 0) {
                     ((TextView) view).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                }
                String currencySymbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
                String priceText = PriceUtils.formatPrice(rawAmount, currencySymbol, getApplicationContext());
                ((TextView) view).setText(priceText);
                return true;
            } else if (view.getId() == R.id.line_planned) {
                // Planned rows get the theme's colorRowSelect. Others are reset to the saved
                // default, because reused row views may still carry the highlight.
                if (cursor.getInt(columnIndex) == 1)  view.setBackgroundColor(selectedRowColor);
                else view.setBackground(defaultRowBackground);
                return true;
            } else if (view.getId() == android.R.id.text1) {
                String primaryText;
                // For Is_dell rows the category name is replaced by a debit_to or debit_from
                // label, chosen by the sign of Sum.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("Is_dell")) == 0) primaryText = cursor.getString(cursor.getColumnIndexOrThrow("Category"));
                else primaryText = getString(cursor.getDouble(cursor.getColumnIndexOrThrow("Sum")) < 0 ? R.string.debit_to : R.string.debit_from);
                ((TextView) view).setText(primaryText);
                return true;
            } else if (view.getId() == android.R.id.text2) {
                String commentText = cursor.getString(cursor.getColumnIndexOrThrow("Comm"));
                try {
                    long categoryIdV = cursor.getLong(cursor.getColumnIndexOrThrow("cat_id"));
                    // For category 2 the text is cut at the first '(', which removes a " (name)"
                    // suffix added by the queries: "note (name)" becomes "note " with its trailing
                    // space. A null comment throws inside the try, is caught, and is set as is.
                    if (categoryIdV == 2) {
                        int bracketPosition = commentText.indexOf('(');
                        if (bracketPosition != -1) commentText = commentText.substring(0, bracketPosition);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                ((TextView) view).setText(commentText);
                return true;
            }
            return false;
        });

        // The first call installs the new adapter. Later calls only swap the cursor, so the
        // adapter and view binder from the first call stay in use and the ones built in this call
        // are dropped.
        SimpleCursorAdapter existingAdapter = (SimpleCursorAdapter) listView.getAdapter();
        if (existingAdapter == null) listView.setAdapter(listAdapter);
        else existingAdapter.changeCursor(queryResult);

        // A long press and a plain tap both open the row; the long-press handler returns true, so
        // no click follows it.
        listView.setOnItemLongClickListener(this::onTransactionLongClick);
        listView.setOnItemClickListener(this::onTransactionClick);
    }

    /**
     * In account mode the row's category and its Is_dell flag pick the editor: Is_dell rows go to
     * the debt screen, categories below 3 go to the exchange screen with category_type 2, and the
     * others go by the category's Incomes flag. In other modes incomeType picks the editor, and
     * any other value does nothing.
     */
    private void openTransaction(long transactionId) {
        if (accountFilterId > 0) {
            String checkQuery = "SELECT exp._id, cat.Incomes, cat._id as cat_id, exp.Sum, exp.Is_dell FROM Expenses as exp JOIN Categories as cat on exp.Category_id = cat._id WHERE exp._id = " + transactionId;
            Cursor checkResult = database.rawQuery(checkQuery, null);
            if (checkResult.moveToFirst()) {
                int incomeFlag = checkResult.getInt(checkResult.getColumnIndexOrThrow("Incomes")),
                        checkCategoryId = checkResult.getInt(checkResult.getColumnIndexOrThrow("cat_id")),
                        isDeleted = checkResult.getInt(checkResult.getColumnIndexOrThrow("Is_dell"));

                // Entries of category 1 are edited through the preceding record
                long correctedId = (checkCategoryId == 1) && (isDeleted == 0) ? transactionId - 1 : transactionId;

                // Worked case: a category 1 row with id 57 that is not deleted is opened as id 56.
                // Deleted rows and rows of other categories keep their own id.
                Intent openIntent = new Intent();
                if (isDeleted == 1) {
                    openIntent = new Intent(ReportDetailsActivity.this, AddDebtActivity.class);
                    openIntent.putExtra("expense_ID", correctedId);
                } else if (checkCategoryId < 3) {
                    openIntent = new Intent(ReportDetailsActivity.this, AddExchangeActivity.class);
                    openIntent.putExtra("expense_ID", correctedId);
                    openIntent.putExtra("category_type", 2);
                } else if (incomeFlag == 0) {
                    openIntent = new Intent(ReportDetailsActivity.this, AddExpenseActivity.class);
                    openIntent.putExtra("expense_ID", correctedId);
                } else if (incomeFlag == 1) {
                    openIntent = new Intent(ReportDetailsActivity.this, AddIncomeActivity.class);
                    openIntent.putExtra("expense_ID", correctedId);
                }
                // The editor's result comes back through expenseEditLauncher, which reloads the
                // list and sets dataChanged.
                expenseEditLauncher.launch(openIntent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
            // Closed whether or not the row was found; a missing row opens nothing.
            checkResult.close();
        } else {
            Intent openIntent;
            if (incomeType == 0) openIntent = new Intent(ReportDetailsActivity.this, AddExpenseActivity.class);
            else if (incomeType == 1) openIntent = new Intent(ReportDetailsActivity.this, AddIncomeActivity.class);
            else return;
            openIntent.putExtra("expense_ID", transactionId);
            expenseEditLauncher.launch(openIntent);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        }
    }

    /**
     * Each call advances reportMode by one and wraps from 4 back to 1, since the pre-increment
     * turns 4 into 5. The four modes are: 1, StartSum plus unplanned rows up to the end date; 2,
     * the same for rows before the start date; 3, positive rows of income categories within the
     * range; 4, rows of non-income categories or negative rows within the range. Modes 3 and 4
     * leave out StartSum.
     */
    private void loadAccountReport(long accountId) {
        // The range dates are formatted through DatePeriod and converted to the ISO text that
        // exp.Date is compared against.
        String sqlEnd = dateNavigator.formatDate(endDate),
                sqlStart = dateNavigator.formatDate(startDate),
                endDateStr = dateNavigator.toIsoDate(sqlEnd),
                startDateStr = dateNavigator.toIsoDate(sqlStart);

        final boolean hasGroups = preferences.getBoolean("GroupsEnabled", true);

        // round(..., 2) keeps the summed balance to cents before it is formatted.
        String baseQuery = hasGroups ? "SELECT a._id, a.Name || ' (' || p.Name || ')' as account_Name, c.Symbol, round(IFNULL(Sum(exp.Sum),0) + a.StartSum, 2) as Sum, EXP.Planned"
                : "SELECT a._id, a.Name as account_Name, c.Symbol, round(IFNULL(Sum(exp.Sum),0) + a.StartSum, 2) as Sum, EXP.Planned",

        mainQuery = baseQuery + " FROM Accounts as a LEFT JOIN Expenses as exp on exp.account_ID=a._id JOIN Currency as c on a.currency_id = c._id JOIN Persons as p on a.person_id=p._id";

        String whereClause;
        // Each call advances to the next of the four summaries
        if (++reportMode > 4) reportMode = 1;
        switch (reportMode) {
            case 1: whereClause = " WHERE a._id = " + accountId + " AND exp.Planned = 0 AND exp.Date <= '" + endDateStr + "'"; break;
            case 2: whereClause = " WHERE a._id = " + accountId + " AND exp.Planned = 0 AND exp.Date < '" + startDateStr + "'"; break;
            case 3: mainQuery = hasGroups ? "SELECT a._id, a.Name || ' (' || p.Name || ')' as account_Name, c.Symbol, round(IFNULL(Sum(exp.Sum),0), 2) as Sum, EXP.Planned, exp.Is_dell"
                    : "SELECT a._id, a.Name as account_Name, c.Symbol, round(IFNULL(Sum(exp.Sum),0), 2) as Sum, EXP.Planned, exp.Is_dell";
                mainQuery += " FROM Accounts as a LEFT JOIN Expenses as exp on exp.account_ID=a._id JOIN Currency as c on a.currency_id = c._id JOIN Persons as p on a.person_id=p._id JOIN Categories as cat on exp.Category_id = cat._id";
                whereClause = " WHERE a._id = " + accountId + " AND exp.Planned = 0 AND (cat.Incomes = 1 AND exp.Sum > 0) AND (exp.Date BETWEEN '" + startDateStr + "' AND '" + endDateStr + "') "; break;
            case 4: mainQuery = hasGroups ? "SELECT a._id, a.Name || ' (' || p.Name || ')' as account_Name, c.Symbol, round(IFNULL(Sum(exp.Sum),0), 2) as Sum, EXP.Planned, exp.Is_dell"
                    : "SELECT a._id, a.Name as account_Name, c.Symbol, round(IFNULL(Sum(exp.Sum),0), 2) as Sum, EXP.Planned, exp.Is_dell";
                mainQuery += " FROM Accounts as a LEFT JOIN Expenses as exp on exp.account_ID=a._id JOIN Currency as c on a.currency_id = c._id JOIN Persons as p on a.person_id=p._id JOIN Categories as cat on exp.Category_id = cat._id";
                whereClause = " WHERE a._id = " + accountId + " AND exp.Planned = 0 AND (cat.Incomes = 0 OR exp.Sum < 0) AND (exp.Date BETWEEN '" + startDateStr + "' AND '" + endDateStr + "') "; break;
            default: whereClause = "";
        }
        // GROUP BY a._id gives one row per account, and the WHERE clause keeps one account. If no
        // row matches, the cursor is empty, the total stays 0 and the toolbar title is not
        // changed.
        String finalQuery = mainQuery + whereClause + " GROUP BY a._id";
        Cursor reportData = database.rawQuery(finalQuery, null);
        TextView labelView = findViewById(R.id.sumLabelDetail);
        switch (reportMode) {
            case 1: labelView.setText(getString(R.string.balance_on_date)); break;
            case 2: labelView.setText(getString(R.string.balance_on_begin)); break;
            case 3: labelView.setText(getString(R.string.balance_income)); break;
            case 4: labelView.setText(getString(R.string.balance_expense)); break;
        }
        double reportTotal = 0;
        if (reportData.moveToFirst()) {
            reportTotal = reportData.getDouble(reportData.getColumnIndexOrThrow("Sum"));
            String accountNameStr = reportData.getString(reportData.getColumnIndexOrThrow("account_Name"));
            ((Toolbar) findViewById(R.id.toolbar_detail)).setTitle(accountNameStr);
        }
        reportData.close();
        String numberPattern = preferences.getString("numberFormat", "");
        NumberFormat decimalFormatter = Objects.requireNonNull(numberPattern).equals("") ? new DecimalFormat("#,###,###,##0.00") : new DecimalFormat(preferences.getString("numberFormat", ""));
        TextView sumDetailView = findViewById(R.id.sumDetail);
        // Modes 2 to 4 are shown without their sign, while mode 1 keeps it. A total of -40 shows
        // as -40.00 in mode 1 and as 40.00 in mode 4.
        sumDetailView.setText(reportMode > 1 && reportTotal < 0 ? decimalFormatter.format(reportTotal * -1) : decimalFormatter.format(reportTotal));
    }

    /**
     * Each tap on the summary label or value moves to the next of the four summaries.
     */
    private void onSummaryClick(long accountId, View view) { 
        loadAccountReport(accountId); 
    }

    private boolean onTransactionLongClick(AdapterView<?> parent, View view, int position, long id) { 
        openTransaction(id); 
        return true;
    }

    private void onTransactionClick(AdapterView<?> parent, View view, int position, long id) { 
        openTransaction(id); 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies to the views inflated
        // afterwards. Theme 1 keeps the default; other values look up a style in themeRE.
        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        dateNavigator = new DatePeriod();
        TypedArray themeArray;
        int selectedTheme = preferences.getInt("Theme", 1);
        if (selectedTheme != 1){
            themeArray = getResources().obtainTypedArray(R.array.themeRE);
            setTheme(themeArray.getResourceId(selectedTheme, 1));
            themeArray.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_details);
        FinancesDbHelper dbHelper = new FinancesDbHelper(this);
        // The database stays open for the activity's lifetime and is closed in onDestroy.
        database = dbHelper.getWritableDatabase();
        
        Toolbar actionBar = findViewById(R.id.toolbar_detail); 
        // Theme 0 gets a dark overlay for the toolbar's popup menu.
        if (selectedTheme == 0) 
            actionBar.setPopupTheme(R.style.ThemeOverlay_MaterialComponents_Dark);
        
        startDateView = findViewById(R.id.startDateDetails); 
        endDateView = findViewById(R.id.endDateDetails);
        startDateView.setOnClickListener(this::selectDateClick);
        endDateView.setOnClickListener(this::selectDateClick);
        findViewById(R.id.left_bracket).setOnClickListener(this::onPreviousPeriodClick);
        findViewById(R.id.right_bracket).setOnClickListener(this::onNextPeriodClick);
        setSupportActionBar(actionBar);
        // The preset range index comes from dateDiapason, default 3. A nonzero month extra forces
        // 11, the custom range, which also turns off the bracket replay below. A start without
        // extras throws at requireNonNull.
        int periodPosition = preferences.getInt("dateDiapason", 3);
        if (Objects.requireNonNull(getIntent().getExtras()).getLong("month", 0) != 0) 
            periodPosition = 11;
        
        sortBy = preferences.getInt("sortBy", 0);
        // An empty filter lets planned rows into the queries; otherwise they are excluded.
        plannedFilter = preferences.getBoolean("ConsiderPlanned",false)?"":" AND exp.Planned = 0";
        colors = getResources().obtainTypedArray(R.array.colorArray);
        TypedValue typedValue = new TypedValue();
        // Reads the theme's colorRowSelect for highlighting planned rows, falling back to 0 if it
        // is not set.
        TypedArray attributes = obtainStyledAttributes(typedValue.data, new int[] {R.attr.colorRowSelect });
        selectedRowColor = attributes.getColor(0, 0);
        attributes.recycle();
        defaultRowBackground = ((LinearLayout) View.inflate(this, R.layout.list_view, null).findViewById(R.id.line_planned)).getBackground();
        // Replays the caller's period shifts so both screens show the same range. For example, -2
        // steps back twice from the preset. Nothing is replayed for the custom range.
        bracketOffset = Objects.requireNonNull(getIntent().getExtras()).getInt("date_bracket_position", 0);
        dateNavigator.setPreviousPresetRange(periodPosition, startDateView, endDateView, preferences);
        if (bracketOffset < 0 && periodPosition < 11) {
            for (int step = 0; step < Math.abs(bracketOffset); step++) {
                dateNavigator.shiftRange(-1, startDateView, endDateView, preferences);
            }
        } else if (bracketOffset > 0 && periodPosition < 11) {
            for (int step = 0; step < bracketOffset; step++) {
                dateNavigator.shiftRange(1, startDateView, endDateView, preferences);
            }
        }
        startDate = dateNavigator.getDateStart(); endDate = dateNavigator.getDateEnd();
        long intentTransactionId = Objects.requireNonNull(getIntent().getExtras()).getLong("expense_ID", -1);
        spinnerItem = getIntent().getExtras().getInt("spinnerItem", 0);
        incomeType = getIntent().getExtras().getInt("income_Type", -1);
        String query; accountFilterId = getIntent().getExtras().getLong("account_ID", -1);
        
        // In account mode any unplanned, non-deleted row of the account fills the filter fields.
        // If the account has no such row, moveToFirst fails, loadTransactions is never called and
        // the list stays empty.
        if (accountFilterId > 0) {
            String accountId = Long.toString(accountFilterId);
            query = "SELECT exp.Category_id, exp.Person_ID, a.Currency_id , exp.Account_ID, exp.Comm FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id WHERE exp.Is_dell = 0 AND exp.Planned = 0 AND exp.Account_id = " + accountId;
            addButton = findViewById(R.id.addButton);
            addButton.setVisibility(View.VISIBLE);
            // The extra goes on this activity's own intent, which is also the intent passed back
            // through setResult when leaving.
            getIntent().putExtra("Activity", "ReportDetails");
            addButton.setOnClickListener(this::showAddDialog);
        } else {
            String idAsString = Long.toString(intentTransactionId);
            // For incomeType 0 the person comes from the transaction row; otherwise it comes from
            // the account.
            query = incomeType == 0 ? "SELECT exp.Category_id, exp.Person_ID, a.Currency_id , exp.Account_ID, exp.Comm FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id WHERE exp.Is_dell = 0 AND exp._id = " + idAsString + plannedFilter : "SELECT exp.Category_id, a.Person_ID, a.Currency_id , exp.Account_ID, exp.Comm FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id WHERE exp.Is_dell = 0 AND exp._id = " + idAsString + plannedFilter;
        }
        Cursor queryResult = database.rawQuery(query, null);
        if (queryResult.moveToFirst()) {
            int categoryIdIndex = queryResult.getColumnIndexOrThrow("Category_id");
            categoryId = queryResult.getInt(categoryIdIndex);
            int currencyIdIndex = queryResult.getColumnIndexOrThrow("Currency_id");
            currencyId = queryResult.getInt(currencyIdIndex);
            int personIdIndex = queryResult.getColumnIndexOrThrow("Person_id");
            personId = queryResult.getInt(personIdIndex);
            int accountIdIndex = queryResult.getColumnIndexOrThrow("Account_id");
            accountId = queryResult.getInt(accountIdIndex);
            int commentIndex = queryResult.getColumnIndexOrThrow("Comm");
            // Single quotes are doubled for the SQL literal, so "it's" becomes "it''s".
            comment = queryResult.getString(commentIndex).replaceAll("'","''");
            loadTransactions(accountFilterId);
        }
        queryResult.close();
        // The screen starts out unchanged, so leaving right away reports RESULT_CANCELED.
        dataChanged = false;
    }

    private void onDateRangeSelected(View view, DialogInterface dialog, int whichButton) {
        switch (whichButton) {
            default:
                // Indexes below 11 are presets: the choice is saved, the range is applied, the
                // list is reloaded, and other screens get an "Update Dates" broadcast. Index 11
                // opens DatePeriod's custom range dialog with a layout inflated against the
                // dialog's parent.
                if (whichButton < 11) {
                    preferences.edit().putInt("dateDiapason", whichButton).apply();
                    dateNavigator.setPreviousPresetRange(whichButton, startDateView, endDateView, preferences);
                    startDate = dateNavigator.getDateStart(); endDate = dateNavigator.getDateEnd();
                    dataChanged = true; loadTransactions(accountFilterId);
                    sendUpdateBroadcast(0);
                    dialog.dismiss();
                } else if (whichButton == 11) {
                    dialog.dismiss();
                    dataChanged = true;
                    ViewGroup dialogContainer = (ViewGroup) view.getParent();
                    View customLayout = getLayoutInflater().inflate(R.layout.dialog_date, dialogContainer,false);
                    dateNavigator.showRangeDialog(this, preferences, customLayout, getIntent(), -2, -1);
                }
                break;
        }
    }

    /**
     * Empty on purpose; the negative button dismisses the dialog by itself.
     */
    private static void onDateDialogCancel(DialogInterface dialog, int whichButton) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The sort menu is inflated only when the app preference equals 250. Otherwise the menu is
        // empty, but the method still returns true.
        if (preferences.getInt("app",0)==250)getMenuInflater().inflate(R.menu.menu_calculator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home and back share the same result rule and return this activity's own intent.
        if (itemId == android.R.id.home){
            if(!dataChanged) setResult(RESULT_CANCELED, getIntent()); else setResult(RESULT_OK, getIntent());
            finish(); overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        }
        if (itemId == R.id.sortList){
            String[] sortOptions = getResources().getStringArray(R.array.sort_array);
            // The dialog offers two choices. Index 1, the amount sort, is checked when sortBy is 2
            // or 3.
            int sortMode = sortBy == 3 || sortBy == 2 ? 1 : 0;
            AlertDialog.Builder sortDialog = new AlertDialog.Builder(this, R.style.SelectDialogTheme);
            sortDialog.setIcon(R.drawable.ic_sort_white_24dp);
            sortDialog.setTitle(R.string.sortTitle);
            sortDialog.setSingleChoiceItems(sortOptions, sortMode, (dialog, whichButton) -> onSortOptionSelected(dialog, whichButton));
            sortDialog.setCancelable(true);
            sortDialog.setNegativeButton(R.string.button_cancel, (dialog, whichButton) -> onSortDialogCancel(dialog, whichButton));
            sortDialog.create().show();
        }
        return true;
    }

    /**
     * Choice 0 saves sort mode 0 and choice 1 saves mode 3. The list is reloaded even when the
     * choice did not change.
     */
    private void onSortOptionSelected(DialogInterface dialog, int whichButton) {
        if (whichButton==0) {
            preferences.edit().putInt("sortBy",whichButton).apply();
            sortBy = whichButton;
            dataChanged = true;
        }
        if (whichButton==1) {
            preferences.edit().putInt("sortBy",3).apply();
            sortBy = 3;
            dataChanged = true;
        }
        dialog.dismiss(); loadTransactions(accountFilterId);
    }

    private static void onSortDialogCancel(DialogInterface dialog, int whichButton) {
    }

    private void onPreviousPeriodClick(View view) {
        final int currentRange = preferences.getInt("dateDiapason", 3);
        // For the custom range (11) the dates are not shifted, but the offset still changes and
        // the list is still reloaded and broadcast.
        bracketOffset--;
        if(currentRange != 11) dateNavigator.shiftRange(-1, startDateView, endDateView, preferences);
        startDate = dateNavigator.getDateStart(); endDate = dateNavigator.getDateEnd();
        loadTransactions(accountFilterId);
        sendUpdateBroadcast(-1);
    }

    private void onNextPeriodClick(View view) {
        final int currentRange = preferences.getInt("dateDiapason", 3);
        // Mirror of onPreviousPeriodClick, moving one period forward.
        bracketOffset++;
        if (currentRange != 11) dateNavigator.shiftRange(1, startDateView, endDateView, preferences);
        startDate = dateNavigator.getDateStart(); endDate = dateNavigator.getDateEnd();
        loadTransactions(accountFilterId);
        sendUpdateBroadcast(1);
    }

    /**
     * A local broadcast named notify_update_data with a message extra, so listening screens can
     * follow the same period change.
     */
    private void sendUpdateBroadcast(int direction) {
        Intent updateIntent = new Intent("notify_update_data");
        // 1 - next, -1 - previous, 0 - dialog date
        if (direction == -1) updateIntent.putExtra("message", "Left Bracket");
        if (direction == 1) updateIntent.putExtra("message", "Right Bracket");
        if (direction == 0) updateIntent.putExtra("message", "Update Dates");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(updateIntent);
    }

    @Override
    protected void onDestroy() {
        // The database and the colour TypedArray are released before the superclass finishes
        // tearing down.
        database.close(); colors.recycle(); super.onDestroy();
    }

    private void showAddDialog(View view){
        // The calculator dialog gets this activity both as its context and as its owner.
        CalculatorDialog calculatorDialog = new CalculatorDialog(this, this); calculatorDialog.show();
    }

    @Override
    public void onBackPressed() {
        if(!dataChanged) setResult(RESULT_CANCELED, getIntent()); else setResult(RESULT_OK, getIntent());
        finish(); overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public void onResume(){
        super.onResume();
        // addButton exists only in account mode, so the check keeps a null button from being used.
        if (accountFilterId > 0) PriceUtils.hideFabUntilDrawnFast(addButton);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the preferences field is not set yet and the language is
        // read straight from the base context. An empty code keeps the system locale.
        SharedPreferences prefs = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String languageCode = prefs.getString("language", "");
        Context localizedContext = Objects.requireNonNull(languageCode).equals("") ? base : PriceUtils.setAppLocale(base, languageCode);
        super.attachBaseContext(localizedContext);
    }

    public void selectDateClick(View view) {
        // The dialog opens with the saved range already checked, and choosing an entry hands it to
        // onDateRangeSelected.
        final int dateRange = preferences.getInt("dateDiapason", 3);
        String[] rangeOptions = getResources().getStringArray(R.array.period_array);
        AlertDialog.Builder dateDialog = new AlertDialog.Builder(this, R.style.SelectDialogTheme);
        dateDialog.setSingleChoiceItems(rangeOptions, dateRange, (dialog, whichButton) -> onDateRangeSelected(view, dialog, whichButton));
        dateDialog.setCancelable(true);
        dateDialog.setNegativeButton(R.string.button_cancel, (dialog, whichButton) -> onDateDialogCancel(dialog, whichButton));
        dateDialog.create().show();
    }
}
