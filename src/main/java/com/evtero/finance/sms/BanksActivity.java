/*
 * Lists banks joined with their accounts, opens the settings screen for a tapped bank or for a new
 * one, and asks for SMS permissions on start. attachBaseContext fills the preferences field before
 * onCreate runs, and loadBanks reads the GroupsEnabled flag from that field, so the list query
 * depends on that call order. The database opened in onCreate serves every query until onDestroy
 * closes it. When settingsLauncher returns data, the list is rebuilt. Once the permission request
 * succeeds, the list is reloaded and the add button is shown and tied to list scrolling.
 */
package com.evtero.finance.sms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

import app.core.PriceUtils;
import app.core.FinancesDbHelper;
import app.scroll.FabScrollBinder;

public class BanksActivity extends AppCompatActivity {

    private ListView bankList;
    private SQLiteDatabase database;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to this activity's own
     * permission request.
     */
    private final int requestCode = 10;
    /**
     * Time of the last accepted add click, on the SystemClock.elapsedRealtime scale, used by the
     * one-second debounce in onAddClick.
     */
    private long lastClickTime = 0;
    private FloatingActionButton addButton;
    /**
     * Set in attachBaseContext and read by loadBanks; onCreate uses its own local variable of the
     * same name instead.
     */
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        preferences = newBase.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String localKey = preferences.getString("language", "");
        Objects.requireNonNull(localKey);
        // An empty language key means no language was saved, so the system locale stays; otherwise
        // the base context is wrapped before super receives it, so resources resolve in that
        // language.
        if (!localKey.equals("")) {
            newBase = PriceUtils.setAppLocale(newBase, localKey);
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        // Returns the launching intent as result data, so a caller that tests the result for
        // non-null data sees it.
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

        // Theme 1 is the default and needs no change. Any other value indexes R.array.themes, so 2
        // picks the entry at index 2, with id 1 used if that entry holds no resource. setTheme
        // runs before super.onCreate and setContentView so the inflated views use it.
        if (themeId != defaultTheme) {
            final TypedArray ta = getResources().obtainTypedArray(R.array.themes);
            int resourceTheme = ta.getResourceId(themeId, 1);
            setTheme(resourceTheme);
            ta.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar_transparent);
        toolbar.setTitle(R.string.title_activity_sms);
        setSupportActionBar(toolbar);
        FinancesDbHelper mDbHelper = new FinancesDbHelper(this);
        database = mDbHelper.getWritableDatabase();
        bankList = findViewById(R.id.list);
        // The list is built before the permission prompt, so banks show while the request is still
        // pending.
        loadBanks(bankList);
        addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(this::onAddClick);
        requestSmsPermissions();
    }

    private void loadBanks(ListView bankList) {
        String sql;
        // GroupsEnabled defaults to true, so the person join is used unless it was switched off.
        // Inner joins drop banks without a matching account and, in the grouped form, also
        // accounts without a matching person.
        if (!preferences.getBoolean("GroupsEnabled", true)) {
            sql = "SELECT b._id, b.Name, a.Name || ' ' || b.CardNumber as Account_Name " +
                    "FROM Banks as b " +
                    "JOIN Accounts as a on b.Account_id = a._id";
        } else {
            // With groups, an account 'Card' with number '1234' and person 'Owner' gives
            // Account_Name 'Card 1234 (Owner)'; without groups it gives 'Card 1234'. A NULL in any
            // joined part makes SQLite's || return NULL for the whole value.
            sql = "SELECT b._id, b.Name, a.Name || ' ' || b.CardNumber ||' (' || p.Name || ')' as Account_Name " +
                    "FROM Banks as b " +
                    "JOIN Accounts as a on b.Account_id = a._id " +
                    "JOIN Persons as p on a.Person_id = p._id";
        }
        // The cursor belongs to the adapter and reads from the database that onDestroy closes.
        // SimpleCursorAdapter needs the _id column, which b._id supplies. The cursor of the list
        // shown so far is closed before it is replaced.
        if (bankList.getAdapter() != null) {
            ((SimpleCursorAdapter) bankList.getAdapter()).changeCursor(null);
        }
        Cursor cursor = database.rawQuery(sql, null);

        String[] selectKeys = new String[]{"Name", "Account_Name"};
        int[] toViews = new int[]{android.R.id.text1, android.R.id.text2};
        // Name goes to text1 and Account_Name to text2 of the two-line platform row. Flag 0
        // registers no content observer, so changes only show after loadBanks runs again.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor, selectKeys, toViews, 0);
        bankList.setAdapter(adapter);

        // Set on every load; each new listener replaces the previous one.
        bankList.setOnItemClickListener(this::onBankClick);
    }

    /**
     * The row _id arrives as id and is the value passed as bank_ID.
     */
    private void onBankClick(AdapterView adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, SmsSettingsActivity.class);
        intent.putExtra("bank_ID", id);
        // Launched through settingsLauncher, so a result that comes back with data triggers
        // loadBanks.
        settingsLauncher.launch(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void onAddClick(View view) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Clicks less than 1000 ms after the last accepted one are ignored: a click accepted at
        // 5000 ms blocks one at 5600 ms but not one at 6000 ms.
        if (elapsedRealtime - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(this, SmsSettingsActivity.class);
        // Sends 0 as bank_ID instead of a list row id.
        intent.putExtra("bank_ID", 0);
        settingsLauncher.launch(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void requestSmsPermissions() {
        final int existPermissionRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        final int existPermissionReceive = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
        // From Android 13 (TIRAMISU), posting notifications is a runtime permission too, so it
        // joins both the check and the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final int existPermissionNotify = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            // If any one of them is missing, the whole group is requested again; permissions
            // already granted come back as granted.
            if (existPermissionReceive != PackageManager.PERMISSION_GRANTED || existPermissionRead != PackageManager.PERMISSION_GRANTED || existPermissionNotify != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            }
        } else {
            if (existPermissionReceive != PackageManager.PERMISSION_GRANTED || existPermissionRead != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, requestCode);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sms, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closes the connection the list cursor reads from, so nothing may query through database
        // after this.
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.modify_old_sms) {
            // Old messages can only be handled when at least one bank row is listed; with none, a
            // toast is shown instead.
            if (bankList.getAdapter().getCount() > 0) {
                startActivity(new Intent(this, AddOldSmsActivity.class));
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                Toast.makeText(this, getString(R.string.no_accounts_alert), Toast.LENGTH_LONG).show();
            }
        }
        if (id == android.R.id.home) {
            // Same result as the back button, so both exits report RESULT_OK with the launching
            // intent.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        // True is returned for every item, including ones not handled above, so all of them count
        // as consumed.
        return true;
    }

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. A result without data leaves the list as it is.
     */
    final ActivityResultLauncher settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            , new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getData() != null) {
                loadBanks(bankList);
            }
        }
    });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made in requestSmsPermissions carries this code. grantResults follows
        // the order of the requested array, so index 0 is READ_SMS, and only that entry decides
        // whether the granted branch runs.
        if (requestCode == this.requestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                ListView listView;
                FloatingActionButton button;
                listView = findViewById(R.id.list);
                // Reloads the list and shows the add button. The button is tied to list scrolling
                // only here, after a grant in this session.
                loadBanks(listView);
                button = findViewById(R.id.fab);
                button.setVisibility(View.VISIBLE);
                new FabScrollBinder().bindFabToListView(listView, button);
            } else {
                // The two checks below are exact opposites, so exactly one of them runs and any
                // denial ends the activity. A rationale for either SMS permission gives the denied
                // message; a rationale for neither gives the other message.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                    // user denied permission, can ask again
                    FloatingActionButton button;

                    button = findViewById(R.id.fab);
                    button.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.sms_permission_denied), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                    // user denied flagging NEVER ASK AGAIN
                    FloatingActionButton button;

                    button = findViewById(R.id.fab);
                    button.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getString(R.string.check_sms_permission), Toast.LENGTH_LONG).show();
                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PriceUtils.hideFabUntilDrawnFast(addButton);
    }
}
