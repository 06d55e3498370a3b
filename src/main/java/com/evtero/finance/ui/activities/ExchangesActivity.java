/*
 * Shows transfers between accounts for a chosen date range, and opens the transfer editor when a
 * row is tapped or picked from its long-press menu. attachBaseContext loads preferences and
 * applies the stored language. onCreate then applies the stored theme, opens the database and
 * computes the range from the saved preset. loadExchanges queries expense records and merges each
 * qualifying pair of consecutive records into one source-and-destination row in a MatrixCursor,
 * which bindView renders. When the editor returns RESULT_OK, its result intent replaces this
 * activity's intent and the changed flag makes Back or Up report RESULT_OK to the caller.
 */
package com.evtero.finance.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.core.PriceUtils;
import app.core.FinancesDbHelper;
import app.core.DatePeriod;

public class ExchangesActivity extends AppCompatActivity {

    /**
     * Assigned in attachBaseContext, which runs before onCreate, so every later method can read
     * it.
     */
    private SharedPreferences preferences;
    /**
     * Computes preset ranges and formats row dates and times; loadExchanges replaces it with a
     * fresh instance on every load.
     */
    private DatePeriod dateRangeHelper;

    private TextView dateFromView;
    private TextView dateToView;
    /**
     * Inclusive range bounds, copied from the helper after each preset is computed; loadExchanges
     * formats them into the query.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * Read from the "planned" preference; chooses between setPresetRange and
     * setPreviousPresetRange and which label array the range dialog shows.
     */
    private boolean planned;

    private SQLiteDatabase database;
    /**
     * Theme index from preferences; bindView tints theme_icon only when it is 0.
     */
    private int theme;
    /**
     * Set after any edit returns RESULT_OK and never reset, so it decides the result code on Back
     * and Up.
     */
    private boolean changed;
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the activity reaches STARTED.
     */
    final ActivityResultLauncher<Intent> editLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            if(result.getResultCode() == Activity.RESULT_OK){
                                // Keeps the editor's result as this activity's intent, so the
                                // later setResult(getIntent()) hands that data and updateFlag to
                                // the caller.
                                setIntent(result.getData());
                                changed = true;
                                getIntent().putExtra("updateFlag", changed);
                                loadExchanges();
                            }
                        }
                    });


    /**
     * which is the tapped item index: 0 to 10 are presets, 11 opens the custom range dialog, and
     * any higher index does nothing and leaves the dialog open.
     */
    private void onDateRangeSelected(DialogInterface dialog, int which) {
        if(which < 11){
            // Saved first so selectDateClick reopens with this item checked and onCreate restores
            // it on the next launch.
            preferences.edit().putInt("dateDiapason", which).apply();

            // Same planned test as in onCreate, so a preset gives the same range whichever path
            // computes it.
            if (!planned) {
                dateRangeHelper.setPreviousPresetRange(which, dateFromView,
                        dateToView, preferences);
            } else
                dateRangeHelper.setPresetRange(which, dateFromView,
                        dateToView, preferences);

            // Copied into fields because loadExchanges replaces dateRangeHelper, and these values
            // must survive that.
            dateFrom = dateRangeHelper.getDateStart();
            dateTo = dateRangeHelper.getDateEnd();

            loadExchanges();
            dialog.dismiss();
        }
        else if (which == 11){
            dialog.dismiss();
            SharedPreferences sp = getSharedPreferences("mainPreferences", MODE_PRIVATE);
            // Seeds the custom range dialog with the range currently shown.
            dateRangeHelper.setDates(dateFrom, dateTo);
            View rangeView = View.inflate(this, R.layout.set_date_diapason, null);
            dateRangeHelper.showRangeDialog(this, sp, rangeView, getIntent(), -4, -1);
        }
    }


    /**
     * Supplies a listener for the Cancel button; AlertDialog dismisses itself after a button
     * click, so nothing more is needed.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {}

    /**
     * Returns true when it has set the view itself. Returning false lets SimpleCursorAdapter set
     * the mapped text by default, which is what happens for text1 and account_to_name. columnIndex
     * is the MatrixCursor column mapped to the view.
     */
    private boolean bindView(View view, Cursor cursor, int columnIndex) {
        TextView tView;
        if(view.getId() == R.id.row_date){
            String s = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
            tView = ((TextView) view);
            tView.setText(dateRangeHelper.convertDateString(s));
            return true;
        }else if(view.getId() == R.id.row_time){
            String s = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
            tView = ((TextView) view);
            tView.setText(dateRangeHelper.convertTimeToDisplay(s));
            return true;
        }else if(view.getId() == R.id.row_amount_from){
            // Reads Sum and Symbol by name, since the mapping gives only one column per view. Sum
            // was stored as a string, and MatrixCursor parses it back for getDouble.
            double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
            String symbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
            tView = ((TextView) view);
            tView.setText(PriceUtils.formatPrice(sum, symbol, getApplicationContext()));
            return true;
        }else if(view.getId() == R.id.row_amount_to){
            double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum_To"));
            String symbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol_To"));
            tView = ((TextView) view);
            tView.setText(PriceUtils.formatPrice(sum, symbol, getApplicationContext()));
            return true;
        }else if(view.getId() == R.id.material_blue_grey_80) {
            // Cash_Type 0 gives a blue-grey tint; any other value gives amber.
            if(cursor.getLong(columnIndex) == 0) {
                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.md_blue_grey_800));
            }
            else{
                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.md_amber_200));
            }
            return true;
        }else if(view.getId() == R.id.visibility1_icon) {
            // The same Cash_Type column chooses the icon: 0 shows the visible eye, and any other
            // value shows the crossed-out one.
            if(cursor.getLong(columnIndex) == 0) {
                ((ImageView) view).setImageResource(R.drawable.visibility_fill_0_wght400_grad0_opsz24);
            }
            else{
                ((ImageView) view).setImageResource(R.drawable.visibility_off_fill_0_wght400_grad0_opsz24);
            }
            return true;
        }else if(view.getId() == R.id.material_blue_grey_80_to) {
            if(cursor.getLong(columnIndex) == 0) {
                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.md_blue_grey_800));
            }
            else{
                ((ImageView) view).setColorFilter(ContextCompat.getColor(view.getContext(), R.color.md_amber_200));
            }
            return true;
        }else if(view.getId() == R.id.visibility2_icon) {
            if(cursor.getLong(columnIndex) == 0) {
                ((ImageView) view).setImageResource(R.drawable.visibility_fill_0_wght400_grad0_opsz24);
            }
            else{
                ((ImageView) view).setImageResource(R.drawable.visibility_off_fill_0_wght400_grad0_opsz24);
            }
            return true;
        }else if(view.getId() == android.R.id.text2 || view.getId() == R.id.account_from_name_g || view.getId() ==
                R.id.account_to_name_g) {
            // Empty strings collapse the view. With groups disabled the person name is the literal
            // '', so its view disappears; an empty comment hides too.
            String st = cursor.getString(columnIndex);
            if (st.equals("")) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(st);
            }
            return true;
        }else if(view.getId() == R.id.theme_icon) {
            // Only theme 0 is tinted. In other themes the layout's own tint stays, and Sum_To
            // reaches this view only so that bindView is called for it.
            if(theme == 0) {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.contentThemeColor, typedValue, true);
                int color = typedValue.data;

                ((ImageView) view).setColorFilter(color);
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the query, the merged cursor and a new adapter on every call, for example after a
     * range change or a returned edit.
     */
    private void loadExchanges(){
        ListView listView = findViewById(R.id.listV);
        // Latin digits whatever the app language, as the stored dates have.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dateFromS = df.format(dateFrom);
        String dateToS = df.format(dateTo);
        // BETWEEN includes both ends. Both bounds come from df, so they hold only digits and
        // dashes, and yyyy-MM-dd text sorts the same way as the dates it represents.
        String date = " AND (exp.Date BETWEEN '" + dateFromS + "' AND '" + dateToS + "') ";

        boolean isGroup = preferences.getBoolean("GroupsEnabled", true);

        String sql = "";
        // With groups disabled the person name is a constant empty string, but the Persons join
        // below still applies.
        if(!isGroup)
            sql = "SELECT exp._id, exp.Date, exp.Time, '' as Name, exp.Category_id, " +
                    " a.Name as Acc_Name, a.Cash_Type, exp.Comm, exp.Sum, c.Symbol";
        else
            sql = "SELECT exp._id, exp.Date, exp.Time, p.Name as Name, exp.Category_id, " +
                    " a.Name as Acc_Name, a.Cash_Type, exp.Comm, exp.Sum, c.Symbol";

        // Inner joins drop any record missing a category, account, currency or person. Is_dell = 0
        // filters out removed records, cat._id <= 2 limits categories, and rows come newest first.
        sql = sql + " FROM Expenses as exp " +
                "JOIN Categories as cat on exp.Category_ID = cat._id " +
                "JOIN Accounts as a on exp.Account_ID = a._id " +
                "JOIN Currency as c on a.Currency_ID = c._id " +
                "JOIN Persons as p on a.Person_ID = p._id " +
                "WHERE exp.Is_dell = 0" +
                " AND cat._id <= 2" +
                date +
                " ORDER BY exp.Date DESC, exp.Time DESC";

        Cursor c = database.rawQuery(sql, null);
        // Fourteen columns whose order must match every addRow array. The Acc_Name slot receives
        // the query's Name and the Name slot receives Acc_Name, and the _To slots are filled the
        // same way.
        String[] columns = new String[]{"_id", "Date", "Time", "Acc_Name", "Name",
                "Cash_Type", "Sum", "Symbol",
                "Acc_Name_To", "Name_To", "Cash_Type_To", "Sum_To",
                "Symbol_To", "Comm"};
        MatrixCursor matrixCursor = new MatrixCursor(columns);

        // Pairs records walking down the result. With ids 41 (category 2) then 42, one merged row
        // is added and the cursor stays on 42. With 50 then 47, nothing is added and 47 is tried
        // as a new start.
        if (c.moveToFirst()) {
            //проверяем транзакцию
                int idEx = c.getInt(c.getColumnIndexOrThrow("_id"));
                String dateEx = c.getString(c.getColumnIndexOrThrow("Date"));
                String timeEx = c.getString(c.getColumnIndexOrThrow("Time"));
                String nameEx = c.getString(c.getColumnIndexOrThrow("Name"));
                String nameAccEx = c.getString(c.getColumnIndexOrThrow("Acc_Name"));
                String cashTypeEx = c.getString(c.getColumnIndexOrThrow("Cash_Type"));
                String sumEx = c.getString(c.getColumnIndexOrThrow("Sum"));
                String symbolEx = c.getString(c.getColumnIndexOrThrow("Symbol"));
                String commEx = c.getString(c.getColumnIndexOrThrow("Comm"));
                int categoryId = c.getInt(c.getColumnIndexOrThrow("Category_id"));
                if(c.moveToNext()){
                    int idExNext = c.getInt(c.getColumnIndexOrThrow("_id"));
                    // Requires the next id to be exactly one higher and the current record to be
                    // category 2; the partner's category is not checked.
                    if((idExNext - idEx == 1) && categoryId == 2){
                        String nameExNext = c.getString(c.getColumnIndexOrThrow("Name"));
                        String nameAccExNext = c.getString(c.getColumnIndexOrThrow("Acc_Name"));
                        String cashTypeExNext = c.getString(c.getColumnIndexOrThrow("Cash_Type"));
                        String sumExNext = c.getString(c.getColumnIndexOrThrow("Sum"));
                        String symbolExNext = c.getString(c.getColumnIndexOrThrow("Symbol"));

                        // The merged row takes its id, date, time and comment from the first
                        // record; the partner supplies only the destination account details.
                        matrixCursor.addRow(new Object[]{
                                idEx, dateEx, timeEx, nameEx, nameAccEx, cashTypeEx, sumEx, symbolEx,
                                nameExNext, nameAccExNext, cashTypeExNext, sumExNext, symbolExNext, commEx
                        });
                    }else {
                        // Steps back so the unpaired next record gets its own turn as a start row.
                        c.moveToPrevious();
                    }
                }

            // After a pair the cursor sits on the partner, so this moveToNext skips it. After a
            // step back it lands on the unpaired record.
            while (c.moveToNext()) {
                //проверяем транзакцию
                idEx = c.getInt(c.getColumnIndexOrThrow("_id"));
                dateEx = c.getString(c.getColumnIndexOrThrow("Date"));
                timeEx = c.getString(c.getColumnIndexOrThrow("Time"));
                nameEx = c.getString(c.getColumnIndexOrThrow("Name"));
                nameAccEx = c.getString(c.getColumnIndexOrThrow("Acc_Name"));
                cashTypeEx = c.getString(c.getColumnIndexOrThrow("Cash_Type"));
                sumEx = c.getString(c.getColumnIndexOrThrow("Sum"));
                symbolEx = c.getString(c.getColumnIndexOrThrow("Symbol"));
                commEx = c.getString(c.getColumnIndexOrThrow("Comm"));
                categoryId = c.getInt(c.getColumnIndexOrThrow("Category_id"));
                if(c.moveToNext()){
                    int idExNext = c.getInt(c.getColumnIndexOrThrow("_id"));
                    if((idExNext - idEx == 1) && categoryId == 2){
                        String nameExNext = c.getString(c.getColumnIndexOrThrow("Name"));
                        String nameAccExNext = c.getString(c.getColumnIndexOrThrow("Acc_Name"));
                        String cashTypeExNext = c.getString(c.getColumnIndexOrThrow("Cash_Type"));
                        String sumExNext = c.getString(c.getColumnIndexOrThrow("Sum"));
                        String symbolExNext = c.getString(c.getColumnIndexOrThrow("Symbol"));

                        matrixCursor.addRow(new Object[]{
                                idEx, dateEx, timeEx, nameEx, nameAccEx, cashTypeEx, sumEx, symbolEx,
                                nameExNext, nameAccExNext, cashTypeExNext, sumExNext, symbolExNext, commEx
                        });
                    }else {
                        c.moveToPrevious();
                    }
                }
            }

        }
        // The raw cursor can be closed here because the MatrixCursor holds its own copies of the
        // values.
        c.close();
        //map query to xml
        String[] headers = new String[]{"Date",  "Time", "Name", "Acc_Name",
                "Cash_Type", "Cash_Type", "Sum",
                "Name_To", "Acc_Name_To", "Cash_Type_To",
                "Cash_Type_To", "Sum_To", "Comm", "Sum_To"};
        int[] layouts = new int[]{R.id.row_date, R.id.row_time, android.R.id.text1,
                android.R.id.text2, R.id.material_blue_grey_80, R.id.visibility1_icon, R.id.row_amount_from,
                R.id.account_to_name, R.id.account_from_name_g, R.id.material_blue_grey_80_to,
                R.id.visibility2_icon, R.id.row_amount_to, R.id.account_to_name_g, R.id.theme_icon};

        // Flags 0 registers no content observer, so the list changes only when loadExchanges runs
        // again.
        final SimpleCursorAdapter sca = new SimpleCursorAdapter(this,
                R.layout.transfer_row_gr, matrixCursor, headers, layouts, 0);
        // bindView's date and time formatting uses this new instance; the range itself survives in
        // dateFrom and dateTo.
        dateRangeHelper = new DatePeriod();

        sca.setViewBinder((view, cursor, columnIndex) -> bindView(view, cursor, columnIndex));

        listView.setAdapter(sca);
        // l is the merged row's _id, which is the id of the pair's first record.
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> onRowLongClick(adapterView, view, i, l));
        listView.setOnItemClickListener((adapterView, view, i, l) -> onRowClick(adapterView, view, i, l));
    }

    /**
     * Returns true so the long press does not also fire the normal click.
     */
    private boolean onRowLongClick(AdapterView<?> adapterView, View view, int i, long l){
        showRowMenu(view, l);
        return true;
    }

    private void showRowMenu(View view, long l){
        PopupMenu pm = new PopupMenu(ExchangesActivity.this, view, Gravity.END);
        pm.inflate(R.menu.context_menu_exp);
        pm.setOnMenuItemClickListener(item -> onPopupItemSelected(l, item));
        pm.show();
    }

    private boolean onPopupItemSelected(long l, MenuItem item){
        if(item.getItemId() == R.id.menu_edit_expense){
            // Edit opens the editor with copy false; Copy opens it with copy true for the same
            // record id.
            openExchangeEditor(l, false);
            return true;
        }else if(item.getItemId() == R.id.action_copy){
            openExchangeEditor(l, true);
            return true;
        }
        return false;
    }

    private void onRowClick(AdapterView<?> adapterView, View view, int i, long l){
        openExchangeEditor(l, false);
    }

    /**
     * category_type 2 matches the category that starts a pair. Launching through editLauncher
     * routes the result back to the reload callback.
     */
    private void openExchangeEditor(long l, boolean is_copied){
        Intent intent = new Intent(ExchangesActivity.this, AddExchangeActivity.class);
        intent.putExtra("expense_ID", l);
        intent.putExtra("category_type", 2);
        intent.putExtra("copy", is_copied);
        editLauncher.launch(intent);
        overridePendingTransition(R.anim.forward_animation_enter, R.anim.forward_animation_exit);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Uses newBase because the activity's own context is not attached yet; also sets the
        // preferences field for later methods.
        preferences = newBase.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String language = preferences.getString("language", "");
        Objects.requireNonNull(language);
        // An empty language keeps the system locale.
        if(!language.equals("")) {
            Context c = PriceUtils.setAppLocale(newBase, language);
            super.attachBaseContext(c);
        }else
            super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        // Same result rule as the Up button: RESULT_OK only after an edit returned OK, passing the
        // intent that may carry the editor's data.
        int Result;
        if (!changed) {
            Result = RESULT_CANCELED;
        } else {
            Result = RESULT_OK;
        }
        setResult(Result, getIntent());
        finish();
        overridePendingTransition(R.anim.back_animation_enter, R.anim.back_animation_exit);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        SharedPreferences sp = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        // Read before super.onCreate so setTheme takes effect before any view is inflated; the
        // default of 1 leaves the manifest theme.
        theme = sp.getInt("Theme", 1);
        if(theme != 1) {
            TypedArray ta = getResources().obtainTypedArray(R.array.themes);
            int style = ta.getResourceId(theme, 1);
            setTheme(style);
            ta.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_list_activity_g);
        FinancesDbHelper financeDBHelper = new FinancesDbHelper(this);
        // Kept open for the activity's whole life and closed in onDestroy.
        database = financeDBHelper.getWritableDatabase();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dateFromView = findViewById(R.id.date_from);
        dateToView = findViewById(R.id.date_to);

        dateFromView.setOnClickListener(this::selectDateClick);
        dateToView.setOnClickListener(this::selectDateClick);

        // Default preset 3, the same default selectDateClick uses for its checked item.
        int range = sp.getInt("dateDiapason", 3);
        planned = sp.getBoolean("planned", false);
        this.dateRangeHelper = new DatePeriod();
        if (!planned)
            dateRangeHelper.setPreviousPresetRange(range, dateFromView, dateToView, sp);
        else
            dateRangeHelper.setPresetRange(range, dateFromView, dateToView, sp);

        dateFrom = dateRangeHelper.getDateStart();
        dateTo = dateRangeHelper.getDateEnd();
        loadExchanges();
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("do_update", 0);
            int Result;
            if (!changed) {
                Result = RESULT_CANCELED;
            } else {
                Result = RESULT_OK;
            }
            // Reports the same result as onBackPressed, using the current intent.
            setResult(Result, getIntent());
            finish();
            overridePendingTransition(R.anim.back_animation_enter, R.anim.back_animation_exit);
            return true;
        }
        // Returning false leaves other menu items to default handling.
        return false;
    }

    /**
     * Both date labels open this dialog. A choice closes it only through onDateRangeSelected's
     * dismiss.
     */
    public void selectDateClick(View v){
        int checkedItem = preferences.getInt("dateDiapason", 3);
        String[] diapason;
        if(!planned)
            diapason = getResources().getStringArray(R.array.date_diapason);
        else
            diapason = getResources().getStringArray(R.array.date_diapason_planned);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AlertDialogCustom);
        builder.setSingleChoiceItems(diapason, checkedItem, this::onDateRangeSelected);
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cancel, ExchangesActivity::ignoreClick);
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
