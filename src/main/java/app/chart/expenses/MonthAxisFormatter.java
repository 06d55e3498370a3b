/*
 * Turns x values into axis labels, counting days with day 1 as 1 January 2016. It shows month and
 * year when more than 180 days are visible, otherwise day of month and month. Month names come
 * from string resources in January-to-December order. Month lengths and leap years are computed
 * here, while yearFor asks Calendar for the year of a day count. The chart reference is read on
 * each call to get the visible range.
 */
package app.chart.expenses;

import android.content.res.Resources;

import com.evtero.finance.R;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Calendar;

public class MonthAxisFormatter extends ValueFormatter {

    private final BarLineChartBase chart;

    private final String[] monthNames;

    public MonthAxisFormatter(BarLineChartBase chart, Resources resources) {
        super();
        this.chart = chart;
        monthNames = new String[12];
        monthNames[0] = resources.getString(R.string.monthJanuary);
        monthNames[1] = resources.getString(R.string.monthFebruary);
        monthNames[2] = resources.getString(R.string.monthMarch);
        monthNames[3] = resources.getString(R.string.monthApril);
        monthNames[4] = resources.getString(R.string.monthMay);
        monthNames[5] = resources.getString(R.string.monthJune);
        monthNames[6] = resources.getString(R.string.monthJuly);
        monthNames[7] = resources.getString(R.string.monthAugust);
        monthNames[8] = resources.getString(R.string.monthSeptember);
        monthNames[9] = resources.getString(R.string.monthOctober);
        monthNames[10] = resources.getString(R.string.monthNovember);
        monthNames[11] = resources.getString(R.string.monthDecember);
    }

    /**
     * month counts months since January 2016. The method subtracts the lengths of all preceding
     * months: day 45 with month 1 subtracts January's 31 and returns 14.
     */
    private int dayOfMonth(int day, int month) {
        int days = 0;
        for (int i = 0; i < month; i++) {
            int y = yearFor(days);
            int m = i % 12;
            days += daysInMonth(m, y);
        }
        return day - days;
    }

    /**
     * Adds month lengths from January 2016 until the total reaches day, returning the 0–11 index
     * of that month. Day 32 passes January (31) and stops in February (29 in 2016), giving 1. Days
     * of 0 or less never enter the loop and give 0.
     */
    private int monthIndex(int day) {
        int days = 0;
        int y = yearFor(days);
        int index = -1;
        while (days < day) {
            if (++index >= 12) index = 0;
            days += daysInMonth(index, y);
            y = yearFor(days);
        }

        return Math.max(index, 0);
    }

    /**
     * The calendar year of the day count, day 1 being 1 January 2016.
     */
    private int yearFor(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2015, Calendar.DECEMBER, 31);
        calendar.add(Calendar.DATE, day);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * month uses Calendar's 0-based constants. Years before 1582 use the every-fourth-year rule,
     * later years the century rule, and 1582 itself is never leap.
     */
    private int daysInMonth(int month, int year) {
        if (month == Calendar.FEBRUARY) {
            boolean leapYear = false;
            if (year < 1582) {
                if (year < 1) year++;
                leapYear = (year % 4 == 0);
            } else if (year > 1582) leapYear = (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
            return leapYear ? 29 : 28;
        }

        if (month == Calendar.APRIL || month == Calendar.JUNE || month == Calendar.SEPTEMBER || month == Calendar.NOVEMBER) return 30;

        return 31;
    }

    @Override
    public String getFormattedValue(float value) {
        int day = (int) value;
        int year = yearFor(day);
        int monthIndex = monthIndex(day);
        String monthName = monthNames[monthIndex % monthNames.length];
        String yearName = String.valueOf(year);

        // 30 * 6 = 180 visible days is the switch point between the two label styles.
        if (chart.getVisibleXRange() > 30 * 6) {
            return monthName + ' ' + yearName;
        } else {
            int dayOfMonth = dayOfMonth(day, (year - 2016) * 12 + monthIndex);
            // Day 0 gives year 2015 and month argument -12, so no months are subtracted and the
            // result is 0, which yields an empty label.
            if (dayOfMonth < 0) dayOfMonth += 365;
            return dayOfMonth == 0 ? "" : dayOfMonth + " " + monthName;
        }
    }
}
