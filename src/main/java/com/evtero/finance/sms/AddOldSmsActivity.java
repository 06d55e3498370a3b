/*
 * Shows inbox SMS from senders whose address equals a phone stored in the Banks table, lets the
 * user tick some of them in a RecyclerView, and stores the ticked ones through BankMessageStore.
 * onCreate opens the writable database that loadInboxSms and addSelectedSms both use through the
 * database field, so it must run before either of them, and onDestroy closes it. After a save, a
 * local broadcast with action notify_activity and message UpdateSMS is sent and the activity
 * finishes. Back and the toolbar home button finish with RESULT_OK.
 */
package com.evtero.finance.sms;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import app.sms.BankMessageStore;

import app.core.FinancesDbHelper;
import app.core.DatePeriod;
import app.core.PriceUtils;

import app.lists.SelectableListAdapter;

public class AddOldSmsActivity extends AppCompatActivity {
    private final long smsId = 0;
    private SQLiteDatabase database;


    public AddOldSmsActivity() {
        super();
    }

    /**
     * Builds the inbox filter from the distinct Banks.Phone values. With no bank rows, no sender
     * can match, so the list stays empty.
     */
    private List loadInboxSms() {
        StringBuilder smsBuilder = new StringBuilder();
        // GROUP BY Phone yields each stored phone once, so no address clause is repeated in the
        // filter.
        Cursor cursor = database.rawQuery("SELECT Phone FROM Banks GROUP BY Phone", null);

        if (cursor.moveToFirst()) {
            // Single quotes are doubled because the phone is placed inside a quoted SQL literal of
            // the provider selection, so a value 12'3 becomes '12''3'.
            String phone = cursor.getString(cursor.getColumnIndexOrThrow("Phone")).replace("'", "''");
            // The first phone opens the clause and the loop below continues from the second row,
            // appending OR terms, so phones A and B give address = 'A' OR address = 'B'.
            smsBuilder = new StringBuilder("address = '" + phone + "'");
        }
        while (cursor.moveToNext()) {
            String bankTel = cursor.getString(cursor.getColumnIndexOrThrow("Phone")).replace("'", "''");
            smsBuilder.append(" OR address = '").append(bankTel).append("'");
        }
        cursor.close();
        if (smsBuilder.length() == 0) {
            return new ArrayList<>();
        }

        Uri uriSms = Uri.parse("content://sms/inbox");
        String[] columnsToSelect = new String[]{BaseColumns._ID, "date", "address", "body"};
        String selection = smsBuilder.toString();
        // Descending _ID puts the most recently stored messages first in the list.
        String sortOrder = BaseColumns._ID + " DESC";
        // The resolver may return null here, and the check below treats that as no messages.
        Cursor cursorSms = getContentResolver().query(uriSms, columnsToSelect, selection, null, sortOrder);
        DatePeriod datePeriod = new DatePeriod();
        List<SelectableListAdapter.SelectableItem> list = new ArrayList<>();
        if (cursorSms != null) {
            final int limit = 10;
            // With more than ten messages the list is created at the cursor's exact size, while
            // smaller results keep the default capacity; every row is added either way.
            if (cursorSms.getCount() > limit) {
                list = new ArrayList<>(cursorSms.getCount());
            }
            // Each row becomes a SelectableItem built from the formatted date, the sender address
            // and the body, in that argument order. The first row is read here and the loop
            // continues from the second.
            if (cursorSms.moveToFirst()) {
                String dateFrom = datePeriod.formatTimestamp(cursorSms.getLong(cursorSms.getColumnIndexOrThrow("date")));
                String body = cursorSms.getString(cursorSms.getColumnIndexOrThrow("body"));
                String sender = cursorSms.getString(cursorSms.getColumnIndexOrThrow("address"));
                list.add(new SelectableListAdapter.SelectableItem(dateFrom, sender, body));

            }
            while (cursorSms.moveToNext()) {
                String dateFrom = datePeriod.formatTimestamp(cursorSms.getLong(cursorSms.getColumnIndexOrThrow("date")));
                String body = cursorSms.getString(cursorSms.getColumnIndexOrThrow("body"));
                String sender = cursorSms.getString(cursorSms.getColumnIndexOrThrow("address"));
                list.add(new SelectableListAdapter.SelectableItem(dateFrom, sender, body));
            }
            cursorSms.close();
        }
        return list;

    }

    //--------- callbacks ---------

    private void addSelectedSms(SelectableListAdapter listAdapter, View clickedButton) {
        // Returns without doing anything while the elapsed realtime since boot is under one
        // second.
        if (SystemClock.elapsedRealtime() < 1000) {
            return;
        }

        // The bar stays visible on success because the activity finishes, and it is hidden again
        // only when nothing was selected.
        ProgressBar progressView = findViewById(R.id.progressBar);
        progressView.setVisibility(View.VISIBLE);

        BankMessageStore bankMessageStore = new BankMessageStore(database);
        if (listAdapter.getSelectedCount() > 0) {
            List<SelectableListAdapter.SelectableItem> listItems = listAdapter.getItems();
            for (int i = 0; i < listItems.size(); i++) {
                SelectableListAdapter.SelectableItem item = listItems.get(i);
                // For each ticked item the bank id is looked up from the item's label and suffix,
                // then the suffix and key are saved under that bank.
                if (item.isSelected()) {
                    bankMessageStore.saveMessage(this, bankMessageStore.findBankId(item.getLabel(), item.getSuffix()), item.getSuffix(), item.getKey());
                }
            }


            // Receivers registered locally for notify_activity get message UpdateSMS so they can
            // reload. The toast and finish happen only in this branch.
            Intent intent = new Intent("notify_activity");
            intent.putExtra("message", "UpdateSMS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Toast.makeText(this, getString(R.string.message_saved), Toast.LENGTH_LONG).show();
            finish();
            overridePendingTransition(R.anim.activity_slide_prev_in, R.anim.activity_slide_prev_out);
        } else {
            Toast.makeText(this, getString(R.string.message_not_selected), Toast.LENGTH_LONG).show();
            progressView.setVisibility(View.GONE);
        }
    }

    //--------- lifecycle ---------

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so the locale chosen here applies to every resource this
        // activity loads.
        SharedPreferences sPref = newBase.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String newLocaleCode = sPref.getString("language", "");

        // An empty or missing language preference keeps the given context unchanged, and any other
        // code is applied through PriceUtils.setAppLocale.
        super.attachBaseContext(
                newLocaleCode.equals("") ? newBase : PriceUtils.setAppLocale(newBase, newLocaleCode));
    }

    @Override
    public void onBackPressed() {
        // The launching intent is returned as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.activity_slide_prev_in, R.anim.activity_slide_prev_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getSharedPreferences("mainPreferences", MODE_PRIVATE); //for read current theme
        // A stored value of 1, which is also the default, keeps the declared theme. Any other
        // value indexes the all_themes array, and that resource is applied before super.onCreate
        // so the layout inflates with it.
        int currentTheme = sharedPreferences.getInt("Theme", 1);
        if (currentTheme != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.all_themes);
            int selectedTheme = themes.getResourceId(currentTheme, 1);
            setTheme(selectedTheme);
            // A TypedArray must be recycled once its values are read.
            themes.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sms);

        FinancesDbHelper financesDbHelper = new FinancesDbHelper(this);
        // This must be opened before loadInboxSms runs below, because that method queries it. It
        // stays open until onDestroy.
        database = financesDbHelper.getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView itemsListView = (RecyclerView) findViewById(R.id.recycler_view);
        // The inbox is queried on the main thread while the activity is created.
        List<SelectableListAdapter.SelectableItem> items = loadInboxSms();
        SelectableListAdapter listAdapter = new SelectableListAdapter(items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                itemsListView.getContext(), layoutManager.getOrientation());
        itemsListView.addItemDecoration(dividerItemDecoration);
        itemsListView.setHasFixedSize(true);
        itemsListView.setLayoutManager(layoutManager);
        itemsListView.setAdapter(listAdapter);


        FloatingActionButton saveFab = findViewById(R.id.save_fab);
        // Clicks pass this same adapter to addSelectedSms so it can read each item's tick state.
        saveFab.setOnClickListener((view) -> {
            addSelectedSms(listAdapter, view);
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in onCreate, so no query may run after this.
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.activity_slide_prev_in, R.anim.activity_slide_prev_out);
        }

        // true is returned for every item, including those not handled here.
        return true;
    }
}
