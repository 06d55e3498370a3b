/*
 * Lets the user add a currency row to the Currency table of a local SQLite database, or edit or
 * delete an existing one. The caller passes the row id in the currency_ID extra, and 0 means a new
 * row. onCreate builds the spinner from the JVM's available currencies, then loads the row's
 * values when editing. Saving writes the row and adjusts PrimaryFlag across the table. Deleting
 * only goes ahead when no account refers to the currency. Both save and delete return do_update =
 * 1 as the result and send a local broadcast so other screens reload.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Objects;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class AddCurrencyActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy, so every query and write in this activity runs
     * between those two calls.
     */
    private SQLiteDatabase database;
    /**
     * Holds the exchange-rate text the user had before the primary switch forced the field to "1",
     * so turning the switch off can restore it.
     */
    private String savedExchangeRate = "1";
    /**
     * Id of the Currency row being edited, read from the intent extras. A value of 0 selects add
     * mode, which changes the menu, the title and whether saving inserts or updates.
     */
    private long currencyId;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the locale stored in preferences is applied to the context that
        // all later resources are resolved against. An empty language keeps the system locale.
        SharedPreferences settings = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String language = settings.getString("language", "");
        Objects.requireNonNull(language);
        if (!language.equals(""))
            base = PriceUtils.setAppLocale(base, language);

        super.attachBaseContext(base);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.noanim, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = this.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        // Theme 1 is the default and skips the override. Any other value is used as an index into
        // R.array.themes, which must be applied before super.onCreate inflates any views.
        int theme = settings.getInt("Theme", 1);

        if (theme != 1) {
            TypedArray arr = this.getResources().obtainTypedArray(R.array.themes);
            setTheme(arr.getResourceId(theme, 1));
            arr.recycle();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_currency);

        FinancesDbHelper dbHelper = new FinancesDbHelper(this);
        database = dbHelper.getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        Objects.requireNonNull(extras);
        // Throws when the activity is started without extras. A missing currency_ID becomes 0,
        // which means add mode.
        currencyId = extras.getLong("currency_ID", 0);

        Spinner spinner = findViewById(R.id.currency_list);
        List<String> currencyNames = new ArrayList<>();

        for (Currency currency : Currency.getAvailableCurrencies()) {
            try {
                String s = currency.getDisplayName();
                // Capitalises the first letter of the display name, then prefixes the code. For
                // example, the USD entry becomes "USD - US Dollar"; later code relies on the code
                // sitting in the first three characters and the name starting at index 6.
                s = s.substring(0, 1).toUpperCase() + s.substring(1);
                s = currency.getCurrencyCode() + " - " + s;
                // Only list currencies from the supported code set
                if (!s.contains("(") && ("AED AFN ALL AMD ANG AOA ARS AUD AWG AZN " +
                        "BAM BBD BDT BGN BHD BIF BMD BND BOB BRL BSD BTN BWP BYN BYR BZD " +
                        "CAD CDF CHF CLP CNY COP COU CRC CUC CUP CVE CZK " +
                        "DJF DKK DOP DZD EGP ERN ETB EUR " +
                        "FJD FKP GBP GEL GHS GIP GMD GNF GTQ GYD " +
                        "HKD HNL HRK HTG HUF IDR ILS INR IQD IRR JMD JOD JPY " +
                        "KES KGS KHR KMF KPW KRW KWD KYD KZT " +
                        "LAK LBP LKR LRD LSL LYD MAD MDL MGA MKD MMK MNT MOP MRU MUR MVR MWK MXN MYR MZN " +
                        "NAD NGN NIO NKD NOK NPR NZD OMR PAB PEN PGK PHP PKR PLN PRB PYG " +
                        "QAR RON RSD RUB RUP RWF SAR SBD SCR SDG SEK SGD SHP SLL SOS SRD SSP STN SVC SYP SZL " +
                        "THB TJS TMT TND TOP TRY TTD TWD TZS " +
                        "UAH UGX USD UYI UYU UZS " +
                        "VEF VES VND VUV " +
                        "WST XAF XCD XDR XOF XPF YER " +
                        "ZAR ZMW ZWL ВАМ"
                ).contains(currency.getCurrencyCode())
                        || currency.getCurrencyCode().equals("XOF")
                        || currency.getCurrencyCode().equals("XAF")) {
                    // XOF and XAF are accepted even when their display name contains a
                    // parenthesis, which the first test would reject. Every other code must have
                    // no parenthesis and appear in the list.
                    currencyNames.add(s);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The manual entry is sorted together with the currency entries, so its position in the
        // spinner depends on its localised text.
        currencyNames.add(getString(R.string.manual_currency));
        Collections.sort(currencyNames);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, currencyNames);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // "RUP" is skipped because Currency.getInstance accepts only codes the JVM knows,
                // and it throws for unknown ones. That entry's code text is used as its symbol
                // instead.
                String symbol = currencyNames.get(selectedItemPosition).substring(0, 3);
                if (!symbol.equals("RUP")) {
                    symbol = Currency.getInstance(symbol).getSymbol();
                }

                ((EditText) findViewById(R.id.et_symbol)).setText(symbol);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // blank
            }
        });

        // Checking the switch saves the current rate text and locks the field at "1". Unchecking
        // it restores the saved text and focuses the field for editing.
        SwitchCompat switchCompat = findViewById(R.id.sw_primary);
        TextInputEditText textInputEditText = findViewById(R.id.et_exchange_rate);
        // The primary currency always has an exchange rate of 1
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                savedExchangeRate = Objects.requireNonNull(textInputEditText.getText()).toString();
                textInputEditText.setText("1");
                textInputEditText.setEnabled(false);
            } else {
                textInputEditText.setText(savedExchangeRate);
                textInputEditText.setEnabled(true);
                textInputEditText.requestFocus();
            }
        });

        if (currencyId != 0) {
            String selectSQL = "SELECT Name, PrimaryFlag, Symbol, ExchangeRate"
                    + " FROM Currency WHERE _id = " + currencyId;

            Cursor cursor = database.rawQuery(selectSQL, null);

            // When the id matches no row, the form keeps its defaults and the exchange-rate field
            // is left without the "1" that add mode sets.
            if (cursor.moveToFirst()) {
                String s = cursor.getString(cursor.getColumnIndexOrThrow("Name"));

                for (int i = 0; i < spinner.getCount(); i++) {
                    // Matches the stored three-letter Name against the code prefix of each spinner
                    // entry. The selection listener then overwrites the symbol field with the
                    // symbol for that code, rather than the stored Symbol column.
                    if (spinner.getItemAtPosition(i).toString().substring(0, 3).equals(s)) {
                        spinner.setSelection(i);
                        break;
                    }
                }

                // Checking the switch here runs its listener, which disables the field and sets it
                // to "1". The line below then writes the stored rate into the still-disabled
                // field.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("PrimaryFlag")) != 0)
                    switchCompat.setChecked(true);

                textInputEditText.setText(cursor.getString(cursor.getColumnIndexOrThrow("ExchangeRate")));
            }

            cursor.close();
        } else {
            textInputEditText.setText("1");
        }

        FloatingActionButton saveButton = findViewById(R.id.fabDone);
        // Only theme index 0 retints the save button, using the theme's colorSurface attribute.
        if (theme == 0) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme t = getTheme();
            t.resolveAttribute(R.attr.colorSurface, typedValue, true);
            saveButton.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        }
        saveButton.setOnClickListener(this::onSaveClick);

        PriceUtils.hideFabUntilDrawnFast(saveButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (currencyId == 0)
            getMenuInflater().inflate(R.menu.menu_add_account_sliding, menu);
        else {
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.edit_currency));
            getMenuInflater().inflate(R.menu.menu_edit_acc, menu);
        }

        // The menu's save item is hidden in both modes, so saving goes through the floating
        // button.
        menu.findItem(R.id.action_save).setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        try {
            // Hides the soft keyboard before any action. When no view has focus, requireNonNull
            // throws, and the catch just logs it.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(Objects.requireNonNull(
                        this.getCurrentFocus())
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED, new Intent());
            this.finish();
            this.overridePendingTransition(R.anim.noanim, R.anim.slide_out);
        } else if (id == R.id.action_save)
            saveCurrency();
        else if (id == R.id.action_delete) {
            // Counts the accounts that reference this currency. Deleting is only allowed when that
            // count is zero.
            String selectSQL = "SELECT Count(*) as Count"
                    + " FROM Accounts WHERE Currency_id = " + currencyId;

            Cursor cursor = database.rawQuery(selectSQL, null);

            String rowCount = "0";
            if (cursor.moveToFirst())
                rowCount = cursor.getString(cursor.getColumnIndexOrThrow("Count"));

            cursor.close();

            // The count is compared as text, so only the exact string "0" lets the delete run.
            if (rowCount.equals("0")) {
                String where = "_id=" + currencyId;
                database.delete("Currency", where, null);
                Toast.makeText(getApplicationContext(), R.string.currency_deleted,
                        Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.putExtra("do_update", 1);
                setResult(RESULT_OK, intent);
                this.finish();
                this.overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_up);
                sendUpdateBroadcast();
                return true;
            }

            // The account count is inserted into the localised message that explains why the
            // delete was refused.
            String message = String.format(getString(R.string.currency_is_in_use), rowCount);

            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.AlertDialogCustom);

            builder.setTitle(R.string.cant_delete_title)
                    .setMessage(message)
                    .setIcon(R.drawable.ic_delete_custom)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok,
                            AddCurrencyActivity::ignoreDialogClick);

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        return true;
    }

    private void saveCurrency() {
        Intent intent = new Intent();
        intent.putExtra("do_update", 1);

        int isPrimary = 0;

        Spinner spinner = findViewById(R.id.currency_list);
        // Marking this currency primary first clears PrimaryFlag on every row in the table, so
        // after the write below this row is the one flagged 1.
        if (((SwitchCompat) findViewById(R.id.sw_primary)).isChecked()) {
            isPrimary = 1;
            ContentValues contentValues = new ContentValues();
            contentValues.put("PrimaryFlag", 0);
            database.update("Currency", contentValues, null, null);
        }

        EditText symbol = findViewById(R.id.et_symbol);
        EditText exchangeRate = findViewById(R.id.et_exchange_rate);

        String selectedCurrency = spinner.getSelectedItem().toString();
        String name = selectedCurrency.substring(0, 3);
        // Takes the display name after the "XXX - " prefix. For example, "EUR - Euro" gives Name
        // "EUR" and FullName "Euro".
        String fullName = selectedCurrency.substring(6);
        String rate = exchangeRate.getText().toString();
        // An empty entry, or one of ".", "0", "0." and ".0", is stored as "1". Other texts, such
        // as "0.00", are stored as typed.
        if (rate.equals(".") || rate.length() < 1 || rate.equals("0") || rate.equals("0.") || rate.equals(".0"))
            rate = "1";

        ContentValues currency = new ContentValues();
        currency.put("Name", name);
        currency.put("FullName", fullName);
        currency.put("Symbol", symbol.getText().toString());
        currency.put("ExchangeRate", rate);
        currency.put("PrimaryFlag", isPrimary);

        String where = "_id=" + currencyId;
        // With id 0 a new row is inserted, and where then names that row; otherwise the row with
        // that _id is updated.
        if (currencyId == 0) {
            where = "_id=" + database.insert("Currency", null, currency);
            Toast.makeText(getApplicationContext(), R.string.currency_added,
                    Toast.LENGTH_LONG).show();
        } else {
            database.update("Currency", currency, where, null);
            Toast.makeText(getApplicationContext(), R.string.currency_updated,
                    Toast.LENGTH_LONG).show();
        }

        String selectSQL = "SELECT *"
                + " FROM Currency WHERE PrimaryFlag = 1";

        Cursor cursor = database.rawQuery(selectSQL, null);

        // Make this currency primary if no primary currency is left
        if (!cursor.moveToFirst()) {
            currency = new ContentValues();
            currency.put("PrimaryFlag", 1);
            database.update("Currency", currency, where, null);
        }

        cursor.close();

        setResult(RESULT_OK, intent);
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        sendUpdateBroadcast();
    }

    private void sendUpdateBroadcast() {
        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // app's process for the notify_update_data action.
        Intent intent = new Intent("notify_update_data");
        intent.putExtra("message", "Update Currency");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Used as the dialog's OK handler. Because the dialog is cancelable, pressing OK just closes
     * it.
     */
    private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {
        // blank
    }

    /**
     * Method-reference target for the floating button; it saves the same way as the menu's save
     * item would.
     */
    private void onSaveClick(View v) {
        saveCurrency();
    }
}
