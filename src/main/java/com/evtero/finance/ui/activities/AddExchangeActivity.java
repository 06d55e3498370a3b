/*
 * Records a currency exchange between two accounts as a pair of rows in the Expenses table. The
 * outgoing row holds a negative sum in the source account, and the incoming row at the next id
 * holds a positive sum in the target account. onCreate fills the form with defaults, with an
 * existing pair (edit or copy, chosen by the intent extras) or with a bank message. It then wires
 * watchers that set the incoming amount to the outgoing amount divided by the rate.
 * isSameCurrency, called by both spinner listeners, also sets the shared exchangeRate field that
 * refills the rate box. saveExchange writes or updates both rows, links a bank message when one
 * was given, remembers the accounts and broadcasts a refresh, while deleteExchange removes the
 * same pair.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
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
import android.graphics.BlendMode;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;

import app.core.CalculatorDialog;
import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

/**
 * All form state lives in one activity; the database handle opened in onCreate serves every query
 * here and is closed in onDestroy.
 */
public class AddExchangeActivity extends AppCompatActivity {

    /**
     * Writable handle used by all reads and writes in the activity, including the suggestion
     * watcher and isSameCurrency.
     */
    private SQLiteDatabase database;
    private AppCompatAutoCompleteTextView commentEdit;

    private SharedPreferences preferences;
    private DatePeriod dateFormatter;
    private TextInputEditText rateEdit;
    private TextInputEditText fromAmountEdit;
    private TextInputEditText toAmountEdit;
    /**
     * Index read from the "Theme" entry of mainPreferences, default 1; 1 keeps the manifest theme,
     * any other value picks an entry of themes_dark, and 0 also switches icons, the button and the
     * dropdown layout to accent styling.
     */
    private int themeMode;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private TextView dateText;
    private TextView timeText;
    /**
     * Shared helper that both fills the account spinners and shows the date and time pickers.
     */
    private SpinnerAdapters datePicker;
    /**
     * Id of the outgoing row of the pair being edited; 0 means a new exchange. The incoming row is
     * read, updated and deleted at expenseId + 1. After a copy it is reset to 0 so saving inserts.
     */
    private long expenseId;
    /**
     * Id of the BankMessages row that fills the form; 0 when the extra is absent or when copying.
     */
    private long smsId;
    /**
     * One-shot flag: set to 1 just before the comment is filled in code, so the suggestion watcher
     * skips one query and resets it to 0.
     */
    private int suppressSearch = 0;
    /**
     * Rate text last computed by isSameCurrency; the spinner listeners copy it into the rate box
     * when the two currencies differ.
     */
    private String exchangeRate;


    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the language is read from the base context
        // passed in rather than from the activity itself.
        SharedPreferences preferences_temp = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String language = preferences_temp.getString("language", "");
        Objects.requireNonNull(language);
        // An empty stored language keeps the base context as is; any other value wraps it through
        // setAppLocale so resources load in that language.
        if (!language.equals("")) {
            Context context = PriceUtils.setAppLocale(base, language);
            super.attachBaseContext(context);
        }
        else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        themeMode = preferences.getInt("Theme", 1);

        // The theme has to be applied before super.onCreate and setContentView, otherwise the
        // inflated views would keep the manifest theme.
        if (themeMode != 1) {
            TypedArray ta = getResources().obtainTypedArray(R.array.themes_dark);
            setTheme(ta.getResourceId(themeMode, 1));
            ta.recycle();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_exchange);
        // Opened once here and kept in the field; onDestroy closes it.
        database = new FinancesDbHelper(this).getWritableDatabase();

        Toolbar addExchangeToolbar = findViewById(R.id.add_exchange_toolbar);
        this.setSupportActionBar(addExchangeToolbar);
        datePicker = new SpinnerAdapters();

        // In theme mode 0 the two clear icons and the message icon take the theme's
        // colorOnSecondaryFixedVariant; other modes paint the root layout light grey instead.
        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorOnSecondaryFixedVariant, typedValue, true);
            int accentColor = typedValue.data;
            ImageView fromClearSum = findViewById(R.id.from_sum_clear);
            ImageView toClearSum = findViewById(R.id.to_sum_clear);
            ImageView smsImage = findViewById(R.id.sms_image);
            fromClearSum.setColorFilter(accentColor);
            toClearSum.setColorFilter(accentColor);
            smsImage.setColorFilter(accentColor);
        } else {
            findViewById(R.id.main_add_echange).setBackgroundColor(ContextCompat.getColor(this, R.color.lightGrey96));
        }

        // requireNonNull means the activity must be started with an extras bundle; a missing
        // expense_ID gives 0, a new exchange.
        expenseId = Objects.requireNonNull(getIntent().getExtras()).getLong("expense_ID", 0);

        // copy=true keeps the amounts, accounts and comment of the stored pair but today's date
        // and time. It also ignores any message and later sets expenseId to 0 so saving inserts a
        // new pair.
        boolean needCopy = Objects.requireNonNull(getIntent().getExtras()).getBoolean("copy", false);
        String fromSum = getIntent().getExtras().getString("Sum", "0");

        // An empty Sum extra becomes "0" because the amount watchers parse this text as a double.
        if (fromSum.equals("")) {
            fromSum = "0";
        }

        fromAmountEdit = findViewById(R.id.add_from_sum);
        fromAmountEdit.setText(fromSum);
        // Both the field and its clear icon hand the outgoing amount field to a CalculatorDialog.
        fromAmountEdit.setOnClickListener(this::onFromAmountClick);

        ImageView fromClearSum = findViewById(R.id.from_sum_clear);
        fromClearSum.setOnClickListener(this::onFromClearClick);

        commentEdit = findViewById(R.id.exch_comment_add);
        // Picking a suggestion hides the soft keyboard.
        this.commentEdit.setOnItemClickListener((parent, view, position, id) -> hideKeyboard(parent, view, position, id));
        setupCommentSuggestions(this.commentEdit);

        fromSpinner = findViewById(R.id.from_account);
        toSpinner = findViewById(R.id.to_account);

        dateText = findViewById(R.id.date);
        timeText = findViewById(R.id.time);

        dateText.setOnClickListener(this::getDateClick);
        timeText.setOnClickListener(this::getTimeClick);

        dateFormatter = new DatePeriod();
        // Defaults to now; the edit block and the message block below overwrite these when they
        // apply.
        dateText.setText(dateFormatter.formatDate(new Date()));
        timeText.setText(dateFormatter.formatTime(new Date()));

        // Both spinners get the same account list. The selection loops below compare item ids with
        // Account_id values, and saveExchange stores the selected item ids as Account_id.
        datePicker.populateAccountsWithSums(fromSpinner, 0, database, true);
        datePicker.populateAccountsWithSums(toSpinner, 0, database, true);

        rateEdit = findViewById(R.id.exchange_rate);
        toAmountEdit = findViewById(R.id.add_to_sum);

        // This local shadows the field: getPreferences is the activity's own file, where
        // saveExchange stores the last used accounts, separate from mainPreferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        // Only a new exchange restores the last used accounts; when editing, the stored pair's
        // accounts are selected further down.
        if (expenseId == 0) {

            long lastAccountId = preferences.getLong("exch_account_from", 0);
            // Linear search by item id; if the remembered account is not in the list, nothing
            // matches and the spinner keeps its current selection.
            for (int u = 0; u < fromSpinner.getCount(); u++) {
                if (fromSpinner.getItemIdAtPosition(u) == lastAccountId) {
                    fromSpinner.setSelection(u);
                    break;
                }
            }
            lastAccountId = preferences.getLong("exch_account_to", 0);
            for (int u = 0; u < toSpinner.getCount(); u++) {
                if (toSpinner.getItemIdAtPosition(u) == lastAccountId) {
                    toSpinner.setSelection(u);
                    break;
                }
            }

        }

        // Each selection queries both accounts' currencies. The same currency hides the rate row
        // and forces rate "1", so the incoming amount equals the outgoing one. Otherwise the rate
        // box gets the rate just computed. Writing the rate box fires the rate watcher, which
        // recomputes the incoming amount.
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // isSameCurrency must run before exchangeRate is read in the else branch, because
                // it is the call that sets that field.
                if (isSameCurrency(id, toSpinner.getSelectedItemId())) {
                    findViewById(R.id.exchange_rate_layout).setVisibility(View.GONE);
                    rateEdit.setText("1");
                } else {
                    findViewById(R.id.exchange_rate_layout).setVisibility(View.VISIBLE);
                    rateEdit.setText(exchangeRate);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Mirrors the source listener, passing the accounts in the same from, to order so the
        // computed rate keeps its direction.
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (isSameCurrency(fromSpinner.getSelectedItemId(), id)) {
                    findViewById(R.id.exchange_rate_layout).setVisibility(View.GONE);
                    rateEdit.setText("1");
                } else {
                    findViewById(R.id.exchange_rate_layout).setVisibility(View.VISIBLE);
                    rateEdit.setText(exchangeRate);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        toAmountEdit.setOnClickListener(v -> onToAmountClick(v));

        ImageView toClearSum = findViewById(R.id.to_sum_clear);
        toClearSum.setOnClickListener(v -> onToClearClick(v));

        // Keeps the rate box parseable and, once it holds a usable rate, derives the incoming
        // amount from it.
        rateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty rate is replaced by "1". The setText re-enters this watcher with "1". A
                // rate with no digit above zero yet, such as "0", "." or "0.0" on the way to
                // "0.05", leaves the incoming amount as it is, so the division below never divides
                // by zero.
                if (s.toString().equals("")) {
                    rateEdit.setText("1");
                } else if (!normalizeDigits(s.toString()).matches("[0.]*")) {
                    // Eastern Arabic digits, commas and the Arabic decimal separator become ASCII
                    // digits and dots so Double.parseDouble can read the text.
                    String new_rate = normalizeDigits(s.toString().replaceAll(",", "."));
                    char[] chars = new_rate.toCharArray();
                    int dotCount = 0;
                    for (char aChar : chars) {
                        if (aChar == '.')
                            dotCount++;
                    }
                    // A second dot is removed at its last position and the text written back,
                    // which re-enters this watcher. Example: "1.2.3" loses the dot at index 3 and
                    // becomes "1.23".
                    if (dotCount > 1) {
                        StringBuilder temp = new StringBuilder(new_rate);
                        temp.replace(new_rate.lastIndexOf("."), new_rate.lastIndexOf(".") + 1, "");
                        String result = temp.toString();
                        rateEdit.setText(result);
                    } else {
                        double rate_curr = Double.parseDouble(new_rate);
                        double from_sum = Double.parseDouble(normalizeDigits(Objects.requireNonNull(fromAmountEdit.getText()).toString()));
                        // The incoming amount is the outgoing amount divided by the rate. Example:
                        // 1000 at rate 4 gives 250.
                        double result = from_sum / rate_curr;
                        // "0.##" keeps at most two decimals and drops trailing zeros: 1000 / 3
                        // shows "333.33" and 1000 / 4 shows "250".
                        final NumberFormat format = new DecimalFormat("0.##");
                        // The formatter's output depends on the locale, so it is turned back into
                        // ASCII digits with a dot, which the watchers and saveExchange can parse.
                        String format_result = normalizeDigits(format.format(result)).replace(",", ".").replace("٫", ".");
                        toAmountEdit.setText(format_result);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        fromAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the incoming amount from the current rate whenever the outgoing
                // amount changes, using the same formula and format as the rate watcher. A rate
                // still being typed, with no digit above zero yet, leaves it as it is.
                String rate = normalizeDigits(Objects.requireNonNull(rateEdit.getText()).toString());
                if (rate.matches("[0.]*"))
                    return;
                double rate_curr = Double.parseDouble(rate);
                double from_sum = Double.parseDouble(normalizeDigits(s.toString()));
                double result = from_sum / rate_curr;
                final NumberFormat format = new DecimalFormat("0.##");
                String format_result = normalizeDigits(format.format(result)).replace(",", ".").replace("٫", ".");
                toAmountEdit.setText(format_result);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Edit or copy. The stored outgoing row fills date, time, source account, amount and
        // comment, and the row at expenseId + 1 fills the target side.
        if (expenseId != 0) {
            // The inner JOIN on Categories means a row whose category is missing is not found, and
            // the form keeps its defaults.
            String select = "SELECT exp._id, exp.Date, exp.Time, exp.Account_id, exp.Sum, exp.Comm FROM Expenses as exp " +
                    "JOIN Categories as cat on exp.Category_id = cat._id WHERE exp._id = " + expenseId;
            Cursor cursor = database.rawQuery(select, null);

            if (cursor.moveToFirst()) {
                // A copy keeps today's date and time instead of the stored ones.
                if (!needCopy) {
                    @SuppressLint("Range") String date = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                    @SuppressLint("Range") String time = cursor.getString(cursor.getColumnIndexOrThrow("Time"));

                    date = dateFormatter.convertDateString(date);
                    time = dateFormatter.convertTimeToDisplay(time);

                    dateText.setText(date);
                    timeText.setText(time);
                }

                @SuppressLint("Range") int account_id = cursor.getInt(cursor.getColumnIndexOrThrow("Account_id"));
                @SuppressLint("Range") double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                @SuppressLint("Range") String comm = cursor.getString(cursor.getColumnIndexOrThrow("Comm"));

                for (int u = 0; u < fromSpinner.getCount(); u++) {
                    if (fromSpinner.getItemIdAtPosition(u) == account_id) {
                        fromSpinner.setSelection(u);
                        break;
                    }
                }

                // Outgoing rows are stored negative, so the sign is dropped for display.
                if (sum < 0) {
                    sum = sum * (-1);
                }

                // "#0.00" gives exactly two decimals with no grouping, so after the dot swap the
                // split has a second part to test. Example: -250 gives "250.00" and shows "250";
                // -250.5 shows "250.50".
                String result = new DecimalFormat("#0.00").format(sum);
                result = normalizeDigits(result).replace(",", ".");

                String[] res = result.split(Pattern.quote("."));
                if (!res[1].equals("00")) {
                    // Setting this fires the outgoing-amount watcher, which may recompute the
                    // incoming amount; the stored incoming amount written below then replaces it.
                    fromAmountEdit.setText(result);
                } else {
                    fromAmountEdit.setText(res[0]);
                }

                // Set right before the programmatic setText so the suggestion watcher skips its
                // query for this text.
                suppressSearch = 1;
                commentEdit.setText(comm);
                commentEdit.setSelection(Objects.requireNonNull(commentEdit.getText()).length());

                // The variable is reused for the second query. This close releases the first
                // cursor, and the close after the block releases whichever cursor is current.
                cursor.close();

                // The LEFT JOIN keeps the incoming row even without a linked message, and IFNULL
                // turns a missing body into "", which the check below treats as no message. A
                // fresh insert in saveExchange links the message to the highest id, which is where
                // this query looks.
                String select2 = "SELECT exp._id, exp.Account_id, exp.Sum, IFNULL(bm.body, '') as Body, bm._id as message_id FROM Expenses as exp " +
                        "JOIN Categories as cat on exp.Category_id = cat._id " +
                        "LEFT JOIN BankMessages as bm on bm.Expense_id = exp._id " +
                        "WHERE exp._id = " + (expenseId + 1);

                cursor = database.rawQuery(select2, null);

                if (cursor.moveToFirst()) {
                    @SuppressLint("Range") int account_id2 = cursor.getInt(cursor.getColumnIndexOrThrow("Account_id"));
                    @SuppressLint("Range") double sum2 = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));

                    String result2 = new DecimalFormat("#0.00").format(sum2);
                    result2 = normalizeDigits(result2).replace(",", ".");
                    String[] res2 = result2.split(Pattern.quote("."));
                    if (!res2[1].equals("00")) {
                        // The incoming field has no watcher, so this value stays until the rate
                        // box changes again.
                        toAmountEdit.setText(result2);
                    } else {
                        toAmountEdit.setText(res2[0]);
                    }

                    for (int u = 0; u < toSpinner.getCount(); u++) {
                        if (toSpinner.getItemIdAtPosition(u) == account_id2) {
                            toSpinner.setSelection(u);
                            break;
                        }
                    }
                    if (!needCopy) {
                        @SuppressLint("Range") String sms_body = cursor.getString(cursor.getColumnIndexOrThrow("Body"));
                        // A linked message is shown read-only: a null key listener blocks typing
                        // into the body.
                        if (!sms_body.equals("")) {

                            View smsSection = findViewById(R.id.sms_section);
                            smsSection.setVisibility(View.VISIBLE);

                            TextInputEditText smsBody = findViewById(R.id.sms_body2);
                            smsBody.setText(sms_body);
                            smsBody.setKeyListener(null);
                        }
                    }
                }
            }

            cursor.close();
            // With expenseId at 0, saveExchange inserts a new pair, and the menu built afterwards
            // is the add menu.
            if (needCopy) {
                expenseId = 0;
            }


        }

        // A copy never carries a message over, so sms_ID is read only when not copying.
        if (!needCopy){
            smsId = Objects.requireNonNull(getIntent().getExtras()).getLong("sms_ID", 0);
        }else {
            smsId = 0;
        }

        // Runs after the edit block, so a given message overrides its date, time, outgoing amount
        // and source account with the message's DateTime, Sum and the account of its bank.
        if (smsId > 0) {
            View smsSection = findViewById(R.id.sms_section);
            smsSection.setVisibility(View.VISIBLE);

            String selectQuery = "SELECT bm._id, bm.DateTime, bm.Body, bm.Sum, b.Account_id  FROM BankMessages as bm " +
                    "JOIN Banks as b on b._id = bm.Bank_id WHERE bm._id = " + smsId;
            Cursor cursor = database.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                @SuppressLint("Range") String sms_body = cursor.getString(cursor.getColumnIndexOrThrow("Body"));
                TextInputEditText smsBody = findViewById(R.id.sms_body2);
                smsBody.setText(sms_body);

                @SuppressLint("Range") String date_time = cursor.getString(cursor.getColumnIndexOrThrow("DateTime"));

                String date = dateFormatter.convertDateTimeToDate(date_time);
                String time = dateFormatter.convertDateTimeToTime(date_time);

                dateText.setText(date);
                timeText.setText(time);

                @SuppressLint("Range") double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                // Negative sums are flipped to positive; zero stays zero.
                if (sum <= 0){
                    sum = sum * (-1);
                }

                String result = new DecimalFormat("#0.00").format(sum);
                result = normalizeDigits(result).replace(",", ".");
                String[] res = result.split(Pattern.quote("."));
                if (!res[1].equals("00")) {
                    fromAmountEdit.setText(result);
                } else {
                    fromAmountEdit.setText(res[0]);
                }

                @SuppressLint("Range") int account_id = cursor.getInt(cursor.getColumnIndexOrThrow("Account_id"));
                for (int u = 0; u < fromSpinner.getCount(); u++) {
                    if (fromSpinner.getItemIdAtPosition(u) == account_id) {
                        fromSpinner.setSelection(u);
                        break;
                    }
                }
            }
            cursor.close();
        }

        FloatingActionButton fab = findViewById(R.id.fabSaveExchange);
        // Theme mode 0 tints the save button with the same accent attribute used for the icons
        // above.
        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorOnSecondaryFixedVariant, typedValue, true);
            int accentColor = typedValue.data;
            fab.setBackgroundTintList(ColorStateList.valueOf(accentColor));
        }
        fab.setOnClickListener(this::onSaveClick);
        PriceUtils.hideFabUntilDrawnFast(fab);

    }

    /**
     * Like the field itself, this opens a CalculatorDialog bound to the outgoing amount field.
     */
    private void onFromAmountClick(View v) {
        new CalculatorDialog(fromAmountEdit);
    }

    private void onFromClearClick(View v) {
        new CalculatorDialog(fromAmountEdit);
    }

    /**
     * Parameters are unused and only match the item-click callback; the keyboard is hidden using
     * the comment field's window token, and any exception is only printed.
     */
    private void hideKeyboard(AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager inputMethodManager;
        try {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the shared helper's date picker for the tapped date text.
     */
    @SuppressLint("NonConstantResourceId")
    public void getDateClick(View view) {
        datePicker.showDatePickerWithMax(view, true);
    }

    /**
     * Opens the shared helper's time picker for the tapped time text.
     */
    @SuppressLint("NonConstantResourceId")
    public void getTimeClick(View view) {
        datePicker.showTimePicker(view);
    }

    /**
     * Writes the pair, links the bank message if any, remembers the chosen accounts, then returns
     * RESULT_OK with do_update and income_Type and broadcasts a refresh.
     */
    private void saveExchange() {
        final Intent intent = new Intent();
        intent.putExtra("do_update", 1);

        long from_account = fromSpinner.getSelectedItemId();
        long to_account = toSpinner.getSelectedItemId();

        ContentValues contentValues = new ContentValues();
        // The outgoing amount is stored negative: "250" is saved as the string "-250", while zero
        // or already negative text is saved as typed.
        String sumValue = ((Double.parseDouble(Objects.requireNonNull(fromAmountEdit.getText()).toString()) > 0) ? "-" + fromAmountEdit.getText().toString() : fromAmountEdit.getText().toString());
        String toSumStr = Objects.requireNonNull(toAmountEdit.getText()).toString();

        // The incoming amount is forced positive: "-250" becomes Double.toString of 250, "250.0".
        if (Double.parseDouble(toSumStr) < 0) {
            toSumStr = Double.toString((Double.parseDouble(toSumStr) * (-1)));
        }

        // The displayed date and time are turned back into storage form after their digits are
        // normalized.
        String date = dateFormatter.toIsoDate(normalizeDigits(dateText.getText().toString()));
        String time = dateFormatter.toShortTime(normalizeDigits(timeText.getText().toString()));
        Calendar cal = Calendar.getInstance();
        // One clock reading serves both rows; the incoming row gets this value plus 100 ms, so
        // sorting by TimeStamp puts the outgoing row first.
        long timestamp = cal.getTimeInMillis();

        contentValues.put("Date", date);
        contentValues.put("Time", time);
        contentValues.put("Person_id", 1);
        contentValues.put("Account_id", from_account);
        // Category 2 marks the outgoing half; the incoming half below uses category 1.
        contentValues.put("Category_id", 2);//exchange
        contentValues.put("Sum", sumValue);
        contentValues.put("Comm", commentEdit.getText().toString());
        contentValues.put("TimeStamp", timestamp);

        // The edit path updates ids expenseId and expenseId + 1, the same layout onCreate reads
        // and deleteExchange removes.
        if (expenseId == 0) {
            database.insert("Expenses", null, contentValues);
        } else {
            String where = "_id=" + expenseId;
            database.update("Expenses", contentValues, where, null);
        }

        long timestamp2 = timestamp + 100L;

        // clear also drops Person_id, so the incoming row is written without it.
        contentValues.clear();
        contentValues.put("Date", date);
        contentValues.put("Time", time);
        contentValues.put("Account_id", to_account);
        contentValues.put("Category_id", 1);//income
        contentValues.put("Sum", toSumStr);
        contentValues.put("Comm", commentEdit.getText().toString());
        contentValues.put("TimeStamp", timestamp2);

        if (expenseId == 0) {
            database.insert("Expenses", null, contentValues);
        } else {
            String where = "_id=" + (expenseId + 1);
            database.update("Expenses", contentValues, where, null);
        }

        intent.putExtra("income_Type", 1);

        // After the inserts the highest Expenses id is taken as the new incoming row. The message
        // is marked processed and linked to it, and the message screen is told to refresh through
        // a local broadcast.
        if (smsId != 0) {
            String selectQuery = "SELECT MAX(_id) as _id FROM Expenses";
            Cursor cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {

                @SuppressLint("Range") long last_exp_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                ContentValues messageValues = new ContentValues();
                messageValues.put("Processed", 1);
                messageValues.put("Expense_id", last_exp_id);

                String messageWhere = "_id=" + smsId;
                database.update("BankMessages", messageValues, messageWhere, null);
            }
            cursor.close();
            Intent newIntent = new Intent("notify_activity");
            newIntent.putExtra("message", "UpdateSMS");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(newIntent);
        }

        // Reassigns the field to the activity-private file, the one onCreate reads the last
        // accounts from for a new exchange.
        preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("exch_account_from", from_account);
        editor.putLong("exch_account_to", to_account);
        editor.apply();

        // Result is set before finish so the caller receives it; the data refresh broadcast
        // follows.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.closing_main_activity, R.anim.opening_add_finance);
        broadcastUpdate();
    }

    /**
     * Back leaves without saving and returns RESULT_CANCELED with an empty intent.
     */
    public void onBackPressed() {
        final Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.closing_main_activity, R.anim.opening_add_finance);
    }

    /**
     * Shifts Arabic-Indic digits (U+0660 to U+0669) and Extended Arabic-Indic digits (U+06F0 to
     * U+06F9) down to ASCII '0' to '9' by their offset, then turns commas and the Arabic decimal
     * separator into dots. Example: "١٢٫٥" becomes "12.5". A comma used for grouping also becomes
     * a dot.
     */
    private String normalizeDigits(String input) {
        char[] chars = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= 0x0660 && c <= 0x0669) {
                c = (char) (c - 0x0660 + 0x0030);
            } else if (c >= 0x06F0 && c <= 0x06F9) {
                c = (char) (c - 0x06F0 + 0x0030);
            }
            chars[i] = c;
        }
        String result = new String(chars);
        result = result.replace(",", ".").replace("٫", ".");
        return result;
    }

    /**
     * Local broadcast on "notify_update_data" telling listening screens that exchanges changed.
     */
    private void broadcastUpdate() {
        Intent intent = new Intent("notify_update_data");
        intent.putExtra("message", "Update Exchanges");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns whether both accounts use the same currency and, as a side effect, sets
     * exchangeRate. An account that is not found leaves currency 0 and rate 0, so two unknown
     * accounts compare as equal.
     */
    private boolean isSameCurrency(long acc_id_from, long acc_id_to) {
        String select = "SELECT a.Currency_id, c.ExchangeRate FROM Accounts as a JOIN Currency as c on a.Currency_id = c._id WHERE a._id = " + acc_id_from;
        Cursor cursor = database.rawQuery(select, null);
        int currency_from = 0;
        double exchangeRate_from = 0d;
        double exchangeRate_to = 0d;
        if (cursor.moveToFirst()) {
            @SuppressLint("Range") int currency_id = cursor.getInt(cursor.getColumnIndexOrThrow("Currency_id"));
            @SuppressLint("Range") double exchangeRate = cursor.getDouble(cursor.getColumnIndexOrThrow("ExchangeRate"));

            currency_from = currency_id;
            exchangeRate_from = exchangeRate;
        }
        cursor.close();

        String select2 = "SELECT a.Currency_id, c.ExchangeRate FROM Accounts as a  JOIN Currency as c on a.Currency_id = c._id WHERE a._id = " + acc_id_to;
        Cursor cursor2 = database.rawQuery(select2, null);
        int currency_to = 0;

        if (cursor2.moveToFirst()) {
            @SuppressLint("Range") int currency_id = cursor2.getInt(cursor2.getColumnIndexOrThrow("Currency_id"));
            @SuppressLint("Range") double exchangeRate = cursor2.getDouble(cursor2.getColumnIndexOrThrow("ExchangeRate"));

            currency_to = currency_id;
            exchangeRate_to = exchangeRate;

        }
        cursor2.close();

        // At least two and at most six decimals.
        final NumberFormat format = new DecimalFormat("#0.00####");
        // Equal rates give "1.00". Otherwise the rate is the target's rate divided by the
        // source's. Example: source 1 and target 75 give "75.00"; source 2 and target 150 give
        // "75.00"; source 0.5 and target 1 give "2.00".
        if (exchangeRate_from == exchangeRate_to) {
            exchangeRate = "1.00";
        } else if (exchangeRate_from == 1) {
            double res = exchangeRate_to * exchangeRate_from;
            exchangeRate = format.format(res);
        } else if (exchangeRate_to == 1) {
            double res = exchangeRate_to / exchangeRate_from;
            exchangeRate = format.format(res);
        } else {
            double res = exchangeRate_to / exchangeRate_from;
            exchangeRate = format.format(res);
        }

        exchangeRate = normalizeDigits(exchangeRate);

        // When editing, the rate is taken from the stored amounts instead. A listener then writes
        // it into the rate box, and the rate watcher's outgoing / rate brings back the stored
        // incoming amount, up to four-decimal rounding. Example: 1000 and 250 give "4.0000", shown
        // as "4"; 1000 and 300 give "3.3333". Any exception keeps the currency-based rate.
        if (expenseId != 0) {
            try {
                double exchR = ((int) (Math.round(Double.parseDouble(normalizeDigits(Objects.requireNonNull(fromAmountEdit.getText()).toString())) / Double.parseDouble(normalizeDigits(Objects.requireNonNull(toAmountEdit.getText()).toString())) * 10000))) / 10000d;
                DecimalFormat decimalFormat = new DecimalFormat("#0.0000");
                String result = normalizeDigits(decimalFormat.format(exchR)).replace(",", ".");
                String[] res = result.split(Pattern.quote("."));
                if (res[1].equals("0000")) {
                    result = res[0];
                }
                exchangeRate = result;
            } catch (Exception ignored) {

            }
        }

        exchangeRate = exchangeRate.replace(",", ".");
        return currency_from == currency_to;
    }

    @Override
    protected void onDestroy() {
        // Closed here because the activity owns the handle opened in onCreate.
        database.close();
        super.onDestroy();
    }

    /**
     * A new exchange gets menu_add_transfer. Editing sets the exchange title and gets
     * menu_add_remove. do_exchange is hidden in both cases, leaving the floating button as the
     * save path.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (expenseId == 0) {
            getMenuInflater().inflate(R.menu.menu_add_transfer, menu);
        } else {
            ActionBar supportActionBar = this.getSupportActionBar();
            Objects.requireNonNull(supportActionBar).setTitle(R.string.exchange_title);
            getMenuInflater().inflate(R.menu.menu_add_remove, menu);
        }
        MenuItem do_exchange = menu.findItem(R.id.do_exchange);
        do_exchange.setVisible(false);

        return true;
    }

    /**
     * Hides the keyboard first, then handles the item: home cancels, do_exchange saves, delete
     * asks for confirmation. Every item returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        final Intent intent = new Intent();
        intent.putExtra("do_update", 1);
        InputMethodManager inputMethodManager;
        try {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (id == android.R.id.home) {

            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.closing_main_activity, R.anim.opening_add_finance);

        } else if (id == R.id.do_exchange) {
            saveExchange();

        } else if (id == R.id.delete_finance) {
            // Outside theme mode 0 the warning icon is tinted with order2: on API 29 and up
            // through a BlendMode color filter, below that through PorterDuff.
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.baseline_warning_24px);
            if (themeMode != 0) {
                if (drawable != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Api29Helper.init();
                        final ColorFilter filter = ColorFilterFactory.createColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.order2), BlendMode.SRC_IN);
                        drawable.setColorFilter(filter);
                    } else {
                        drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.order2), PorterDuff.Mode.SRC_IN);
                    }
                }
            }

            // Only the positive button deletes; the negative button and a tap outside do nothing
            // beyond closing the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustomDark);
            builder.setTitle(R.string.confirm_delete)
                    .setMessage(R.string.dialog_message)
                    .setIcon(drawable)
                    .setCancelable(true)
                    .setPositiveButton(R.string.del, (dialog, which) -> deleteExchange(dialog, which));
            builder.setNegativeButton(R.string.cancel,
                    (dialog, which) -> onDialogCancel(dialog, which));

            AlertDialog alert = builder.create();
            alert.show();

        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Removes both rows of the pair by id, then returns RESULT_OK with do_update and broadcasts
     * the same refresh as saving.
     */
    private void deleteExchange(DialogInterface dialog, int id) {
        String where = "_id=" + (expenseId);
        database.delete("Expenses", where, null);

        where = "_id=" + (expenseId + 1);
        database.delete("Expenses", where, null);

        Toast.makeText(getApplicationContext(), R.string.item_dleted, Toast.LENGTH_SHORT).show();

        final Intent intent = new Intent();
        intent.putExtra("do_update", 1);

        setResult(RESULT_OK, intent);
        dialog.cancel();
        finish();
        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_up);
        broadcastUpdate();
    }

    /**
     * Empty on purpose in effect: AlertDialog buttons dismiss the dialog themselves.
     */
    private static void onDialogCancel(DialogInterface dialog, int id) {

    }

    /**
     * Hides the keyboard, then saves; this is the only visible save path, since the menu save item
     * is hidden.
     */
    @SuppressLint("NonConstantResourceId")
    private void onSaveClick(View view) {


        InputMethodManager inputMethodManager;
        try {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        saveExchange();
    }

    /**
     * Both the incoming field and its clear icon open a CalculatorDialog bound to the incoming
     * amount field.
     */
    @SuppressLint("NonConstantResourceId")
    private void onToClearClick(View view) {
        new CalculatorDialog(toAmountEdit);
    }

    @SuppressLint("NonConstantResourceId")
    private void onToAmountClick(View view) {
        new CalculatorDialog(toAmountEdit);
    }

    /**
     * Each text change lists the stored comments that contain the typed text, from rows with a
     * category id below 2. Single quotes are doubled to fit the SQL literal, so "it's" is matched
     * as 'it''s'. GROUP BY leaves one entry per comment, sorted, and a new adapter replaces the
     * old one on every change.
     */
    private void setupCommentSuggestions(AutoCompleteTextView commentAutocomplete) {
        commentAutocomplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skips exactly one change after the comment is filled in code, so opening an
                // existing pair shows no dropdown.
                if (suppressSearch == 1) {
                    suppressSearch = 0;
                    return;
                }

                String select = "SELECT e.Comm FROM Expenses as e JOIN Categories as cat on e.Category_id = cat._id " +
                        "WHERE e.Comm like '%" + s.toString().replace("'", "''") + "%' AND cat._id < 2 GROUP BY e.Comm ORDER BY e.Comm";
                Cursor cursor = database.rawQuery(select, null);
                ArrayList<String> arrayList = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        arrayList.add(cursor.getString(cursor.getColumnIndexOrThrow("Comm")));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                ArrayAdapter<String> adapter = themeMode == 0 ?
                        new ArrayAdapter<>(getApplicationContext(), R.layout.dropdown_item, arrayList) :
                        new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, arrayList);
                commentEdit.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps focus on the comment field after each change.
                commentEdit.requestFocus();
            }
        });
    }
}
