/*
 * Lets the user enter a new income, edit or copy an existing row of the Expenses table, or turn a
 * bank message into an income, then writes the row back to the SQLite database. onCreate reads the
 * launch extras, fills the form from Expenses or BankMessages, and restores the last used account
 * and category. Comment suggestions and category guesses come from earlier rows of the same table.
 * saveIncome inserts or updates the row, links an imported message, schedules a reminder for
 * planned incomes, then refreshes widgets and listeners by broadcast. The database opened in
 * onCreate is shared by every method and closed in onDestroy.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.evtero.finance.alarm.BootUpReceiver;
import com.evtero.finance.alarm.PlannedReceiver;
import com.evtero.finance.widgets.revenuesWidget;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import app.core.CalculatorDialog;
import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

public class AddIncomeActivity extends AppCompatActivity {
    /**
     * expenseId is 0 for a new income and the row id when editing; after a copy is loaded it is
     * reset to 0 so saving inserts. smsId comes from the sms_ID extra and is 0 when no message is
     * imported; messageId is the BankMessages row whose body is shown, used when the user marks a
     * word.
     */
    private long expenseId, smsId, messageId;
    private Spinner categorySpinner, accountSpinner;
    private SpinnerAdapters pickerHelper;
    private SharedPreferences preferences;
    private SQLiteDatabase database;
    /**
     * Theme index from mainPreferences: 1 skips setTheme, 0 turns on tinting of the amount icon,
     * the save button and the dark dropdown rows, and every non-zero value paints the root
     * background and tints the delete icon.
     */
    private int themeMode;
    private TextInputEditText sumInput;
    private TextView dateView, timeView;
    private DatePeriod dateFormatter;

    private AppCompatAutoCompleteTextView commentInput;
    /**
     * Set to 1 just before the comment is filled in code, so the next text change skips the
     * suggestion query once and clears the flag.
     */
    private int skipSuggestions = 0;


    // region Main Functions
    private void sendWidgetUpdate() {
        // Sends the standard widget update action directly to revenuesWidget with the ids of all
        // its placed instances, so each one redraws with the new data.
        Intent WidgetUpdateIntent = new Intent(this, revenuesWidget.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), revenuesWidget.class));
        WidgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        WidgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        sendBroadcast(WidgetUpdateIntent);
    }

    /**
     * Collects the form, writes one Expenses row and then does the follow-up work; it needs the
     * spinners, database and dateFormatter set up by onCreate, and it ends the activity.
     */
    private void saveIncome() {
        Intent outIntent = new Intent();
        outIntent.putExtra("do_update", 1);
        TextInputEditText inputSum = findViewById(R.id.etSum);

        // An empty field saves 0; otherwise commas become dots and the sign is dropped, so "-12,5"
        // is stored as 12.5. Text that still is not a number makes parseDouble throw.
        double doubleVal = 0;
        if (Objects.requireNonNull(inputSum.getText()).toString().length() > 0) {
            String string = inputSum.getText().toString();
            string = string.replace(",", ".");
            doubleVal = Double.parseDouble(string);
            if (doubleVal < 0) doubleVal = doubleVal * -1;
        }

        TextView dateView = findViewById(R.id.tvDate);
        TextView timeView = findViewById(R.id.tvTime);

        // Spinner item ids are the row ids supplied by the adapters filled in onCreate, not list
        // positions.
        long accountID = accountSpinner.getSelectedItemId();
        long categoryID = categorySpinner.getSelectedItemId();

        SwitchCompat sw_Planned = findViewById(R.id.sw_FutureIncoming);

        // Вносим значения в базу
        ContentValues values = new ContentValues();
        // Planned is stored as 1 or 0 and also decides below whether a reminder alarm is set.
        int sw = 0;
        if (sw_Planned.isChecked()) {
            sw = 1;
        }
        // The shown date and time may contain Arabic-Indic digits or a comma, so they are
        // normalised before DatePeriod converts them to the stored form.
        String convertedDate = dateFormatter.toIsoDate(normalizeDigits (dateView.getText().toString()));
        String convertedTime = dateFormatter.toShortTime(normalizeDigits (timeView.getText().toString()));
        // TimeStamp records the moment of saving, not the income's own date and time.
        long Time_Stamp = Calendar.getInstance().getTimeInMillis();
        values.put("Date", convertedDate);
        values.put("Time", convertedTime);
        values.put("Account_id", accountID);
        values.put("Category_id", categoryID);
        values.put("Planned", sw);
        values.put("Sum", doubleVal);
        values.put("Comm", commentInput.getText().toString());
        values.put("TimeStamp", Time_Stamp);
        // Insert for a new or copied income, otherwise overwrite the edited row selected by id.
        if (expenseId == 0L) {
            database.insert("Expenses", null, values);
        } else { // Обновляем запись
            String where = "_id" + "=" + expenseId;
            database.update("Expenses", values, where, null);
        }

        outIntent.putExtra("income_Type", 1);

        // Only for an imported message: the highest Expenses id is taken as the row just written,
        // stored in the message together with Processed = 1, and a local broadcast tells the
        // message list to refresh.
        if (smsId != 0L) {
            // Получаем ID расхода
            Cursor chk_Cursor;
            String query = "SELECT MAX(_id) as _id FROM Expenses";
            chk_Cursor = database.rawQuery(query, null);
            if (chk_Cursor.moveToFirst()) {
                int _iId = chk_Cursor.getColumnIndexOrThrow("_id");
                long expense_id = chk_Cursor.getLong(_iId);
                // Вносим идентификатор записи в базе по операциям с картой
                ContentValues messageValues = new ContentValues();
                messageValues.put("Processed", 1);
                messageValues.put("Expense_id", expense_id);
                String messageWhere = "_id" + "=" + smsId;
                database.update("BankMessages", messageValues, messageWhere, null);
            }
            chk_Cursor.close();

            Intent intent = new Intent("notify_activity");
            intent.putExtra("message", "UpdateSMS");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // Reminder defaults to on; the alarm is set only when the income is also planned.
        boolean reminder = preferences.getBoolean("Reminder", true);
        if (sw == 1 && reminder) {
            // Получаем ID расхода
            String query = "SELECT MAX(_id) as _id FROM Expenses";
            Cursor chk_Cursor = database.rawQuery(query, null);
            long expense_id = 0;
            if (chk_Cursor.moveToFirst()) {
                int _iId = chk_Cursor.getColumnIndexOrThrow("_id");
                expense_id = chk_Cursor.getLong(_iId);
            }
            chk_Cursor.close();
            if (expenseId != 0L) expense_id = expenseId; // an edited record keeps its own id

            // Both receivers are enabled before scheduling so the alarm broadcast can reach
            // PlannedReceiver; DONT_KILL_APP keeps the running process alive while the component
            // state changes.
            ComponentName receiver = new ComponentName(getBaseContext(), PlannedReceiver.class);
            PackageManager pm = getApplicationContext().getPackageManager();
            pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            ComponentName bootreceiver = new ComponentName(getBaseContext(), BootUpReceiver.class);
            pm = getBaseContext().getPackageManager();
            pm.setComponentEnabledSetting(bootreceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
            String Currency = "", Account = "";
            // Account name and currency symbol feed the reminder text; the query also joins
            // Persons, so an account with no matching person gives no row and both values stay
            // empty.
            String sql = "SELECT a.Name, c.symbol FROM Accounts as a JOIN Currency as c on a.currency_id = c._id " +
                    "JOIN Persons as p on a.person_id = p._id WHERE a._id = " + accountID;
            Cursor mCursor = database.rawQuery(sql, null);
            if (mCursor.moveToFirst()) {
                int iCurr = mCursor.getColumnIndexOrThrow("Symbol");
                int iAcc = mCursor.getColumnIndexOrThrow("Name");
                Currency = mCursor.getString(iCurr);
                Account = mCursor.getString(iAcc);
            }
            mCursor.close();

            // Create a new intent to start a BroadcastReceiver to handle the alarm
            Intent alarmIntent = new Intent(getBaseContext(), PlannedReceiver.class);
            // expense_ID is also cast to int and used as the request code of the PendingIntent,
            // which gives each income its own alarm slot.
            alarmIntent.putExtra("expense_ID", expense_id);
            alarmIntent.putExtra("sum", PriceUtils.formatPrice(doubleVal, Currency, getBaseContext()));
            alarmIntent.putExtra("account", Account);
            // The expense id serves as the request code of the PendingIntent
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                    getBaseContext(),
                    (int) expense_id,  // unique request code
                    alarmIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );


            // The alarm time defaults to now and is replaced by the saved date and time only when
            // they parse.
            Date currentDate = new Date();
            Calendar plannedDate = Calendar.getInstance();
            plannedDate.setTime(currentDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date parsedDate = null;
            try {
                // The stored date and time are joined as "yyyy-MM-dd HH:mm" in the Latin digits
                // they are stored in. If parsing fails, plannedDate keeps the current moment.
                parsedDate = dateFormat.parse(convertedDate + " " + convertedTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (parsedDate != null) {
                plannedDate.setTime(parsedDate);
            }



            // From Android 12 exact alarms need permission; without it an inexact alarm allowed to
            // fire while idle is used, otherwise an alarm clock entry that fires at the exact
            // moment and is shown to the user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!am.canScheduleExactAlarms()) { // Use setAndAllowWhileIdle() instead.
                    am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            plannedDate.getTimeInMillis(),
                            alarmPendingIntent
                    );
                } else {
                    Objects.requireNonNull(am).setAlarmClock(new AlarmManager.AlarmClockInfo(plannedDate.getTimeInMillis(), alarmPendingIntent), alarmPendingIntent);
                }
            } else {
                Objects.requireNonNull(am).setAlarmClock(new AlarmManager.AlarmClockInfo(plannedDate.getTimeInMillis(), alarmPendingIntent), alarmPendingIntent);
            }

            // Planned tells the caller that a reminder was scheduled.
            outIntent.putExtra("Planned", true);
        }

        // The field is switched to this activity's own preference file, where onCreate looks up
        // inc_account_id and inc_category_id to preselect the next new income.
        preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putLong("inc_account_id", accountID);
        ed.putLong("inc_category_id", categoryID);
        ed.apply();
        // The result must be set before finish so the caller receives do_update and income_Type.
        this.setResult(RESULT_OK, outIntent);


        // Update Widgets
        sendWidgetUpdate();
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        // Listeners of notify_update_data reload their data; the broadcast still goes out after
        // finish, because finish only schedules the close.
        notifyDataUpdated();
    }
    // endregion

    //region Service Functions
    private String normalizeDigits(String value) {
        // Maps Arabic-Indic digits U+0660 to U+0669 and Extended Arabic-Indic digits U+06F0 to
        // U+06F9 to ASCII: U+0660 is 1632 and 1632 - 1584 = 48, which is '0'; U+06F0 is 1776 and
        // 1776 - 1728 = 48. Other characters pass unchanged.
        char[] chars = new char[value.length()];
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch >= '\u0660' && ch <= '\u0669') {
                ch = (char) (ch - 1584);
            } else if (ch >= '\u06f0' && ch <= '\u06f9') {
                ch = (char) (ch - 1728);
            }
            chars[i] = ch;
        }
        // Commas and the Arabic decimal separator become dots, so a localised "12,50" comes back
        // as "12.50".
        return new String(chars).replace(",", ".").replace("٫", ".");
    }

    private void notifyDataUpdated () {
        // Same broadcast as after delete, so screens showing incomes refresh on either change.
        Intent intent = new Intent ("notify_update_data");
        intent.putExtra("message", "Update Income");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Guesses the category from past rows with exactly the same comment: rows are grouped by
     * category and sorted by count, and only the first two counts are read. Single quotes in the
     * comment are doubled to keep the SQL string literal closed.
     */
    private void selectMostUsedCategory(AutoCompleteTextView comment) {
        // Проверим, сколько было использовов разных категорий у такого прихода
        String query = "SELECT Category_id, COUNT(*) as Records FROM Expenses as exp " +
                "WHERE Comm = '" + comment.getText().toString().replaceAll("'", "''") + "' " +
                "GROUP BY Category_id ORDER BY Count(*) DESC";
        Cursor cursor = database.rawQuery(query, null);
        long First = 0, Second = 0;
        int Category = 0;
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndexOrThrow("Records");
            First = cursor.getLong(index);
            index = cursor.getColumnIndexOrThrow("Category_id");
            Category = cursor.getInt(index);

        }
        // After a failed moveToFirst this also fails, so Second stays 0 when fewer than two
        // categories matched.
        if (cursor.moveToNext()) {
            int index = cursor.getColumnIndexOrThrow("Records");
            Second = cursor.getLong(index);
        }
        cursor.close();

        // Counts 5 and 2 give a lead of 3 and select the top category; 4 and 2 do not. A single
        // category with 3 rows leads 0 by 3 and is selected. Category stays 0 when nothing
        // matched, so the selection is left alone.
        if (Category > 0 && First - Second > 2) {
            // The spinner is searched by item id because category ids and list positions differ.
            for (int i = 0; i < categorySpinner.getCount(); i++) {
                if (categorySpinner.getItemIdAtPosition(i) == Category) {
                    categorySpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Reports whether the selected text is already known for the bank of message messageId. IFNULL
     * turns missing lists into empty strings so split never sees null; when the message row is not
     * found the result is false.
     */
    private boolean matchesBankWords(String UndoneWord) {
        boolean exist = false;
        String query = "SELECT IFNULL(b.CardNumber, '') as CardNumber, IFNULL(b.IncWords, '') as IncWords, " +
                "IFNULL(b.ExpWords, '') as ExpWords, IFNULL(b.ExclWords, '') as ExclWords " +
                "FROM BankMessages as bm JOIN Banks as b on bm.Bank_id = b._id " +
                "WHERE bm._id = " + messageId;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndexOrThrow("IncWords");
            String words = cursor.getString(index);
            String[] incWords = words.split(",");
            index = cursor.getColumnIndexOrThrow("ExpWords");
            words = cursor.getString(index);
            String[] expWords = words.split(",");
            index = cursor.getColumnIndexOrThrow("ExclWords");
            words = cursor.getString(index);
            String[] exclWords = words.split(",");
            index = cursor.getColumnIndexOrThrow("CardNumber");
            words = cursor.getString(index);
            String[] numWords = words.split(",");

            // Selections shorter than 3 characters after trimming count as known, so they are
            // never stored as a shop name.
            if (UndoneWord.trim().length() < 3) {
                exist = true;
            }
            // Each comma-separated entry of the card numbers and of the income, expense and
            // excluded word lists is compared ignoring case and outer spaces. The entry must
            // contain the selection: a stored "salary payment" matches the selection "salary", but
            // not the reverse.
            for (String Anom : incWords) {
                if (Anom.toLowerCase().trim().contains(UndoneWord.toLowerCase().trim())) {
                    exist = true;
                    break;
                }
            }
            for (String Anom : expWords) {
                if (Anom.toLowerCase().trim().contains(UndoneWord.toLowerCase().trim())) {
                    exist = true;
                    break;
                }
            }

            for (String Anom : exclWords) {
                if (Anom.toLowerCase().trim().contains(UndoneWord.toLowerCase().trim())) {
                    exist = true;
                    break;
                }
            }

            for (String Anom : numWords) {
                if (Anom.toLowerCase().trim().contains(UndoneWord.toLowerCase().trim())) {
                    exist = true;
                    break;
                }
            }
        }
        cursor.close();
        return exist;
    }
    //endregion

    // region Events
    private void onSumFieldClick(View v) {
        // Creates a CalculatorDialog bound to the sum field, as the icon click and a widget launch
        // also do.
        new CalculatorDialog(sumInput);
    }

    private void onAmountIconClick(View v) {
        new CalculatorDialog(sumInput);
    }

    /**
     * Choosing a suggested comment hides the keyboard and then guesses the category from rows with
     * that comment; a failure while hiding is only logged.
     */
    private void onCommentItemSelected(AdapterView parent, View view, int position, long id) {
        // 1st we should hide keyboard
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        selectMostUsedCategory(commentInput);
    }

    /**
     * Hides the keyboard and saves; any exception from the keyboard step is logged and the save
     * still runs.
     */
    private void onSaveClick(View v) {
        // 1st we should hide keyboard
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveIncome();
    }

    /**
     * Turning Planned on opens the date picker, with the switch passed along; turning it off puts
     * the current date and time back, formatted in the default locale's short styles.
     */
    private void onPlannedToggled(SwitchCompat sw_Planned, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            pickerHelper.showDatePicker(dateView, timeView, sw_Planned);
        } else {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

            Date date = Calendar.getInstance().getTime();
            String Date = df.format(date);
            dateView.setText(Date);

            DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
            String cur_Time = tf.format(date);
            timeView.setText(cur_Time);
        }
    }

    // Delete the income record
    private void deleteIncome(DialogInterface dialog, int which) {
        // Runs from the positive button of the confirmation dialog built in onOptionsItemSelected;
        // it removes the Expenses row by expenseId, returns do_update to the caller and refreshes
        // widgets and listeners.
        String where = "_id" + "=" + expenseId;
        database.delete("Expenses", where, null);

        Toast.makeText(getApplicationContext(), R.string.deleted, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.putExtra("do_update", 1);
        this.setResult(RESULT_OK, intent);

        // Update Widgets
        sendWidgetUpdate();
        dialog.cancel();
        finish();
        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_up);
        notifyDataUpdated();
    }
    /**
     * Negative button handler; the dialog dismisses itself on any button, so nothing is needed
     * here.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) { }
    //endregion

    //region Additional views
    private void attachCommentSuggestions(AutoCompleteTextView commentView) {
        // Each text change, except the one flagged by skipSuggestions, reloads the dropdown. Focus
        // is pulled back to the comment field after every change, including changes made in code.
        commentView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                commentInput.requestFocus();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // We do not need to make action on this method
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (skipSuggestions == 1) {
                    skipSuggestions = 0;
                }
                else {
                    // The % wildcards make this a substring match; SQLite LIKE ignores case for
                    // ASCII letters by default. Only comments of income categories are offered,
                    // each once, in alphabetical order.
                    String query = "SELECT e.Comm FROM Expenses as e JOIN Categories as cat on e.Category_id = cat._id " +
                            "WHERE e.Comm like '%" + s.toString().replace("'", "''") + "%' AND cat.Incomes = 1 " +
                            "GROUP BY e.Comm ORDER BY e.Comm";
                    Cursor cursor = database.rawQuery(query, null);
                    ArrayList<String> values = new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            int index = cursor.getColumnIndexOrThrow("Comm");
                            values.add(cursor.getString(index));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    ArrayAdapter<String> adapter;
                    // Theme 0 uses the app's dark dropdown row layout, every other theme the
                    // platform layout.
                    if (themeMode == 0) {
                        adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_dropdown_item_1line_dark, values);
                    } else {
                        adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, values);
                    }
                    commentInput.setAdapter(adapter);
                }
            }
        });
    }
    /**
     * Action mode for the read-only message body: it keeps only the app's menu entries, and its
     * find-as-words entry stores the selected word as the Shop of message messageId when
     * matchesBankWords reports it as new.
     */
    final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.mi_FindAsWords) {
                TextInputEditText SMSanom = findViewById(R.id.etAnomaly);
                int selStart = SMSanom.getSelectionStart();
                int selEnd = SMSanom.getSelectionEnd();
                // With no selection start equals end, so the word is empty; matchesBankWords
                // treats it as known and nothing is stored.
                String UndoneWord = Objects.requireNonNull(SMSanom.getText()).toString().substring(selStart, selEnd);
                if (!matchesBankWords(UndoneWord)) {
                    ContentValues values = new ContentValues();
                    values.put("Shop", UndoneWord);
                    // The stored Shop is what onCreate looks up when a later message from the same
                    // shop is imported, to pre-fill its comment.
                    String whereClause = "_id=" + messageId;
                    database.update("BankMessages", values, whereClause, null);
                    // Collapses the selection to the start of the text after a successful store.
                    SMSanom.setSelection(0);
                    Toast.makeText(getApplicationContext(), R.string.SuccessNewLexic, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.ExistLexic, Toast.LENGTH_SHORT).show();
                }

            }

            return true;
        }

        // Called when action mode is first created. The menu supplied
        // will be used to generate action buttons for the action mode.
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.edit_text_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Removes the first menu item while its order is below 1000 and stops at the first
            // item with order 1000 or more, so only the higher-ordered entries stay at the front.
            int order;
            do {
                order = menu.getItem(0).getOrder();
                if (order < 1000) {
                    menu.removeItem(menu.getItem(0).getItemId());
                }
            } while (order < 1000);
            return true;
        }

        // Called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) {
        }
    };
    //endregion

    public void getDateClick(View v) {
        // Unchecking the switch first fires onPlannedToggled with false, which resets date and
        // time to now before the picker opens; picking a date by hand therefore always leaves the
        // income unplanned.
        SwitchCompat sw_Planned = findViewById(R.id.sw_FutureIncoming);
        sw_Planned.setChecked(false);
        pickerHelper.showDatePickerWithMax(v, true);
    }
    public void getTimeClick(View v) {
        pickerHelper.showTimePicker(v);
    }

    @Override
    public void onBackPressed () {
        // Closes without calling setResult, so the caller receives RESULT_CANCELED and no data.
        finish();
        overridePendingTransition(R.anim.slide_in_end, R.anim.stay_out_end);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the language is read directly from the base context's
        // mainPreferences; an empty value keeps the system locale, any other value wraps the
        // context through PriceUtils.setAppLocale.
        SharedPreferences preferences = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String lang = preferences.getString("language", "");
        assert lang != null;
        if (!lang.equals("")) {
            super.attachBaseContext(PriceUtils.setAppLocale(base, lang));
        }
        else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, because views are
        // inflated with the theme active at that moment.
        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        themeMode = preferences.getInt("Theme", 1);

        if (themeMode != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.themes);
            // themeMode indexes the themes array; 1 is returned as the default when the entry
            // holds no resource id.
            int theme = themes.getResourceId(themeMode, 1);
            this.setTheme(theme);
            themes.recycle();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_incoming);

        FinancesDbHelper financesDbHelper = new FinancesDbHelper(this);
        // One writable database is held for the whole life of the activity and closed in
        // onDestroy.
        database = financesDbHelper.getWritableDatabase();

        if (themeMode != 0) {
            CoordinatorLayout ll = findViewById(R.id.incomingRootLayout);
            ll.setBackgroundColor(ContextCompat.getColor(this, R.color.desert_environment));
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        pickerHelper  = new SpinnerAdapters();

        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            Theme theme = this.getTheme();
            theme.resolveAttribute(R.attr.colorImage, typedValue, true);
            @ColorInt int color = typedValue.data;
            ImageView amountImg = findViewById(R.id.img_amount);
            amountImg.setColorFilter(color);
        }

        // The launch intent must carry extras: each requireNonNull here throws when it has none.
        // expense_ID selects edit mode, copy loads a row as a template, and Sum pre-fills the
        // amount for a new entry.
        expenseId = Objects.requireNonNull(getIntent().getExtras()).getLong("expense_ID", 0);

        boolean isCopy = Objects.requireNonNull(getIntent().getExtras()).getBoolean("copy", false);

        String sSum = Objects.requireNonNull(getIntent().getExtras()).getString("Sum", "0");

        sumInput = findViewById(R.id.etSum);
        sumInput.setText(sSum);
        sumInput.setOnClickListener(this::onSumFieldClick);

        ImageView amountImg = findViewById(R.id.img_amount);
        amountImg.setOnClickListener(this::onAmountIconClick);

        commentInput = findViewById(R.id.etComment);
        commentInput.setOnItemClickListener(this::onCommentItemSelected);
        attachCommentSuggestions(commentInput);

        categorySpinner = findViewById(R.id.spCategory);
        accountSpinner = findViewById(R.id.spAccount);

        // Выбор даты и времени
        dateView = findViewById(R.id.tvDate);
        timeView = findViewById(R.id.tvTime);

        dateView.setOnClickListener(this::getDateClick);
        timeView.setOnClickListener(this::getTimeClick);

        dateFormatter = new DatePeriod();
        // New entries start at the current date and time, replaced below when editing or importing
        // a message.
        dateView.setText(dateFormatter.formatDate(new Date()));
        timeView.setText(dateFormatter.formatTime(new Date()));

        // Зaполняем spinner категорий и аккаунтов
        pickerHelper.populateAccounts(accountSpinner, 0, database);
        pickerHelper.populateCategories(categorySpinner, 1, database);

        // This local shadows the preferences field and reads the activity's own file written by
        // saveIncome.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        // Only new incomes get the last used account and category; an id no longer present in a
        // spinner leaves its default selection.
        if (expenseId == 0L) {
            long Account = preferences.getLong("inc_account_id", 0);
            for (int i = 0; i < accountSpinner.getCount(); i++) {
                if (accountSpinner.getItemIdAtPosition(i) == Account) {
                    accountSpinner.setSelection(i);
                    break;
                }
            }

            long Category = preferences.getLong("inc_category_id", 0);
            for (int i = 0; i < categorySpinner.getCount(); i++) {
                if (categorySpinner.getItemIdAtPosition(i) == Category) {
                    categorySpinner.setSelection(i);
                    break;
                }
            }
        }

        SwitchCompat sw_Planned = findViewById(R.id.sw_FutureIncoming);
        // The LEFT JOIN keeps incomes with no bank message: message_id is then NULL, read as 0,
        // and IFNULL makes Body an empty string.
        if (expenseId != 0L) {
            // Заполняем определеннные даынне
            String query = "SELECT exp._id, exp.Date, exp.Time, exp.Account_id, exp.Person_id, " +
                    "exp.Category_id, cat.Incomes, exp.Sum, exp.Comm, exp.Planned, " +
                    "IFNULL(bm.body, '') as Body , bm._id as message_id FROM Expenses as exp JOIN Categories " +
                    "as cat on exp.Category_id = cat._id LEFT JOIN BankMessages as bm on bm.Expense_id = exp._id " +
                    "WHERE exp._id = " + expenseId;
            Cursor cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("message_id");
                messageId = cursor.getLong(index);

                // A copy keeps the current date and time and leaves Planned off, taking only
                // account, category, amount and comment from the source row.
                if (!isCopy) {
                    index = cursor.getColumnIndexOrThrow("Date");
                    String Date = cursor.getString(index);
                    index = cursor.getColumnIndexOrThrow("Time");
                    String Time = cursor.getString(index);

                    // Convert date and time from DB to human format
                    String humanDate = dateFormatter.convertDateString(Date);
                    String humanTime = dateFormatter.convertTimeToDisplay(Time);

                    index = cursor.getColumnIndexOrThrow("Planned");
                    int Planned = cursor.getInt(index);
                    // isOnTime from the caller forces the switch off even for a row stored as
                    // planned.
                    boolean isOnTime = Objects.requireNonNull(this.getIntent().getExtras()).getBoolean("isOnTime", false);
                    sw_Planned.setChecked(Planned != 0 && !isOnTime);

                    dateView.setText(humanDate);
                    timeView.setText(humanTime);
                }

                index = cursor.getColumnIndexOrThrow("Account_id");
                int AccountId = cursor.getInt(index);

                index = cursor.getColumnIndexOrThrow("Category_id");
                int CategoryId = cursor.getInt(index);

                index = cursor.getColumnIndexOrThrow("Sum");
                double Sum = cursor.getDouble(index);

                index = cursor.getColumnIndexOrThrow("Comm");
                String Comment = cursor.getString(index);

                // Categories 1 and 2 hold transfers and debts, which this screen does not
                // edit: it closes instead of showing a form that cannot save.
                if (CategoryId < 3) {
                    cursor.close();
                    finish();
                    return;
                }

                for (int i = 0; i < accountSpinner.getCount(); i++) {
                    if (accountSpinner.getItemIdAtPosition(i) == AccountId) {
                        accountSpinner.setSelection(i);
                        break;
                    }
                }

                for (int i = 0; i < categorySpinner.getCount(); i++) {
                    if (categorySpinner.getItemIdAtPosition(i) == CategoryId) {
                        categorySpinner.setSelection(i);
                        break;
                    }
                }

                // Whole amounts are shown without decimals: 1500.0 formats as "1500.00", the part
                // after the dot is "00", so "1500" is shown, while 12.5 stays "12.50".
                // normalizeDigits and replace turn comma or Arabic separators into a dot so the
                // split finds both parts.
                String valString = normalizeDigits(new DecimalFormat("#0.00").format(Sum)).replace(",", ".");
                String[] afterSplit = valString.split(Pattern.quote("."));

                if (!afterSplit[1].equals("00")) {
                    sumInput.setText(valString);
                } else {
                    sumInput.setText(afterSplit[0]);
                }

                // The flag stops this setText from running a suggestion query; the caret is then
                // placed at the end of the comment.
                skipSuggestions = 1;
                commentInput.setText(Comment);
                commentInput.setSelection(commentInput.getText().length());

                if (!isCopy) {
                    index = cursor.getColumnIndexOrThrow("Body");
                    String body = cursor.getString(index);

                    // A linked message body is shown, read-only, when editing but not when
                    // copying.
                    if (!body.equals("")) {
                        findViewById(R.id.linear_SMS_layout).setVisibility(View.VISIBLE);
                        TextInputEditText etAnomaly = findViewById(R.id.etAnomaly);
                        etAnomaly.setText(body);
                        etAnomaly.setKeyListener(null);
                    }
                }
            }
            cursor.close();

            // Clearing the id after loading turns the copy into a new record for saveIncome and
            // for onCreateOptionsMenu.
            if (isCopy) {
                expenseId = 0;
            }
        }
        // Removing the key listener makes the body uneditable but still selectable, so the custom
        // action mode can work on a selection; this runs on every launch.
        TextInputEditText etAnomaly = findViewById(R.id.etAnomaly);
        etAnomaly.setKeyListener(null);
        etAnomaly.setCustomSelectionActionModeCallback(actionModeCallback);
        etAnomaly.setCustomInsertionActionModeCallback(actionModeCallback);

        // An imported message overrides date, time, amount and account with values from the
        // message row and its bank.
        smsId = Objects.requireNonNull(this.getIntent().getExtras()).getLong("sms_ID", 0);
        if (smsId > 0) {
            messageId = smsId;
            findViewById(R.id.linear_SMS_layout).setVisibility(View.VISIBLE);

            String query = "SELECT bm._id, bm.DateTime, bm.Body, bm.Sum, b.Account_id, IFNULL(bm.Shop, '') as Shop  " +
                    "FROM BankMessages as bm JOIN Banks as b on b._id = bm.Bank_id WHERE bm._id = " + smsId;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow("Body");
                etAnomaly.setText(cursor.getString(index));

                index = cursor.getColumnIndexOrThrow("DateTime");
                String sDateTime = cursor.getString(index);
                String sDate = dateFormatter.convertDateTimeToDate(sDateTime);
                String sTime = dateFormatter.convertDateTimeToTime(sDateTime);

                dateView.setText(sDate);
                timeView.setText(sTime);

                index = cursor.getColumnIndexOrThrow("Sum");
                double dSum = cursor.getDouble(index);
                // Negative message sums are made positive, matching what saveIncome does for typed
                // amounts.
                if (dSum <= 0) {
                    dSum = dSum * -1;
                }

                String valString = normalizeDigits(new DecimalFormat("#0.00").format(dSum)).replace(",", ".");
                String[] afterSplit = valString.split(Pattern.quote("."));
                if (!afterSplit[1].equals("00")) {
                    sumInput.setText(valString);
                } else {
                    sumInput.setText(afterSplit[0]);
                }

                index = cursor.getColumnIndexOrThrow("Account_id");
                int AccountId = cursor.getInt(index);

                for (int i = 0; i < accountSpinner.getCount(); i++) {
                    if (accountSpinner.getItemIdAtPosition(i) == AccountId) {
                        accountSpinner.setSelection(i);
                        break;
                    }
                }

                index = cursor.getColumnIndexOrThrow("Shop");
                String shopName = cursor.getString(index);
                // Only shop names longer than 3 characters after trimming are looked up: the most
                // frequent non-empty comment of earlier incomes linked to messages with that shop
                // is taken, and if longer than 2 characters it fills the comment, the dropdown
                // opened by that text change is closed, and the category is guessed.
                if (shopName.trim().length() > 3) {
                    // Проверяем комментарий, если он явно был в прошлый раз
                    String commQuery = "SELECT Count(*) as Count, bm.Shop, exp.Comm " +
                            "FROM BankMessages as bm JOIN Expenses as exp on bm.Expense_id = " +
                            "exp._id JOIN Categories as cat on exp.Category_id = cat._id " +
                            "WHERE cat.Incomes = 1 AND Shop = ? " +
                            "GROUP BY bm.Shop, exp.Comm " +
                            "HAVING IFNULL(exp.Comm, '') != '' ORDER BY Count(*) DESC";
                    Cursor commCursor = database.rawQuery(commQuery, new String[]{shopName.trim()});
                    if (commCursor.moveToFirst()) {
                        index = commCursor.getColumnIndexOrThrow("Comm");
                        String Comm = commCursor.getString(index);
                        if (Comm.trim().length() > 2) {
                            commentInput.setText(Comm);
                            commentInput.dismissDropDown();
                            selectMostUsedCategory(commentInput);
                        }
                    }
                    commCursor.close();
                }
            }
            cursor.close();
        }

        // With neither a message nor an edited row the message panel is hidden.
        if (smsId == 0L && expenseId == 0L) {
            findViewById(R.id.linear_SMS_layout).setVisibility(View.GONE);
        }

        FloatingActionButton fab = findViewById(R.id.add_incoming_fab);
        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            Theme theme = this.getTheme();
            theme.resolveAttribute(R.attr.colorImage, typedValue, true);
            @ColorInt int color = typedValue.data;
            fab.setBackgroundTintList(ColorStateList.valueOf(color));
        }
        fab.setOnClickListener(this::onSaveClick);
        PriceUtils.hideFabUntilDrawnFast(fab);

        // The listener is attached only after the form is filled, so checking the switch from the
        // database in edit mode does not open the date picker.
        sw_Planned.setOnCheckedChangeListener((buttonView, isChecked) ->
                onPlannedToggled(sw_Planned, buttonView, isChecked));

        // A widget launch opens the calculator for the amount straight away.
        boolean Widget = Objects.requireNonNull(this.getIntent().getExtras()).getBoolean("Widget", false);
        if (Widget) {
            // Сниимаем данные с виджета
            new CalculatorDialog(sumInput);
        }
    }

    /**
     * Title and edit menu depend on expenseId at the time the menu is built, after onCreate, so a
     * copy, whose id was cleared, gets the new-entry menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (expenseId == 0L) {
            getMenuInflater().inflate(R.menu.menu_new_expense, menu);
        } else {
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.modifying);
            getMenuInflater().inflate(R.menu.menu_edit_expense, menu);
        }

        // The toolbar save entry is hidden in both menus; saving goes through the floating button.
        MenuItem item = menu.findItem(R.id.action_Save);
        item.setVisible(false);

        return true;
    }

    protected void onDestroy() {
        // Closes the database opened in onCreate, also when onCreate finished early for a category
        // id below 3.
        database.close();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // do_update is sent even when the user leaves through the home button with
        // RESULT_CANCELED.
        Intent intent = new Intent();
        intent.putExtra("do_update", 1);

        // 1st we should hide keyboard
        try {
            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (id == android.R.id.home) {
            this.setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_end, R.anim.stay_out_end);
        }
        else if (id == R.id.action_Save) {
            saveIncome();
        } else if (id == R.id.delete) {
            //удаление
            Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_delete_forever);

            // The delete icon is tinted on non-zero themes; BlendModeColorFilter exists from
            // Android 10, earlier versions use the PorterDuff overload.
            if (themeMode != 0 && icon != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    icon.setColorFilter(new BlendModeColorFilter(
                            ContextCompat.getColor(getApplicationContext(), R.color.colorForDarkIcon), BlendMode.SRC_IN));
                } else {
                    icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorForDarkIcon),
                            PorterDuff.Mode.SRC_IN);
                }
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            adb.setTitle(R.string.deletion)
                    .setMessage(R.string.deleteMessage)
                    .setIcon(icon)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, this::deleteIncome);
            adb.setNegativeButton(R.string.no, AddIncomeActivity::ignoreDialogClick);
            AlertDialog alert = adb.create();
            alert.show();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Если создали категорию с помощью кнопки..
        if (categorySpinner != null && categorySpinner.getSelectedItemId() == 100000L) {
            // When the selected category id is 100000, the list is refilled from the database and
            // the second-to-last entry is selected: with 5 entries that is position 3.
            pickerHelper.populateCategories(categorySpinner, 1, database);
            categorySpinner.setSelection(categorySpinner.getCount() - 2);
        }
    }
}
