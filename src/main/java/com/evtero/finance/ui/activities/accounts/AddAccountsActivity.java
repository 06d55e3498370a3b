/*
 * Form screen that creates or edits one row of the Accounts table, or deletes it together with
 * Expenses rows. onCreate applies the saved theme, opens a writable database held until onDestroy,
 * fills the person and currency spinners from cursors, and loads the row when the intent carries a
 * non-zero account_ID. The count and archive switches keep show-on-main off and disabled while
 * either is on. Saving and deleting both return RESULT_OK with do_update and send a local
 * notify_update_data broadcast.
 */
package com.evtero.finance.ui.activities.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class AddAccountsActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and closed in onDestroy; every query, insert, update and delete in this
     * screen goes through it.
     */
    private SQLiteDatabase database;
    /**
     * 0 means a new account; any other value is the _id of the Accounts row being edited. It picks
     * the menu in onCreateOptionsMenu and the insert or update branch in saveAccount.
     */
    private long accountId;

    private Spinner currencySpinner;
    private Spinner personSpinner;
    /**
     * Value written to Cash_Type: 0 is drawn with ic_rub and the expense tint, 1 with ic_neutral
     * and the income tint.
     */
    private int cashType;

    /**
     * Counts how often each hint dialog has been shown, saved in preferences so each hint appears
     * at most three times in total.
     */
    private int shownTimes;
    private int shownTimesArchive;
    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so preferences are read from the base context here; an empty
        // language keeps the system locale.
        SharedPreferences prefs = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String lang = prefs.getString("language", "");
        if (!Objects.requireNonNull(lang).equals("")) {
            base = PriceUtils.setAppLocale(base, lang);
        }
        super.attachBaseContext(base);
    }

    public void changeCashTypeClick(View v) {
        ImageView currencyIcon = (ImageView) findViewById(R.id.currencyStateIcon);
        // Toggles between the two values: 0 becomes 1, and anything else, including a non-zero
        // value loaded from the row, becomes 0.
        if(cashType == 0) {
            cashType = 1;
            currencyIcon.setColorFilter(ContextCompat.getColor(this, R.color.incomeColor));
            ((ImageView) v).setImageResource(R.drawable.ic_neutral);
            Toast.makeText(getApplicationContext(), R.string.income_type, Toast.LENGTH_SHORT).show();
        } else {
            cashType = 0;
            currencyIcon.setColorFilter(ContextCompat.getColor(this, R.color.expenseColor));
            ((ImageView) v).setImageResource(R.drawable.ic_rub);
            Toast.makeText(getApplicationContext(), R.string.expense_type, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition comes after finish so the backward slide applies to this exit.
        finish();
        overridePendingTransition(R.anim.activity_back_in_from_left, R.anim.activity_back_out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = this.getSharedPreferences("mainPreferences", MODE_PRIVATE);

        // Index into themesArray; 1 keeps the activity's own theme. setTheme must run before
        // super.onCreate so the views are inflated with it, and theme is reused below, where only
        // theme 0 gets accent tints.
        int theme = prefs.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray ta = getResources().obtainTypedArray(R.array.themesArray);
            int resID = ta.getResourceId(theme, 1);
            this.setTheme(resID);//apply the theme
            ta.recycle();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_edit_accounts);

        FinancesDbHelper dbHelper =
                new FinancesDbHelper(this);
        database = dbHelper.getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageView stateIcon = (ImageView) findViewById(R.id.cashTypeIcon);
        ImageView currencyStateIcon = (ImageView) findViewById(R.id.currencyStateIcon);

        currencySpinner = (Spinner) findViewById(R.id.currency);

        SwitchCompat showOnMain = (SwitchCompat) findViewById(R.id.showonmain);
        // New accounts start shown on main; for an existing row the stored ShowOnMain value
        // replaces this below.
        showOnMain.setChecked(true);

        SwitchCompat archiveSwitch = (SwitchCompat) findViewById(R.id.archive);

        SwitchCompat countSwitch = (SwitchCompat) findViewById(R.id.not_count);

        stateIcon.setOnClickListener(v -> changeCashTypeClick(v));

        shownTimes = prefs.getInt("shownTimes", 0);
        // Registered before the existing row is loaded, so countSwitch.setChecked(true) in the
        // edit branch also runs this listener, counts toward the hint, and may show the hint.
        // Turning the switch off re-enables show-on-main only when archive is off, and leaves it
        // unchecked.
        countSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Counted and shown only while under three: a stored 2 becomes 3 and shows the
                // dialog, and from 3 on the dialog never appears.
                if (shownTimes < 3) {
                    shownTimes = shownTimes + 1;
                    prefs.edit().putInt("shownTimes", shownTimes).apply();
                    String text = getResources().getString(R.string.attention_count);

                    Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_lightbulb);
                    icon = Objects.requireNonNull(icon);
                    icon = DrawableCompat.wrap(icon);
                    // wrap returns a drawable that can be tinted; only theme 0 tints the bulb with
                    // colorAccent.
                    if(theme == 0) DrawableCompat.setTint(icon, ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

                    AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountsActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.title_for_dialog_success).setMessage(text)
                        .setIcon(icon)
                        .setCancelable(true)
                    .setPositiveButton(R.string.ok, AddAccountsActivity::dismissDialog);

                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // If archive is already on, it has already disabled show-on-main, so nothing
                // changes here.
                if(!archiveSwitch.isChecked()) {
                    showOnMain.setChecked(false);
                    showOnMain.setEnabled(false);
                }
            } else {
                if(!archiveSwitch.isChecked()) {
                    showOnMain.setEnabled(true);
                    showOnMain.setChecked(false);
                }
            }
        });

        shownTimesArchive = prefs.getInt("shownTimesArchive", 0);
        // Same pattern as the count switch, with its own counter, key and message; each switch
        // checks the other so show-on-main stays disabled while either is on.
        archiveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (shownTimesArchive < 3) {
                    shownTimesArchive = shownTimesArchive + 1;
                    prefs.edit().putInt("shownTimesArchive", shownTimesArchive).apply();
                    String text = getResources().getString(R.string.attention_not_show_account);

                    Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_lightbulb);
                    icon = Objects.requireNonNull(icon);
                    icon = DrawableCompat.wrap(icon);
                    if(theme == 0) DrawableCompat.setTint(icon, ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

                    AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountsActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.title_for_dialog_success).setMessage(text)
                        .setIcon(icon)
                        .setCancelable(true)
                    .setPositiveButton(R.string.ok, AddAccountsActivity::dismissDialogArchive);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                if(!countSwitch.isChecked()) {
                    showOnMain.setChecked(false);
                    showOnMain.setEnabled(false);
                }
            } else {
                if(!countSwitch.isChecked()) {
                    showOnMain.setEnabled(true);
                    showOnMain.setChecked(false);
                }
            }
        });

        personSpinner = (Spinner) findViewById(R.id.person);
        // The cursor stays open as the spinner's data, ordered by SortOrder. Its _id values become
        // the spinner item ids that saveAccount reads through getSelectedItemId.
        Cursor personCursor = database.query("Persons",
                null,
                null,
                null,
                null,
                null,
                "SortOrder");
        String[] headers = new String[]{"Name"};
        // Flags 0 turns off automatic requery, so the list shows the persons as they were when the
        // screen opened.
        SimpleCursorAdapter personAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_dropdown_item, personCursor, headers, new int[]{android.R.id.text1}, 0);
        personSpinner.setAdapter(personAdapter);

        EditText nameCur = (EditText) findViewById(R.id.currencyName);
        EditText commentCur = (EditText) findViewById(R.id.currencyComm);
        EditText startSum = (EditText) findViewById(R.id.currencyStartSum);

        TextInputLayout nameInputLayout = (TextInputLayout) findViewById(R.id.currencyNameInputLayout);
        TextInputLayout startSumInputLayout = (TextInputLayout) findViewById(R.id.currencyStartSumInputLayout);

        // requireNonNull means this screen must be started with extras; a missing account_ID reads
        // as 0, which means a new account.
        accountId = Objects.requireNonNull(getIntent().getExtras()).getLong("account_ID", 0);

        long personID = Objects.requireNonNull(getIntent().getExtras()).getLong("person_ID", 0);
        // A non-zero currency_ID selects the branch below that preselects both spinners; person_ID
        // is only applied in that branch.
        long currencyID = Objects.requireNonNull(getIntent().getExtras()).getLong("currency_ID", 0);

        Cursor currency = database.query("Currency", null, null, null, null, null, "SortOrder");
        long id;
        double rate;
        long defaultCurrencyID = 0;
        // Scans every currency for an ExchangeRate exactly equal to 1. If several match, the last
        // one in SortOrder wins; if none match, defaultCurrencyID stays 0 and the spinner keeps
        // its first row.
        if (currency.moveToFirst()) {
            int idColIndex = currency.getColumnIndex("_id");
            int rateColIndex = currency.getColumnIndex("ExchangeRate");
            do {
                rate = currency.getDouble(rateColIndex);
                if(rate == 1) {
                    id = currency.getLong(idColIndex);
                    defaultCurrencyID = id;
                }
            } while (currency.moveToNext());
        }
        String[] headersCurrency = new String[]{"FullName"};
        // The cursor is left past its last row by the scan; the adapter moves it to each row it
        // draws.
        SimpleCursorAdapter currencyAdapter = new SimpleCursorAdapter(this, R.layout.simple_spinner_dropdown_item, currency, headersCurrency, new int[]{android.R.id.text1}, 0);
        currencySpinner.setAdapter(currencyAdapter);

        if(currencyID == 0) {
            // Matches by item id, which is the Currency _id, because the spinner holds cursor rows
            // and not ids.
            for (int i = 0; i < currencySpinner.getCount(); i++) {
                id = currencySpinner.getItemIdAtPosition(i);
                if (id == defaultCurrencyID) {
                    currencySpinner.setSelection(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < currencySpinner.getCount(); i++) {
                id = currencySpinner.getItemIdAtPosition(i);
                if (id == currencyID) {
                    currencySpinner.setSelection(i);
                    break;
                }
            }
            for (int i = 0; i < personSpinner.getCount(); i++) {
                id = personSpinner.getItemIdAtPosition(i);
                if (id == personID) {
                    personSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Default for a new account; an existing row replaces it from Cash_Type.
        cashType = 1;
        // если 0, то создаем новый счет. иначе - редактируем счет
        if(accountId != 0) {
            String selection = "_id = " + accountId;
            Cursor accounts = database.query("Accounts",
                    null,
                    selection,
                    null,
                    null,
                    null,
                    null);
            if (accounts.moveToFirst()) {
                nameCur.setText(accounts.getString(accounts.getColumnIndexOrThrow("Name")));
                cashType = accounts.getInt(accounts.getColumnIndexOrThrow("Cash_Type"));
                startSum.setText(accounts.getString(accounts.getColumnIndexOrThrow("StartSum")));
                commentCur.setText(accounts.getString(accounts.getColumnIndexOrThrow("Comm")));
                // is_Count and Archive are applied after ShowOnMain, so either one overrides the
                // stored ShowOnMain to off and disabled.
                int show = accounts.getInt(accounts.getColumnIndexOrThrow("ShowOnMain"));
                showOnMain.setChecked(show != 0);
                if(accounts.getInt(accounts.getColumnIndexOrThrow("is_Count")) != 0) {
                    showOnMain.setChecked(false);
                    showOnMain.setEnabled(false);
                    countSwitch.setChecked(true);
                }
                if(accounts.getInt(accounts.getColumnIndexOrThrow("Archive")) != 0) {
                    showOnMain.setChecked(false);
                    showOnMain.setEnabled(false);
                    archiveSwitch.setChecked(true);
                }
            }
            accounts.close();
        }

        // Only the 0 case is redrawn here; for 1 the icons stay as inflated.
        if(cashType == 0) {
            stateIcon.setImageResource(R.drawable.ic_rub);
            currencyStateIcon.setColorFilter(ContextCompat.getColor(this, R.color.expenseColor));
        }

        // Added after the fields are filled, so loading a row raises no errors. saveAccount
        // repeats the checks because these watchers never run on fields the user has not touched.
        addRequiredFieldWatcher(nameCur, nameInputLayout, getString(R.string.form_empty_field_name));
        addRequiredFieldWatcher(startSum, startSumInputLayout, getString(R.string.form_empty_field_curs));

        // Groups are on by default. When they are off, the person row is hidden, but personSpinner
        // keeps a selection that saveAccount still writes to Person_id.
        boolean groupsEnabled = prefs.getBoolean("GroupsEnabled", true);
        if(!groupsEnabled) {
            LinearLayout personlayout = (LinearLayout) findViewById(R.id.group_account_layout);
            personlayout.setVisibility(View.GONE);
        }
        // Fab
        FloatingActionButton fab = findViewById(R.id.fab);
        // Only theme 0 recolors the fab, using the cAccent attribute resolved from the active
        // theme.
        if(theme == 0) {
            TypedValue typedValue = new TypedValue();
            this.getTheme().resolveAttribute(R.attr.cAccent, typedValue, true);
            int color = typedValue.data;
            fab.setBackgroundTintList(ColorStateList.valueOf(color));
        }

        fab.setOnClickListener(view -> hideKeyboardAndSave(commentCur, view));
        PriceUtils.hideFabUntilDrawnFast(fab);
    }

    private static void dismissDialog(DialogInterface dialog, int id) { dialog.cancel();}
    private static void dismissDialogArchive(DialogInterface dialog, int id) { dialog.cancel();}

    /**
     * Hiding the keyboard is best-effort; any exception is printed and saving still runs.
     */
    private void hideKeyboardAndSave(EditText commentCur, View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null)
                inputManager.hideSoftInputFromWindow(commentCur.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveAccount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // создаем меню, добавляя кнопки, которые указаны в файле ресурса accounts_menu.xml
        // New and edit modes inflate different menus. Both must contain menu_save, because
        // findItem's result is used without a null check. Save is hidden in both, so the fab is
        // the visible save action.
        if (accountId == 0) {
            getMenuInflater().inflate(R.menu.accounts_menu, menu);
        } else {
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.editCurrency));
            getMenuInflater().inflate(R.menu.accounts_menu_edit, menu);
        }
        MenuItem itemSave = menu.findItem(R.id.menu_save);
        itemSave.setVisible(false);
        return true;
    }

    private void saveAccount() {
        Intent upIntent = new Intent();
        upIntent.putExtra("do_update", 1);

        // Reads every field from the views again rather than keeping references from onCreate.
        EditText nameCur = (EditText) findViewById(R.id.currencyName);
        EditText commentCur = (EditText) findViewById(R.id.currencyComm);
        EditText startSum = (EditText) findViewById(R.id.currencyStartSum);

        TextInputLayout nameInputLayout = (TextInputLayout) findViewById(R.id.currencyNameInputLayout);
        TextInputLayout startSumInputLayout = (TextInputLayout) findViewById(R.id.currencyStartSumInputLayout);

        // Name is checked after trimming but stored untrimmed below.
        String nameString = nameCur.getText().toString().trim();
        if (nameString.isEmpty()) {
            nameInputLayout.setError(getString(R.string.form_empty_field_name));
            nameInputLayout.setErrorEnabled(true);
            return;
        }
        nameInputLayout.setErrorEnabled(false);
        String startSumString = startSum.getText().toString().trim();
        // A lone minus sign is rejected like an empty field, so "-" fails and "-5" passes.
        // StartSum is stored as the trimmed text and is not parsed here.
        if (startSumString.isEmpty() || startSumString.equals("-")) {
            startSumInputLayout.setError(getString(R.string.form_empty_field_curs));
            startSumInputLayout.setErrorEnabled(true);
            return;
        }
        startSumInputLayout.setErrorEnabled(false);

        SwitchCompat counting = (SwitchCompat) findViewById(R.id.not_count);
        int count = 0;
        if(counting.isChecked()) count = 1;

        SwitchCompat archiveSw = (SwitchCompat) findViewById(R.id.archive);
        int isArchive = 0;
        if(archiveSw.isChecked()) isArchive = 1;

        SwitchCompat showonmain = (SwitchCompat) findViewById(R.id.showonmain);
        int showmain = 0;
        if(showonmain.isChecked()) showmain = 1;

        ContentValues cv = new ContentValues();
        // Item ids come from the cursors' _id columns, so these are Persons and Currency row ids.
        long personID = personSpinner.getSelectedItemId();
        cv.put("Name", nameCur.getText().toString());
        cv.put("Cash_Type", cashType);
        cv.put("Person_id", personID);
        cv.put("Currency_id", currencySpinner.getSelectedItemId());
        cv.put("Archive", isArchive);
        cv.put("ShowOnMain", showmain);
        cv.put("Comm", commentCur.getText().toString());
        cv.put("StartSum", startSumString);
        cv.put("is_Count", count);

        // Ignored on insert; on update it targets exactly the row loaded in onCreate.
        String mSelectionClause = "_id=" + accountId;

        if (accountId == 0) {
            database.insert("Accounts", null, cv);
            Toast.makeText(getApplicationContext(), R.string.account_has_been_stored, Toast.LENGTH_LONG).show();
        } else {
            database.update("Accounts", cv, mSelectionClause, null);
            Toast.makeText(getApplicationContext(), R.string.account_has_been_updated, Toast.LENGTH_LONG).show();
        }

        // Two refresh signals: the starting activity gets RESULT_OK with do_update set to 1, and
        // other listeners get the local notify_update_data broadcast sent after finish.
        setResult(RESULT_OK, upIntent);
        finish();

        overridePendingTransition(R.anim.activity_back_out_to_left, R.anim.activity_back_in_from_right);
        sendUpdateBroadcast();
    }

    private void sendUpdateBroadcast() {
        Intent intent = new Intent("notify_update_data");
        intent.putExtra("message", "Update Accounts");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void deleteExpensesForAccount(long id) {
        // Lists non-deleted expenses (Is_dell = 0) with category _id at most 2, newest first.
        // Inner joins drop any expense whose account, currency, person or category row is missing.
        Cursor c = database.rawQuery(
                "SELECT exp._id, " +
                        "a.Name as Acc_Name, a._id as account_ID " +
                        " FROM Expenses as exp " +
                        "JOIN Categories as cat on exp.Category_ID = cat._id " +
                        "JOIN Accounts as a on exp.Account_ID = a._id " +
                        "JOIN Currency as c on a.Currency_ID = c._id " +
                        "JOIN Persons as p on a.Person_ID = p._id " +
                        "WHERE exp.Is_dell = 0 AND cat._id <= 2 ORDER BY exp.Date DESC, exp.Time DESC", null);

        int firstID = 0;
        int secondID = 0;
        int prevID = 0;
        int nextID = 0;
        boolean elementDel = false;
        // Reads rows in consecutive pairs (0,1), (2,3) and so on. If either row of a pair belongs
        // to this account, both ids are deleted. For id 7 with rows R0 (account 5), R1 (account
        // 7), R2 (account 7) and R3 (account 9), pairs (R0,R1) and (R2,R3) are both deleted.
        if (c.moveToFirst()) {
            prevID = c.getInt(c.getColumnIndexOrThrow("_id"));
            if(c.getInt(c.getColumnIndexOrThrow("account_ID")) == id) elementDel = true;
            nextID = prevID;
            // If there is no second row, reading it throws. nextID then stays equal to prevID, and
            // the lone row is deleted only if it belongs to this account.
            try {
                c.moveToNext();
                nextID = c.getInt(c.getColumnIndexOrThrow("_id"));
                if(c.getInt(c.getColumnIndexOrThrow("account_ID")) == id) elementDel = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (elementDel) {
                String mSelectionClause = "_id=" + prevID + " OR " + "_id" + "=" + nextID;
                database.delete("Expenses", mSelectionClause, null);
                elementDel = false;
            }
            while (c.moveToNext()) {
                firstID = c.getInt(c.getColumnIndexOrThrow("_id"));
                if(c.getInt(c.getColumnIndexOrThrow("account_ID")) == id) elementDel = true;
                secondID = firstID;
                // On an odd last row, moveToNext leaves the cursor past the end and the read
                // throws. secondID then equals firstID, and the following moveToNext in the while
                // test returns false.
                try {
                    c.moveToNext();
                    secondID = c.getInt(c.getColumnIndexOrThrow("_id"));
                    if(c.getInt(c.getColumnIndexOrThrow("account_ID")) == id) elementDel = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (elementDel) {
                    String mSelectionClause = "_id=" + firstID + " OR " + "_id" + "=" + secondID;
                    database.delete("Expenses", mSelectionClause, null);
                    elementDel = false;
                }
            }
        }
        c.close();
        // Removes every remaining Expenses row of the account, including rows with Is_dell set or
        // other categories that the paired scan never read.
        String mSelectionClause = "Account_id" + "=" + id;
        database.delete("Expenses", mSelectionClause, null);
    }

    private void deleteAccount(DialogInterface dialog, int which) {
        // Expenses go first, so no Expenses row is left pointing at the removed account _id.
        deleteExpensesForAccount(accountId);

        String mSelectionClause = "_id" + "=" + accountId;
        database.delete("Accounts", mSelectionClause, null);

        Toast.makeText(getApplicationContext(), R.string.account_has_been_deleted, Toast.LENGTH_SHORT).show();
        Intent upIntent = new Intent();
        upIntent.putExtra("do_update", 1);
        setResult(RESULT_OK, upIntent);
        finish();
        // The animation pair differs from the save path.
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        sendUpdateBroadcast();
        dialog.cancel();
    }

    private static void doNothing(DialogInterface dialog, int id) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { // обрабатываем нажатие на кнопки

        int itemThatWasClickedId = item.getItemId();
        // getCurrentFocus can be null; requireNonNull then throws, and the catch only skips hiding
        // the keyboard.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ignored) {

        }

        // The up arrow leaves with RESULT_CANCELED and saves nothing.
        if (itemThatWasClickedId == android.R.id.home) {
            Intent upIntent = new Intent();
            setResult(RESULT_CANCELED, upIntent);
            finish();
            overridePendingTransition(R.anim.activity_back_in_from_left, R.anim.activity_back_out_to_right);
            return true;
        }

        if (itemThatWasClickedId == R.id.menu_save) {
            saveAccount();
            return true;
        }

        if (itemThatWasClickedId == R.id.menu_delete) {
            // Counts every Expenses row of this account, deleted or not. The dialog is shown
            // whatever the count, including 0.
            String countQuery = "SELECT Count(*) as Count FROM Expenses WHERE Account_id = " + accountId;
            Cursor cEx = database.rawQuery(countQuery, null);
            String count = "0";
            if (cEx.moveToFirst()) {
                count = cEx.getString(cEx.getColumnIndexOrThrow("Count"));
            }
            cEx.close();
            // The count is passed as text, so the resource's placeholder must accept a string.
            String message = String.format(getString(R.string.cant_delete_account_have_trans), count);
            message = message + getString(R.string.attention_all_expenses_will_deleted);

            AlertDialog.Builder builderDialog = new AlertDialog.Builder(AddAccountsActivity.this, R.style.AlertDialogTheme);
            builderDialog.setTitle(R.string.title_for_dialog_delete).setMessage(message)
                .setIcon(R.drawable.ic_delete)
                .setCancelable(true)
            .setPositiveButton(R.string.fire, (dialog, which) -> deleteAccount(dialog, which));
            builderDialog.setNegativeButton(R.string.miss, AddAccountsActivity::doNothing);

            AlertDialog alert = builderDialog.create();
            alert.show();
            return true;
        }
        // Unhandled items also report true, so they count as consumed.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The spinners' cursors are closed with the database.
        ((SimpleCursorAdapter) personSpinner.getAdapter()).changeCursor(null);
        ((SimpleCursorAdapter) currencySpinner.getAdapter()).changeCursor(null);
        // Closed last, after both adapters have let go of their cursors.
        database.close();
        super.onDestroy();
    }

    private void addRequiredFieldWatcher(EditText editText, TextInputLayout textInputLayout, String errorMessage) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change: trimmed empty text shows errorMessage, and any non-blank
                // text clears it. For example, typing only spaces still shows the error.
                if (s.toString().trim().length() < 1) {
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError(errorMessage);
                }
                if (s.toString().trim().length() > 0) {
                    textInputLayout.setError(null);
                    textInputLayout.setErrorEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
