/*
 * Builds stacked bar charts of daily money totals read from SQLite. setupBarChart styles the chart
 * once and shares a single MonthAxisFormatter between the x axis and the tap marker. loadChartData
 * runs on each reload. It first queries the series (persons, categories or accounts) to fix stack
 * order, colors and labels, then builds a pivot query with one column per series id. readEntries
 * turns each date row of that pivot into one stacked BarEntry. Its x is a day count, and its stack
 * values follow the same id order as the colors and labels.
 */
package app.chart.expenses;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.evtero.finance.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ExpenseChartHelper {

    /**
     * Both public methods reassign this from the view they are given; loadChartData needs it for
     * the category color array.
     */
    Resources resources;

    /**
     * Peels ContextWrapper layers via getBaseContext until an Activity appears, and returns null
     * if the chain reaches a non-wrapper context first.
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    /**
     * Runs the pivot query and makes one BarEntry per row. x comes from the Date column, and the
     * stack values come from the columns named by each id. They are read in id order, so stack
     * position k matches the caller's colors and labels at k. count sizes each value array;
     * callers pass the series row count, which equals id.length. Any exception, such as a Date
     * that fails to parse, is logged, and the entries built so far are returned.
     */
    private ArrayList readEntries(SQLiteDatabase db, String sql, int[] id, int count) {
        ArrayList entries = new ArrayList<>();

        try {
            Cursor cursor = db.rawQuery(sql, null);

            // x values are days counted from 2015-12-30
            Calendar calendar = Calendar.getInstance();
            // base keeps the current clock time, because set only changes the year, month and day
            // fields.
            Calendar base = Calendar.getInstance();
            base.set(2015, Calendar.DECEMBER, 30);

            // moveToFirst handles the first row and the while loop below continues from the
            // second; both build entries identically.
            if (cursor.moveToFirst()) {
                String sDate = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                Date iDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(sDate);
                if (iDate != null) calendar.setTime(iDate);
                long diff = calendar.getTimeInMillis() - base.getTimeInMillis();
                // Worked case: 2016-01-01 parses to midnight, and subtracting a base of 2015-12-30
                // at 14:00 leaves 1 day 10 hours. toDays truncates that to 1, which
                // MonthAxisFormatter labels as 1 January 2016.
                long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                float[] y = new float[count];
                int iterator = 0;
                for (int columnId : id) {
                    float value = cursor.getFloat(cursor.getColumnIndexOrThrow(String.valueOf(columnId)));
                    // Negative sums, such as expenses, are flipped so every stack segment rises
                    // from the left axis minimum of 0.
                    if (value < 0) value *= -1;
                    y[iterator] = value;
                    iterator++;
                }
                entries.add(new BarEntry(diffDays, y));
            }

            while (cursor.moveToNext()) {
                String sDate = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                Date iDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(sDate);
                if (iDate != null) calendar.setTime(iDate);
                long diff = calendar.getTimeInMillis() - base.getTimeInMillis();
                long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                float[] y = new float[count];
                int iterator = 0;

                for (int columnId : id) {
                    float value = cursor.getFloat(cursor.getColumnIndexOrThrow(String.valueOf(columnId)));
                    if (value < 0) value *= -1;
                    y[iterator] = value;
                    iterator++;
                }
                entries.add(new BarEntry(diffDays, y));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Applies one-time styling. The formatter created here reads the chart's visible range
     * whenever it labels, so it stays valid across later loadChartData calls. currentTheme 0 turns
     * axis text white; any other value keeps the library's default text color.
     */
    public void setupBarChart(View view, BarChart mChart, int currentTheme) {

        resources = view.getResources();

        // Value labels are drawn only while the visible entry count stays below 40.
        mChart.setMaxVisibleValueCount(40);
        mChart.setPinchZoom(true);
        // This later call wins, so pinch zoom ends up disabled. Likewise, the grid background is
        // enabled and then switched off a few lines down.
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(true);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        // A tap highlights the whole stacked bar, which the marker then describes; dragging does
        // not highlight.
        mChart.setHighlightFullBarEnabled(true);
        mChart.setHighlightPerTapEnabled(true);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);

        mChart.getDescription().setEnabled(false);

        mChart.setDrawValueAboveBar(false);

        // One formatter instance serves the axis and the marker, so the date in the marker reads
        // exactly like the axis label.
        ValueFormatter formatter = new MonthAxisFormatter(mChart, resources);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps labels on whole day counts, the unit of every x value.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(formatter);

        YAxis leftAxis = mChart.getAxisLeft();
        // A fixed floor of 0 fits readEntries making all stack values non-negative.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(false);

        mChart.getAxisRight().setEnabled(false);
        mChart.getAxisRight().setDrawGridLines(false);

        if (currentTheme == 0) {
            xAxis.setTextColor(Color.WHITE);
            leftAxis.setTextColor(Color.WHITE);
        }

        Legend legend = mChart.getLegend();

        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        // The legend sits below the plot at the right, outside the drawing area, and wraps when
        // the series names are long.
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        legend.setFormSize(8f);
        legend.setFormToTextSpace(4f);
        legend.setXEntrySpace(6f);
        legend.setTextSize(11f);

        // The marker formats its x through the same formatter and must be bound to the chart to
        // position itself.
        MarkerView mv = new ValueMarkerView(view.getContext(), formatter);
        mv.setChartView(mChart);
        mChart.setMarker(mv);
    }

    /**
     * plannedFilter is spliced directly after other conditions, so it must be empty or start with a
     * connector such as " AND". outlay_id picks the stacking: 0 per person, 1 per category, 2 per
     * account.
     */
    public void loadChartData(BarChart currentChart, SQLiteDatabase db, long outlay_id, int income_id,
                              Date incomeDateFrom, Date incomeDateTo, String plannedFilter) {

        // Taken from the chart itself, because the category branch reads the color array through
        // this field.
        resources = currentChart.getResources();

        // These three lists run parallel: colors[k] and labels[k] describe stack position k, which
        // readEntries fills from column id[k].
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        // Palette for the person series, used for the first eleven; the account series uses
        // incomeColor below.
        int[] expensesColor = new int[11];
        expensesColor[0] = ColorTemplate.rgb("#f44336");
        expensesColor[1] = ColorTemplate.rgb("#2196f3");
        expensesColor[2] = ColorTemplate.rgb("#00bcd4");
        expensesColor[3] = ColorTemplate.rgb("#009688");
        expensesColor[4] = ColorTemplate.rgb("#4caf50");
        expensesColor[5] = ColorTemplate.rgb("#ffc107");
        expensesColor[6] = ColorTemplate.rgb("#ff9800");
        expensesColor[7] = ColorTemplate.rgb("#ff5722");
        expensesColor[8] = ColorTemplate.rgb("#795548");
        expensesColor[9] = ColorTemplate.rgb("#9e9e9e");
        expensesColor[10] = ColorTemplate.rgb("#3f51b5");

        int[] incomeColor = new int[11];
        incomeColor[0] = ColorTemplate.rgb("#1977D2");
        incomeColor[1] = ColorTemplate.rgb("#CAFA0C");
        incomeColor[2] = ColorTemplate.rgb("#D80BBE");
        incomeColor[3] = ColorTemplate.rgb("#FF9C0C");
        incomeColor[4] = ColorTemplate.rgb("#AFB42B");
        incomeColor[5] = ColorTemplate.rgb("#1C656F");
        incomeColor[6] = ColorTemplate.rgb("#B56E2B");
        incomeColor[7] = ColorTemplate.rgb("#5E2179");
        incomeColor[8] = ColorTemplate.rgb("#5d4037");
        incomeColor[9] = ColorTemplate.rgb("#616161");
        incomeColor[10] = ColorTemplate.rgb("#303f9f");

        String where_period;

        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // BETWEEN is inclusive, so both end dates count. yyyy-MM-dd strings sort in date
            // order. The clause ends at its closing parenthesis, which is where plannedFilter gets
            // appended.
            where_period = " (exp.Date BETWEEN '" + f.format(incomeDateFrom) + "' AND '" + f.format(incomeDateTo) + "') ";

            Calendar calendar = Calendar.getInstance();
            Calendar base = Calendar.getInstance();
            base.set(2015, Calendar.DECEMBER, 30);
            // Unlike readEntries, this uses the Dates' full timestamps. A range starting 10 whole
            // days and ending 40 whole days after the base gives an axis from 9 to 41.
            calendar.setTimeInMillis(incomeDateFrom.getTime());
            long diff = calendar.getTimeInMillis() - base.getTimeInMillis();
            long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
            diffDays--; // the axis range is widened by one day on each side

            currentChart.getXAxis().setAxisMinimum(diffDays);

            calendar.setTimeInMillis(incomeDateTo.getTime());
            diff = calendar.getTimeInMillis() - base.getTimeInMillis();
            diffDays = TimeUnit.MILLISECONDS.toDays(diff);
            diffDays++;

            currentChart.getXAxis().setAxisMaximum(diffDays);
            String query;

            Cursor mCursor;

            // Per-person stacks. income_id 0 totals expense-category entries by the expense's
            // person. income_id 1 totals positive sums by the person who owns the account. Any
            // other value leaves the query empty.
            if (outlay_id == 0) {
                if (income_id == 0) {
                    query = "SELECT p._id, p.Name, sum(exp.sum) as Sum" +
                            " FROM Persons as p" +
                            " JOIN Expenses as exp on p._id = exp.Person_id" +
                            " JOIN Categories as cat on exp.Category_id = cat._id" +
                            " WHERE exp.Category_id > 2 AND cat.Incomes = 0 AND " + where_period + plannedFilter +
                            " GROUP BY p._id ORDER BY p.SortOrder";
                }

                else if (income_id == 1) {
                    query = "SELECT p._id, p.Name, sum(exp.sum) as Sum " +
                            " FROM Persons as p" +
                            " JOIN Accounts as a on p._id = a.Person_id" +
                            " JOIN Expenses as exp on a._id = exp.Account_id" +
                            " WHERE exp.Category_id > 2 AND exp.Sum > 0 AND " + where_period + plannedFilter +
                            " GROUP BY p._id ORDER BY p.SortOrder";
                } else query = "";

                // This query only supplies the series ids, names and their SortOrder; its Sum
                // column is not read.
                mCursor = db.rawQuery(query, null);

                int dynamic = 0;
                // Sized by the row count, so the first-row read plus the loop fill every slot.
                int[] id = new int[mCursor.getCount()];

                // The first color is added before any row is read, so colors is non-empty even
                // with no persons. The first row therefore adds no color, and the loop starts at
                // index 1.
                colors.add(expensesColor[dynamic]);

                if (mCursor.moveToFirst()) {
                    id[0] = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                    labels.add(mCursor.getString(mCursor.getColumnIndexOrThrow("Name")));
                    dynamic++;
                }

                while (mCursor.moveToNext()) {
                    id[dynamic] = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                    // From the twelfth row on, colors come from ColorTemplate.PASTEL_COLORS starting at its index 0.
                    if (dynamic < 11) colors.add(expensesColor[dynamic]);
                    else colors.add(ColorTemplate.PASTEL_COLORS[dynamic - 11]);
                    labels.add(mCursor.getString(mCursor.getColumnIndexOrThrow("Name")));
                    dynamic++;
                }

                // With ids 3 and 7 this yields: SELECT exp.Date, ifnull(sum(CASE WHEN
                // exp.Person_ID = 3 THEN (exp.Sum * c.ExchangeRate) END), 0) as '3', followed by
                // the same for 7. Each date row then carries one currency-converted total per
                // person, or 0 where that person had none. Columns are named by id, which is how
                // readEntries finds them.
                StringBuilder statementColumns = new StringBuilder();
                statementColumns.append("SELECT exp.Date");

                for (int each : id) {
                    statementColumns.append(", \n");

                    if (income_id == 0) {
                        statementColumns.append(" ifnull(sum(CASE WHEN exp.Person_ID = ").append(each).append(" THEN (exp.Sum * c.ExchangeRate) END), 0) as '").append(each).append("'");
                    }

                    // a.Person_ID credits each amount to the account's owner, matching the series
                    // query for this case.
                    if (income_id == 1) {
                        statementColumns.append(" ifnull(sum(CASE WHEN a.Person_ID = ").append(each).
                                append(" THEN (exp.Sum * c.ExchangeRate) END), 0) as '").append(each).append("'");
                    }
                }

                if (income_id == 0) {
                    statementColumns.append(" FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id");
                    statementColumns.append(" JOIN Currency as c on a.Currency_id = c._id");
                    statementColumns.append(" JOIN Categories as cat on exp.Category_id = cat._id");
                    statementColumns.append(" WHERE exp.Is_Dell = 0 AND exp.Category_id > 2 AND cat.Incomes = 0 AND ");
                    statementColumns.append(where_period);
                    statementColumns.append(plannedFilter);
                    statementColumns.append(" GROUP BY Date ORDER BY Date");
                }

                if (income_id == 1) {
                    statementColumns.append(" FROM Expenses as exp JOIN Accounts as a on a._id = exp.Account_id");
                    statementColumns.append(" JOIN Currency as c on a.Currency_id = c._id");
                    statementColumns.append(" WHERE exp.Is_Dell = 0 AND exp.Category_id > 2 AND ");
                    statementColumns.append(where_period);
                    statementColumns.append(plannedFilter);
                    statementColumns.append(" AND exp.sum > 0");
                    statementColumns.append(" GROUP BY Date ORDER BY Date");
                }

                query = statementColumns.toString();
                entries = readEntries(db, query, id, mCursor.getCount());
                mCursor.close();
            }

            // -1 below 1, 0 for categories (1), 1 above 1
            int mode = outlay_id < 1 ? -1 : outlay_id == 1 ? 0 : 1;

            // Per-category stacks, reached only when outlay_id is 1.
            if (mode == 0) {

                try {
                    TypedArray categoryColors;
                    int color_id = -1;
                    // Each category's Color_id is an index into this resource array; the array is
                    // recycled once all colors are read.
                    categoryColors = resources.obtainTypedArray(R.array.categories_colors);

                    // cat.Incomes = income_id selects expense or income categories. plannedFilter
                    // follows that condition directly, which is why it must start with a
                    // connector.
                    mCursor = db.rawQuery("SELECT cat._id, cat.Color_id, cat.Category, sum(exp.sum) as Sum " +
                            "FROM Categories as cat " +
                            "JOIN Expenses as exp on cat._id = exp.Category_id WHERE cat._id > 2 AND cat.Incomes = " + income_id +
                            plannedFilter + " AND " + where_period +
                            " GROUP BY cat._id ORDER BY cat.SortOrder", null);

                    int dynamic = 0;
                    int[] id = new int[mCursor.getCount()];

                    if (mCursor.moveToFirst()) {
                        id[0] = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                        color_id = mCursor.getInt(mCursor.getColumnIndexOrThrow("Color_id"));
                        colors.add(categoryColors.getColor(color_id, 0));
                        labels.add(mCursor.getString(mCursor.getColumnIndexOrThrow("Category")));
                        dynamic++;
                    }

                    // With no category rows, one fallback color keeps the list non-empty for
                    // setColors.
                    if (colors.size() < 1)
                        colors.add(expensesColor[0]);

                    while (mCursor.moveToNext()) {
                        id[dynamic] = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                        color_id = mCursor.getInt(mCursor.getColumnIndexOrThrow("Color_id"));

                        colors.add(categoryColors.getColor(color_id, 0));
                        labels.add(mCursor.getString(mCursor.getColumnIndexOrThrow("Category")));
                        dynamic++;
                    }

                    categoryColors.recycle();
                    StringBuilder statementColumns = new StringBuilder();
                    statementColumns.append("SELECT exp.Date");

                    for (int each : id) {
                        statementColumns.append(", \n");
                        statementColumns.append(" ifnull(sum(CASE WHEN exp.Category_ID = ")
                                .append(each)
                                .append(" THEN (exp.Sum * c.ExchangeRate) END), 0) as '").append(each)
                                .append("'");
                    }

                    statementColumns.append(" FROM Expenses as exp JOIN Accounts as a on a._id = exp.Account_id");
                    statementColumns.append(" JOIN Currency as c on a.Currency_id = c._id");
                    // This pivot has no category condition of its own. Entries of other categories
                    // match no CASE branch, but a date holding only such entries still yields a
                    // row of all zeros.
                    statementColumns.append(" WHERE ").append(where_period).append(plannedFilter);
                    statementColumns.append(" GROUP BY Date ORDER BY Date");
                    query = statementColumns.toString();
                    entries = readEntries(db, query, id, mCursor.getCount());
                    mCursor.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here leaves the chart showing whatever data it already had.
                    return;
                }
            }

            // Per-account stacks. Labels read as the account name followed by the owner's name in
            // parentheses. income_id 1 keeps positive sums and 0 keeps negative ones.
            if (outlay_id == 2) {
                query = "SELECT a._id, a.Name || ' (' || p.Name || ')' as Name, sum(exp.sum) as Sum FROM Accounts as a " +
                        "JOIN Persons as p on p._id=a.Person_id " +
                        "JOIN Expenses as exp on a._id = exp.Account_id " +
                        "WHERE exp.Category_id > 2 AND " + where_period + plannedFilter;
                if (income_id == 1) query += " AND exp.Sum > 0";
                if (income_id == 0) query += " AND exp.Sum < 0";
                query += " GROUP BY a._id ORDER BY a.SortOrder";
                mCursor = db.rawQuery(query, null);

                int dynamic = 0;
                int[] id = new int[mCursor.getCount()];

                // Same color scheme as the person branch, but drawing from incomeColor and then
                // COLORFUL_COLORS.
                colors.add(incomeColor[dynamic]);

                if (mCursor.moveToFirst()) {
                    id[0] = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                    labels.add(mCursor.getString(mCursor.getColumnIndexOrThrow("Name")));
                    dynamic++;
                }

                while (mCursor.moveToNext()) {
                    id[dynamic] = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));

                    // From the twelfth row on, colors come from ColorTemplate.COLORFUL_COLORS starting at its index 0.
                    if (dynamic < 11) colors.add(incomeColor[dynamic]);
                    else colors.add(ColorTemplate.COLORFUL_COLORS[dynamic - 11]);

                    labels.add(mCursor.getString(mCursor.getColumnIndexOrThrow("Name")));
                    dynamic++;
                }

                StringBuilder statementColumns = new StringBuilder();
                statementColumns.append("SELECT exp.Date");

                for (int each : id) {
                    statementColumns.append(", \n")
                        .append(" ifnull(sum(CASE WHEN exp.Account_ID = ").append(each)
                            .append(" THEN (exp.Sum * c.ExchangeRate) END), 0) as '")
                            .append(each).append("'");
                }

                statementColumns.append(" FROM Expenses as exp JOIN Accounts as a on a._id = exp.Account_id");
                statementColumns.append(" JOIN Currency as c on a.Currency_id = c._id");
                statementColumns.append(" WHERE exp.Category_id > 2 AND ");
                statementColumns.append(where_period);
                statementColumns.append(plannedFilter);
                // The sign filter repeats the series query's, so the stacks hold the same kind of
                // amounts as the listed accounts.
                if (income_id == 0) statementColumns.append(" AND exp.sum < 0");
                if (income_id == 1) statementColumns.append(" AND exp.sum > 0");

                statementColumns.append(" GROUP BY Date ORDER BY Date");
                query = statementColumns.toString();
                entries = readEntries(db, query, id, mCursor.getCount());
                mCursor.close();
            }

            // The set label is empty; the legend uses the stack labels instead, one per series, in
            // colors order.
            BarDataSet dataSet = new BarDataSet(entries, "");
            dataSet.setDrawIcons(false);
            dataSet.setColors(colors);
            dataSet.setStackLabels(labels.toArray(new String[]{}));

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            for (IBarDataSet set : dataSets) {
                ((BarDataSet) set).setDrawValues(false);
                ((BarDataSet) set).setHighLightAlpha(1);
            }

            BarData data = new BarData(dataSets);
            // This applies to every set in data, so it overrides the false set in the loop above.
            data.setDrawValues(true);

            DisplayMetrics dm = new DisplayMetrics();
            // If no Activity is found, this call throws; the outer catch logs it and the new data
            // is never set.
            WindowManager wm = findActivity(currentChart.getContext()).getWindowManager();
            wm.getDefaultDisplay().getMetrics(dm);
            int height = dm.heightPixels;

            currentChart.setData(data);
            currentChart.setFitBars(true);
            // Integer division runs first: a 2340-pixel display gives 23 * 35 = 805 pixels.
            currentChart.setMinimumHeight((height / 100) * 35);
            AxisBase xAxis = currentChart.getXAxis();
            xAxis.setSpaceMax(data.getBarWidth() / 2f);
            xAxis.setSpaceMin(data.getBarWidth() / 2f);
            currentChart.invalidate();
            currentChart.animateY(500);

            // The legend is hidden for categories (mode 0) and shown for persons (mode -1) and
            // accounts (mode 1).
            currentChart.getLegend().setEnabled(mode != 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
