/*
 * Keeps one current date range (dateStart to dateEnd) and rebuilds it from numbered preset codes 0
 * to 11, using the "weekBegin" and "monthBegin" preferences for week and month boundaries and the
 * "dateFrom"/"dateTo" strings for the custom code 11. setPresetRange looks forward from today,
 * setPreviousPresetRange looks back, and shiftRange moves an existing range by one step of the
 * kind stored under "dateDiapason"; each writes the result into two TextViews through
 * updateDateLabels. showRangeDialog lets the user type a custom range, and its positive button
 * runs applyRange, which saves the range, stores code 11 and then reloads a fragment or recreates
 * the Activity. The remaining methods convert date and time strings between fixed US-locale
 * patterns and the device's short locale formats, returning "" when parsing fails.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.budget.ExpensesFragment;
import app.budget.ReportFragment;

public class DatePeriod {

    /**
     * Scratch calendars that the range methods overwrite on each call; endCalendar is usually a
     * clone taken at the first boundary computed, which is the end for month codes with monthBegin
     * 1 and the start otherwise.
     */
    private Calendar calendar, endCalendar;
    /**
     * The current range that the getters, updateDateLabels, showRangeDialog and shiftRange read;
     * both stay null until a range method or setDates has run, so those readers need one of them
     * called first.
     */
    private Date dateStart, dateEnd;
    
    /**
     * Parses text in the default locale's SHORT date format, which is the format showRangeDialog
     * writes into its fields; on a ParseException it returns the current date and time instead of
     * failing.
     */
    private Date parseDate(String str) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        Date date = new Date();
        try {
            date = format.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    
    /**
     * Holds the dialog's fields and the call-site arguments until the positive button is pressed,
     * then passes them all unchanged to applyRange on the owning DatePeriod.
     */
    private static class ConfirmClickListener implements DialogInterface.OnClickListener {
        
        private final DatePeriod datePeriod;

        SharedPreferences myPrefs;
        TextView fromDate;
        TextView toDate;
        int lastPosition;
        int page;

        Intent intent;
        Context context;

        public ConfirmClickListener(DatePeriod datePeriod, SharedPreferences myPrefs, TextView fromDate, TextView toDate, int page, Intent intent,int lastPosition, Context context) {
            this.datePeriod = datePeriod;
            this.myPrefs = myPrefs;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.lastPosition = lastPosition;
            this.page = page;
            this.intent = intent;
            this.context = context;

        }
        public void onClick(DialogInterface dialog, int which) {
            datePeriod.applyRange(myPrefs,  fromDate, toDate, page, intent,lastPosition,context, dialog, which);
        }

    }
    /**
     * Sends a local broadcast with action "notify_update_data" so that receivers registered in
     * this process can reload after a custom range is saved.
     */
    private void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent("notify_update_data");
        intent.putExtra("message", "Update Dates");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Passes the tapped view to SpinnerAdapters to open a date picker; the picker itself is
     * configured there.
     */
    private void showDatePicker(View view) {
        SpinnerAdapters pickers = new SpinnerAdapters();
        pickers.showDatePickerWithMax(view,false);
    }


    /**
     * Saves the dialog's text as the custom range and makes code 11 current, then chooses what to
     * refresh based on page and lastPosition. The three commits run one after another and each
     * writes to disk synchronously, so by the time setPreviousPresetRange(11) reads
     * "dateFrom"/"dateTo" back, the new values are there. context is cast to Activity in every
     * branch and to FragmentActivity in the first two, so it must be one.
     */
    void applyRange(SharedPreferences myPrefs, TextView fromDate, TextView toDate, int page, Intent intent, int lastPosition, Context context, DialogInterface dialog, int which) {
        myPrefs.edit().putString("dateFrom",fromDate.getText().toString()).commit();
        myPrefs.edit().putString("dateTo",toDate.getText().toString()).commit();
        myPrefs.edit().putInt("dateDiapason",11).commit();

        // Negative page values act as routing codes (-1 and -4 below), so only zero or positive
        // values are stored as "currentPage".
        if( page >= 0){
            intent.putExtra("currentPage", page);
        }


        dialog.cancel();
        // page -1 with a real position reloads the report screen. The range is parsed back from
        // the saved strings, so text that cannot be parsed becomes the current moment and has no
        // time of day cleared.
        if (lastPosition != -1 && page == -1) {
            // This also overwrites the dialog's own fields with long-format labels; the labels
            // that stay on screen are the Activity's startDate/endDate views updated just below.
            setPreviousPresetRange(11,fromDate, toDate, myPrefs);
            Activity activity = (Activity) context;
            TextView dateFrom = activity.findViewById(R.id.startDate);
            TextView dateTo = activity.findViewById(R.id.endDate);
            updateDateLabels(dateFrom,dateTo);
            // Passes the new range to ReportFragment before the transaction, so the new instance
            // created by newInstance can read it when it starts.
            ReportFragment.setFilter(lastPosition, dateStart, dateEnd, 0);
            FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            Fragment frag = ReportFragment.newInstance();
            transaction.replace(R.id.main_content, frag, "MY_TAG");
            transaction.commit();
        }else{

        // page -4 follows the same steps as the report branch, but sends only the range to
        // ExpensesFragment and swaps in that fragment under the same "MY_TAG" tag.
        if (lastPosition != -1 && page == -4) {
            setPreviousPresetRange(11,fromDate, toDate, myPrefs);
            Activity activity = (Activity) context;
            TextView dateFrom = activity.findViewById(R.id.startDate);
            TextView dateTo = activity.findViewById(R.id.endDate);
            updateDateLabels(dateFrom,dateTo);
            ExpensesFragment.setDateRange(dateStart, dateEnd);
            FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            Fragment frag = ExpensesFragment.newInstance();
            transaction.replace(R.id.main_content, frag, "MY_TAG");
            transaction.commit();
        }else{
        // Any other combination, including lastPosition -1, tells listeners through the broadcast
        // and rebuilds the whole Activity so it reads the saved preferences again.
        sendUpdateBroadcast(context);
        ((Activity) context).recreate();}}
    }

    /**
     * Does nothing on purpose; closing the dialog is left to the button's default dismissal.
     */
    private static void onNegativeClick(DialogInterface dialog, int which) { }

    /**
     * Lets a tap on a label open the picker for its matching field; the tapped view itself is
     * ignored.
     */
    private void onFromFieldClick(TextView dateFrom, View view) {
        showDatePicker(dateFrom);
    }

    private void onToFieldClick(TextView dateTo, View view) {
        showDatePicker(dateTo);
    }

    /**
     * Writes the current range as two labels. The end date always uses the locale's LONG format
     * with a " - " prefix, so the pair reads as one span across the two views. dateStart and
     * dateEnd must both be non-null here.
     */
    private void updateDateLabels(TextView dateFrom, TextView dateTo) {
        String result, pattern;
        SimpleDateFormat dayMonthFormat;

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, java.util.Locale.getDefault());

        Calendar startPeriod = Calendar.getInstance();
        startPeriod.setTime(dateStart);

        int yearStart = startPeriod.get(Calendar.YEAR);

        Calendar endPeriod = Calendar.getInstance();
        endPeriod.setTime(dateEnd);

        int yearEnd = endPeriod.get(Calendar.YEAR);

        // the start date omits the year when both ends fall in the same year
        if (yearStart != yearEnd) {
            result = dateFormat.format(dateStart);
        } else {
            // Asks Android for the locale's ordering of day and full month name, so the start
            // label drops the year in a locale-correct form instead of cutting text out of the
            // LONG format.
            pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMM");
            dayMonthFormat = new SimpleDateFormat(pattern);
            result = dayMonthFormat.format(dateStart);
        }
        dateFrom.setText(result);
        dateTo.setText( " - " + dateFormat.format(dateEnd));
    }

    /**
     * Builds the month period around a parsed date. With monthBegin 1 it returns the whole
     * calendar month. Otherwise the start is monthBegin of the parsed month and the end is the
     * same day one month later, and unlike preset 7 there is no step back when the parsed day is
     * before monthBegin. Example: monthBegin 10 and a date on the 5th gives the 10th of that month
     * to the 10th of the next month.
     */
    public void setMonthOf(SharedPreferences myPrefs, String strDate){

        int monthFirstDay = myPrefs.getInt("monthBegin", 1);

        calendar = Calendar.getInstance();
        calendar.setTime(parseDate(strDate));

        if (monthFirstDay == 1) {
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }  else{

            // Calendar is lenient by default, so a monthBegin larger than the month's length rolls
            // the date forward into the next month.
            calendar.set(Calendar.DATE, monthFirstDay);

        }
        endCalendar = (Calendar) calendar.clone();
        dateEnd = calendar.getTime();

        if (monthFirstDay == 1) {
            calendar.set(Calendar.DATE, monthFirstDay);
        } else {
            calendar.add(Calendar.MONTH, 1);
        }
        dateStart = calendar.getTime();

        // In the non-1 case the first value stored in dateEnd is really the earlier boundary, so
        // the two are swapped to keep dateStart before dateEnd.
        if (monthFirstDay != 1) {
            Date tempDate = dateEnd;
            dateEnd = calendar.getTime();
            dateStart = tempDate;
        }
    }


    /**
     * Sets a range that starts today or lies ahead. 0 is today, 1 tomorrow, 2/3/4 are today plus
     * 6, 30 or 90 days, 5/6 are this week and next week, 7/8 are this month period and the next,
     * 9/10 are this year and next year, and 11 is the saved custom range. Presets built from
     * Calendar.getInstance keep the current time of day, while code 11 dates come out of parseDate
     * at midnight. Unknown codes return and leave the range and labels unchanged.
     */
    public void setPresetRange(int lastPosition, TextView dateFrom, TextView dateTo, SharedPreferences myPrefs) {
        Date result;
        int firstDayOfWeek = myPrefs.getInt("weekBegin", Calendar.getInstance().getFirstDayOfWeek());
        int monthFirstDay = myPrefs.getInt("monthBegin", 1);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, java.util.Locale.getDefault());

        switch (lastPosition) {
            case 0:
                result = new Date();
                dateEnd = result;
                dateStart = result;
                dateTo.setText(dateFormat.format(result));
                // Single-day presets show only the end label and blank the start label, instead of
                // calling updateDateLabels.
                dateFrom.setText("");
                return;
            case 1:
                Calendar nextDay = Calendar.getInstance();
                nextDay.add(Calendar.DATE, 1);
                result = nextDay.getTime();
                dateEnd = result;
                dateStart = result;
                dateTo.setText(dateFormat.format(result));
                dateFrom.setText("");
                return;
            case 2:
                calendar = Calendar.getInstance();
                endCalendar = (Calendar) calendar.clone();
                dateStart = calendar.getTime();
                calendar.add(Calendar.DATE, 6);
                dateEnd = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 3:
                calendar = Calendar.getInstance();
                endCalendar = (Calendar) calendar.clone();
                dateStart = calendar.getTime();
                calendar.add(Calendar.DAY_OF_MONTH, 30);
                dateEnd = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 4:
                calendar = Calendar.getInstance();
                endCalendar = (Calendar) calendar.clone();
                dateStart = calendar.getTime();
                calendar.add(Calendar.DAY_OF_MONTH, 90);
                dateEnd = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 5:
                calendar = Calendar.getInstance();

                // The first-day setting is applied before DAY_OF_WEEK is set, so the date moves
                // within the week that begins on that day, giving the week that contains today.
                // Setting only DAY_OF_WEEK would use the locale's week instead.
                calendar.setFirstDayOfWeek(firstDayOfWeek);
                calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

                dateStart = calendar.getTime();

                endCalendar = (Calendar) calendar.clone();
                endCalendar.add(Calendar.DAY_OF_MONTH, 6);

                dateEnd = endCalendar.getTime();

                updateDateLabels(dateFrom,dateTo);
                return;
            case 6:
                calendar = Calendar.getInstance();

                calendar.setFirstDayOfWeek(firstDayOfWeek);
                calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                calendar.add(Calendar.DATE,7);

                endCalendar = (Calendar) calendar.clone();
                dateStart = calendar.getTime();
                calendar.add(Calendar.DATE, 6);
                dateEnd = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 7:

                calendar = Calendar.getInstance();

                // A month period begins on monthBegin, so a day before it still belongs to the
                // period that started in the previous calendar month.
                if (calendar.get(Calendar.DATE) < monthFirstDay) {
                    calendar.add(Calendar.MONTH, -1);
                }

                if (monthFirstDay == 1) {
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }  else{

                    calendar.set(Calendar.DATE, monthFirstDay);

                }
                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();

                if (monthFirstDay == 1) {
                    calendar.set(Calendar.DATE, monthFirstDay);
                } else {
                    // Moving forward one month and back one day gives the day before the next
                    // period starts. The swap below then puts the earlier date in dateStart.
                    // Example: monthBegin 10 and today the 5th gives the 10th of last month
                    // through the 9th of this month.
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                }
                result = calendar.getTime();
                dateStart = result;
                if (monthFirstDay != 1) {
                    Date tempDate = dateEnd;
                    dateEnd = result;
                    dateStart = tempDate;
                }
                updateDateLabels(dateFrom,dateTo);
                return;
            case 8:
                calendar = Calendar.getInstance();


                if (calendar.get(Calendar.DATE) < monthFirstDay) {
                    calendar.add(Calendar.MONTH, -1);
                }
                // Same steps as case 7, but moved one month ahead to get the next month period.
                calendar.add(Calendar.MONTH, 1);

                if (monthFirstDay == 1) {
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }  else{

                    calendar.set(Calendar.DATE, monthFirstDay);

                }
                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();

                if (monthFirstDay == 1) {
                    calendar.set(Calendar.DATE, monthFirstDay);
                } else {
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                }
                result = calendar.getTime();
                dateStart = result;
                if (monthFirstDay != 1) {
                    Date tempDate = dateEnd;
                    dateEnd = result;
                    dateStart = tempDate;
                }
                updateDateLabels(dateFrom,dateTo);
                return;
            case 9:
                calendar = Calendar.getInstance();
                // Codes 9 and 10 only choose the year; they break out of the switch into the
                // shared whole-year code below.
                break;
            case 10:
                calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR,1);
                break;
            case 11:
                // The fallback strings are used only when nothing has been saved yet; they go
                // through parseDate, so in a locale whose SHORT format does not match them the
                // range becomes the current moment.
                String from = myPrefs.getString("dateFrom", "01.08.2019");
                String to = myPrefs.getString("dateTo", "10.08.2019");
                dateStart = parseDate(from);
                dateEnd = parseDate(to);

                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                // endCalendar is assigned the same object as calendar, not a clone, so after the
                // next setTime both hold dateStart.
                this.endCalendar = calendar;

                calendar.setTime(dateStart);

                updateDateLabels(dateFrom,dateTo);
                return;

            default:
                return;
        }

        // whole calendar year
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        // The December maximum is always 31; setting the day of month to 1 before switching to
        // January keeps the date valid during each step.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCalendar = (Calendar) calendar.clone();
        dateEnd = calendar.getTime();

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        dateStart = calendar.getTime();
        updateDateLabels(dateFrom,dateTo);

    }

    /**
     * Turns a time in the locale's SHORT format into 24-hour "HH:mm", for example a 12-hour "6:30
     * PM" into "18:30"; it returns "" when the input does not parse.
     */
    public String toShortTime(String strTime){
        final String NEW_FORMAT = "HH:mm";

        String newDateString = "";

        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        try {
            Date d = dateFormat.parse(strTime);

             SimpleDateFormat sdf = new SimpleDateFormat(NEW_FORMAT, Locale.US);

            if (d != null) {
                newDateString = sdf.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }
    /**
     * Formats only the time of day of a Date in the default locale's SHORT time style.
     */
    public String formatTime(Date time){

        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);


        return dateFormat.format(time);
    }
    /**
     * Moves the current range one step forward or back based on the stored "dateDiapason" code
     * (default 3), always starting from dateEnd. For codes 0 and 1, direction is added as a raw
     * number of days. For the other codes only its sign matters, and zero counts as forward. Code
     * 11 and unknown codes fall into default, so custom ranges are not shifted and the labels are
     * not touched.
     */
    public void shiftRange(int direction, TextView tvDateFrom, TextView tvDateTo, SharedPreferences mySettings) {
        Calendar calendar1 = Calendar.getInstance();
        int rangeCode = mySettings.getInt("dateDiapason", 3);
        int firstDayOfWeek = mySettings.getInt("weekBegin", calendar1.getFirstDayOfWeek());
        int monthFirstDay = mySettings.getInt("monthBegin", 1);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        int iter;

        switch (rangeCode) {
            case 0:
            case 1:
                Calendar dayCalendar = Calendar.getInstance();
                dayCalendar.setTime(dateEnd);
                dayCalendar.add(Calendar.DATE, direction);
                Date result = dayCalendar.getTime();
                dateEnd = result;
                dateStart = result;
                tvDateTo.setText(dateFormat.format(result));
                tvDateFrom.setText("");
                return;
            case 2:
                // The end moves by a full week and the start is recomputed as six days before it,
                // so the window stays seven days long even if the stored start had drifted.
                iter = -7;
                if (direction >= 0)
                    iter = 7;
                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                calendar.add(Calendar.DATE, iter);
                dateEnd = calendar.getTime();
                calendar.add(Calendar.DATE, -6);
                dateStart = calendar.getTime();
                break;
            case 3:
                // Steps of 31 and 91 days match the 31-day and 91-day windows that presets 3 and 4
                // create, so consecutive shifts neither overlap nor leave gaps.
                iter = 31;
                if (direction < 0) {
                    iter = -31;
                }
                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                calendar.add(Calendar.DATE, iter);
                dateEnd = calendar.getTime();
                calendar.add(Calendar.DATE, -30);
                dateStart = calendar.getTime();
                break;
            case 4:
                iter = 91;
                if (direction < 0) {
                    iter = -91;
                }
                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                calendar.add(Calendar.DATE, iter);
                dateEnd = calendar.getTime();
                calendar.add(Calendar.DATE, -90);
                dateStart = calendar.getTime();
                break;
            case 5:
            case 6:
                iter = -7;
                if (direction >= 0)
                    iter = 7;
                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                calendar.add(Calendar.DATE, iter);
                // After a ±7-day move from dateEnd, the date is snapped back to the start of its
                // week, which realigns a partial week-to-date range to a full week.
                calendar.setFirstDayOfWeek(firstDayOfWeek);
                calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                dateStart = calendar.getTime();
                calendar.add(Calendar.DATE, 6);
                dateEnd = calendar.getTime();
                break;
            case 7:
            case 8:
                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                iter = -1;
                if (direction >= 0)
                    iter = 1;
                // With monthBegin above 1, the end of a period falls on a day before monthBegin,
                // so this moves one month. Example: monthBegin 10 and a period ending on the 9th:
                // forward goes to the 9th of the next month, the end stays on the 9th, and the
                // start becomes the 10th one month earlier.
                if (calendar.get(Calendar.DATE) < monthFirstDay) {
                    calendar.add(Calendar.MONTH, iter);
                }
                if (monthFirstDay == 1) {
                    // With monthBegin 1 the day is never below it, so the month move happens here.
                    // The date is then set to the last day of the month so that a 31st shifted
                    // into a shorter month still ends on that month's real last day.
                    calendar.add(Calendar.MONTH, iter);
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    calendar.set(Calendar.DATE, monthFirstDay - 1);
                }
                dateEnd = calendar.getTime();
                if (monthFirstDay != 1) {
                    calendar.add(Calendar.MONTH, -1);
                }
                // For monthBegin 1 this sets the 1st of the end month; for other values it sets
                // monthBegin of the month before the end, which always makes the start the day
                // after the previous end.
                calendar.set(Calendar.DATE, monthFirstDay);
                dateStart = calendar.getTime();
                break;
            case 9:
            case 10:
                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                iter = -1;
                if (direction >= 0)
                    iter = 1;
                // Moves one year from dateEnd, then rebuilds the full calendar year in the same
                // way as presets 9 and 10.
                calendar.add(Calendar.YEAR, iter);
                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                dateEnd = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                dateStart = calendar.getTime();
                break;
            default:
                return;
        }

        updateDateLabels(tvDateFrom, tvDateTo);
    }

    public String formatDate(Date date){

        // Uses the same SHORT locale format that parseDate reads, so its output can be parsed
        // back.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,java.util.Locale.getDefault());

         return df.format(date);

    }
    public Date getDateStart() {
        return dateStart;
    }

    /**
     * Converts a stored "yyyy-MM-dd" string into the locale's SHORT date; toIsoDate does the
     * reverse. It returns "" when the input does not parse.
     */
    public String convertDateString(String strCurrentDate){
        final String OLD_FORMAT = "yyyy-MM-dd";


        String newDateString = "";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
        try {
            Date d = sdf.parse(strCurrentDate);

            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,java.util.Locale.getDefault());

            if (d != null) {
                newDateString = df.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", the pattern formatTimestamp writes, keeps only the date part
     * in SHORT locale form, and returns "" on failure.
     */
    public String convertDateTimeToDate(String strCurrentDate){
        final String OLD_FORMAT = "yyyy-MM-dd HH:mm:ss";


        String newDateString = "";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
        try {
            Date d = sdf.parse(strCurrentDate);


            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,java.util.Locale.getDefault());

            if (d != null) {
                newDateString = df.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }
    /**
     * Same input pattern as convertDateTimeToDate, but returns only the SHORT locale time.
     */
    public String convertDateTimeToTime(String strCurrentDate){
        final String OLD_FORMAT = "yyyy-MM-dd HH:mm:ss";


        String newDateString = "";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
        try {
            Date d = sdf.parse(strCurrentDate);


            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT,java.util.Locale.getDefault());

            if (d != null) {
                newDateString = df.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }
    public String convertDateTimeToPattern(String strCurrentDate){
        // Asks Android for the locale's day-and-month order with no year, and formats it with the
        // default locale.
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),"ddMM");
        SimpleDateFormat format2 = new SimpleDateFormat(pattern);

        final String OLD_FORMAT = "yyyy-MM-dd HH:mm:ss";



        String newDateString = "";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
        try {
            Date d = sdf.parse(strCurrentDate);


            if (d != null) {
                newDateString = format2.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }
    /**
     * Turns a 24-hour "HH:mm" string into the locale's SHORT time, the reverse of toShortTime; it
     * returns "" on failure.
     */
    public String convertTimeToDisplay(String strTime){
        final String OLD_FORMAT = "HH:mm";

        String newDateString = "";

        SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
        try {
            Date d = sdf.parse(strTime);

            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT,java.util.Locale.getDefault());

            if (d != null) {
                newDateString = df.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }

    /**
     * Opens the custom-range dialog on the given layout, which must contain the dateFrom, dateTo,
     * dialog_from and dialog_to views. The fields are filled in the SHORT format that parseDate
     * reads back once applyRange has saved them, so dateStart and dateEnd must already be set.
     * page and lastPosition pass through unchanged to choose what applyRange refreshes.
     */
    public void showRangeDialog(Context context, SharedPreferences myPrefs,View parent, Intent intent, int page, int lastPosition) {
        TextView fromDate = parent.findViewById(R.id.dateFrom);
        TextView toDate = parent.findViewById(R.id.dateTo);

        TextView dialog_from = parent.findViewById(R.id.dialog_from);
        TextView dialog_to = parent.findViewById(R.id.dialog_to);


        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        fromDate.setText(dateFormat.format(dateStart));
        toDate.setText(dateFormat.format(dateEnd));


        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setCancelable(true).setPositiveButton(R.string.apply, new ConfirmClickListener(this,myPrefs, fromDate, toDate,page, intent,lastPosition,context));
        builder.setNegativeButton(R.string.cancel, DatePeriod::onNegativeClick);

        fromDate.setOnClickListener(this::showDatePicker);
        toDate.setOnClickListener(this::showDatePicker);

        // The dialog_from and dialog_to labels open the picker for their matching field, so a tap
        // on either the label or the field edits the same value.
        dialog_from.setOnClickListener(view -> onFromFieldClick(fromDate, view));

        dialog_to.setOnClickListener(view -> onToFieldClick(toDate, view));

        builder.setView(parent);

        builder.create().show();
    }


    /**
     * Backward-looking version of setPresetRange, with the same codes. 1 is yesterday, 2/3/4 end
     * today and start 6, 30 or 90 days earlier, 5 runs from the start of this week to today, 6 is
     * the full previous week, 7 is the current month period exactly as in setPresetRange, 8 is the
     * previous month period, and 10 is last year. applyRange calls it with code 11.
     */
    public void setPreviousPresetRange(int lastPosition, TextView dateFrom, TextView dateTo, SharedPreferences myPrefs) {
        Date result;

        int firstDayOfWeek = myPrefs.getInt("weekBegin", Calendar.getInstance().getFirstDayOfWeek());
        int monthFirstDay = myPrefs.getInt("monthBegin", 1);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, java.util.Locale.getDefault());

        switch (lastPosition) {
            case 0:
                result = new Date();
                dateEnd = result;
                dateStart = result;
                dateTo.setText(dateFormat.format(result));
                dateFrom.setText("");
                return;
            case 1:
                Calendar previousDay = Calendar.getInstance();
                previousDay.add(Calendar.DATE, - 1);
                result = previousDay.getTime();
                dateEnd = result;
                dateStart = result;
                dateTo.setText(dateFormat.format(result));
                dateFrom.setText("");
                return;
            case 2:
                calendar = Calendar.getInstance();
                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();
                calendar.add(Calendar.DATE, -6);
                dateStart = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 3:
                calendar = Calendar.getInstance();
                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();
                calendar.add(Calendar.DAY_OF_MONTH, -30);
                dateStart = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 4:
                calendar = Calendar.getInstance();
                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();
                calendar.add(Calendar.DAY_OF_MONTH, -90);
                dateStart = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 5:
                calendar = Calendar.getInstance();

                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();

                calendar.setFirstDayOfWeek(firstDayOfWeek);
                calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

                dateStart = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 6:
                calendar = Calendar.getInstance();

                calendar.setFirstDayOfWeek(firstDayOfWeek);
                calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                // One day before the first day of this week is the last day of last week, and six
                // days before that is its first day.
                calendar.add(Calendar.DATE,-1);

                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();
                calendar.add(Calendar.DATE, -6);
                dateStart = calendar.getTime();
                updateDateLabels(dateFrom,dateTo);
                return;
            case 7:

                calendar = Calendar.getInstance();

                if (calendar.get(Calendar.DATE) < monthFirstDay) {
                    calendar.add(Calendar.MONTH, -1);
                }

                if (monthFirstDay == 1) {
                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }  else{

                    calendar.set(Calendar.DATE, monthFirstDay);

                }
                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();

                if (monthFirstDay == 1) {
                    calendar.set(Calendar.DATE, monthFirstDay);
                } else {
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                }
                result = calendar.getTime();
                dateStart = result;
                if (monthFirstDay != 1) {
                    Date tempDate = dateEnd;
                    dateEnd = result;
                    dateStart = tempDate;
                }
                updateDateLabels(dateFrom,dateTo);
                return;
            case 8:
                calendar = Calendar.getInstance();


                // Steps back into the previous calendar month when today is still inside the
                // period that started there, so the current period's start is known before going
                // back one more period.
                if (calendar.get(Calendar.DATE) < monthFirstDay) {
                    calendar.add(Calendar.MONTH, -1);
                }
                 if (monthFirstDay == 1) {
                    calendar.add(Calendar.MONTH, -1);

                     calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                }  else{

                    // Example with monthBegin 10 and today the 20th: the end is the 9th of this
                    // month and the start is the 10th of last month. If today were the 5th, both
                    // would move one month earlier.
                    calendar.set(Calendar.DATE, monthFirstDay-1);

                }
                 //end
                endCalendar = (Calendar) calendar.clone();
                dateEnd = calendar.getTime();
                  if (monthFirstDay == 1) {
                    calendar.set(Calendar.DATE, monthFirstDay);
                } else {
                    calendar.add(Calendar.MONTH, -1);
                    calendar.add(Calendar.DATE, 1);
                }
                //start
                dateStart = calendar.getTime();


                     updateDateLabels(dateFrom,dateTo);
                     return;

            case 9:
                calendar = Calendar.getInstance();
                break;
            case 10:
                calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR,-1);
                break;

            case 11:
                String from = myPrefs.getString("dateFrom", "01.08.2019");
                String to = myPrefs.getString("dateTo", "10.08.2019");
                dateStart = parseDate(from);
                dateEnd = parseDate(to);

                calendar = Calendar.getInstance();
                calendar.setTime(dateEnd);
                this.endCalendar = calendar;

                calendar.setTime(dateStart);

                updateDateLabels(dateFrom,dateTo);
                return;

            default:
                return;
        }

        // whole calendar year
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCalendar = (Calendar) calendar.clone();
        dateEnd = calendar.getTime();

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        dateStart = calendar.getTime();
        updateDateLabels(dateFrom,dateTo);

    }

    /**
     * Converts a SHORT locale date, such as text read from the dialog fields, into "yyyy-MM-dd";
     * it returns "" when the text does not parse.
     */
    public String toIsoDate(String strDate){
        final String NEW_FORMAT = "yyyy-MM-dd";

        String newDateString = "";

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        try {
            Date d = dateFormat.parse(strDate);

            SimpleDateFormat sdf = new SimpleDateFormat(NEW_FORMAT, Locale.US);

            if (d != null) {
                newDateString = sdf.format(d);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDateString;
    }

    /**
     * Stores both references without checks or ordering; calendar and endCalendar are left as they
     * were.
     */
    public void setDates(Date dateStart, Date dateEnd) {
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }

    /**
     * Formats epoch milliseconds in the device's default time zone, using the same pattern that
     * the convertDateTimeTo methods parse.
     */
    public String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(date);
    }
}
