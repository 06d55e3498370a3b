/*
 * Lists transfer records from the app's SQLite finances database for a date range held in static
 * fields, and lets the user open each one in an editor. loadExpenses runs the query, folds each
 * pair of adjacent transfer rows into one MatrixCursor row, and binds that cursor to the ListView
 * through a SimpleCursorAdapter with a custom ViewBinder. A tap or the Edit item of the long-press
 * popup opens AddExchangeActivity for the record, and Copy opens it with the copy flag set. Any
 * result other than RESULT_CANCELED rebuilds the list. setDateRange must be called before the view
 * is created; otherwise the list is never filled and no database is opened.
 */
package app.budget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddExchangeActivity;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class ExpensesFragment extends Fragment  {

    /**
     * Static, so the range is shared by every instance and is read at the next load rather than
     * when it is set.
     */
    private static Date startDate;
    private static Date endDate;

    private SQLiteDatabase database;
    private DatePeriod dateFormatter;


    /**
     * Registered as a field initializer so that registration happens while the fragment is being
     * constructed, before it reaches STARTED, which AndroidX requires.
     */
    final ActivityResultLauncher<Intent> expenseEditLauncher = registerForActivityResult(new StartActivityForResult(),
        this::onEditResult);


    /**
     * Rebuilds the whole list into the given root view, so it is used both for the first inflation
     * and for reloads after an edit.
     */
    private void loadExpenses(View view)
    {
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("mainPreferences",
                Context.MODE_PRIVATE);
        // Read once per load and captured by the binder lambda, so a theme change shows only after
        // the next reload.
        int themeType = sharedPreferences.getInt("Theme",1);

        if (startDate != null && endDate != null) {
            FinancesDbHelper dbHelper = new FinancesDbHelper(this.getContext());
            // A new connection is opened on each load and kept in the field that onDestroyView
            // closes.
            database = dbHelper.getWritableDatabase();


            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // BETWEEN includes both ends, and the comparison is on text, so a row matches only if
            // its stored Date uses the same yyyy-MM-dd form; for example 2024-03-01 to 2024-03-31
            // matches 2024-03-31.
            String filter = " AND (exp.Date BETWEEN '" + dateFormat.format(startDate) + "' AND '" + dateFormat.format(endDate) + "') ";


            ListView listView = view.findViewById(R.id.listView);


            // With GroupsEnabled off the person name becomes an empty string, but the Persons join
            // still applies, so rows without a matching person are left out either way.
            String selectSql =
                    sharedPreferences.getBoolean("GroupsEnabled", true) ?
                            "SELECT exp._id, exp.Date, exp.Time, p.Name as Name, exp.Category_id, a.Name as Acc_Name, a.Cash_Type, exp.Comm, exp.Sum, c.Symbol"
                            : "SELECT exp._id, exp.Date, exp.Time, '' as Name, exp.Category_id, a.Name as Acc_Name, a.Cash_Type, exp.Comm, exp.Sum, c.Symbol";
            // Only categories with _id 1 or 2 and rows not flagged as deleted are fetched; newest
            // date and time come first.
            selectSql += " FROM Expenses as exp JOIN Categories as cat on exp.Category_ID = cat._id JOIN Accounts as a on exp.Account_ID = a._id JOIN Currency as c on a.Currency_ID = c._id JOIN Persons as p on a.Person_ID = p._id WHERE exp.Is_dell = 0 AND cat._id <= 2" +
                    filter + " ORDER BY exp.Date DESC, exp.Time DESC";
            Cursor sourceCursor = database.rawQuery(selectSql, null);

            // Each output row holds a source side and a destination side (the _To columns) plus
            // the shared id, date, time and comment.
            MatrixCursor mergedCursor = new MatrixCursor(new String[] { "_id", "Date", "Time", "Acc_Name", "Name", "Cash_Type", "Sum", "Symbol",
                    "Acc_Name_To", "Name_To", "Cash_Type_To", "Sum_To", "Symbol_To", "Comm"});
            String dateValue;
            String timeValue;
            String personName;
            String personNameTo;
            String accName;
            String accNameTo;
            String cashType;
            String cashTypeTo;
            String sumValue;
            String sumValueTo;
            String symbolValue;
            String symbolValueTo;
            String comment;
            boolean isCurrentRowTransfer;
            boolean isNextRowTransfer;
            int transferID;

            // A transfer is stored as two consecutive rows; merge each pair into one row
            if (sourceCursor.moveToFirst()) {
                // The first row is handled before the loop because the loop advances with
                // moveToNext, which would otherwise skip it.
                transferID = sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("_id"));
                dateValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Date"));
                timeValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Time"));
                personName = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Name"));
                accName = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Acc_Name"));
                cashType = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Cash_Type"));
                sumValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Sum"));
                symbolValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Symbol"));
                comment = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Comm"));
                isCurrentRowTransfer = sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("Category_id")) == 2;
                if (sourceCursor.moveToNext()) {
                    // A pair is the current row in category 2 followed by the row whose _id is
                    // exactly one higher; for example _id 7 (category 2) then _id 8 gives one
                    // merged row with id 7, sides taken from 7 and 8.
                    isNextRowTransfer = ((sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("_id")) - transferID) == 1)
                            && (isCurrentRowTransfer);
                    if (isNextRowTransfer) {
                        personNameTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Name"));
                        accNameTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Acc_Name"));
                        cashTypeTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Cash_Type"));
                        sumValueTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Sum"));
                        symbolValueTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Symbol"));

                        mergedCursor.addRow(new Object[] { transferID, dateValue, timeValue, personName, accName, cashType, sumValue, symbolValue,
                                personNameTo, accNameTo, cashTypeTo, sumValueTo, symbolValueTo, comment});
                    }
                    else {
                        // No pair: step back so the loop's moveToNext reads that next row as a new
                        // candidate, for example 5 then 9 makes 9 the next current row; the
                        // unpaired row is not added.
                        sourceCursor.moveToPrevious();
                    }
                }

                // A pair consumes two rows, leaving the cursor on the second, so the next
                // moveToNext starts after the pair.
                while(sourceCursor.moveToNext()) {
                    transferID = sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("_id"));
                    dateValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Date"));
                    timeValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Time"));
                    personName = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Name"));
                    accName = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Acc_Name"));
                    cashType = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Cash_Type"));
                    sumValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Sum"));
                    symbolValue = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Symbol"));
                    comment = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Comm"));
                    isCurrentRowTransfer = sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("Category_id")) == 2;

                    if (sourceCursor.moveToNext()) {
                        isNextRowTransfer = ((sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("_id")) - transferID) == 1)
                                && (isCurrentRowTransfer) ;
                        if (isNextRowTransfer) {
                            personNameTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Name"));
                            accNameTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Acc_Name"));
                            cashTypeTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Cash_Type"));
                            sumValueTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Sum"));
                            symbolValueTo = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("Symbol"));

                            mergedCursor.addRow(new Object[] { transferID, dateValue, timeValue, personName, accName, cashType, sumValue, symbolValue,
                                    personNameTo, accNameTo, cashTypeTo, sumValueTo, symbolValueTo, comment});
                        }
                        else {
                            sourceCursor.moveToPrevious();
                        }
                    }
                }
            }
            // The merged rows live in the MatrixCursor, so the source cursor can be closed before
            // binding.
            sourceCursor.close();


            // Entries pair by index with the to array; Cash_Type and Cash_Type_To each feed an
            // icon tint and an icon image, and Sum_To is passed to commSymbol, whose binder
            // ignores the value.
            String[] from = {
                    "Date",
                    "Time",
                    "Name",
                    "Acc_Name",
                    "Cash_Type",
                    "Cash_Type",
                    "Sum",
                    "Name_To",
                    "Acc_Name_To",
                    "Cash_Type_To",
                    "Cash_Type_To",
                    "Sum_To",
                    "Comm",
                    "Sum_To",
            };
            int[] to = {
                    R.id.dateC,
                    R.id.timeC,
                    android.R.id.text1,
                    android.R.id.text2,
                    R.id.bag,
                    R.id.modeN,
                    R.id.sum,
                    R.id.categoryTo,
                    R.id.categoryAccTo,
                    R.id.bagTo,
                    R.id.modeNTo,
                    R.id.sumTo,
                    R.id.comm,
                    R.id.commSymbol
            };

            // The list's row ids come from the MatrixCursor's _id column, so clicks report the id
            // of the first row of each pair.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(), R.layout.exchange_item, mergedCursor, from, to, 0);
            dateFormatter = new DatePeriod();
            // Returning true means the view was bound here; returning false leaves the adapter's
            // default text binding, which is what text1 and categoryTo get.
            adapter.setViewBinder((v, cursor, columnIndex) -> {
                if (v.getId() == R.id.dateC) {
                    TextView textView = (TextView) v;
                    String date = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                    textView.setText(dateFormatter.convertDateString(date));
                    return true;
                }
                if (v.getId() == R.id.timeC) {
                    TextView textView = (TextView) v;
                    String time = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    textView.setText(dateFormatter.convertTimeToDisplay(time));
                    return true;
                }
                else if (v.getId() == R.id.sum) {
                    TextView textView = (TextView) v;
                    // Sums are read as floats from the string column and formatted with their own
                    // currency symbol.
                    float value = cursor.getFloat(cursor.getColumnIndexOrThrow("Sum"));
                    String symbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
                    String priceString = PriceUtils.formatPrice(value, symbol, requireContext());
                    textView.setText(priceString);
                    return true;
                }
                else if (v.getId() == R.id.sumTo) {
                    TextView textView = (TextView) v;
                    float value = cursor.getFloat(cursor.getColumnIndexOrThrow("Sum_To"));
                    String symbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol_To"));
                    String priceString = PriceUtils.formatPrice(value, symbol, requireContext());
                    textView.setText(priceString);
                    return true;
                }
                else if (v.getId() == R.id.bag) {
                    // Cash_Type 0 tints the icon with the expense color, and any other value with
                    // the income color.
                    long id = cursor.getLong(columnIndex);
                    if (id == 0)
                    {
                        ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.expence_color));
                    }
                    else  {
                        ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.in_color));
                    }
                    return true;
                }
                else if (v.getId() == R.id.bagTo) {
                    long id = cursor.getLong(columnIndex);
                    if (id == 0)
                    {
                        ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.expence_color));
                    }
                    else  {
                        ((ImageView) v).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.in_color));
                    }
                    return true;
                }
                else if (v.getId() == R.id.modeN) {
                    // Cash_Type 0 shows the cash icon; any other value shows the card icon.
                    long id = cursor.getLong(columnIndex);
                    ImageView imageView = (ImageView) v;
                    if(id == 0)
                    {
                        imageView.setImageResource(R.drawable.ic_cash);
                    }
                    else {
                        imageView.setImageResource(R.drawable.ic_cash_card);
                    }
                    return true;
                }
                else if (v.getId() == R.id.modeNTo) {
                    long id = cursor.getLong(columnIndex);
                    ImageView imageView = (ImageView) v;
                    if(id == 0)
                    {
                        imageView.setImageResource(R.drawable.ic_cash);
                    }
                    else {
                        imageView.setImageResource(R.drawable.ic_cash_card);
                    }
                    return true;
                }
                else if (v.getId() == android.R.id.text2 || v.getId() == R.id.categoryAccTo || v.getId() == R.id.comm) {
                    // An empty value hides the view (GONE) so it takes no space, and a non-empty
                    // value makes it visible again, which matters because list rows are recycled.
                    String value = cursor.getString(columnIndex);
                    if (value.equals("")) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                        ((TextView) v).setText(value);
                    }
                    return true;
                }
                else if (v.getId() == R.id.commSymbol) {
                    // Only theme 0 gets a tint, resolved from the current theme's
                    // settings_icon_color attribute; other themes keep the drawable's own color.
                    if (themeType == 0) {
                        TypedValue typedValue = new TypedValue();
                        requireActivity().getTheme().resolveAttribute(R.attr.settings_icon_color, typedValue, true);
                        int tintColor = typedValue.data;
                        ((ImageView) v).setColorFilter(tintColor);
                    }
                    return true;
                }

                return false;
            });
            listView.setAdapter(adapter);
            // Long press shows the Edit/Copy popup; a plain tap goes straight to editing.
            listView.setOnItemLongClickListener(this::onExpenseLongClick);
            listView.setOnItemClickListener(this::onExpenseClick);
        }
    }

    /**
     * Returning true consumes the long press, so the item click listener does not also fire.
     */
    private boolean onExpenseLongClick(AdapterView<?> parent, View view, int index, long id) {
        showContextMenu(view, id);
        return true;
    }


    private void onExpenseClick(AdapterView<?> parent, View view, int index, long id) {
        openEditor(id, false);
    }

    private void onEditResult(ActivityResult result)
    {
        // Any result other than RESULT_CANCELED reloads the list into the current view.
        if (result.getResultCode() != Activity.RESULT_CANCELED) {
            loadExpenses(getView());
        }
    }

    /**
     * Returns false for any other menu item so the popup treats it as unhandled.
     */
    private boolean onMenuItemSelected(long id, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.CI_Edit) {
            openEditor(id, false);
            return true;
        }
        else if (menuItem.getItemId() == R.id.CI_Copy) {
            openEditor(id, true);
            return true;
        }
        return false;
    }

    /**
     * category_type is always 2 here; copy is true only from the Copy menu item, false for tap and
     * Edit.
     */
    private void openEditor(long recordID, boolean copy)
    {
        Intent intent = new Intent(requireActivity(), AddExchangeActivity.class);
        intent.putExtra("expense_ID", recordID);
        intent.putExtra("category_type", 2);
        intent.putExtra("copy", copy);
        expenseEditLauncher.launch(intent);
        // Must follow the launch to apply the custom enter and exit animations to this
        // transition.
        requireActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }

    /**
     * Takes no arguments; the date range comes from setDateRange instead.
     */
    public static ExpensesFragment newInstance() {
        return new ExpensesFragment();
    }

    /**
     * Stores both bounds for every instance; nothing is reloaded here, so an already shown list
     * keeps its old range until the next load.
     */
    public static void setDateRange(Date newStartDate, Date newEndDate) {
        startDate = newStartDate;
        endDate = newEndDate;
    }


    private void showContextMenu(View v, long id) {

        PopupMenu popupMenu = new PopupMenu(requireActivity(), v, Gravity.END);
        popupMenu.inflate(R.menu.categories_context_menu);
        popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(id, menuItem));
        popupMenu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_time_period_expenses, container, false);
        loadExpenses(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        try {
            // Closes the connection from the latest load; any exception is printed and teardown
            // continues with super.onDestroyView.
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

}
