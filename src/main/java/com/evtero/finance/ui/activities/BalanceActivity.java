/*
 * Shows account balances in an expandable list with one group per currency and one child row per
 * account, and a spinner that switches between accounts with is_Count 0 and is_Count 1.
 * loadBalanceGroups queries the per-currency groups. AccountsTreeAdapter queries each group's
 * accounts. bindViewValue formats icons and sums, adding starting sums to the currency totals.
 * Activities opened from child rows or menu items report back through resultLauncher (or
 * onActivityResult), which reloads the tree and sets dataUpdated. That flag chooses RESULT_OK or
 * RESULT_CANCELED when back or home closes the screen. The database opened in onCreate serves
 * every query and is closed in onDestroy.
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
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

import app.core.CalculatorDialog;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.scroll.FabScrollBinder;

public class BalanceActivity extends AppCompatActivity {

    /**
     * Holds "mainPreferences": the theme index, the persisted spinner position "balanceItem" and
     * the "GroupsEnabled" switch read for every child query.
     */
    private SharedPreferences prefs;
    /**
     * Shared debounce for child clicks and the two menu actions: a tap at 5000 ms followed by one
     * at 5600 ms gives 600 < 1000, so the second is ignored.
     */
    private long lastClickTime = 0;
    /**
     * Spinner position; 1 selects accounts with is_Count = 1, and any other value selects is_Count
     * = 0 in all three queries.
     */
    private int balanceItem;
    private SQLiteDatabase database;
    /**
     * Becomes true after the first non-cancelled result and is never reset, so later cancelled
     * results still leave RESULT_OK.
     */
    private boolean dataUpdated;
    private FloatingActionButton fab;
    private CalculatorDialog fabMenu;


    //**** Метод вызова активити ******
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),

            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object result) {
                    handleResult((ActivityResult) result);
                }

                public void handleResult(ActivityResult result) {
                    if (result.getResultCode() != RESULT_CANCELED) { // Handle possible data accordingly.
                        setIntent(result.getData());
                        dataUpdated = true;
                        getIntent().putExtra("updateFlag", dataUpdated);
                        loadBalanceGroups();
                    }
                }
            }

    );

    /**
     * Group rows come from the currency cursor built in loadBalanceGroups; a child cursor is
     * queried on demand for each group.
     */
    class AccountsTreeAdapter extends SimpleCursorTreeAdapter {

        private AccountsTreeAdapter(Context context, Cursor cursor, int groupLayout,
                                             String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom,
                                             int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(final Cursor groupCursor) {
            String sqlExp;
            // With grouping off, Person_Name is an empty string, which bindViewValue turns into a
            // hidden acc_list_name view.
            boolean groupingBalances = prefs.getBoolean("GroupsEnabled", true);
            if (!groupingBalances) {
                sqlExp = "SELECT a._id, a.Name as Name, a.Cash_type, '' as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID, round(IFNULL(Sum(exp.Sum),0) + a.StartSum, 2) as Sum, exp.Planned";
            } else {
                sqlExp = "SELECT a._id, a.Name as Name, a.Cash_type, p.Name as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID, round(IFNULL(Sum(exp.Sum),0) + a.StartSum, 2) as Sum, exp.Planned";
            }
            // Uses the same is_Count/archive filter as the group query and the sum_tree query, so
            // the children match their group.
            String isVisibleInBalance = " AND a.is_Count = 0 AND a.archive = 0";
            if (balanceItem == 1)
                isVisibleInBalance = " AND a.is_Count = 1 and a.archive = 0";
            // The group's currency _id is concatenated straight into the SQL as an integer.
            final int rowId = groupCursor.getInt(groupCursor.getColumnIndexOrThrow(BaseColumns._ID));
            // Child Sum is the account's expense total (0 with no expenses) plus StartSum, rounded
            // to 2 places: StartSum 100 with expenses -30.5 and 10 gives 79.5. Grouping by
            // exp.Planned with HAVING drops rows for planned expenses, so they never count.
            sqlExp += " FROM Accounts as a LEFT JOIN Expenses as exp on exp.account_ID=a._id JOIN Currency as c on a.currency_id = c._id JOIN Persons as p on a.person_id=p._id WHERE " +
                    "c._id = " + rowId + isVisibleInBalance +
                    " GROUP BY p.Name, a.Name, a.Cash_Type, p._id, c._id, a.StartSum, exp.Planned HAVING IFNULL(exp.Planned, 0) = 0 ORDER BY a.SortOrder";
            return database.rawQuery(sqlExp, null);
        }
    }

    /**
     * Runs on every onCreate: if category 2 has Color_id 58, it is rewritten to 10; any other
     * value, or a missing row, leaves the table untouched.
     */
    private void updateCategoryColor() {

        // Проверяем существование цвета
        Cursor cursor = database.rawQuery("SELECT Color_id FROM Categories WHERE _id = 2", null);
        if (cursor.moveToFirst()) {
            int colorId = cursor.getInt(cursor.getColumnIndexOrThrow("Color_id"));
            if (colorId == 58) { // Если цвет не соответствует нужному

                // Обновляем запись
                ContentValues values = new ContentValues();
                values.put("Color_id", 10); // Устанавливаем правильный цвет
                database.update("Categories", values, "_id=2", null);
            }
        }
        cursor.close();
    }

    private void onFabClick(View v) {
        // The same dialog instance from onCreate is reset before each show.
        fabMenu.reset();
        fabMenu.show();
    }

    /**
     * View binder for both group and child rows; true means the view was filled here, false lets
     * the adapter's default binding set the text.
     */
    private boolean bindViewValue(View view, Cursor cursor, int columnIndex) {

        // Привязка иконки типа счета
        if (view.getId() == R.id.cash_type_icon) {
            final long cash_type = cursor.getLong(columnIndex);
            final int cash_type_icon;
            // Cash_Type 0 selects the card icon; every other value selects the cash icon.
            if (cash_type == 0)
                cash_type_icon = R.drawable.card_icon;
            else
                cash_type_icon = R.drawable.cash_icon;

            ((ImageView) view).setImageResource(cash_type_icon);
            return true;

        } else if (view.getId() == R.id.planned_icon) { // Цвет иконки зависит от значения колонки
            // childFrom maps this icon to the Cash_Type column too, so the tint follows Cash_Type:
            // 0 gives light_black, anything else yellow.
            final long planned = cursor.getLong(columnIndex);

            if (planned == 0)
                ((ImageView) view).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.light_black));
            else ((ImageView) view).setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.yellow));
            return true;

        } else if (view.getId() == R.id.acc_list_name) {
            final String accName;
            accName = cursor.getString(columnIndex);
            // An empty Person_Name appears only when grouping is off (the child query selects ''
            // then).
            if (accName.equals("")) {
                view.setVisibility(View.GONE);
            } else
                ((TextView) view).setText(accName);
            return true;

        } else if (view.getId() == R.id.sum_tree) {
            // Group Sum holds only the currency's expense total; starting sums are added below
            // because the group query leaves them out.
            double expSum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));

            String isVisibleInBalance = " AND a.is_Count = 0 AND a.archive = 0";
            if (balanceItem == 1)
                isVisibleInBalance = " AND a.is_Count = 1 AND a.archive = 0";

            final String currency = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
            // Adds StartSum over visible accounts with this symbol: expenses -50 plus start sums
            // 200 and 300 shows 450. With no matching accounts the cursor is empty and expSum is
            // unchanged.
            String sqlCurrencyControl = "SELECT Sum(a.StartSum) as Sum FROM Accounts as a JOIN Currency as c on a.currency_id = c._id WHERE c.Symbol = ?" + isVisibleInBalance +
                    " GROUP BY c.Name, c.FullName, c.Symbol, c.SortOrder";
            Cursor cursorControl = database.rawQuery(sqlCurrencyControl, new String[] {String.valueOf(currency)});

            if(cursorControl.moveToFirst()) {
                expSum += cursorControl.getDouble(cursorControl.getColumnIndexOrThrow("Sum"));
            }
            cursorControl.close();

            String formatted_sum = PriceUtils.formatPrice(expSum, currency, getApplicationContext());

            ((TextView) view).setText(formatted_sum);
            ((TextView) view).setTextColor(expSum < 0 ? ContextCompat.getColor(getBaseContext(), R.color.red) : ContextCompat.getColor(getBaseContext(), R.color.light_black));
            return true;

        } else if (view.getId() == R.id.accSum_tree) {
            double balanceSum;
            balanceSum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
            // In Java -0.0 == 0.0 is true, so any zero becomes positive zero and negative zero is
            // not displayed with a minus sign.
            balanceSum = balanceSum == -0.0 ? 0.00 : balanceSum;

            final String currency = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
            String formatted_sum = PriceUtils.formatPrice(balanceSum, currency, getApplicationContext());

            ((TextView) view).setText(formatted_sum);
            ((TextView) view).setTextColor(balanceSum < 0 ? ContextCompat.getColor(getBaseContext(), R.color.red) : ContextCompat.getColor(getBaseContext(), R.color.light_black));
            return true;

        } else return false;
    }

    private void loadBalanceGroups() {
        // The WHERE already drops planned expenses; the HAVING below repeats that filter after
        // grouping on Planned.
        String isVisibleInBalance = " WHERE a.is_Count = 0 AND a.archive = 0 AND IFNULL(exp.Planned,0) = 0";
        if (balanceItem == 1)
            isVisibleInBalance = " WHERE a.is_Count = 1 AND a.archive = 0 AND IFNULL(exp.Planned,0) = 0";

        // round and IFNULL give 0 for a currency whose accounts have no expenses, so it still
        // forms a group.
        String sqlCurrency = "SELECT c._id, c.Name, c.FullName, c.Symbol, c.SortOrder, round(IFNULL(Sum(exp.Sum),0), 2) as Sum, IFNULL(exp.Planned,0) as Planned FROM Accounts as a JOIN Currency as c on a.currency_id = c._id LEFT JOIN Expenses as exp on exp.account_id = a._id" + isVisibleInBalance + " GROUP BY c.Name, c.FullName, c.Symbol, c.SortOrder, IFNULL(exp.Planned,0) HAVING IFNULL(exp.Planned,0) = 0 ORDER BY c.SortOrder";
        Cursor cursorCurrency = database.rawQuery(sqlCurrency, null);

        // When there are no currency rows, no adapter is set, the cursor is closed and the list
        // stays empty.
        if (cursorCurrency.moveToFirst()) {
            String[] groupFrom = new String[] {"Name", "FullName", "Sum"};
            // Group Sum is bound to sum_tree, where bindViewValue replaces the text with the total
            // including starting sums.
            int[] groupTo = new int[] {R.id.group_acc_sum, R.id.group_acc_name, R.id.sum_tree};

            // Cash_Type appears twice so one column drives both cash_type_icon and planned_icon.
            String[] childFrom = new String[] {"Person_Name", "Cash_Type", "Cash_Type", "Name", "Sum"};
            int[] childTo = new int[] {R.id.acc_list_name, R.id.cash_type_icon, R.id.planned_icon, R.id.acc_name_tree, R.id.accSum_tree};

            AccountsTreeAdapter accountsListAdapter = new AccountsTreeAdapter(
                    this, cursorCurrency,R.layout.balance_tree_list_group_row, groupFrom, groupTo,
                    R.layout.balance_tree_list_child_row,  childFrom, childTo);

            accountsListAdapter.setViewBinder((view, cursor, columnIndex) -> bindViewValue(view, cursor, columnIndex));
            ExpandableListView exListView = findViewById(R.id.balance_list);
            // The adapter it replaces closes its group and child cursors.
            if (exListView.getExpandableListAdapter() != null)
                ((SimpleCursorTreeAdapter) exListView.getExpandableListAdapter()).changeCursor(null);
            // The new adapter owns cursorCurrency; it is closed through changeCursor(null) on the
            // next reload or spinner change.
            exListView.setAdapter(accountsListAdapter);

            // Expands every group so accounts are visible without tapping each currency.
            for (int position = 0; position < exListView.getCount(); position++)
            {
                exListView.expandGroup(position);
            }
        } else cursorCurrency.close();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // An empty language tag, the default, keeps the base context's locale; any other tag goes
        // through PriceUtils.setAppLocale before attaching.
        String languageTag = base.getSharedPreferences("mainPreferences", MODE_PRIVATE).getString("language","");
        Objects.requireNonNull(languageTag);
        Context context = languageTag.equals("") ? base : PriceUtils.setAppLocale(base, languageTag);
        super.attachBaseContext(context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Same steps as the resultLauncher callback, for results delivered through this override.
        if (resultCode != RESULT_CANCELED) {
            setIntent(data);
            dataUpdated = true;
            getIntent().putExtra("updateFlag", dataUpdated);
            loadBalanceGroups();
        }
    }


    @Override
    public void onBackPressed() {
        // Returns the current intent, which may be one adopted from a child result, carrying the
        // "Activity" and "updateFlag" extras.
        setResult(dataUpdated ? RESULT_OK : RESULT_CANCELED, getIntent());
        finish();
        overridePendingTransition(R.anim.no_anim_back, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        // Index 1, the default, keeps the manifest theme; any other index is resolved through
        // R.array.themes. setTheme must precede super.onCreate and setContentView to apply.
        int themeIndex = prefs.getInt("Theme", 1);
        if (themeIndex != 1) {
            TypedArray ta = getResources().obtainTypedArray(R.array.themes);
            int theme = ta.getResourceId(themeIndex, 1);
            setTheme(theme);
            ta.recycle();
        }

        super.onCreate(savedInstanceState);

        // Tags the intent so callers receiving it through setResult can tell it came from this
        // screen.
        getIntent().putExtra("Activity", "Balance");

        fabMenu = new CalculatorDialog(this, this);

        setContentView(R.layout.tree_list_view);

        FinancesDbHelper financesDbHelper = new FinancesDbHelper(this);
        // Opened before updateCategoryColor and before setSelection triggers the first load, both
        // of which query it.
        database = financesDbHelper.getWritableDatabase();

        updateCategoryColor();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Задаем спинер для легкого переключения - кошельки, карты
        balanceItem = prefs.getInt("balanceItem", 0);
        String[] balanceItemList = new String[]{getString(R.string.wallet), getString(R.string.card)};
        Spinner balanceItemSpinner = findViewById(R.id.balanceItem);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.item_layout, android.R.id.text1, balanceItemList);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.item_layout);
        balanceItemSpinner.setAdapter(spinnerArrayAdapter);

        balanceItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Every selection, including the initial one, rebuilds the tree for the chosen
                // mode, reattaches the child click handler and persists the position.
                balanceItem = selectedItemPosition;
                ExpandableListView expListView = findViewById(R.id.balance_list);
                // The adapter is cleared first because loadBalanceGroups sets no adapter when the
                // new mode has no currencies. Without this the previous tree would stay on screen.
                // Its group and child cursors are closed first.
                if (expListView.getExpandableListAdapter() != null)
                    ((SimpleCursorTreeAdapter) expListView.getExpandableListAdapter()).changeCursor(null);
                expListView.setAdapter((ExpandableListAdapter) null);

                loadBalanceGroups();

                // The id passed here is the child row's _id, that is, the account _id from the
                // child query.
                expListView.setOnChildClickListener((expandableListView, view, groupPosition, childPosition, id) -> {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return true;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    Intent intentReport = new Intent(BalanceActivity.this, ReportDetailsActivity.class);

                    // The -1L and 0 extras are passed unchanged to ReportDetailsActivity.
                    intentReport.putExtra("expense_ID", -1L);
                    intentReport.putExtra("spinnerItem", 0);
                    intentReport.putExtra("account_ID", id);
                    // Opening through the launcher lets a non-cancelled return reload the
                    // balances.
                    resultLauncher.launch(intentReport);
                    overridePendingTransition(R.anim.left_in, R.anim.no_anim);
                    return true;
                });
                prefs.edit().putInt("balanceItem", selectedItemPosition).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Restores the saved mode; the listener then loads the tree.
        balanceItemSpinner.setSelection(balanceItem);


        fab = findViewById(R.id.fabBalance);
        fab.setOnClickListener(this::onFabClick);

        ExpandableListView expListView = findViewById(R.id.balance_list);
        new FabScrollBinder().bindFabToListView(expListView,fab);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Создаем меню экшен бара
        getMenuInflater().inflate(R.menu.balance_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closed only after the activity is finished; the adapters' cursors are tied to this
        // connection.
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обрабатываем нажатие кнопок верхнего меню
        boolean consumed = true;
        int menuItem = item.getItemId();
        // Home does not return here; it falls through to the remaining checks, which fail and
        // reach the final else.
        if (menuItem == android.R.id.home) {
            setResult(dataUpdated ? RESULT_OK : RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.no_anim_back, R.anim.right_out);
        }
        if (menuItem == R.id.balance_exchange) {
            // Shares lastClickTime with child clicks, so a menu tap within 1000 ms of opening a
            // report is also ignored.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            Intent intentExchange = new Intent(this, ExchangesActivity.class);
            resultLauncher.launch(intentExchange);
            overridePendingTransition(R.anim.left_in, R.anim.no_anim);
            return true;
        }
        if (menuItem == R.id.balance_debts){
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            Intent intentDebts = new Intent(this, DebtsActivity.class);
            resultLauncher.launch(intentDebts);
            overridePendingTransition(R.anim.left_in, R.anim.no_anim);
            return consumed;

        }
        else {
            return consumed;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PriceUtils.hideFabUntilDrawnFast(fab);
    }
}
