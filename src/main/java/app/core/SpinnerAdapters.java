/*
 * Fills Spinners from SQLite queries through SimpleCursorAdapter, with ViewBinders that draw
 * account and category icons and colors from cursor values, and shows date and time pickers that
 * write locale-formatted text back into TextViews. Category icons come from typed-array resources
 * chosen by id / 100 and indexed by id % 100 in setCategoryIcon. showDatePicker chains into
 * showTimePicker, so picking a date then asks for a time on a second view. The category add row
 * and showTimePicker cast the view's context to Activity, so those views must live in an Activity.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddCategoryActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class SpinnerAdapters {
    /**
     * Looks up the drawable resource stored at index in the typed array, with 0 as the fallback
     * id; the array is recycled after use, as TypedArray requires.
     */
    private void setIconFromArray(View view, int arrayID, int index){
        TypedArray icons_array = view.getResources().obtainTypedArray(arrayID);
        int id = icons_array.getResourceId(index, 0);
        ((ImageView)view).setImageResource(id);
        icons_array.recycle();
    }
    /**
     * Returns true for the views it fills itself and false for the rest, letting
     * SimpleCursorAdapter set plain text on them. Cash_Type 0 gets a wallet icon and green tint;
     * any other value gets a card icon and red.
     */
    private static boolean bindAccountView(Spinner spinner, boolean sum, View view, Cursor cursor, int columnIndex) {
        if(view.getId() == R.id.sp_account_icon){
            long cashType = cursor.getLong(columnIndex);
            ((ImageView)view).setImageResource(cashType == 0 ? R.drawable.wallet3 : R.drawable.credit_card5);
            return true;
        } else if(view.getId() == R.id.sp_categories_color){
            long cashType = cursor.getLong(columnIndex);
            ((ImageView)view).setColorFilter(ContextCompat.getColor(
                    spinner.getContext(),
                    cashType == 0 ? R.color.colorGreen : R.color.colorRed));
            return true;
        }
        else if(view.getId() == R.id.sp_account_balance){
            double balance = cursor.getDouble(columnIndex);
            // Without sum, a zero or negative balance is shown as 0: -15.5 displays as 0. The
            // Symbol column is looked up by name and must be in the cursor, which both account
            // queries select.
            if(balance<=0 && !sum){balance = 0;}
            ((TextView)view).setText(PriceUtils.formatPrice(balance,cursor.getString(cursor.getColumnIndexOrThrow("Symbol")),view.getContext()));
            return true;
        }
        return false;
    }
    /**
     * Color_id is an index into R.array.colors and Icon_id is decoded by setCategoryIcon; the
     * Category text is left to the default binding.
     */
    private boolean bindCategoryView(Spinner spinner, View view, Cursor cursor, int columnIndex) {
        if(view.getId() == R.id.sp_categories_color){
            TypedArray colors = spinner.getResources().obtainTypedArray(R.array.colors);
            // The fallback 0 is a fully transparent color.
            int color = colors.getColor(cursor.getInt(columnIndex), 0);
            ((ImageView)view).setColorFilter(color);
            colors.recycle();
            return true;
        } else if(view.getId() == R.id.sp_categories_icon){
            int id = cursor.getInt(columnIndex);
            setCategoryIcon(view, id);
            return true;
        }
        return false;
    }
    /**
     * Formats the picked date in the short locale format, then opens the time picker on view,
     * which is the second view passed to showDatePicker.
     */
    private void updateDateFromPicker(TextView textView, View view, DatePicker picker, int y, int m, int d){
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.set(y, m, d);
        textView.setText(df.format(dateCalendar.getTime()));
        showTimePicker(view);
    }
    /**
     * Bound to the date dialog's cancel button, so cancelling turns the given switch off.
     */
    private static void uncheckSwitch(SwitchCompat switchCompat, DialogInterface dialog, int which){
        switchCompat.setChecked(false);
    }
    private static void setDateText(TextView textView, DatePicker datePicker, int year, int month, int dayOfMonth){
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.set(year, month, dayOfMonth);
        textView.setText(df.format(dateCalendar.getTime()));
    }
    /**
     * Only hour and minute come from the picker; the fixed date part never reaches the text,
     * because df is a time-only format.
     */
    private static void setTimeText(TimePicker timePicker, DateFormat df, View view, DialogInterface dialog, int which){
        int hour = timePicker.getHour();
        int min = timePicker.getMinute();
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.set(2019, 10, 14, hour, min);
        String newTime = df.format(timeCalendar.getTime());
        ((TextView)view).setText(newTime);
    }
    private static void ignoreClick(DialogInterface dialog, int which){

    }
    public void populateAccounts(Spinner spinner, int tabToShow, SQLiteDatabase database){
        populateAccountsWithSums(spinner, tabToShow, database, false);
    }
    /**
     * tabToShow chooses the WHERE clause: 2 lists every account, 5 only Cash_Type 0 including
     * archived ones, 0 all non-archived ones, and any other value non-archived accounts with
     * is_Count 0.
     */
    public void populateAccountsWithSums(Spinner spinner, int tabToShow, SQLiteDatabase database, boolean sum) {
        String condition;
        String query;
        if(tabToShow == 2){
            condition = "";
        } else if(tabToShow == 5){
            condition = " WHERE a.Cash_Type = 0";
        } else if(tabToShow == 0){
            condition = " WHERE a.archive = 0 ";
        } else {
            condition = " WHERE a.is_Count = 0 AND a.archive = 0";
        }
        // With GroupsEnabled, which defaults to true, the Name column reads the currency name
        // followed by the person name in parentheses; otherwise it is the currency name alone. The
        // account's own name is selected as Person_Name in both cases.
        if(spinner.getContext()
                .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)
                .getBoolean("GroupsEnabled", true)) {
            // Sum adds every linked Expenses.sum to StartSum; the LEFT JOIN and IFNULL keep
            // accounts without expenses at StartSum. StartSum 100 with rows -30 and 50 gives
            // 120.0. The inner join on Persons drops accounts whose person_id has no row.
            query = "SELECT a._id, c.Name || ' (' || p.Name || ')' as Name, " +
                    "a.Cash_type, a.Name as Person_Name, c._id as Currency_ID, "
                    + "Round(a.StartSum + Sum(IFNULL(exp.sum, 0.0)), 2) as Sum, "
                    + "c.Symbol "
                    + "FROM Accounts as a "
                    + "JOIN Currency as c on a.currency_id = c._id "
                    + "JOIN Persons as p on a.person_id=p._id "
                    + "LEFT JOIN Expenses as exp on exp.account_id = a._id";
        } else {
            query = "SELECT a._id, c.Name as Name, " +
                    "a.Cash_type, a.Name as Person_Name, c._id as Currency_ID,  "
                    + "Round(a.StartSum + Sum(IFNULL(exp.sum, 0.0)), 2) as Sum, "
                    + "c.Symbol "
                    + "FROM Accounts as a "
                    + "JOIN Currency as c on a.currency_id = c._id "
                    + "JOIN Persons as p on a.person_id=p._id "
                    + "LEFT JOIN Expenses as exp on exp.account_id = a._id";
        }
        // The condition must come before GROUP BY, which collapses the joined expense rows to one
        // row per account; a._id is selected because SimpleCursorAdapter needs an _id column.
        Cursor cursor = database.rawQuery(query + condition + " GROUP BY a._id ORDER BY a.SortOrder", null);
        SimpleCursorAdapter adapter;
        if(sum){
            // Cash_Type is listed twice so the binder sees both the icon and the color view; only
            // this branch maps Sum onto the balance view.
            String[] aFromColumns = {"Person_Name", "Cash_Type", "Cash_Type", "Name", "Sum"};
            int aToViews[] = {R.id.sp_account_category, R.id.sp_account_icon, R.id.sp_categories_color, R.id.sp_account_name, R.id.sp_account_balance};
            adapter = new SimpleCursorAdapter(spinner.getContext(), R.layout.spinner_item_search, cursor, aFromColumns, aToViews, 0);
        } else {
            String[] aFromColumns = {"Person_Name", "Cash_Type", "Cash_Type", "Name"};
            int aToViews[] = {R.id.sp_account_category, R.id.sp_account_icon, R.id.sp_categories_color, R.id.sp_account_name};
            adapter = new SimpleCursorAdapter(spinner.getContext(), R.layout.spinner_item_search, cursor, aFromColumns, aToViews, 0);
        }
        adapter.setViewBinder((view, cursor1, columnIndex) -> bindAccountView(spinner, sum, view, cursor1, columnIndex));
        spinner.setAdapter(adapter);
    }
    /**
     * tabToShow picks the text appended after Incomes =: 0 gives Incomes = 0 AND _id > 2 AND
     * Archive = 0, 1 the same with Incomes = 1, and any other value Incomes = 2 with no id or
     * archive filter.
     */
    public void populateCategories(Spinner spinner, int tabToShow, SQLiteDatabase database){
        String constraint = "";
        if(tabToShow == 0){
            constraint = "0 AND _id > 2 AND Archive = 0";
        }else
        if(tabToShow == 1){
            constraint = "1 AND _id > 2 AND Archive = 0";
        }else {
            constraint = "2";
        }
        String categoriesTable = "SELECT _id, Category,Color_id, Icon_id FROM  Categories WHERE Incomes = " + constraint + " ORDER BY SortOrder";
        Cursor categories = database.rawQuery(categoriesTable, null);
        //create an array of columnNames - columns from database
        String columnNames[] = new String[] { "_id", "Category", "Color_id", "Icon_id" };
        //A new cursor
        MatrixCursor newCategoryItem = new MatrixCursor(columnNames);
        // The extra row has _id 100000, which must not collide with a real category id. Its icon
        // id 1608 gives 1608 / 100 = 16, outside the switch cases, so setCategoryIcon uses
        // icon_others at index 8; its color is entry 76 of R.array.colors.
        newCategoryItem.addRow(new Object[]{ "100000", spinner.getContext().getString(R.string.add_new), "76", "1608"});
        Cursor[] cursors = { categories, newCategoryItem };
        // MergeCursor appends the extra row after all category rows, so it is always the last
        // item.
        Cursor extendedCursor = new MergeCursor(cursors);
        String[] categoryViewColumns = { "Category", "Color_id", "Icon_id" };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(spinner.getContext(),
                R.layout.spinner_item_category,
                extendedCursor,
                categoryViewColumns,
                new int[] { R.id.sp_categories_name, R.id.sp_categories_color, R.id.sp_categories_icon },
                0);
        adapter.setViewBinder((view, cursor1, columnIndex) -> bindCategoryView(spinner, view, cursor1, columnIndex));
        spinner.setAdapter(adapter);
        //add category
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // id is the row id, so only the appended row opens the add-category screen, with
                // request code 1. The spinner's context must be an Activity.
                if (id == 100000){
                    Intent intent = new Intent(spinner.getContext(), AddCategoryActivity.class);
                    intent.putExtra("category_ID", 0);
                    intent.putExtra("category_type", 0);
                    ((Activity) spinner.getContext()).startActivityForResult(intent, 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
    /**
     * SELECT * must include _id for SimpleCursorAdapter; only Name is shown. The empty listener
     * replaces any listener set earlier on this spinner.
     */
    public void populatePersons(Spinner spinner, SQLiteDatabase database){
        Cursor persons = database.rawQuery("SELECT * FROM Persons WHERE archive = 0 ORDER BY SortOrder", null);
        String[] pFromColumns = {"Name"};
        int pToViews[] = {android.R.id.text1};
        SimpleCursorAdapter person_adapter = new SimpleCursorAdapter(spinner.getContext(),
                R.layout.spinner_item_person, persons, pFromColumns, pToViews, 0);
        spinner.setAdapter(person_adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Starts from the date already in view's text, or today when that text is not a short-format
     * date. Only today or later can be picked; a chosen date moves on to showTimePicker on view2,
     * and the cancel button unchecks switchCompat.
     */
    public void showDatePicker(final View view, final View view2, final SwitchCompat switchCompat) {
        TextView textView = (TextView) view;
        String temp = textView.getText().toString();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar dateCalendar = Calendar.getInstance();
        try {
            final Date date = df.parse(temp);
            if (date != null) {
                dateCalendar.setTime(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
        final int month = dateCalendar.get(Calendar.MONTH);
        final int year = dateCalendar.get(Calendar.YEAR);
        DatePickerDialog.OnDateSetListener datePickerListener = (view1, i, i1, i2) -> updateDateFromPicker(textView, view2, view1, i, i1, i2);
        DatePickerDialog dialog = new DatePickerDialog(view.getContext(), datePickerListener, year, month, day);
        // The minimum is the current moment, so today stays selectable but earlier days do not.
        dialog.getDatePicker().setMinDate(new Date().getTime());
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, view.getContext().getString(R.string.cancel), (dialog1, which) -> uncheckSwitch(switchCompat, dialog1, which));
        dialog.show();
    }
    /**
     * Same parsing as showDatePicker, but with no time step and no switch; with maxDate true only
     * today or earlier can be picked.
     */
    public void showDatePickerWithMax(final View view, boolean maxDate) {
        TextView textView = (TextView) view;
        String temp = textView.getText().toString();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar dateCalendar = Calendar.getInstance();
        try {
            final Date date = df.parse(temp);
            if (date != null) {
                dateCalendar.setTime(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
        final int month = dateCalendar.get(Calendar.MONTH);
        final int year = dateCalendar.get(Calendar.YEAR);
        DatePickerDialog.OnDateSetListener datePickerListener = (view1, i, i1, i2) -> setDateText(textView, view1, i, i1, i2);
        DatePickerDialog dialog = new DatePickerDialog(view.getContext(), datePickerListener, year, month, day);
        if(maxDate) {
            dialog.getDatePicker().setMaxDate(new Date().getTime());
        }
        dialog.show();
    }
    /**
     * Seeds the picker from the time already in view's text, using the device's 12- or 24-hour
     * setting, and writes the new time back on OK; cancel changes nothing.
     */
    public void showTimePicker(final View view){
        AlertDialog.Builder builder= new AlertDialog.Builder(view.getContext(), R.style.Theme_AppCompat_Dialog);
        LayoutInflater inflater = ((Activity)view.getContext()).getLayoutInflater();
        View v = inflater.inflate(R.layout.time_picker_with_day, null);
        builder.setCancelable(true);
        builder.setView(v);
        final TimePicker picker = (TimePicker) v.findViewById(R.id.time_picker_with_day);
        final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        Date originalTime = new Date();
        // If the text is not a short time, originalTime keeps the current moment, so the picker
        // opens at the present time.
        try {
            String temp = ((TextView)view).getText().toString();
            originalTime = df.parse(temp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar targetTime = Calendar.getInstance();
        targetTime.setTime(originalTime);
        int hour = targetTime.get(Calendar.HOUR_OF_DAY);
        int min = targetTime.get(Calendar.MINUTE);
        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(view.getContext()));
        picker.setHour(hour);
        picker.setMinute(min);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> setTimeText(picker, df,view, dialog,which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> ignoreClick(dialog,which));
        builder.create();
        builder.show();
    }
    /**
     * The hundreds of id pick an icon group and the remainder the index in it: 305 gives
     * icon_druggs at index 5, and 42 gives group 0, which falls to icon_others at index 42.
     */
    public void setCategoryIcon(View view, int id){
        int array = 0;
        switch (id / 100) {
            case 1:
                array = R.array.icon_food;
                break;
            case 2:
                array = R.array.icon_health;
                break;
            case 3:
                array = R.array.icon_druggs;
                break;
            case 4:
                array = R.array.icon_family;
                break;
            case 5:
                array = R.array.icon_kids;
                break;
            case 6:
                array = R.array.icon_home;
                break;
            case 7:
                array = R.array.icon_unexpected;
                break;
            case 8:
                array = R.array.icon_transfer;
                break;
            case 9:
                array = R.array.icon_business;
                break;
            case 10:
                array = R.array.icon_animals;
                break;
            case 11:
                array = R.array.icon_transport;
                break;
            case 12:
                array = R.array.icon_media;
                break;
            case 13:
                array = R.array.icon_casual;
                break;
            case 14:
                array = R.array.icon_travel;
                break;
            case 15:
                array = R.array.icon_cash;
                break;
            default:
                array = R.array.icon_others;
        }
        setIconFromArray(view, array, id % 100);
    }

}
