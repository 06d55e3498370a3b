/*
 * Lists bank messages that are neither processed nor marked deleted, newest first, and routes each
 * one to an income, expense or exchange screen or deletes it. loadSms builds the list and runs
 * again after every result that carries data and after a delete; when it finds no rows, the
 * activity finishes. A tap uses the row's OperationType either to open a screen directly or to
 * show the popup menu, while a long tap always shows the popup. Deleting sets is_dell, which
 * removes the row from this query and from the shop list in ShopsActivity, and sends a local
 * broadcast.
 */
package com.evtero.finance.sms;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddExchangeActivity;
import com.evtero.finance.ui.activities.AddExpenseActivity;
import com.evtero.finance.ui.activities.AddIncomeActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.core.PriceUtils;
import app.core.FinancesDbHelper;

public class SmsNewListActivity extends AppCompatActivity {

    private ListView smsList;
    private SQLiteDatabase database;
    /**
     * Debounces taps only; long taps and popup choices are not timed.
     */
    private long lastClickTime = 0;

    private void loadSms() {
        // Sorting on the DateTime text gives newest first because the stored format below puts the
        // year first and uses fixed-width fields.
        String sql = "SELECT bm._id, bm.DateTime, bm.Body, b.Name, bm.OperationType " +
                "FROM BankMessages as bm JOIN Banks as b on bm.Bank_id = b._id " +
                "WHERE Processed = 0 AND is_dell = 0 " +
                "ORDER BY bm.DateTime DESC";

        // The cursor of the list shown so far is closed before it is replaced.
        if (smsList.getAdapter() != null) {
            ((SimpleCursorAdapter) smsList.getAdapter()).changeCursor(null);
        }
        Cursor cursor = database.rawQuery(sql, null);

        // With no rows, the cursor is closed and the screen finishes; this also happens on a
        // reload after the last message is deleted or handled.
        if (cursor.getCount() <= 0) {
            cursor.close();
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            return;
        }

        // DateTime is bound twice, to the date and the time views, and the view binder below
        // formats both. Body and Name get the default text binding because the binder returns
        // false for their views.
        String[] selectKeys = new String[]{"DateTime", "DateTime", "Body", "Name"};
        int[] toViews = new int[]{R.id.sms_date, R.id.sms_time, android.R.id.text2, android.R.id.text1};
        SimpleCursorAdapter dataAdapter;

        dataAdapter = new SimpleCursorAdapter(this,
                R.layout.list_item_message_row, cursor, selectKeys, toViews, 0);
        // A day-and-month pattern chosen for the current locale, so order and separator follow the
        // locale and no year is shown.
        String bestFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMM");
        SimpleDateFormat dateFormat = new SimpleDateFormat(bestFormat);
        // format of the stored DateTime values
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dataAdapter.setViewBinder((view, cursor1, columnIndex) -> {
            String text = "";
            // If parsing fails, date keeps the new Date() assigned above, so the row shows the
            // current day rather than the stored text.
            if (view.getId() == R.id.sms_date) {
                String created = cursor1.getString(cursor1.getColumnIndexOrThrow("DateTime"));
                text = created;
                Date date = new Date();
                try {
                    date = timeFormat.parse(created);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    text = dateFormat.format(date);
                }
            } else if (view.getId() == R.id.sms_time) {
                {
                    // A failed parse leaves text empty, so the time view is blank; otherwise the
                    // short time style of the default locale is used.
                    String created = cursor1.getString(cursor1.getColumnIndexOrThrow("DateTime"));
                    try {
                        Date date = timeFormat.parse(created);
                        java.text.DateFormat time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
                        if (date != null) {
                            text = time.format(date);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                return false;
            }

            ((TextView) view).setText(text);
            // Returning true tells the adapter that the view's text is already set.
            return true;
        });
        smsList.setAdapter(dataAdapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences preferences = newBase.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String localKey = preferences.getString("language", "");
        Objects.requireNonNull(localKey);
        if (!localKey.equals("")) {
            newBase = PriceUtils.setAppLocale(newBase, localKey);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // super hands launcher results to the registered callbacks; this override reloads as well
        // whenever data is non-null.
        if (data != null) {
            loadSms();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences;
        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        int defaultTheme = 1;
        int themeId = preferences.getInt("Theme", defaultTheme);

        if (themeId != defaultTheme) {
            final TypedArray ta = getResources().obtainTypedArray(R.array.themes);
            int resourceTheme = ta.getResourceId(themeId, 1);
            setTheme(resourceTheme);
            ta.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar_transparent);
        toolbar.setTitle(R.string.title_activity_sms_new_list);
        setSupportActionBar(toolbar);

        FinancesDbHelper mDbHelper = new FinancesDbHelper(this);

        database = mDbHelper.getWritableDatabase();
        smsList = findViewById(R.id.list);
        smsList.setOnItemClickListener(this::onSmsClick);
        smsList.setOnItemLongClickListener(this::onSmsLongClick);
        loadSms();
        FloatingActionButton addButton = findViewById(R.id.fab);
        // This screen has no add action, so the shared layout's button is hidden.
        addButton.setVisibility(View.GONE);
    }

    final ActivityResultLauncher addLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            , new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Any screen launched through addLauncher that returns data triggers a reload,
            // including ShopsActivity, which sets its launching intent as data when it closes
            // itself.
            if (result.getData() != null) {
                loadSms();
            }
        }
    });

    /**
     * The position moves the adapter's cursor to read OperationType.
     */
    private void onSmsClick(AdapterView adapterView, View view, int position, long id) {

        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) adapterView.getAdapter();
        Cursor cursor = adapter.getCursor();
        // The adapter's cursor is moved to the tapped position to read OperationType; the adapter
        // positions it again itself when binding rows.
        cursor.moveToPosition(position);
        int operationType = cursor.getInt(cursor.getColumnIndexOrThrow("OperationType"));
        // 0 shows the popup so the user chooses; 1 opens the expense screen and 2 the income
        // screen, and any other value does nothing.
        if (operationType == 0) {
            showPopupMenu(view, id);
        } else {
            Intent intent;
            switch (operationType) {
                case 1:
                    intent = new Intent(getApplicationContext(), AddExpenseActivity.class);
                    break;
                case 2:
                    intent = new Intent(getApplicationContext(), AddIncomeActivity.class);
                    break;
                default:
                    return;
            }
            // The message row _id is passed as sms_ID.
            intent.putExtra("sms_ID", id);
            addLauncher.launch(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }

    }

    private boolean onSmsLongClick(AdapterView adapterView, View view, int position, long id) {
        // Returning true consumes the long press, so no normal tap follows it.
        showPopupMenu(view, id);
        return true;
    }

    /**
     * Each menu id opens its screen with the message id; delete marks the row with is_dell = 1
     * rather than removing it.
     */
    private boolean onPopupItemClick(long smsId, @NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_add_income) {
            Intent intent = new Intent(getApplicationContext(), AddIncomeActivity.class);
            intent.putExtra("sms_ID", smsId);
            addLauncher.launch(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        if (item.getItemId() == R.id.action_add_expense) {
            Intent intent = new Intent(getApplicationContext(), AddExpenseActivity.class);
            intent.putExtra("sms_ID", smsId);
            addLauncher.launch(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        if (item.getItemId() == R.id.action_add_exchange) {
            Intent intent = new Intent(getApplicationContext(), AddExchangeActivity.class);
            intent.putExtra("sms_ID", smsId);
            addLauncher.launch(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        if (item.getItemId() == R.id.action_delete) {
            ContentValues values = new ContentValues();
            values.put("is_dell", 1);
            String table = "BankMessages";
            // smsId is a long taken from the list, so it is written straight into the WHERE text.
            String where = "_id=" + smsId;
            database.update(table, values, where, null);

            Toast.makeText(getApplicationContext(), R.string.operation_dell, Toast.LENGTH_SHORT).show();
            // Receivers registered with LocalBroadcastManager for notify_activity learn that the
            // message list changed.
            Intent result = new Intent("notify_activity");
            result.putExtra("message", "UpdateSMS");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
            // The reload may finish the activity if this was the last message.
            loadSms();
        }
        return true;
    }

    private void showPopupMenu(View view, long id) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(R.menu.menu_sms_item);
        // The listener keeps the row id captured when the menu was built.
        popup.setOnMenuItemClickListener(item ->
        {
            return onPopupItemClick(id, item);
        });
        popup.show();
    }

    @Override
    protected void onDestroy() {
        // Closing the cursor before the database keeps the adapter from holding a cursor on a
        // closed connection.
        if (smsList.getAdapter() != null) {
            ((SimpleCursorAdapter) smsList.getAdapter()).changeCursor(null);
        }
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sms_with_groups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        // Shops are opened through addLauncher, so returning from ShopsActivity with data reloads
        // this list.
        if (itemId == R.id.action_manage_shops) {
            Intent intent = new Intent(this, ShopsActivity.class);
            addLauncher.launch(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }

        return true;
    }
}
