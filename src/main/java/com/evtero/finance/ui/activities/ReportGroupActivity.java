/*
 * Shows one category's transactions summed into groups over a date range, with a grand total
 * converted by exchange rate and a list row per group. onCreate reads the launching intent's
 * extras, rebuilds the date range, and looks up the selected transaction's category, currency,
 * person and account. loadReport then builds one of six queries and binds the result to the list.
 * Date shifts are sent as local "notify_update_data" broadcasts, which this activity also
 * receives; the receiver updates the range and reloads. Sort or range changes set settingsChanged,
 * which turns the result returned on leaving into RESULT_OK.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtero.finance.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

public class ReportGroupActivity extends AppCompatActivity {

    private SQLiteDatabase database;
    /**
     * Background of a report row's status area, taken from a throwaway inflation in onCreate; the
     * view binder restores it on rows that are not planned.
     */
    private Drawable defaultBackground;
    private TypedArray colorArray;
    /**
     * Highlight colour for rows whose group contains a planned transaction, read from the theme's
     * selectedItemColor attribute.
     */
    private int selectedRowColor;
    private SharedPreferences preferences;
    private Date startDate;
    private Date endDate;
    private TextView startDateView;
    private TextView endDateView;

    /**
     * From the "spinnerItem" extra: 0 filters by category, currency and person; 1 by category and
     * currency; 2 by category and account.
     */
    private int groupMode;
    private int sortOrder;
    private int categoryId;
    /**
     * From the "income_Type" extra. With 0, sums are negated and the person comes from the
     * transaction; with 1, sums keep their sign and the person comes from the account.
     */
    private int incomeType;
    private int currencyId;
    private int personId;
    private int accountId;
    /**
     * Empty when planned transactions count, otherwise an extra SQL condition that drops them;
     * appended to every report query.
     */
    private String plannedFilter;
    /**
     * Net number of one-step shifts from the preset range; forwarded to the details screen so it
     * can replay the same range.
     */
    private int dateBracketPosition = 0;
    /**
     * Set by sort or range changes; decides between RESULT_OK and RESULT_CANCELED when the screen
     * is left.
     */
    private boolean settingsChanged;

    private DatePeriod dateNavigator;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(localizedContext(base));
    }

    /**
     * An empty "language" preference keeps the context's own locale; otherwise PriceUtils supplies
     * a context with the chosen locale.
     */
    private Context localizedContext(Context context) {
        String locale = context.getSharedPreferences("mainPreferences", MODE_PRIVATE).getString("language", "");
        Objects.requireNonNull(locale);
        if (!locale.equals("")) {
            return PriceUtils.setAppLocale(context, locale);
        }

        return context;
    }

    @Override
    public void onBackPressed() {
        // Returns the launching intent unchanged; only the result code tells the caller whether
        // settings changed.
        if (!settingsChanged)
            setResult(RESULT_CANCELED, getIntent());
        else
            setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the theme must be set before the
        // activity builds its views.
        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        dateNavigator = new DatePeriod();

        //Initialize theme
        int theme = preferences.getInt("Theme", 1);
        // Index 1 is left to the manifest theme; any other index is looked up in the themes array.
        if (theme != 1) {
            TypedArray styles = getResources().obtainTypedArray(R.array.themes);
            setTheme(styles.getResourceId(theme, 1));
            styles.recycle();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_group);

        FinancesDbHelper dbHelper = new FinancesDbHelper(this);
        database = dbHelper.getWritableDatabase();

        // Registered before any shift button can fire, because the buttons only broadcast and this
        // receiver does the shifting.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("notify_update_data"));


        Toolbar toolbar = findViewById(R.id.report_group_toolbar);

        // Theme index 0 also needs the Amoled popup style for the toolbar's overflow menu.
        if (theme == 0) {
            toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_Amoled);
        }

        startDateView = findViewById(R.id.stat_date_start);
        endDateView = findViewById(R.id.stat_date_end);

        startDateView.setOnClickListener(this::selectDateClick);
        endDateView.setOnClickListener(this::selectDateClick);

        findViewById(R.id.decrement_button).setOnClickListener((this::onLeftBracketClick));
        findViewById(R.id.increment_button).setOnClickListener((this::onRightBracketClick));

        setSupportActionBar(toolbar);

        //Init values
        int dateDiapason = preferences.getInt("dateDiapason", 3);
        // A nonzero "month" extra forces range 11, the custom range, which also skips the shift
        // loops below.
        if (Objects.requireNonNull(getIntent().getExtras()).getLong("month", 0) != 0)
            dateDiapason = 11;
        sortOrder = preferences.getInt("sortBy", 0);
        Boolean considerPlanned = preferences.getBoolean("ConsiderPlanned", false);
        plannedFilter = considerPlanned ? "" : " AND exp.Planned = 0";
        colorArray = getResources().obtainTypedArray(R.array.colors);

        TypedValue typedValue = new TypedValue();
        // A fresh TypedValue has data 0, so the attribute is resolved against the current theme
        // alone.
        TypedArray a = obtainStyledAttributes(typedValue.data, new int[]{R.attr.selectedItemColor});
        selectedRowColor = a.getColor(0, 0);
        a.recycle();

        // Inflated only to capture the row's default background; the view is never shown.
        @SuppressLint("InflateParams")
        View view = View.inflate(this, R.layout.entry_report, null);
        LinearLayout layout = view.findViewById(R.id.entry_report_status);
        defaultBackground = layout.getBackground();

        //Handle selected date diapason
        dateBracketPosition = Objects.requireNonNull(getIntent().getExtras()).getInt("date_bracket_position", 0);

        // The preset range is set first and the shifts are replayed from it, e.g. a position of -2
        // steps back two periods.
        dateNavigator.setPreviousPresetRange(dateDiapason, startDateView, endDateView, preferences);

        if (dateBracketPosition < 0 && dateDiapason < 11) {
            for (int i = 0; i < Math.abs(dateBracketPosition); i++)
                dateNavigator.shiftRange(-1, startDateView, endDateView, preferences);
        } else if (dateBracketPosition > 0 && dateDiapason < 11) {
            for (int i = 0; i < dateBracketPosition; i++)
                dateNavigator.shiftRange(1, startDateView, endDateView, preferences);
        }
        startDate = dateNavigator.getDateStart();
        endDate = dateNavigator.getDateEnd();

        //Handle selected data
        long selected = Objects.requireNonNull(getIntent().getExtras()).getLong("expense_ID", 0);
        groupMode = getIntent().getExtras().getInt("spinnerItem", 0);
        incomeType = getIntent().getExtras().getInt("income_Type", -1);

        String select;
        if (incomeType == 0)
            select = "SELECT exp.Category_id, exp.Person_ID, a.Currency_id , exp.Account_ID FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id WHERE exp._id = ";
        else
            select = "SELECT exp.Category_id, a.Person_ID, a.Currency_id , exp.Account_ID FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id WHERE exp._id = ";
        // The id is a long, so plain concatenation yields a numeric literal.
        String sql = select + selected;

        Cursor cursor = database.rawQuery(sql, null);
        // If the transaction no longer exists, loadReport never runs and the list stays empty.
        if (cursor.moveToFirst()) {
            categoryId = cursor.getInt(cursor.getColumnIndexOrThrow("Category_id"));
            currencyId = cursor.getInt(cursor.getColumnIndexOrThrow("Currency_id"));
            personId = cursor.getInt(cursor.getColumnIndexOrThrow("Person_id"));
            accountId = cursor.getInt(cursor.getColumnIndexOrThrow("Account_id"));

            loadReport();
        }
        cursor.close();
    }

    private void onLeftBracketClick(View v) {
        // Shifting is skipped for the custom range (11); otherwise the step is broadcast so every
        // receiver, this one included, moves together.
        if (preferences.getInt("dateDiapason", 3) != 11)//if not custom range
            sendUpdateMessage(-1);
    }

    private void onRightBracketClick(View v) {
        if (preferences.getInt("dateDiapason", 3) != 11)//if not custom range
            sendUpdateMessage(1);
    }

    /**
     * "Left Bracket" and "Right Bracket" shift the range by one period; any other message resets
     * to the stored preset range and position 0. Intents without a message are ignored.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + data);
            if (data != null) {
                if (data.equals("Left Bracket")) {
                    dateNavigator.shiftRange(-1, startDateView, endDateView, preferences);
                    dateBracketPosition -= 1;
                } else if (data.equals("Right Bracket")) {
                    dateNavigator.shiftRange(1, startDateView, endDateView, preferences);
                    dateBracketPosition += 1;
                } else {
                    // The preset is re-read because selectDateClick stores the new choice before
                    // it broadcasts.
                    int dateDiapason = preferences.getInt("dateDiapason", 3);
                    dateNavigator.setPreviousPresetRange(dateDiapason, startDateView, endDateView, preferences);
                    dateBracketPosition = 0;
                }
                startDate = dateNavigator.getDateStart();
                endDate = dateNavigator.getDateEnd();

                loadReport();
            }
        }
    };

    /**
     * Mode -1, 1 or 0 picks the message; any other mode sends an intent without one, which the
     * receiver ignores.
     */
    private void sendUpdateMessage(int mode) {
        Intent intent = new Intent("notify_update_data");

        if (mode == -1)
            intent.putExtra("message", "Left Bracket");

        if (mode == 1)
            intent.putExtra("message", "Right Bracket");

        //Update Dates
        if (mode == 0)
            intent.putExtra("message", "Update Dates");

        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    /**
     * Picks the query from groupMode and incomeType, computes the converted total, and replaces
     * the list adapter. A new cursor is opened on every call; the previous one is closed when its
     * adapter is replaced.
     */
    private void loadReport() {
        String select;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // BETWEEN on yyyy-MM-dd strings is inclusive at both ends and compares correctly as text;
        // Locale.US keeps the digits ASCII.
        String dateString = " AND (exp.Date BETWEEN '" + dateFormat.format(startDate) +
                "' AND '" + dateFormat.format(endDate) + "') ";
        String where;
        String sql = "";
        // Expense sums are multiplied by -1 for display. Ascending order on the raw sum lists the
        // most negative group, the largest expense, first; income queries order by the negated sum
        // so the largest income comes first.
        if (groupMode == 0 && incomeType == 0) {
            select = "SELECT exp._id, p.Name, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, round(Sum(exp.Sum) * -1, 2) as Sum, exp.Comm, MAX(exp.Planned) as Planned FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";

            where = dateString + plannedFilter + " " +
                    "GROUP BY p.Name, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Comm " +
                    "ORDER BY Sum(exp.Sum)";

            // Mode 0 pins category, currency and person, so every row belongs to one person.
            sql = select + categoryId + " AND c._id = " + currencyId + " AND p._id = " + personId + " " + where;
        } else if (groupMode == 0 && incomeType == 1) {
            select = "SELECT exp._id, p.Name, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, round(Sum(exp.Sum), 2) as Sum, exp.Comm, MAX(exp.Planned) as Planned FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";

            where = dateString + plannedFilter + " " +
                    "GROUP BY p.Name, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Comm " +
                    "ORDER BY Sum(exp.Sum) * -1";

            sql = select + categoryId + " AND c._id = " + currencyId + " AND p._id = " + personId + " " + where;
        } else if (groupMode == 1 && incomeType == 0) {
            // With groups enabled, p.Name joins the grouping and is appended to the comment, e.g.
            // "Lunch (Ann)", so equal comments from different people stay on separate rows.
            String list = ", p.Name";
            if (!preferences.getBoolean("GroupsEnabled", true)) {
                list = "";
                select = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, round(Sum(exp.Sum) * -1, 2) as Sum, exp.Comm, MAX(exp.Planned) as Planned" +
                        " FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";
            } else
                select = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, round(Sum(exp.Sum) * -1, 2) as Sum,  exp.Comm || ' (' || p.Name || ')'" +
                        " as Comm, MAX(exp.Planned) as Planned FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";

            where = dateString + plannedFilter + " " +
                    "GROUP BY cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Comm" + list + " " +
                    "ORDER BY Sum(exp.Sum)";

            // No space is needed before where, because dateString starts with one.
            sql = select + categoryId + " AND c._id = " + currencyId + where;
        } else if (groupMode == 1 && incomeType == 1) {
            String list = ", p.Name";
            if (!preferences.getBoolean("GroupsEnabled", true)) {
                list = "";
                select = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol,  round(Sum(exp.Sum), 2) as Sum, exp.Comm, MAX(exp.Planned) as Planned" +
                        " FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";
            } else
                select = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol,  round(Sum(exp.Sum), 2) as Sum, exp.Comm || ' (' || p.Name || ')'" +
                        " as Comm, MAX(exp.Planned) as Planned FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";

            where = dateString + plannedFilter + " " +
                    "GROUP BY cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Comm" + list + " " +
                    "ORDER BY Sum(exp.Sum) * -1";

            sql = select + categoryId + " AND c._id = " + currencyId + where;
        } else if (groupMode == 2 && incomeType == 0) {
            select = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, round(Sum(exp.Sum) * -1, 2) as Sum, exp.Comm, MAX(exp.Planned) as Planned FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";

            where = dateString + plannedFilter + " " +
                    "GROUP BY cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Comm " +
                    "ORDER BY Sum(exp.Sum)";

            // Mode 2 pins the account instead of currency and person; the account fixes the
            // currency.
            sql = select + categoryId + " AND a._id = " + accountId + where;
        } else if (groupMode == 2 && incomeType == 1) {
            select = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, round(Sum(exp.Sum), 2) as Sum, exp.Comm, MAX(exp.Planned) as Planned FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id JOIN Accounts as a on exp.account_id = a._id JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id WHERE exp.category_id = ";

            where = dateString + plannedFilter + " " +
                    "GROUP BY cat.Category, cat.Color_id, cat.Icon_id, c.ExchangeRate, c.Symbol, exp.Comm " +
                    "ORDER BY Sum(exp.Sum) * -1";

            sql = select + categoryId + " AND a._id = " + accountId + where;
        }
        // This cursor is handed to the adapter, not closed here; changeCursor closes it on the
        // next load or in onDestroy.
        Cursor cursor = database.rawQuery(sql, null);

        //Calculate total sum
        double total = 0;
        // Each row's sum is converted by its currency's exchange rate: the first row is read here,
        // the rest by the loop below. Rows of 10 at rate 1.0 and 5 at rate 2.0 give 20.
        if (cursor.moveToFirst()) {
            total = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum")) * cursor.getDouble(cursor.getColumnIndexOrThrow("ExchangeRate"));

            // In mode 0 every row has the same person, so the first row's name labels the total.
            if (groupMode == 0) {
                String person = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                TextView sumByPerson = findViewById(R.id.stat_total_person);
                sumByPerson.setText(incomeType == 0 ? String.format(getString(R.string.total_cost_person), person) :
                        String.format(getString(R.string.total_income_person), person));
            } else if (incomeType == 1) {
                TextView totalSumString = findViewById(R.id.stat_total_person);
                totalSumString.setText(getString(R.string.total_income));
            }
        }
        while (cursor.moveToNext()) {
            total += cursor.getDouble(cursor.getColumnIndexOrThrow("Sum")) * cursor.getDouble(cursor.getColumnIndexOrThrow("ExchangeRate"));
        }
        // Total is shown as an absolute value whatever the sign of the stored sums.
        total = total < 0 ? total * -1 : total;

        String format = preferences.getString("numberFormat", "");
        Objects.requireNonNull(format);
        // A stored DecimalFormat pattern wins; the default "#,###,###,##0.00" turns 1234.5 into
        // "1,234.50" with the default locale's symbols.
        NumberFormat numberFormat = !format.equals("") ? new DecimalFormat(preferences.getString("numberFormat", "")) :
                new DecimalFormat("#,###,###,##0.00");
        TextView sum = findViewById(R.id.stat_total);
        sum.setText(numberFormat.format(total));

        //Put data to adapter
        ListView report = findViewById(R.id.category_graph_list);

        // Each query aliases its columns to these names; SimpleCursorAdapter also needs the
        // exp._id column each query selects first.
        String[] fromColumns = {"Category", "Color_id", "Icon_id", "Comm", "Sum", "Planned"};
        int[] toViews = {android.R.id.text1, R.id.report_colorTile, R.id.report_category_image,
                android.R.id.text2, R.id.sum_field, R.id.entry_report_status};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                R.layout.entry_report, cursor, fromColumns, toViews, 0);

        SpinnerAdapters spinnerAdapters = new SpinnerAdapters();
        // Returns true for the four views it fills itself; false leaves text1 and text2 to the
        // adapter's default text binding.
        adapter.setViewBinder((view, cursor1, columnIndex) -> {
            if (view.getId() == R.id.report_colorTile) {
                // Color_id is an index into the colors array; 0 is used if it has no colour.
                int color = colorArray.getColor(cursor1.getInt(columnIndex), 0);
                ((ImageView) view).setColorFilter(color);
                return true;
            }

            if (view.getId() == R.id.report_category_image) {
                spinnerAdapters.setCategoryIcon(view, cursor1.getInt(columnIndex));
                return true;
            }

            if (view.getId() == R.id.sum_field) {
                // The sum field reads Sum and Symbol by name, so the amount is shown with its own
                // currency symbol, unconverted.
                float summ = cursor1.getFloat(cursor1.getColumnIndexOrThrow("Sum"));
                String currency = cursor1.getString(cursor1.getColumnIndexOrThrow("Symbol"));

                String text = PriceUtils.formatPrice(summ, currency, getApplicationContext());
                ((TextView) view).setText(text);

                return true;
            }

            // The Planned column is MAX over the group, so one planned transaction highlights the
            // whole row.
            if (view.getId() == R.id.entry_report_status) {
                if (cursor1.getInt(columnIndex) == 1)
                    view.setBackgroundColor(selectedRowColor);
                else
                    view.setBackground(defaultBackground);
                return true;
            }

            return false;
        });
        // The adapter it replaces closes its cursor.
        if (report.getAdapter() != null) ((SimpleCursorAdapter) report.getAdapter()).changeCursor(null);
        report.setAdapter(adapter);
        report.setOnItemClickListener(this::onReportItemClick);
    }

    /**
     * The clicked row's id is its exp._id value. The month, group mode, income type, shift
     * position and "lic" extras are forwarded so the details screen can rebuild the same range and
     * filters.
     */
    private void onReportItemClick(AdapterView parent, View view, int position, long id) {
        long month = Objects.requireNonNull(getIntent().getExtras()).getLong("month", 0);
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.putExtra("expense_ID", id);
        intent.putExtra("spinnerItem", groupMode);
        intent.putExtra("income_Type", incomeType);
        intent.putExtra("month", month);
        intent.putExtra("date_bracket_position", dateBracketPosition);
        intent.putExtra("lic",
                Objects.requireNonNull(getIntent().getExtras()).getInt("lic", 0));
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no options are added here.
        return true;
    }

    @Override
    protected void onDestroy() {
        ListView report = findViewById(R.id.category_graph_list);
        // The adapter's cursor is closed before the database it reads from.
        if (report.getAdapter() != null) ((SimpleCursorAdapter) report.getAdapter()).changeCursor(null);
        database.close();
        // The colors array is used by the view binder, so it is released only when the screen
        // ends.
        colorArray.recycle();
        // Unregistered last so that no broadcast reloads the report after the database is closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (!settingsChanged)
                setResult(RESULT_CANCELED, getIntent());
            else
                setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        if (id == R.id.sort_menu_item) {
            String[] sortOptions = getResources().getStringArray(R.array.sorting);
            // Stored sort values 2 and 3 both map to the second dialog option; anything else
            // checks the first.
            int checked = sortOrder == 3 || sortOrder == 2 ? 1 : 0;

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setIcon(R.drawable.ic_sort);
            builder.setTitle(R.string.sort_dialog_title);
            builder.setSingleChoiceItems(sortOptions, checked, this::onSortSelected);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.bank_dialog_cancel, ReportGroupActivity::onSortDialogCancel);
            builder.create().show();
        }

        return true;
    }

    private void onSortSelected(DialogInterface dialogInterface, int position) {
        // Option 0 stores sort value 0, option 1 stores 3; other positions only dismiss and
        // reload.
        if (position == 0) {
            preferences.edit().putInt("sortBy", position).apply();
            sortOrder = position;
            settingsChanged = true;
        }
        if (position == 1) {
            preferences.edit().putInt("sortBy", 3).apply();
            sortOrder = 3;
            settingsChanged = true;
        }
        dialogInterface.dismiss();
        loadReport();
    }

    /**
     * Does nothing; the negative button dismisses the dialog on its own.
     */
    private static void onSortDialogCancel(DialogInterface dialog, int which) {

    }

    /**
     * Choices 0-10 are presets: the choice is stored and "Update Dates" is broadcast so every
     * receiver resets to that preset at position 0. Choice 11 opens the custom range picker.
     */
    public void selectDateClick(View v) {

        int dateDiapason = preferences.getInt("dateDiapason", 3);
        String[] diapasons = getResources().getStringArray(R.array.date_options);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setSingleChoiceItems(diapasons, dateDiapason, (dialogInterface, i) -> {
            if (i < 11) {
                preferences.edit().putInt("dateDiapason", i).apply();
                settingsChanged = true;

                loadReport();
                sendUpdateMessage(0);
                dialogInterface.dismiss();
            } else if (i == 11) {
                dialogInterface.dismiss();
                settingsChanged = true;

                // Inflated with the clicked view's parent for layout parameters but not attached
                // to it.
                ViewGroup parent = (ViewGroup) v.getParent();
                View view = getLayoutInflater().inflate(R.layout.custom_date_picker, parent, false);
                dateNavigator.showRangeDialog(this, preferences, view, getIntent(), -2, -1);
            }
        });
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.bank_dialog_cancel, (dialog, which) ->
        {
        });
        builder.create().show();
    }
}
