/*
 * Shows a dialog with month and year pickers and, on confirm, writes the chosen period into a
 * caller-supplied calendar and label. Callers must call init or initWithDatabase first, since the
 * calendar, label and mode come only from there. The mode serves both as the day of month that
 * gets set and as the label style. After initWithDatabase, confirming also sums the category's
 * budget for that period, converted by exchange rate, into the amount field.
 */
package app.scroll;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtero.finance.R;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class BudgetDateFragment extends androidx.fragment.app.DialogFragment {
    private Calendar calendar;
    /**
     * Defaults to 1 (first of the month, month-and-year label) until init overrides it.
     */
    private int mode = 1;
    private TextView dateView;

    //For database
    private SQLiteDatabase database;
    private boolean useDatabase = false;
    private TextInputEditText amountInput;
    private long categoryId;

    /**
     * Type 1 gives the month name and year with its first letter upper-cased; any other type gives
     * a range, e.g. day 15 gives "15 <month>" through the 14th of the next month.
     */
    private String formatDateLabel(int type) {
        if (type == 1) {
            String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMyyyy");
            java.text.DateFormat dateFormat = new SimpleDateFormat(datePattern);
            String date = dateFormat.format(calendar.getTime());
            date = date.substring(0, 1).toUpperCase() + date.substring(1);
            return date;
        } else {
            String datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMM");
            java.text.DateFormat dateFormat = new SimpleDateFormat(datePattern);
            String dateStart = dateFormat.format(calendar.getTime());
            datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMMyyyy");
            dateFormat = new SimpleDateFormat(datePattern);
            // Works on a clone so the shared calendar keeps the period start.
            Calendar calendar1 = (Calendar) calendar.clone();
            calendar1.add(Calendar.MONTH, 1);
            // One month forward then one day back lands on the day before the next period starts.
            calendar1.add(Calendar.DAY_OF_MONTH, -1);
            String dateEnd = dateFormat.format(calendar1.getTime());
            return dateStart + " - " + dateEnd;
        }
    }
    private void onDateSet(NumberPicker viewMonth, NumberPicker viewYear, DialogInterface dialog, int which) {
        // Pickers run 1–12 but Calendar months are zero-based; mode becomes the day of month, so
        // the caller's calendar is changed in place.
        calendar.set(viewYear.getValue(), viewMonth.getValue() - 1, mode);
        dateView.setText(formatDateLabel(mode));

        if (useDatabase && database != null) {
            //get data from database
            String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
            // IFNULL turns an empty match into 0, so one row always comes back.
            String sql = "SELECT IFNULL(Sum(bg.Sum * c.ExchangeRate), 0) as Sum FROM Budget as bg " +
                    "JOIN Currency as c on bg.currency_id = c._id " +
                    "WHERE bg.Category_id = " + categoryId + " AND bg.Period = '" + dateString + "'";

            Cursor cursor = database.rawQuery(sql, null);

            double sumDouble = 0;

            if (cursor.moveToFirst()) {
                // Only the first row is read; the break leaves the loop at once.
                do {
                    sumDouble = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                    break;
                } while (cursor.moveToNext());
            }
            cursor.close();

            //set summ
            String sum = Double.toString(sumDouble);

            //remove ".0"
            if (sum.substring(sum.length() - 2).equals(".0")) {
                // Double.toString prints whole sums like 250 as "250.0", so the trailing ".0" is
                // dropped.
                sum = sum.substring(0, sum.length() - 2);
            }

            amountInput.setText(sum);
        }
    }
    private void onCancel(DialogInterface dialog, int which){
        // Throws NullPointerException if getDialog() returns null.
        Dialog d = Objects.requireNonNull(getDialog());
        d.cancel();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), com.google.android.material.R.style.ThemeOverlay_MaterialComponents_Dialog_Alert);
        View mainView = requireActivity().getLayoutInflater().inflate(R.layout.budgetdate, null);
        NumberPicker monthPicker = mainView.findViewById(R.id.np_month_bd);
        NumberPicker yearPicker = mainView.findViewById(R.id.np_year_bd);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Starts on the month already held by the calendar.
        monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
        String[] monthStr = getResources().getStringArray(R.array.month_full);
        monthPicker.setDisplayedValues(monthStr);
        int year = calendar.get(Calendar.YEAR);
        // Years run from five before the calendar's year up to 2099.
        yearPicker.setMinValue(year - 5);
        yearPicker.setMaxValue(2099);
        yearPicker.setValue(year);
        // Set applies the picked values; Cancel closes the dialog without touching the calendar.
        builder.setView(mainView)
                .setPositiveButton(R.string.set, (d, which) -> onDateSet(monthPicker, yearPicker, d, which))
                .setNegativeButton(R.string.cancel, (d, which) -> onCancel(d, which));
        return builder.create();
    }

    /**
     * Must be called before onCreateDialog, which dereferences calendar without a null check.
     */
    public void init(View dateView, Calendar calendar, int mode) {
        this.dateView = (TextView) dateView;
        this.calendar = calendar;
        this.mode = mode;
    }
    /**
     * Same as init, but also switches on the budget lookup done when the date is set.
     */
    public void initWithDatabase(View dateView, Calendar calendar, int mode, SQLiteDatabase database, TextInputEditText amountInput, long categoryId) {
        this.dateView = (TextView) dateView;
        this.calendar = calendar;
        this.mode = mode;
        this.database = database;
        this.useDatabase = true;
        this.amountInput = amountInput;
        this.categoryId = categoryId;
    }
    /**
     * Returns the same instance that onDateSet updates.
     */
    public Calendar getCalendar() {
        return calendar;
    }
}
