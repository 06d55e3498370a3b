/*
 * Shows the user's accounts in a reorderable list and lets them open, add or merge accounts,
 * reading from and writing to the SQLite database opened in onCreate. loadAccounts fills itemList
 * and rebinds the RecyclerView, and every path that changes data calls it again. Taps on a row or
 * the add button open AddAccountsActivity through addAccountLauncher, and a returned result
 * reloads the list. The merge menu item opens a dialog with two spinners kept in fields; its
 * confirm button checks that both accounts share person and currency before mergeAccounts moves
 * expenses, bank rows and start sum into the destination and deletes the source.
 */
package com.evtero.finance.ui.activities.accounts;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;
import app.lists.DragReorderHelper;
import model.Account;
import app.scroll.FabScrollBinder;

public class AccountsActivity extends AppCompatActivity implements AccountsAdapter.ItemClickListener {
    /**
     * Registered at field initialisation, before onCreate runs, so it is ready before any click
     * can launch it; both the add button and row taps share this one launcher.
     */
    final ActivityResultLauncher<Intent> addAccountLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onAddAccountResult);
    /**
     * Theme index read from preferences in onCreate; 1 keeps the manifest theme, and 0 selects the
     * icon tinting branch in the merge dialog.
     */
    private int theme;
    private SQLiteDatabase db;
    private RecyclerView rView;
    private SharedPreferences sharedPref;
    /**
     * Shared by the add button and row taps, so a tap on either within 1000 ms of the last
     * accepted tap on either is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * One list reused by every reload; it is cleared before refilling, so a new adapter never sees
     * stale rows.
     */
    private final List<Account> itemList = new ArrayList<>();

    private void loadAccounts() {

        // sharedPref is assigned in attachBaseContext, which runs before onCreate, so it is set by
        // the time this first runs.
        boolean groupsEnabled = sharedPref.getBoolean("GroupsEnabled", true);

        String query = "";
        // With groups on, the person's name is appended in brackets, so an account "Card" of
        // person "Owner" is shown as "Card (Owner)". Both queries join Persons, so an account
        // without a matching person row is left out in either mode.
        if (groupsEnabled){
            query = "SELECT a._id, a.Name || ' (' || p.Name || ')' as Name, a.Cash_type, c.Name || ' - ' || c.FullName as Currency_Name, c._id as Currency_ID FROM Accounts as a JOIN Currency as c on a.currency_id = c._id JOIN Persons as p on a.person_id = p._id ORDER BY a.SortOrder, c.SortOrder";

        } else {
            query = "SELECT a._id, a.Name as Name, a.Cash_type, c.Name || ' - ' || c.FullName as Currency_Name, c._id as Currency_ID FROM Accounts as a JOIN Currency as c on a.currency_id = c._id JOIN Persons as p on a.person_id = p._id ORDER BY a.SortOrder, c.SortOrder";
        }
        Cursor cursor = db.rawQuery(query, null);
        itemList.clear();

        // The first row is read here and the loop below reads from the second row on, so every row
        // is added exactly once; an empty result leaves itemList empty.
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String currencyName = cursor.getString(cursor.getColumnIndexOrThrow("Currency_Name"));
            int cashType = cursor.getInt(cursor.getColumnIndexOrThrow("Cash_Type"));
            itemList.add(new Account(id, name, currencyName, cashType));
        }

        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            String currencyName = cursor.getString(cursor.getColumnIndexOrThrow("Currency_Name"));
            int cashType = cursor.getInt(cursor.getColumnIndexOrThrow("Cash_Type"));
            itemList.add(new Account(id, name, currencyName, cashType));
        }
        cursor.close();


        AccountsAdapter adapter = new AccountsAdapter(itemList);
        adapter.setListener(this);

        // The layout manager is only null on the first call, so the drag helper is attached once
        // and later reloads only swap in a fresh adapter.
        if (rView.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            rView.setLayoutManager(layoutManager);

            new DragReorderHelper(
                    rView,
                    db,
                    "Accounts",        // table name
                    "_id",             // id column
                    "SortOrder", 2     // order column

            );
        }

        rView.setAdapter(adapter);
    }

    private void onAddAccountResult(ActivityResult result) {
        // Reloads only when the editor returned something other than cancel and supplied result
        // data; otherwise the list is left as it is.
        if (result.getResultCode() != RESULT_CANCELED && result.getData() != null) {
            loadAccounts();
        }
    }

    private void onAddAccountClick(View view) {
        // Ignores taps within one second of the previous accepted one, so a double tap cannot
        // launch the editor twice.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(this, AddAccountsActivity.class);

        // All three ids are sent as zero, unlike onItemClick, which sends the tapped account's
        // stored ids.
        intent.putExtra("account_ID", 0);
        intent.putExtra("currency_ID", 0);
        intent.putExtra("person_ID", 0);

        addAccountLauncher.launch(intent);
        overridePendingTransition(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast);
    }

    private static void onDismissDialogClick(DialogInterface dialogInterface, int which) {
    }

    private static void onCancelDialogClick(DialogInterface dialogInterface, int which) {
    }

    /**
     * Folds the source account into the destination: logs the merge in Merges with Type 2,
     * repoints expenses, repoints or drops bank rows, adds the start sums and deletes the source.
     * The source row must still exist when its StartSum is read, so the delete comes last.
     */
    private void mergeAccounts(String accountName, String personName, long idDestinationAccount, long idSourceAccount, AlertDialog alertDialog, DialogInterface dialog, int which) {

        ContentValues cv = new ContentValues();
        cv.put("Type", 2);
        cv.put("Name_from", accountName);
        cv.put("Description_from", personName);
        cv.put("new_account_ID", idDestinationAccount);
        db.insert("Merges", null, cv);

        cv = new ContentValues();
        cv.put("Account_id", idDestinationAccount);
        String whereClause = "Account_id" + "=" + idSourceAccount;
        db.update("Expenses", cv, whereClause, null);

        //если тип назначения был банк
        String query = "SELECT _id FROM Accounts WHERE _id = " + idDestinationAccount + " AND Cash_Type = 0";
        Cursor cursorDest = db.rawQuery(query, null);

        if (cursorDest.moveToFirst()) {
            cv = new ContentValues();
            cv.put("Account_id", idDestinationAccount);
            whereClause = "Account_id" + "=" + idSourceAccount;
            db.update("Banks", cv, whereClause, null);
        } else {
            whereClause = "Account_id" + "=" + idSourceAccount;
            db.delete("Banks", whereClause, null);
        }
        cursorDest.close();

        query = "SELECT _id, Name, StartSum FROM Accounts WHERE _id = " + idSourceAccount;
        Cursor cursorSource = db.rawQuery(query, null);
        // The sums are added without conversion: a source StartSum of 150.5 and a destination
        // StartSum of 200 leave the destination at 350.5. If either row is missing, the
        // destination sum is left unchanged.
        if (cursorSource.moveToFirst()) {
            double sourceSum = cursorSource.getDouble(cursorSource.getColumnIndexOrThrow("StartSum"));

            query = "SELECT _id, Name, StartSum FROM Accounts WHERE _id = " + idDestinationAccount;

            Cursor cursorDestination = db.rawQuery(query, null);
            if (cursorDestination.moveToFirst()) {
                double destinationSum = cursorDestination.getDouble(cursorDestination.getColumnIndexOrThrow("StartSum"));
                double totalSum = sourceSum + destinationSum;

                cv = new ContentValues();
                cv.put("StartSum", totalSum);

                whereClause = "_id" + "=" + idDestinationAccount;
                db.update("Accounts", cv, whereClause, null);
            }
            cursorDestination.close();
        }
        cursorSource.close();

        whereClause = "_id" + "=" + idSourceAccount;
        db.delete("Accounts", whereClause, null);

        // Reloads the list without the deleted source, then closes the picker dialog that was kept
        // open by the rebound positive button.
        loadAccounts();
        alertDialog.dismiss();

    }

    private static void onMergeCancelClick(DialogInterface dialogInterface, int which) {
    }

    private Spinner fromSpinner;
    private Spinner toSpinner;

    /**
     * Runs from the picker dialog's positive button; the spinner ids are the adapter item ids,
     * which this code uses as account _id values.
     */
    private void onMergeConfirmClick(AlertDialog alertDialog, View btn) {
        //откуда
        long idSourceAccount = fromSpinner.getSelectedItemId();
        long idDestinationAccount = toSpinner.getSelectedItemId();

        TextView accountsName = fromSpinner.findViewById(R.id.sp_account_category);
        // If the spinner has no selected row view with this id, nothing happens and the picker
        // stays open.
        if (accountsName == null) return;
        String accountName = accountsName.getText().toString();
        TextView accountsDescription = fromSpinner.findViewById(R.id.sp_account_name);
        String personName = accountsDescription.getText().toString();

        String query = "SELECT a._id, a.Name as Account_Name, p.Name FROM Accounts as a JOIN Persons as p on a.person_id=p._id WHERE a._id = " + idSourceAccount;
        Cursor cursor = db.rawQuery(query, null);

        // The names shown by the spinner are replaced with the stored account and person names
        // when the source row is found; these go into the Merges log.
        if (cursor.moveToFirst()) {
            personName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
            accountName = cursor.getString(cursor.getColumnIndexOrThrow("Account_Name"));
        }
        cursor.close();

        //куда
        // The person check compares the person and currency ids of both accounts, as the merge
        // moves entries and start sums without converting them.
        String ownerQuery = "SELECT Person_id || ' ' || Currency_id FROM Accounts WHERE _id = ?";
        String destinationOwner = DatabaseUtils.stringForQuery(db, ownerQuery, new String[]{String.valueOf(idDestinationAccount)});
        // stringForQuery throws if no row matches, so both ids must belong to existing accounts.
        // For person 3 and currency 1 each query returns the text "3 1".
        String sourceOwner = DatabaseUtils.stringForQuery(db, ownerQuery, new String[]{String.valueOf(idSourceAccount)});

        // The order matters: same person and currency with different ids asks for confirmation, a
        // difference reports the wrong person, and anything else means the same account was
        // picked twice.
        if (idSourceAccount != idDestinationAccount && destinationOwner.equals(sourceOwner)) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(R.string.merge_account)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(true);

            // Copies into effectively final locals so the button lambda can capture them.
            String finalAccountName = accountName;
            String finalPersonName = personName;

            alert.setPositiveButton(getString(R.string.confirm), (dialog, which) -> mergeAccounts(finalAccountName, finalPersonName, idDestinationAccount, idSourceAccount, alertDialog, dialog, which));
            alert.setNegativeButton(getString(R.string.cancel), (dialog, which) -> onMergeCancelClick(dialog, which));

            AlertDialog alertMain = alert.create();
            alertMain.show();
        } else if (!sourceOwner.equals(destinationOwner)) {
            Toast.makeText(getApplicationContext(), getString(R.string.wrong_person), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.cant_choose_same_account), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // The position is mapped to an account id before the debounce check, through whichever
        // adapter loadAccounts bound last.
        AccountsAdapter adapter = (AccountsAdapter) Objects.requireNonNull(rView.getAdapter());
        long itemID = adapter.getAccountId(position);

        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        Intent intent = new Intent(this, AddAccountsActivity.class);
        String myQuery = "SELECT a._id, a.Currency_ID, a.Person_id FROM Accounts as a WHERE a._id = " + itemID;
        Cursor cursorAccounts = db.rawQuery(myQuery, null);
        // Person and currency extras are only added when the account row exists; account_ID is
        // always sent.
        if (cursorAccounts.moveToFirst()) {
            long person_ID = cursorAccounts.getLong(cursorAccounts.getColumnIndexOrThrow("Person_id"));
            long currency_ID = cursorAccounts.getLong(cursorAccounts.getColumnIndexOrThrow("Currency_id"));
            intent.putExtra("person_ID", person_ID);
            intent.putExtra("currency_ID", currency_ID);

        }
        intent.putExtra("account_ID", itemID);

        cursorAccounts.close();
        addAccountLauncher.launch(intent);

        overridePendingTransition(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Reads preferences here because this runs before onCreate; an empty language keeps the
        // base context unchanged, any other value wraps it with that locale.
        sharedPref = newBase.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String language = sharedPref.getString("language", "");
        Objects.requireNonNull(language);
        if (!language.equals(""))
            super.attachBaseContext(PriceUtils.setAppLocale(newBase, language));
        else
            super.attachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries data through this callback rebuilds the activity, which reruns
        // onCreate and so rereads theme and accounts.
        if (data != null)
            this.recreate();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the intent this activity was started with, and plays the reverse
        // of the slide used when opening the editor.
        setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_in_left_fast, R.anim.slide_out_right_fast);
    }

    private FloatingActionButton addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref1 = this.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        // The theme must be set before super.onCreate and setContentView so the views are inflated
        // with it. The index picks an entry of holo_themes, with 1 as the fallback id.
        theme = sharedPref1.getInt("Theme", 1);
        if (theme != 1) {
            // resource array have resources arrays. inside every for different theme
            TypedArray ta = getResources().obtainTypedArray(R.array.holo_themes);
            int resId = ta.getResourceId(theme, 1);
            this.setTheme(resId);
            ta.recycle();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FinancesDbHelper dbHelper = new FinancesDbHelper(this);
        // This database stays open for the activity's lifetime and is closed in onDestroy; every
        // query and merge in this class uses it.
        db = dbHelper.getWritableDatabase();
        rView = findViewById(R.id.myrecycler);

        // Needs db and rView assigned first; addButton is only assigned after this, which the
        // first load does not need.
        loadAccounts();

        addButton = findViewById(R.id.button_add_account);
        addButton.setOnClickListener(this::onAddAccountClick);

        FabScrollBinder scrollBinder = new FabScrollBinder();
        scrollBinder.bindFabToRecycler(rView, addButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The merge item is added in code rather than from a menu resource and shows in the
        // toolbar when there is room.
        MenuItem merge = menu.add(Menu.NONE, R.id.action_Merge, Menu.NONE, R.string.merge);
        merge.setIcon(R.drawable.ic_file_tree_white_24dp);
        merge.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy so no later call uses it; nothing in this class reopens
        // it.
        db.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home does the same as back: RESULT_OK, finish and the reverse slide.
        if (id == android.R.id.home) {
            setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.slide_in_left_fast, R.anim.slide_out_right_fast);
        }

        if (id == R.id.action_Merge) {
            View dialog = View.inflate(this, R.layout.dialog_merge_accounts, null);
            // With theme 0 only the arrow image is tinted with the theme's textColor; every other
            // theme instead tints the dialog icon white below.
            if (theme == 0) {
                TypedValue typedValue = new TypedValue();
                this.getTheme().resolveAttribute(R.attr.textColor, typedValue, true);
                int color = typedValue.data;

                ImageView img = dialog.findViewById(R.id.toAccountImg);
                if (img != null) {
                    img.setColorFilter(color);
                }
            }

            // Kept in fields so onMergeConfirmClick reads the spinners of the dialog opened last.
            fromSpinner = dialog.findViewById(R.id.fromAccountSpinner);
            toSpinner = dialog.findViewById(R.id.toAccountSpinner);

            SpinnerAdapters adapters = new SpinnerAdapters();
            // Both spinners get the same account list, so the same account can be picked in both;
            // onMergeConfirmClick rejects that case.
            adapters.populateAccounts(fromSpinner, 2, db);
            adapters.populateAccounts(toSpinner, 2, db);

            Context ctx = this.getApplicationContext();

            Drawable myDrawable = ContextCompat.getDrawable(ctx, R.drawable.ic_file_tree_white_24dp);
            if (theme != 0 && myDrawable != null) {
                // API 29 and later use BlendMode through the helper; older versions use the
                // PorterDuff overload with the same SRC_IN white tint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Api29Helper.ensureLoaded();
                    myDrawable.setColorFilter(ColorFilterFactory.createColorFilter(
                        ContextCompat.getColor(ctx, R.color.white),
                        BlendMode.SRC_IN));
                } else {
                    myDrawable.setColorFilter(ContextCompat.getColor(ctx, R.color.white), PorterDuff.Mode.SRC_IN);
                }
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            alert.setView(dialog)
                    .setTitle(R.string.merge)
                    .setIcon(myDrawable)
                    .setCancelable(true);
            // Both default handlers do nothing; a tap on No still closes the dialog through
            // AlertDialog's own dismiss.
            alert.setNegativeButton(this.getString(R.string.no), (dialogInterface, which) -> onDismissDialogClick(dialogInterface, which));
            alert.setPositiveButton(this.getString(R.string.ok), (dialogInterface, which) -> onCancelDialogClick(dialogInterface, which));

            AlertDialog alertMain = alert.create();
            alertMain.show();
            // the positive button is rebound so the dialog stays open until the merge is confirmed
            alertMain.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onMergeConfirmClick(alertMain, view));
        }

        // Returns true for every item, including ones this method does not handle.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so addButton must already
        // be assigned by then.
        PriceUtils.hideFabUntilDrawnFast(addButton);
    }
}
