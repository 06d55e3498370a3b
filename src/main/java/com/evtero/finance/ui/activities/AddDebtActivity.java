/*
 * Android screen that creates or edits one debt row in the SQLite Expenses table. onCreate applies
 * the saved theme, opens a writable database kept in a field until onDestroy, and reads the
 * "expense_ID" extra, where -1 means a new entry. It then fills date and time with the current
 * moment and loads the account spinner. A new entry preselects the last-used account; an existing
 * one has its row loaded into the fields. Saving (floating button or menu) inserts or updates the
 * row, remembers the account, returns a result and sends a local "notify_update_data" broadcast,
 * while the options menu also offers a confirmed delete.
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
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import app.core.CalculatorDialog;
import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

/**
 * Dedicated screen for creating and editing debt entries.
 */
public class AddDebtActivity extends AppCompatActivity {

    /**
     * Amount text; its sign is not typed but taken from the radio buttons when saving.
     */
    private TextInputEditText amountInput;
    private AppCompatAutoCompleteTextView commentInput;
    private Spinner accountSpinner;
    private SQLiteDatabase database;
    /**
     * Helper that shows the date and time pickers and fills the account spinner from the database.
     */
    private SpinnerAdapters dateTimePicker;
    /**
     * Converts between the displayed date and time strings and the forms stored in the table.
     */
    private DatePeriod dateFormatter;
    private SharedPreferences preferences;

    /**
     * Row _id being edited, or -1 when the screen creates a new debt; it picks insert or update,
     * the menu, and whether the row is loaded.
     */
    private long expenseId;

    // When 1, the next text change of the comment field skips the suggestion lookup
    private int suppressAutocomplete = 0;
    /**
     * Theme index from the "Theme" preference, default 1; only 0 triggers the colorOnPrimary
     * tinting and the custom dropdown layout.
     */
    private int themeMode;

    /**
     * Runs before onCreate, so it reads preferences from the incoming context; an empty "language"
     * keeps that context's locale.
     */
    @Override
    protected void attachBaseContext(Context context) {
        SharedPreferences pref = context.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String savedLanguage = pref.getString("language", "");
        Objects.requireNonNull(savedLanguage);
        Context updatedContext = context;
        if (!savedLanguage.equals("")) {
            updatedContext = PriceUtils.setAppLocale(context, savedLanguage);
        }
        super.attachBaseContext(updatedContext);
    }

    /**
     * Click handler on the date text, wired in onCreate.
     */
    public void getDateClick(View view) {
        dateTimePicker.showDatePickerWithMax(view, true);
    }

    public void getTimeClick(View view) {
        dateTimePicker.showTimePicker(view);
    }

    /**
     * Builds the row from the current fields and writes it. An empty amount becomes 0, while other
     * non-numeric text makes parseDouble throw. Example: "250" with market_rb_d checked is stored
     * as Sum -250, which onCreate turns back into 250 with that button left checked.
     */
    private void saveDebt() {
        Intent intent = new Intent();
        intent.putExtra("do_update", 1);

        TextView dateView = findViewById(R.id.date_exp_d);
        TextView timeView = findViewById(R.id.time_exp_d);
        RadioButton expenseType = findViewById(R.id.market_rb_d);

        double amount = amountInput.getText().toString().length() > 0
                ? Double.parseDouble(amountInput.getText().toString()) : 0;
        if (expenseType.isChecked()) amount = -amount;

        // Stores the spinner's item id, not its position, so the row keeps the account id supplied
        // by the adapter.
        long accountId = accountSpinner.getSelectedItemId();

        // Digits are turned into ASCII before the formatter parses them, since the displayed text
        // may use locale digits.
        String dateStr = dateFormatter.toIsoDate(toAsciiDigits(dateView.getText().toString()));
        String timeStr = dateFormatter.toShortTime(toAsciiDigits(timeView.getText().toString()));

        ContentValues entry = new ContentValues();
        entry.put("Date", dateStr);
        entry.put("Time", timeStr);
        entry.put("Account_id", accountId);
        // Category_id is always 1 for rows written here.
        entry.put("Category_id", 1);
        entry.put("Is_dell", 1);
        entry.put("Sum", amount);
        entry.put("Comm", commentInput.getText().toString());

        // -1 inserts a new row; any other value overwrites the row with that _id.
        if (expenseId == -1) {
            database.insert("Expenses", null, entry);
        } else {
            String whereClause = "_id=" + expenseId;
            database.update("Expenses", entry, whereClause, null);
        }

        intent.putExtra("income_Type", 1);
        // Remembered so the next new debt preselects this account in onCreate.
        preferences.edit().putLong("debt_account_id", accountId).apply();

        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.activity_back_open, R.anim.activity_back_close);

        // Listeners are told to refresh; this runs after finish() because the activity object is
        // still usable until destroyed.
        Intent broadcast = new Intent("notify_update_data");
        broadcast.putExtra("message", "Update Debts");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        Bundle analyticsParams = new Bundle();
        analyticsParams.putString("answer", "yes");
        FirebaseAnalytics.getInstance(this).logEvent("added_debt", analyticsParams);
    }

    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_close_scale, R.anim.activity_open_translate);
    }

    /**
     * Setup order matters: the theme must be set before super.onCreate and setContentView so the
     * layout inflates with it, and the spinner must be populated before any code picks a position
     * in it.
     */
    protected void onCreate(Bundle bundle) {
        // Stores the preferences field and reads the theme in one step; saveDebt and the new-entry
        // branch below use the same preferences.
        themeMode = (preferences = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)).getInt("Theme", 1);
        if (themeMode != 1) {
            TypedArray typedArray = getResources().obtainTypedArray(R.array.SelectedTheme);
            // themeMode indexes the SelectedTheme array, falling back to resource 1 when that
            // entry has no resource.
            setTheme(typedArray.getResourceId(themeMode, 1));
            typedArray.recycle();
        }
        super.onCreate(bundle);
        setContentView(R.layout.add_debt_layout);

        database = new FinancesDbHelper(this).getWritableDatabase();

        setSupportActionBar(findViewById(R.id.toolbar_ad));

        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
            int highlightColor = typedValue.data;
            ImageView calcIcon = findViewById(R.id.calc_icon_debt);
            calcIcon.setColorFilter(highlightColor);
        }

        Bundle extras = getIntent().getExtras();
        // Starting this screen without extras throws here.
        Objects.requireNonNull(extras);
        expenseId = extras.getLong("expense_ID", -1);

        dateTimePicker = new SpinnerAdapters();
        TextView dateDisplay = findViewById(R.id.date_exp_d);
        TextView timeDisplay = findViewById(R.id.time_exp_d);
        dateDisplay.setOnClickListener(this::getDateClick);
        timeDisplay.setOnClickListener(this::getTimeClick);

        dateFormatter = new DatePeriod();
        // Defaults to now; an edited row overwrites both below.
        dateDisplay.setText(dateFormatter.formatDate(new Date()));
        timeDisplay.setText(dateFormatter.formatTime(new Date()));

        accountSpinner = findViewById(R.id.exp_spinner_d);
        amountInput = findViewById(R.id.sum_exp_d);
        amountInput.setOnClickListener(this::openKeypadFromField);
        findViewById(R.id.calc_icon_debt).setOnClickListener(this::openKeypadFromIcon);

        commentInput = findViewById(R.id.edit_exp_d);
        setupCommentSuggestions(commentInput);

        dateTimePicker.populateAccounts(accountSpinner, 0, database);

        // Searches item ids rather than positions; if the stored id is absent, the spinner keeps
        // its default selection.
        if (expenseId == -1) {
            long lastUsedAccountId = preferences.getLong("debt_account_id", 0L);
            for (int i = 0; i < accountSpinner.getCount(); i++) {
                if (accountSpinner.getItemIdAtPosition(i) == lastUsedAccountId) {
                    accountSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Loads the existing row; if the query finds nothing, the fields keep their defaults and
        // saving later updates no row.
        if (expenseId != -1) {
            String selectSql = "SELECT exp._id, exp.Date, exp.Time, exp.Account_id, exp.Sum, exp.Comm"
                    + " FROM Expenses as exp"
                    + " WHERE exp._id = " + expenseId;
            Cursor cursor = database.rawQuery(selectSql, null);
            if (cursor.moveToFirst()) {
                String dbDate = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                String dbTime = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                String displayDate = dateFormatter.convertDateString(dbDate);
                String displayTime = dateFormatter.convertTimeToDisplay(dbTime);
                int accountId = cursor.getInt(cursor.getColumnIndexOrThrow("Account_id"));
                double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("Comm"));

                dateDisplay.setText(displayDate);
                timeDisplay.setText(displayTime);

                for (int i = 0; i < accountSpinner.getCount(); i++) {
                    if (accountSpinner.getItemIdAtPosition(i) == accountId) {
                        accountSpinner.setSelection(i);
                        break;
                    }
                }
                // A negative Sum is shown as its absolute value with the market button left
                // checked; zero or positive checks fetch_rb_d.
                if (amount < 0) {
                    amount = -amount;
                } else {
                    ((RadioButton) findViewById(R.id.fetch_rb_d)).setChecked(true);
                }

                // DecimalFormat follows the default locale, so digits and separator are normalized
                // first. Example: 12.5 gives "12.50" and is shown as is, while 40 gives "40.00"
                // and is shown as "40". The "#0.00" pattern always yields a fractional part, so
                // index 1 exists.
                String plainFormat = new DecimalFormat("#0.00").format(amount);
                String convertedFormat = toAsciiDigits(plainFormat).replace(",", ".");
                String[] splitAmount = convertedFormat.split(Pattern.quote("."));

                if (!splitAmount[1].equals("00")) {
                    amountInput.setText(convertedFormat);
                } else {
                    amountInput.setText(splitAmount[0]);
                }
                // Makes the next text change skip the suggestion query, so loading the saved
                // comment opens no dropdown.
                suppressAutocomplete = 1;
                commentInput.setText(description);
                commentInput.setSelection(commentInput.getText().length());
            }
            cursor.close();
        }

        FloatingActionButton saveButton = findViewById(R.id.save_item_d);
        // In theme 0 the button tint is taken from the theme's colorOnPrimary, matching the
        // calculator icon tint above.
        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorOnPrimary, typedValue, true);
            int highlightColor = typedValue.data;
            saveButton.setBackgroundTintList(ColorStateList.valueOf(highlightColor));
        }
        saveButton.setOnClickListener(this::onSaveClick);
        PriceUtils.hideFabUntilDrawnFast(saveButton);
    }

    /**
     * A new entry gets menu_save_and_delete; an edited one gets the debt title and menu_delete.
     * The menu's save item is hidden in both cases because the floating button saves.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (expenseId == -1) {
            getMenuInflater().inflate(R.menu.menu_save_and_delete, menu);
        } else {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.setTitle(getString(R.string.title_debt));
            getMenuInflater().inflate(R.menu.menu_delete, menu);
        }
        menu.findItem(R.id.save_item).setVisible(false);
        return true;
    }

    /**
     * Closes the connection opened in onCreate; no database call may follow.
     */
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    /**
     * The keyboard is hidden first on a best-effort basis. With no focused view, requireNonNull
     * throws and the empty catch ignores it, so the menu action still runs.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(inputManager);
            View currentFocus = getCurrentFocus();
            Objects.requireNonNull(currentFocus);
            IBinder windowsToken = currentFocus.getWindowToken();
            inputManager.hideSoftInputFromWindow(windowsToken, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        // Up navigation returns RESULT_CANCELED but still sets do_update.
        if (itemID == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("do_update", 1);
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.activity_close_scale, R.anim.activity_open_translate);
        } else if (itemID == R.id.save_item) {
            saveDebt();
        } else if (itemID == R.id.delete_item) {
            // Deletion happens only through the positive button; the negative button calls a no-op
            // handler.
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            deleteDialog.setTitle(R.string.delete_item).setMessage(R.string.delete_expense_question).setIcon(R.drawable.ic_info_black_24dp).setCancelable(true).setPositiveButton(R.string.action_delete, (dialog, which) -> deleteDebt(dialog, which));
            deleteDialog.setNegativeButton(R.string.action_cancel, (dialog, which) -> ignoreClick(dialog, which));
            AlertDialog confirmDialog = deleteDialog.create();
            confirmDialog.show();
        }
        return true;
    }

    /**
     * Maps Arabic-Indic (U+0660–0669) and Persian (U+06F0–06F9) digits to ASCII by offset, then
     * turns every comma and Arabic decimal separator into '.'. Example: "١٢٫٥" becomes "12.5". It
     * applies to date and time text too, so any comma there also becomes '.'.
     */
    private String toAsciiDigits(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '٠' && c <= '٩') {
                c = (char) (c - '٠' + '0');   // Arabic-Indic
            } else if (c >= '۰' && c <= '۹') {
                c = (char) (c - '۰' + '0');   // Persian
            }
            sb.append(c);
        }
        return sb.toString().replace(",", ".").replace("٫", ".");
    }

    /**
     * A text change in the comment field rebuilds the suggestion list from earlier comments,
     * unless suppressAutocomplete is set.
     */
    private void setupCommentSuggestions(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps focus in the comment field after each change.
                commentInput.requestFocus();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The flag is one-shot: it is cleared on the first change it skips.
                if (suppressAutocomplete == 1) {
                    suppressAutocomplete = 0;
                } else {
                    String newText = charSequence.toString();
                    // Matches the text anywhere in Comm, with single quotes doubled so they stay
                    // inside the literal. The join keeps only rows whose category exists, Is_dell
                    // must be 1, and GROUP BY removes duplicates, giving a sorted list of unique
                    // comments.
                    String sql = "SELECT e.Comm"
                            + " FROM Expenses as e"
                            + " JOIN Categories as cat on e.Category_id = cat._id"
                            + " WHERE e.Comm like '%" + newText.replace("'", "''") + "%'"
                            + " AND e.Is_dell = 1"
                            + " GROUP BY e.Comm"
                            + " ORDER BY e.Comm";
                    Cursor cursor = database.rawQuery(sql, null);
                    ArrayList<String> commentsList = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            String comment = cursor.getString(cursor.getColumnIndexOrThrow("Comm"));
                            commentsList.add(comment);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    ArrayAdapter<String> adapter;
                    if (themeMode == 0) {
                        // A new adapter is created on every keystroke; theme 0 uses the custom
                        // dropdown row layout.
                        adapter = new ArrayAdapter<>(getApplicationContext(),
                                R.layout.autocomplite_dropdown_item, commentsList);
                    } else {
                        adapter = new ArrayAdapter<>(getApplicationContext(),
                                android.R.layout.simple_dropdown_item_1line, commentsList);
                    }
                    commentInput.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Floating button handler: it hides the keyboard, prints and ignores any failure in doing so,
     * then always saves.
     */
    private void onSaveClick(View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveDebt();
    }

    /**
     * The field and the icon both open the same calculator dialog, aimed at amountInput.
     */
    private void openKeypadFromField(View v) {
        new CalculatorDialog(amountInput);
    }

    private void openKeypadFromIcon(View v) {
        new CalculatorDialog(amountInput);
    }

    /**
     * Removes the row by _id, returns RESULT_OK, and sends the same broadcast as saving so
     * listeners refresh. For a new entry the id is -1.
     */
    private void deleteDebt(DialogInterface dialog, int which) {
        String where = "_id=" + expenseId;
        database.delete("Expenses", where, null);
        Toast.makeText(getApplicationContext(), R.string.toast_expense_deleted, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        intent.putExtra("do_update", 1);
        setResult(RESULT_OK, intent);
        dialog.cancel();
        finish();
        overridePendingTransition(R.anim.activity_close_profile, R.anim.activity_open_profile);

        Intent broadcast = new Intent("notify_update_data");
        broadcast.putExtra("message", "Update Debts");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        Bundle analyticsParams = new Bundle();
        analyticsParams.putString("answer", "yes");
        FirebaseAnalytics.getInstance(this).logEvent("deleted_debt", analyticsParams);
    }

    /**
     * Negative-button handler; it does nothing, and closing the dialog is left to AlertDialog.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {
    }
}
