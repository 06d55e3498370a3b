/*
 * Lists currencies with their exchange rates, opens the edit screen for a tapped or new currency,
 * stores the auto-update switch and refreshes rates from the menu. The preferences handle is set
 * in attachBaseContext, which runs before onCreate, so theme and switch state can be read there.
 * The rate refresh runs on a one-shot background thread that reads the primary and secondary
 * currencies, writes each new rate and posts the outcome to the main thread, where a success
 * reloads the list. Coming back from the edit screen with result data recreates the whole
 * activity.
 */
package com.evtero.finance.ui.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.CurrencyRates;
import app.core.PriceUtils;
import app.core.FinancesDbHelper;

import app.scroll.FabScrollBinder;

public class CurrenciesActivity extends AppCompatActivity {

    /**
     * Opened lazily by loadCurrencies and closed in onDestroy; the background rate update writes
     * through it too.
     */
    private SQLiteDatabase database;
    /**
     * Assigned in attachBaseContext; every later preference read relies on that having run first.
     */
    private SharedPreferences sharedPref;

    private FloatingActionButton fab;

    /**
     * Shared by the add button and list taps, so a tap on either blocks both for one second.
     */
    private long lastClickTime = 0;

    /**
     * Registered in a field initializer so the launcher exists before the activity starts, as the
     * result API requires; both list taps and the FAB launch through it.
     */
    final ActivityResultLauncher<Intent> startEditCurrencyActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                onEditResult(result);
            });

    @Override

    protected void attachBaseContext(Context base) {
        // A non-empty language wraps the context with that locale before anything is inflated.
        sharedPref = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String lang = sharedPref.getString("language", "");
        Objects.requireNonNull(lang);
        if (!lang.equals("")) {
            base = PriceUtils.setAppLocale(base, lang);
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // As in CategoriesActivity, 1 keeps the default theme and any other index selects a style
        // from Theme_list before super.onCreate.
        int themeIndex = sharedPref.getInt("Theme", 1);
        if (themeIndex != 1) {
            TypedArray ThemesList = getResources().obtainTypedArray(R.array.Theme_list);
            setTheme(ThemesList.getResourceId(themeIndex, 1));
            ThemesList.recycle();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_currencies);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        SwitchCompat button = findViewById(R.id.currency_switch);
        // The switch is checked before its listener is attached, so restoring the stored value
        // does not write it back.
        boolean buttonInfo = sharedPref.getBoolean("CurrencyAutoUpdate", false);
        if (buttonInfo) {
            button.setChecked(true);
        }

        button.setOnCheckedChangeListener(this::onAutoUpdateChanged);

        loadCurrencies();

        // FAB-скролл
        final ListView currencies_list = findViewById(R.id.currencies_list);
        // кнопка добавления валюты
        fab = findViewById(R.id.fab_add_currency);
        fab.setOnClickListener(this::onAddCurrencyClick);

        new FabScrollBinder().bindFabToListView(currencies_list, fab);
    }

    private void loadCurrencies() {
        final ListView currencies_list = findViewById(R.id.currencies_list);

        // A reload after a rate update keeps the open database and closes the old list's cursor.
        if (database == null)
            database = new FinancesDbHelper(this).getWritableDatabase();
        Cursor currenciesList = database.rawQuery(
                "SELECT c._id, c.Name , c.FullName, c.ExchangeRate" +
                        " FROM Currency as c ORDER BY c.SortOrder", null);

        String[] from = {"Name", "FullName", "ExchangeRate"};
        int[] to = {R.id.label, R.id.sub_label, R.id.currency_rate};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this, R.layout.flat_list_item, currenciesList, from, to, 0
        );

        // The new adapter is set before the old cursor is closed, so the list never reads from a
        // closed cursor; on the first load there is no old adapter.
        SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) currencies_list.getAdapter();
        currencies_list.setAdapter(adapter);
        if (oldAdapter != null)
            oldAdapter.changeCursor(null);
        currencies_list.setOnItemClickListener(this::onCurrencyClick);
    }

    private void onCurrencyClick(AdapterView<?> parent, View view, int position, long id) {

        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        Intent currencyIntent = new Intent(this, AddCurrencyActivity.class);
        // The id is the row's _id, because SimpleCursorAdapter takes item ids from the _id column.
        currencyIntent.putExtra("currency_ID", id);
        startEditCurrencyActivity.launch(currencyIntent);
        overridePendingTransition(R.anim.slide_in_forward, R.anim.slide_out_forward);
    }

    private void onEditResult(ActivityResult result) {
        // Any returned Intent, whatever the result code, rebuilds the screen so onCreate reloads
        // the list; a result without data changes nothing.
        if (result.getData() != null) {
            this.recreate();
        }
    }

    private void onAutoUpdateChanged(CompoundButton btn, boolean value) {
        // Only the flag is stored here; apply() writes it asynchronously and nothing else is
        // started.
        sharedPref.edit().putBoolean("CurrencyAutoUpdate", value).apply();
    }

    // обработчик добавления валюты
    private void onAddCurrencyClick(View v) {

        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();

        Intent addCurrencyIntent = new Intent(this, AddCurrencyActivity.class);
        // Passes 0L where a list tap passes the row's _id.
        addCurrencyIntent.putExtra("currency_ID", 0L);
        startEditCurrencyActivity.launch(addCurrencyIntent);
        overridePendingTransition(R.anim.slide_in_forward, R.anim.slide_out_forward);
        // The FAB is hidden on leaving; onResume calls hideFabUntilDrawnFast on the way back.
        fab.hide();
    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater;
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_currencies, menu);
        return true;
    }

    /**
     * The update reports success as the dialog_ok text. Only then is the list reloaded;
     * any other text is shown as the message.
     */
    private void showUpdateResult(String[] updateResult) {
        if (updateResult[0].equals(getString(R.string.dialog_ok))) {
            Toast.makeText(getApplicationContext(), R.string.error_exchange_rates, Toast.LENGTH_LONG).show();
            loadCurrencies();
        } else {
            Toast.makeText(getApplicationContext(), updateResult[0], Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the executor thread. updateResult[0] ends as the updater's status, or as an error
     * string when there is no primary currency, the primary is RUP or no secondary currency
     * exists; in each case the result is posted to the main looper.
     */
    private void updateExchangeRates(String[] updateResult, Handler mainHandler) {

        try {
            Cursor mainCurrency = database.rawQuery("SELECT _id, Name, FullName FROM Currency WHERE PrimaryFlag = 1", null);
            // Only the first row with PrimaryFlag = 1 serves as the base.
            if (mainCurrency.moveToFirst()) {

                CurrencyRates updater = new CurrencyRates();
                // Rates are fetched once here, and every conversion below uses this updater.
                updateResult[0] = updater.updateRates(getApplicationContext());

                String curBase = mainCurrency.getString(mainCurrency.getColumnIndexOrThrow("Name"));

                // A primary currency named RUP skips all conversions and reports
                // error_wrong_currency.
                if (!curBase.equals("RUP")) {

                    Cursor secondaryCurrencies = database.rawQuery("SELECT _id, Name FROM Currency WHERE PrimaryFlag = 0", null);

                    if (secondaryCurrencies.moveToFirst()) {
                        do {
                            // If fetching did not return the dialog_ok text, the loop stops before
                            // its first write and every stored rate stays as it was.
                            if (!updateResult[0].equals(getString(R.string.dialog_ok))) {
                                break;
                            }
                            // Getting Id
                            long currencyID = secondaryCurrencies.getLong(secondaryCurrencies.getColumnIndexOrThrow("_id"));
                            // Getting name
                            String curCode = secondaryCurrencies.getString(secondaryCurrencies.getColumnIndexOrThrow("Name"));
                            // Getting exchange rate
                            double exchRate = updater.convert(curBase, curCode);
                            // A zero from convert leaves that currency's stored rate unchanged;
                            // each non-zero rate is written to its own row by _id.
                            if (exchRate != 0) {
                                ContentValues newCurrencyValue = new ContentValues();
                                newCurrencyValue.put("ExchangeRate", exchRate);
                                String whereClause = "_id=" + currencyID;
                                database.update("Currency", newCurrencyValue, whereClause, null);
                            }
                        } while (secondaryCurrencies.moveToNext());
                    } else {
                        updateResult[0] = getString(R.string.error_currency_not_found);
                    }

                    secondaryCurrencies.close();

                } else {
                    updateResult[0] = getString(R.string.error_wrong_currency);
                }
            } else {
                updateResult[0] = getString(R.string.error_no_primary_currency);
            }

            mainCurrency.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Toasts and loadCurrencies touch views, so they run on the main thread through the
        // handler.
        mainHandler.post(() -> showUpdateResult(updateResult));
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
        } else if (item.getItemId() == R.id.update_currencies) {
            Calendar calendar = Calendar.getInstance();
            // The update time is saved when the refresh starts, before its outcome is known.
            sharedPref.edit().putLong("dateCurrencyUpdate", calendar.getTimeInMillis()).apply();

            // A one-element array lets the background lambda hand its string back.
            final String[] updateResult = {""};
            ExecutorService executor = Executors.newSingleThreadExecutor();
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            executor.execute(() -> updateExchangeRates(updateResult, mainHandler));
            // The thread ends once the update has run.
            executor.shutdown();

        }

        return true;
    }

    @Override

    public void onBackPressed() {
        // Returns RESULT_OK with the incoming intent and plays the backward slide, the same as Up
        // in the toolbar.
        setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
    }

    @Override

    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        PriceUtils.hideFabUntilDrawnFast(fab);
    }
}
