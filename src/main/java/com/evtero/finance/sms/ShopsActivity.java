/*
 * Shows the distinct shop names found in bank messages not marked deleted, and opens
 * AddShopActivity for a tapped shop or for a new one. onCreate opens the database and loadShops
 * fills the list; addLauncher reloads the list whenever AddShopActivity returns data. If a load
 * finds no shops, the activity finishes with RESULT_OK and its launching intent, and this includes
 * a reload after returning from AddShopActivity. onDestroy closes the list cursor and then the
 * database.
 */
package com.evtero.finance.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

import app.core.PriceUtils;
import app.core.FinancesDbHelper;
import app.scroll.FabScrollBinder;

public class ShopsActivity extends AppCompatActivity {

    private ListView shopList;
    private SQLiteDatabase database;
    /**
     * Shared by onShopClick and onAddClick, so the one-second debounce covers both together.
     */
    private long lastClickTime = 0;
    private FloatingActionButton addButton;

    private void loadShops() {
        // GROUP BY collapses rows with equal Shop into one. _id is not aggregated, so SQLite takes
        // it from one of the grouped rows, and that id is what a click passes on. IFNULL(..., '')
        // != '' drops both NULL and empty names, and the join drops messages whose bank row is
        // missing.
        String sql = "SELECT bm._id, bm.Shop " +
                "FROM BankMessages as bm JOIN Banks as b on bm.Bank_id = b._id " +
                "WHERE is_dell = 0 AND IFNULL(bm.Shop, '') != '' " +
                "GROUP BY bm.Shop " +
                "ORDER BY bm.Shop";

        // The cursor of the list shown so far is closed before it is replaced.
        if (shopList.getAdapter() != null) {
            ((SimpleCursorAdapter) shopList.getAdapter()).changeCursor(null);
        }
        Cursor cursor = database.rawQuery(sql, null);

        // An empty result closes the cursor at once, since no adapter will own it, and then leaves
        // the screen.
        if (cursor.getCount() <= 0) {
            cursor.close();
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            return;
        }

        String[] selectKeys = new String[]{"Shop"};
        int[] toViews = new int[]{android.R.id.text1};
        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, cursor, selectKeys, toViews, 0);
        shopList.setAdapter(dataAdapter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences preferences = newBase.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String localKey = preferences.getString("language", "");
        Objects.requireNonNull(localKey);
        // An empty language key keeps the system language; otherwise the wrapped context gives
        // resources in the saved one.
        if (!localKey.equals("")) {
            newBase = PriceUtils.setAppLocale(newBase, localKey);
        }
        super.attachBaseContext(newBase);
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

        // Theme 1 needs no change; other values index R.array.themes, applied before
        // super.onCreate so the layout is inflated with it.
        if (themeId != defaultTheme) {
            final TypedArray ta = getResources().obtainTypedArray(R.array.themes);
            int resourceTheme = ta.getResourceId(themeId, 1);
            setTheme(resourceTheme);
            ta.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar_transparent);
        toolbar.setTitle(R.string.settings_shops_title);
        setSupportActionBar(toolbar);
        FinancesDbHelper mDbHelper = new FinancesDbHelper(this);
        database = mDbHelper.getWritableDatabase();
        shopList = findViewById(R.id.list);
        // The click listener is attached before loadShops, which may already finish the activity
        // when there are no shops.
        shopList.setOnItemClickListener(this::onShopClick);
        loadShops();
        addButton = findViewById(R.id.fab);
        addButton.setOnClickListener(this::onAddClick);
        // Here the add button is tied to list scrolling right away, with no permission step.
        new FabScrollBinder().bindFabToListView(shopList, addButton);
    }

    private void onShopClick(AdapterView adapterView, View view, int i, long id) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(this, AddShopActivity.class);
        intent.putExtra("sms_ID", id);
        addLauncher.launch(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void onAddClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(this, AddShopActivity.class);
        // Sends 0 as sms_ID instead of a row id.
        intent.putExtra("sms_ID", 0);
        addLauncher.launch(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onDestroy() {
        // The adapter's cursor is closed before the database it reads from.
        if (shopList.getAdapter() != null) {
            ((SimpleCursorAdapter) shopList.getAdapter()).changeCursor(null);
        }
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Returns the launching intent as result data; a launcher that checks for non-null
            // data, such as the one in SmsNewListActivity, reloads on it.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }

        return true;
    }

    final ActivityResultLauncher addLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
            , new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // A result without data leaves the list unchanged.
            if (result.getData() != null) {
                loadShops();
            }
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        PriceUtils.hideFabUntilDrawnFast(addButton);
    }
}
