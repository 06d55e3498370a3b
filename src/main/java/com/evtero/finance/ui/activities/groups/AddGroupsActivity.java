/*
 * Edits one row of the Persons table: the row given by the "person_ID" extra, or a new row when
 * that id is 0. onCreate applies the saved theme, opens a writable database and fills the form
 * from the row. It also attaches live validation to the two required text fields and an
 * archive-hint dialog to the switch. The FAB, or the hidden save action, leads to savePerson; the
 * delete action leads through a confirmation dialog to confirmDelete. Both end the same way: they
 * set RESULT_OK with "do_update"=1, finish, and send a local "notify_update_data" broadcast so the
 * list screen reloads.
 */
package com.evtero.finance.ui.activities.groups;

import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AddGroupsActivity extends AppCompatActivity {

    /**
     * Id of the Persons row being edited; 0 means add mode, and savePerson, the menu title and the
     * initial load all branch on it.
     */
    private long personId;
    /**
     * How many times the archive hint has been shown, loaded from "shownTimesArchive"; the hint
     * stops once this reaches 3.
     */
    private int archiveHintCount;
    private SharedPreferences prefs;
    /**
     * Opened in onCreate and closed in onDestroy; every query and write in this screen goes
     * through this single handle.
     */
    private SQLiteDatabase database;

    /**
     * Wraps the base context with the saved locale before the activity is created; an empty
     * "language" preference keeps the system locale unchanged.
     */
    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences prefs = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String language = prefs.getString("language", "");
        Objects.requireNonNull(language);
        base = language.equals("") ? base : PriceUtils.setAppLocale(base, language);
        super.attachBaseContext(base);
    }

    /**
     * Leaves without setting a result, so the caller is not asked to refresh.
     */
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        // Theme 1 is the default and needs no call; any other value indexes R.array.themes, and 0
        // is treated elsewhere as the night theme.
        int theme = prefs.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.themes);
            setTheme(themes.getResourceId(theme, 1));
            themes.recycle();
        }
        // The theme has to be set before super.onCreate and setContentView, or the views would
        // inflate with the default theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_groups_activity);

        database = new FinancesDbHelper(this).getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A missing extras bundle makes requireNonNull throw, and the catch then falls back to add
        // mode.
        try {
            Bundle extras = getIntent().getExtras();
            Objects.requireNonNull(extras);
            // TODO Put key to resources
            personId = extras.getLong("person_ID", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            personId = 0;
        }

        EditText name = findViewById(R.id.group_name);
        EditText fullName = findViewById(R.id.group_full_name);

        EditText comment = findViewById(R.id.group_comment);

        // Убедимся, что последующие два поля обязательны для заполнения и укажем это пользователю
        TextInputLayout txtInptName = findViewById(R.id.text_input_name);
        TextInputLayout txtInptFullName = findViewById(R.id.text_input_full_name);

        // These watchers react only to edits, so fields that start empty show no error; savePerson
        // checks the fields again before writing.
        watchRequiredField(name, txtInptName, getString(R.string.error_no_name));
        watchRequiredField(fullName, txtInptFullName, getString(R.string.error_no_full_name));

        archiveHintCount = prefs.getInt("shownTimesArchive", 0);
        SwitchCompat switcher = findViewById(R.id.switch_archive_group);
        // The listener is attached before the stored row is loaded, so when an archived record is
        // opened, the setChecked(true) below also runs onArchiveToggled and can show the hint.
        switcher.setOnCheckedChangeListener((buttonView, isChecked) -> onArchiveToggled(theme, buttonView, isChecked));

        if (personId != 0) {
            // Заполним поля
            String query = "_id = " + personId;
            // Loads the existing row so an edit starts from its stored values; a missing row
            // leaves the form empty, but saving still updates by this id.
            Cursor cursor = database.query("Persons", null, query, null, null, null, null);
            if (cursor.moveToFirst()) {
                // TODO Put string keys to resources
                name.setText(cursor.getString(cursor.getColumnIndexOrThrow("Name")));
                fullName.setText(cursor.getString(cursor.getColumnIndexOrThrow("FullName")));
                comment.setText(cursor.getString(cursor.getColumnIndexOrThrow("Comm")));
                int isArchived = cursor.getInt(cursor.getColumnIndexOrThrow("Archive"));

                // Archive is stored as an integer; any non-zero value counts as archived.
                if (isArchived != 0)
                    switcher.setChecked(true);

            }
            cursor.close();
        }

        FloatingActionButton fab = findViewById(R.id.fab);

        // Only the night theme (0) overrides the FAB tint, using the colorAccentNight attribute
        // resolved from the current theme.
        if (theme == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccentNight, typedValue, true);
            // TypedValue.data contains the resolved color integer

            fab.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        }

        fab.setOnClickListener(view -> onFabClicked(view));

        // Keeps the FAB hidden until the layout has been drawn, so it does not flash before the
        // screen settles.
        PriceUtils.hideFabUntilDrawnFast(fab);
    }

    // TODO Make static
    private void watchRequiredField(EditText field, TextInputLayout layout, String errorString) {
        // Sets the error from the trimmed text on each change: text of only spaces counts as empty
        // and shows errorString, and any other character clears the error.
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() < 1) {
                    layout.setErrorEnabled(true);
                    layout.setError(errorString);
                }
                if (s.toString().trim().length() > 0) {
                    layout.setError(null);
                    layout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Hiding the keyboard is best-effort: when nothing has focus, requireNonNull throws, the
     * exception is caught, and the save still runs.
     */
    private void onFabClicked(View view) {
        try {
            //Удалим клавиатуру
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        Objects.requireNonNull(AddGroupsActivity.this.getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        savePerson();
    }

    /**
     * In edit mode the toolbar title changes to the edit string. The save item is hidden, so the
     * FAB is the visible way to save.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_group_menu, menu);

        if (personId != 0) {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.setTitle(R.string.edit_group);
        }

        MenuItem saveItem = menu.findItem(R.id.action_save);
        saveItem.setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    /**
     * Every menu selection first tries to hide the keyboard; a null manager or no focused view
     * throws inside the try, so the selected action still runs.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(
                    Objects.requireNonNull(AddGroupsActivity.this.getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (id == R.id.action_save) {
            savePerson();
        } else if (id == R.id.menu_delete) {
            // Counts the Accounts and Expenses rows that reference this person; the two counts are
            // shown in the warning before deletion.
            String queryDependentAccounts = "SELECT Count(*) as Count FROM Accounts WHERE Person_id = " + personId;
            Cursor c = database.rawQuery(queryDependentAccounts, null);
            String dependentAccountsCount;
            if (c.moveToFirst()) {
                dependentAccountsCount = c.getString(c.getColumnIndexOrThrow("Count"));
            } else {
                dependentAccountsCount = "0";
            }
            c.close();

            String queryDependentExpenses = "SELECT Count(*) as Count FROM Expenses WHERE Person_id = " + personId;
            c = database.rawQuery(queryDependentExpenses, null);
            String dependentExpensesCount;
            if (c.moveToFirst()) {
                dependentExpensesCount = c.getString(c.getColumnIndexOrThrow("Count"));
            } else {
                dependentExpensesCount = "0";
            }
            c.close();

            String alertBody = "С данной персоной связано " + dependentAccountsCount + " счетов, " + dependentExpensesCount+ " записей о тратах. " +
                    "\nУдаление данной персоны также удалит вышеуказанные данные которые больше невозможно будет восстановить.\n" + getString(R.string.ask_delete_message);
            AlertDialog.Builder adb = new AlertDialog.Builder(AddGroupsActivity.this, R.style.AlertDialogTheme);
            adb.setTitle(R.string.ask_delete)
                    .setMessage(alertBody)
                    .setIcon(R.drawable.ic_error_24);

            // Only the positive button deletes; the negative button and cancelling both close the
            // dialog and change nothing.
            adb.setCancelable(true)
                    .setPositiveButton(R.string.yes, (dialog, which) -> confirmDelete(dialog, which)).
                    setNegativeButton(R.string.no, (dialog, which) -> noOpDialog(dialog, which));


            AlertDialog al = adb.create();
            al.show();
        }
        return true;
    }

    private static void noOpDialog(DialogInterface dialog, int which) {
    }

    /**
     * Only switching the archive flag on can show the hint. It appears on the first three such
     * toggles across launches, because the count is saved right away.
     */
    private void onArchiveToggled(int theme, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Увеличим счетчик тех случаев когда пользователь переключился на включение переключателя
            if (archiveHintCount < 3) {
                archiveHintCount += 1;
                // apply() writes the preference asynchronously, and the in-memory field already
                // holds the new count.
                prefs.edit().putInt("shownTimesArchive", archiveHintCount).apply();
                // Выведем справку об архивации
                Drawable draw = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_baseline_info_24);
                // A drawable that cannot be loaded stays null, and the dialog is then shown
                // without an icon.
                if (draw != null) {
                    draw = DrawableCompat.wrap(draw);
                    if (theme == 0) {
                        DrawableCompat.setTint(draw,
                                ContextCompat.getColor(getApplicationContext(), R.color.colorMenuItemSelectedBackgroundNight));
                    }
                }
                String hintText = getString(R.string.hint_archive);
                AlertDialog.Builder adb = new AlertDialog.Builder(AddGroupsActivity.this, R.style.AlertDialogTheme);
                adb.setTitle(R.string.title_tip)
                        .setMessage(hintText)
                        .setIcon(draw);

                // The OK button only cancels the dialog; the switch keeps its checked state.
                adb.setCancelable(true).setPositiveButton(R.string.ok, (dialog, which) -> cancelDialog(dialog, which));
                AlertDialog al = adb.create();
                al.show();
            }
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Checks the name first and then the full name, and returns at the first empty one, so only
     * one error is shown per attempt and nothing is written.
     */
    private void savePerson() {

        Intent intent = new Intent();
        // "do_update"=1 in the result tells the caller that data changed.
        intent.putExtra("do_update",1);

        EditText namePerson = findViewById(R.id.group_name);
        EditText fullNamePerson = findViewById(R.id.group_full_name);
        EditText descPerson = findViewById(R.id.group_comment);

        TextInputLayout textInputLayoutName = findViewById(R.id.text_input_name);
        TextInputLayout textInputLayoutFullName = findViewById(R.id.text_input_full_name);

        if (namePerson.getText().toString().trim().isEmpty()) {
            textInputLayoutName.setError(getString(R.string.error_no_name));
            textInputLayoutName.setErrorEnabled(true);
            return;
        } else {
            textInputLayoutName.setErrorEnabled(false);
        }

        if (fullNamePerson.getText().toString().trim().isEmpty()) {
            textInputLayoutFullName.setError(getString(R.string.error_no_full_name));
            textInputLayoutFullName.setErrorEnabled(true);
            return;
        } else {
            textInputLayoutFullName.setErrorEnabled(false);
        }

        // Определим состояние переключателая
        SwitchCompat switchArchive = findViewById(R.id.switch_archive_group);
        // The switch state maps to the Archive column as 1 or 0.
        int archive = switchArchive.isChecked()? 1 : 0;

        // создаем объект для данных
        ContentValues cv = new ContentValues();
        cv.put("Name", namePerson.getText().toString());
        cv.put("FullName", fullNamePerson.getText().toString());
        cv.put("Archive", archive);
        cv.put("Comm", descPerson.getText().toString());

        Toast resultMessage;

        String queryString = "_id=" + personId;

        // personId 0 inserts a new row and leaves SortOrder and _id to the table defaults; any
        // other id updates that row in place.
        if (personId == 0) {
            database.insert("Persons", null, cv);
            resultMessage = Toast.makeText(getApplicationContext(),
                    R.string.add_person_success_message, Toast.LENGTH_LONG);
        } else {
            database.update("Persons", cv, queryString, null);
            resultMessage = Toast.makeText(getApplicationContext(),
                    R.string.edit_person_success_message, Toast.LENGTH_LONG);
        }
        resultMessage.show();

        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.fade_in_right, R.anim.fade_out_right);
        // Sends the broadcast after finish(); the list screen stays registered until its own
        // onDestroy, so it still receives the message and reloads.
        broadcastUpdate();
    }

    /**
     * Deletes only the Persons row with this id, using a table and key shared with the initial
     * load, then ends the screen the same way a save does.
     */
    private void confirmDelete(DialogInterface dialog, int which) {
                        String queryString;
                        queryString = "_id=" + personId;
                        database.delete("Persons", queryString, null);
                        Toast resultMessage;
                        resultMessage = Toast.makeText(getApplicationContext(),
                                R.string.delete_person_success_message, Toast.LENGTH_LONG);
                        resultMessage.show();
                        Intent intent = new Intent();
                        intent.putExtra("do_update", 1);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.fade_in_left, R.anim.fade_out);
                        // Cancels the confirmation dialog last, after the activity has already
                        // been told to finish.
                        broadcastUpdate();
                        dialog.cancel();
    }

    /**
     * The message text "Update Groups" is the value GroupsActivity's receiver checks before it
     * reloads the list.
     */
    private void broadcastUpdate() {

        Intent intent = new Intent("notify_update_data");
        intent.putExtra("message", "Update Groups");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
