/*
 * Builds and fills an MPAndroidChart pie chart of income or expense totals read from an SQLite
 * database. setupChart sets up the chart, its legend and a tap listener, and loadChartData runs
 * one of three grouped queries, by category, by account or by person, then turns each result row
 * into a slice. Both public methods store the chart's Resources in a shared field that the icon
 * lookup reads, and loadChartData sets it itself, so it does not depend on setupChart having run
 * first. A tapped slice carries its row id as entry data, which the listener passes to
 * ReportGroupActivity, and loadChartData turns on tap highlighting only for the category grouping.
 */
package app.chart.expenses;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.ReportGroupActivity;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.budget.ReportFragment;

public class PieChartHelper {
    /**
     * Resources of the chart being set up or filled. Both public methods overwrite it, and
     * getCategoryIcon reads it, so it must be set before any icon lookup.
     */
    Resources resources;
    /**
     * Splits a packed icon code into an icon group (hundreds) and an index within that group, then
     * loads that drawable. For example, 512 gives group 5, which is food_icons, and index 12.
     */
    private Drawable getCategoryIcon(int iconPosition) {
        int type = iconPosition / 100;//ищем номер группы
        int icpos = iconPosition % 100;//ищем номер иконки в группе
        int arrayId;
        switch (type) {
            case 1:
                arrayId = R.array.disp_icons;
                break;
            case 2:
                arrayId = R.array.tech_icons;
                break;
            case 3:
                arrayId = R.array.money_icons;
                break;
            case 4:
                arrayId = R.array.diler_icons;
                break;
            case 5:
                arrayId = R.array.food_icons;
                break;
            case 6:
                arrayId = R.array.home_icons;
                break;
            case 7:
                arrayId = R.array.transport_icons;
                break;
            case 8:
                arrayId = R.array.shopping_icons;
                break;
            case 9:
                arrayId = R.array.star_icons;
                break;
            case 10:
                arrayId = R.array.indus_icons;
                break;
            case 11:
                arrayId = R.array.drest_icons;
                break;
            case 12:
                arrayId = R.array.sport_icons;
                break;
            case 13:
                arrayId = R.array.time_icons;
                break;
            case 14:
                arrayId = R.array.music_icons;
                break;
            case 15:
                arrayId = R.array.cinema_icons;
                break;
            // Group 0 and any group above 15 fall back to person_icons. For example, 1603 gives
            // group 16 and index 3 in person_icons.
            default:
                arrayId = R.array.person_icons;
                break;
        }
        // The resource id is read out before recycle(), because a TypedArray must not be used
        // after it is recycled. An index past the array's end yields id 0.
        TypedArray iconsArray = resources.obtainTypedArray(arrayId);
        int categoryIconId = iconsArray.getResourceId(icpos, 0);
        iconsArray.recycle();
        return ResourcesCompat.getDrawable(resources, categoryIconId, null);
    }

    /**
     * Follows the ContextWrapper chain down through getBaseContext() until it reaches an Activity.
     * This is needed because a view's context may be a wrapper around the activity rather than the
     * activity itself.
     */
    private Activity unwrapActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        // A chain that ends without an Activity, such as the application context, gives null, and
        // callers here dereference the result directly.
        return null;
    }

    /**
     * Sets the chart's appearance, legend and slice-tap behaviour once per chart. incomeType is
     * captured by the listener and forwarded to the report screen.
     */
    public void setupChart(View rootView, PieChart chart, final int incomeType) {
        this.resources = rootView.getResources();
        // Slices are drawn as shares of the total. loadChartData pairs this with PercentFormatter,
        // so value labels read as percentages.
        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);
        chart.setExtraOffsets(2f, 1f, 2f, 4.5f);
        chart.setDragDecelerationFrictionCoef(0.95f);
        chart.setDrawRoundedSlices(false);
        chart.setDrawCenterText(false);
        // Moves the starting edge of the first slice to the left side of the circle, and the user
        // can still spin the chart because rotation stays enabled.
        chart.setRotationAngle(180);
        chart.setRotationEnabled(true);
        chart.setHighlightPerTapEnabled(true);

        // Runs only when tap highlighting is on, which loadChartData enables only for groupSet 1,
        // the category grouping.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (null == e)
                    return;
                Log.i("VAL SELECTED", "Value: " + e.getY() + ", index: " + h.getX() + ", DataSet index: " + h.getDataSetIndex());

                // The entry data is the row id that loadChartData boxed into each PieEntry. Only
                // positive ids open the report screen.
                long id = (long) e.getData();
                if (id > 0) {
                    Intent reportGroupIntent = new Intent(unwrapActivity(rootView.getContext()), ReportGroupActivity.class);
                    reportGroupIntent.putExtra("expense_ID", id);
                    reportGroupIntent.putExtra("spinnerItem", 1);
                    reportGroupIntent.putExtra("income_Type", incomeType);
                    // The ReportFragment is found by the tag "MY_TAG" in the host activity, which
                    // must be a FragmentActivity for the cast to work. If no such fragment exists,
                    // nothing is launched, but the transition below is still overridden.
                    ReportFragment gf = (ReportFragment) ((FragmentActivity) unwrapActivity(rootView.getContext())).getSupportFragmentManager().findFragmentByTag("MY_TAG");
                    if (gf != null){
                        gf.reportLauncher.launch(reportGroupIntent);
                    }
                    // Changes the animation of the activity transition that was just requested, so
                    // it has to come after launch().
                    unwrapActivity(rootView.getContext()).overridePendingTransition(R.anim.hold, R.anim.fade_out);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });
        // A vertical, top-left legend placed outside the pie. The negative Y entry space pulls the
        // legend rows closer together, and loadChartData decides whether the legend is shown at
        // all.
        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(0f);
        l.setYEntrySpace(-2f);
        l.setXOffset(0f);
        l.setWordWrapEnabled(true);
        // The legend copies the text colour of this TextView so that it follows the current theme.
        // When the view is missing, the library's default colour stays.
        final TextView tv = (TextView) rootView.findViewById(R.id._income_expense);
        if (tv != null) l.setTextColor(tv.getCurrentTextColor());
        l.setTextSize(11f);
        chart.setDrawHoleEnabled(true);
        chart.setDrawCenterText(false);
        // Installed last so that it replaces the chart's default renderer for every later draw.
        chart.setRenderer(new PieDotRenderer(chart, 10));
    }

    /**
     * groupSet picks the slice grouping: 1 is categories, 2 is accounts and 0 is persons, and a
     * negative value runs no query. plannedFilter is pasted into each WHERE clause as raw SQL, so
     * it must be empty or begin with AND. Returns true when the chart ends up with no slices or
     * could not be built.
     */
    public boolean loadChartData(PieChart chart, SQLiteDatabase db, long groupSet, int incomeType, Date dateFrom, Date dateTo, String plannedFilter, int theme) {
        Cursor c = null;
        this.resources = chart.getResources();
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        ArrayList<Integer> colorItems = new ArrayList<>();
        // Fixed palette appended only for groupSet 0, the person grouping.
        int categoryColors[] = new int[]{
                ColorTemplate.rgb("#f44336"),
                ColorTemplate.rgb("#2196f3"),
                ColorTemplate.rgb("#00bcd4"),
                ColorTemplate.rgb("#009688"),
                ColorTemplate.rgb("#4caf50"),
                ColorTemplate.rgb("#ffc107"),
                ColorTemplate.rgb("#ff9800"),
                ColorTemplate.rgb("#ff5722"),
                ColorTemplate.rgb("#795548"),
                ColorTemplate.rgb("#9e9e9e"),
                ColorTemplate.rgb("#3f51b5")
        };
        // Fixed palette appended only for groupSet 2, the account grouping.
        int accountColors[] = new int[]{
                ColorTemplate.rgb("#1977D2"),
                ColorTemplate.rgb("#CAFA0C"),
                ColorTemplate.rgb("#D80BBE"),
                ColorTemplate.rgb("#FF9C0C"),
                ColorTemplate.rgb("#AFB42B"),
                ColorTemplate.rgb("#1C656F"),
                ColorTemplate.rgb("#B56E2B"),
                ColorTemplate.rgb("#5E2179"),
                ColorTemplate.rgb("#5d4037"),
                ColorTemplate.rgb("#616161"),
                ColorTemplate.rgb("#303f9f")
        };

        try {
            String dateFormat = "yyyy-MM-dd";
            // Locale.US keeps the digits ASCII so the strings can be compared inside SQL.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            String sDateStart = sdf.format(dateFrom);
            String sDateEnd = sdf.format(dateTo);
            // BETWEEN includes both ends. The comparison is on text, so it works only if exp.Date
            // sorts the same way as yyyy-MM-dd strings.
            String whereDates = " AND (exp.Date BETWEEN '" + sDateStart + "' AND '" + sDateEnd + "') ";
            int groupingSet;
            // Maps groupSet to groupingSet: a value below 1 gives -1, 1 gives 0, and 2 or more
            // gives 1. groupingSet 0 means the category mode, with its category icons and per-row
            // colours.
            if (groupSet < 1)
                groupingSet = -1;
            else {
                groupingSet = (groupSet == 1) ? 0 : 1;
            }
            if (groupingSet == 0) {
                String sortQueryOrder;
                String orderToSum;
                // For incomeType 0 the category total is multiplied by -1, which flips the sign of
                // expense sums before they size the slices. ORDER BY still uses the raw sum times
                // the rate, ascending for expenses and descending for incomes, with SortOrder
                // breaking ties.
                if (incomeType == 0) {
                    sortQueryOrder = "round(Sum(exp.Sum), 2) * - 1 as Sum";
                    orderToSum = "";
                } else {
                    sortQueryOrder = "round(Sum(exp.Sum), 2) as Sum";
                    orderToSum = "DESC";
                }
                // Because GROUP BY includes the currency id, one category used with two currencies
                // yields two rows and therefore two slices. Categories with id 1 or 2 are left
                // out.
                String selectQuery = " SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, " +
                        sortQueryOrder + ", c.ExchangeRate, MAX(exp.Planned) as Planned " + " FROM Expenses as exp " +
                        " JOIN Categories as cat on exp.Category_ID = cat._id " +
                        " JOIN Accounts as a on exp.Account_ID = a._id " +
                        " JOIN Currency as c on a.Currency_ID = c._id " +
                        " JOIN Persons as p on a.Person_ID = p._id " +
                        " WHERE exp.Is_dell = 0 AND cat.Incomes = " + incomeType + " AND cat._id > 2 " + whereDates +
                        " AND a.is_Count = 0 " + plannedFilter +
                        " GROUP BY cat.Category, cat.Comm, c.Name, c.Symbol, cat.SortOrder, c._id " +
                        " ORDER BY Sum(exp.Sum) * c.ExchangeRate " + orderToSum + ", cat.SortOrder";

                // The query takes no bind arguments, because every value, plannedFilter included,
                // is concatenated straight into the SQL.
                c = db.rawQuery(selectQuery, null);
            } else if (groupSet == 2) {
                String groupField;
                // When GroupsEnabled is true, which is also the default, the label has the form
                // "Account (Person)". Otherwise it is just the account name.
                SharedPreferences sp = chart.getContext().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
                if (sp.getBoolean("GroupsEnabled", true))
                    groupField = "a.Name || " + " ' (' || p.Name || ')' as Category";
                else
                    groupField = "a.Name as Category";
                if (incomeType == 0) {
                    //-------------------Расходы---------------------------------------------------------------//
                    String selectQuery = "SELECT exp._id, " + groupField + ", a.Cash_type, c.Symbol, cat.Color_id, cat.Icon_id, c.ExchangeRate, Round(IFNULL(Sum(exp.Sum),0) * -1, 2) as Sum, " +
                            "MAX(exp.Planned) as Planned" +
                            " FROM Accounts as a " +
                            " LEFT JOIN Expenses as exp on exp.account_ID = a._id" +
                            " JOIN Categories as cat on exp.Category_ID = cat._id " +
                            " JOIN Currency as c on a.currency_id = c._id " +
                            " JOIN Persons as p on a.person_id=p._id " +
                            " WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            " AND a.is_Count = 0 AND a.archive = 0 " + whereDates +
                            plannedFilter +
                            " GROUP BY p.Name, a.Name, a.Cash_Type, p._id, c._id, a.StartSum " +
                            " HAVING round(IFNULL(Sum(exp.Sum),0), 2) != 0 ORDER BY Sum DESC";
                    c = db.rawQuery(selectQuery, null);
                    //----------------Расходы конец------------------------------------------------------------//
                } else {
                    //--------------Доходы------------------------------------------------------------------//
                    String selectQuery = "SELECT exp._id, " + groupField + ", a.Cash_type, c.Symbol, cat.Color_id, cat.Icon_id, c.ExchangeRate, round(IFNULL(Sum(exp.Sum),0), 3) as Sum, " +
                            "MAX(exp.Planned) as Planned " +
                            " FROM Accounts as a " +
                            " LEFT JOIN Expenses as exp on exp.account_ID = a._id" +
                            " JOIN Categories as cat on exp.Category_ID = cat._id " +
                            " JOIN Currency as c on a.currency_id = c._id " +
                            " JOIN Persons as p on a.person_id=p._id " +
                            " WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            " AND a.is_Count = 0 AND a.archive = 0 " + whereDates +
                            plannedFilter +
                            " GROUP BY p.Name, a.Name, a.Cash_Type, p._id, c._id, a.StartSum " +
                            " HAVING round(IFNULL(Sum(exp.Sum),0), 2) != 0 ORDER BY Sum DESC";
                    c = db.rawQuery(selectQuery, null);
                    //-----------------------Доходы конец----------------------------------------------------//
                }
            } else if (groupSet == 0) {
                String selectQuery;
                if (incomeType == 0) {
                    //-------------------Расходы--------------------------------------------------------------//
                    selectQuery = "SELECT exp._id, p.Name as Category, p.FullName, c._id as Currency_id, p.SortOrder, cat.Color_id, cat.Icon_id, " +
                            "Round(Sum(exp.Sum) * -1, 2) as Sum, c.ExchangeRate, " +
                            "MAX(exp.Planned) as Planned " +
                            "FROM Expenses as exp " +
                            "JOIN Accounts as a on exp.account_id = a._id " +
                            "JOIN Persons as p on exp.person_id = p._id " +
                            "JOIN Currency as c on a.currency_id = c._id " +
                            "JOIN Categories as cat on exp.Category_ID = cat._id " +
                            "WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            whereDates +
                            plannedFilter +
                            " GROUP BY p.Name, c.Name, c.Symbol, p.SortOrder, c._id" +
                            " ORDER BY Sum(exp.Sum), c.SortOrder, p.SortOrder";
                    //----------------Расходы конец------------------------------------------------------------//
                } else {
                    //--------------------Доходы----------------------------------------------------------------//
                    selectQuery = "SELECT exp._id, p.Name as Category, p.FullName, c._id as Currency_id, p.SortOrder, cat.Color_id, cat.Icon_id, " +
                            "Round(Sum(exp.Sum), 2) as Sum, c.ExchangeRate, " +
                            "MAX(exp.Planned) as Planned " +
                            "FROM Expenses as exp " +
                            "JOIN Accounts as a on exp.account_id = a._id " +
                            "JOIN Persons as p on a.person_id = p._id " +
                            "JOIN Currency as c on a.currency_id = c._id " +
                            "JOIN Categories as cat on exp.Category_ID = cat._id " +
                            "WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            whereDates +
                            plannedFilter +
                            " GROUP BY p.Name, c.Name, c.Symbol, p.SortOrder, c._id" +
                            " ORDER BY Sum(exp.Sum) DESC, c.SortOrder, p.SortOrder";
                    //------------------Доходы конец------------------------------------------------------------//
                }
                c = db.rawQuery(selectQuery, null);
            }
            // The per-row colour palette for the category mode. Each row's Color_id is used as an
            // index into it.
            TypedArray colorArray = resources.obtainTypedArray(R.array.pie_chart_colors);
            TypedValue typedValue = new TypedValue();
            // colorOffset comes from the activity theme and tints the icons of planned rows. If
            // the chart's context reaches no Activity, this call throws, the catch below logs it,
            // and the chart is built with no slices.
            Activity activity = PieChartHelper.this.unwrapActivity(chart.getContext());
            activity.getTheme().resolveAttribute(R.attr.colorOffset, typedValue, true);
            int colorOffset = typedValue.data;
            if (c != null) {
                // The first row is handled separately with moveToFirst(), and the rest in the loop
                // that follows. The two bodies are identical.
                if (c.moveToFirst()) {
                    long id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    int colorId = c.getInt(c.getColumnIndexOrThrow("Color_id"));
                    int iconPosition = c.getInt(c.getColumnIndexOrThrow("Icon_id"));
                    // The group total is converted with its currency rate. For example, a Sum of
                    // 100 with an ExchangeRate of 0.5 gives a slice value of 50.
                    double sum = c.getDouble(c.getColumnIndexOrThrow("Sum")) * c.getDouble(c.getColumnIndexOrThrow("ExchangeRate"));
                    String sMakeDescription = c.getString(c.getColumnIndexOrThrow("Category"));
                    int planned = c.getInt(c.getColumnIndexOrThrow("Planned"));
                    // The category mode adds an icon and a colour taken from pie_chart_colors. The
                    // account mode adds only a card icon. The person mode adds neither.
                    if (groupingSet == 0) {
                        Drawable icon = getCategoryIcon(iconPosition);
                        // Planned is MAX(exp.Planned), so the icon is tinted as soon as any row in
                        // the group has Planned above 0. SRC_IN paints the icon's shape solid in
                        // colorOffset.
                        if (planned > 0) {
                            // BlendModeColorFilter exists only from API 29 (Q). Older devices use
                            // the PorterDuff overload instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                icon.setColorFilter(new BlendModeColorFilter(colorOffset, BlendMode.SRC_IN));
                            } else {
                                icon.setColorFilter(colorOffset, PorterDuff.Mode.SRC_IN);
                            }
                        }
                        pieEntries.add(new PieEntry((float) sum, sMakeDescription, icon, id));
                        // Adding one colour per entry, in the same order, makes slice N get the
                        // colour of row N.
                        colorItems.add(colorArray.getColor(colorId, 0));
                    } else {
                        if (groupSet == 2) {
                            Drawable icon = null;
                            // Cash_Type 0 selects the amex drawable, and any other value selects
                            // visa.
                            if (c.getInt(c.getColumnIndexOrThrow("Cash_Type")) == 0) {
                                icon = ResourcesCompat.getDrawable(resources, R.drawable.amex, null);
                            } else
                                icon = ResourcesCompat.getDrawable(resources, R.drawable.visa, null);
                            if (planned > 0) {
                                if (icon != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        icon.setColorFilter(new BlendModeColorFilter(colorOffset, BlendMode.SRC_IN));
                                    } else {
                                        icon.setColorFilter(colorOffset, PorterDuff.Mode.SRC_IN);
                                    }
                                }
                            }
                            pieEntries.add(new PieEntry((float) sum, sMakeDescription, icon, id));
                        } else {
                            pieEntries.add(new PieEntry((float) sum, sMakeDescription, id));
                        }
                    }
                }

                // Handles every remaining row exactly as the first row was handled.
                while (c.moveToNext()) {
                    long id = c.getInt(c.getColumnIndexOrThrow("_id"));
                    int colorId = c.getInt(c.getColumnIndexOrThrow("Color_id"));
                    int iconPosition = c.getInt(c.getColumnIndexOrThrow("Icon_id"));
                    double sum = c.getDouble(c.getColumnIndexOrThrow("Sum")) * c.getDouble(c.getColumnIndexOrThrow("ExchangeRate"));
                    String sMakeDescription = c.getString(c.getColumnIndexOrThrow("Category"));
                    int planned = c.getInt(c.getColumnIndexOrThrow("Planned"));
                    if (groupingSet == 0) {
                        Drawable icon = getCategoryIcon(iconPosition);
                        if (planned > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                icon.setColorFilter(new BlendModeColorFilter(colorOffset, BlendMode.SRC_IN));
                            } else {
                                icon.setColorFilter(colorOffset, PorterDuff.Mode.SRC_IN);
                            }
                        }
                        pieEntries.add(new PieEntry((float) sum, sMakeDescription, icon, id));
                        colorItems.add(colorArray.getColor(colorId, 0));
                    } else {
                        if (groupSet == 2) {
                            Drawable icon = null;
                            if (c.getInt(c.getColumnIndexOrThrow("Cash_Type")) == 0) {
                                icon = ResourcesCompat.getDrawable(resources, R.drawable.amex, null);
                            } else
                                icon = ResourcesCompat.getDrawable(resources, R.drawable.visa, null);
                            if (planned > 0) {
                                if (icon != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        icon.setColorFilter(new BlendModeColorFilter(colorOffset, BlendMode.SRC_IN));
                                    } else {
                                        icon.setColorFilter(colorOffset, PorterDuff.Mode.SRC_IN);
                                    }
                                }
                            }

                            pieEntries.add(new PieEntry((float) sum, sMakeDescription, icon, id));
                        } else {
                            pieEntries.add(new PieEntry((float) sum, sMakeDescription, id));
                        }
                    }
                }
                // The cursor and the TypedArray are released only after all rows have been read.
                c.close();
                colorArray.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Palettes are appended after any per-row colours. groupSet 1 gets none and relies only on
        // the per-row colours. Person and account slices take palette colours in order.
        if (groupSet == 0) {
            // The loop bound 11 matches the length of both fixed palettes.
            for (int t = 0; t < 11; t++) {
                colorItems.add(categoryColors[t]);
            }
            for (int c2 : ColorTemplate.PASTEL_COLORS) {
                colorItems.add(c2);
            }
            for (int c2 : ColorTemplate.JOYFUL_COLORS) {
                colorItems.add(c2);
            }
        } else {
            if (groupSet == 2) {
                for (int t = 0; t < 11; t++) {
                    colorItems.add(accountColors[t]);
                }
                for (int c3 : ColorTemplate.COLORFUL_COLORS) {
                    colorItems.add(c3);
                }
                for (int c2 : ColorTemplate.PASTEL_COLORS) {
                    colorItems.add(c2);
                }
            }
        }
        try {
            // An empty label, because the legend text comes from the entry labels.
            PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
            // Value labels sit outside the slices on two-part lines, and each line takes its
            // slice's colour.
            pieDataSet.setValueLinePart1OffsetPercentage(110);
            pieDataSet.setValueLinePart1Length(0.4f);
            pieDataSet.setValueLinePart2Length(0.4f);
            pieDataSet.setValueLinePart2Length(0.4f);
            pieDataSet.setValueLineWidth(2f);

            pieDataSet.setSliceSpace(1f);
            pieDataSet.setAutomaticallyDisableSliceSpacing(true);
            pieDataSet.setUsingSliceColorAsValueLineColor(true);
            pieDataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
            if (groupSet == 2) pieDataSet.setDrawIcons(true);
            else pieDataSet.setDrawIcons(false);
            if (groupSet == 0) pieDataSet.setDrawIcons(false);
            pieDataSet.setDrawValues(true);
            // Slice labels are drawn only for groupSet 0, the person mode. Tapping is enabled only
            // for groupSet 1, which is the only mode in which the listener set up in setupChart
            // ever fires.
            chart.setDrawEntryLabels(groupSet == 0);
            chart.setHighlightPerTapEnabled(groupSet == 1);
            // The dataset picks a slice colour by index modulo the list size. With more slices
            // than colours, the colours wrap around to the start.
            pieDataSet.setColors(colorItems);
            DisplayMetrics dm = new DisplayMetrics();
            Activity activity = PieChartHelper.this.unwrapActivity(chart.getContext());
            // The screen height is read only to set the chart's minimum height below.
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            PieData pieData = new PieData(pieDataSet);

            // Formats the percentage values that setUsePercentValues produces, adding a percent
            // sign.
            pieData.setValueFormatter(new PercentFormatter());
            pieData.setValueTextSize(14);
            // Theme 0 gives a transparent hole with white value text. Any other value
            // gives a white hole with black text.
            if (theme == 0) {
                chart.setHoleColor(Color.TRANSPARENT);
                pieData.setValueTextColor(Color.WHITE);
            } else {
                chart.setHoleColor(Color.WHITE);
                pieData.setValueTextColor(Color.BLACK);
            }
            chart.setData(pieData);
            // Integer division runs first. For example, 1920 px gives 1920 / 100 = 19, and 19 × 35
            // = 665 px, not the 672 that an exact 35% would give.
            chart.setMinimumHeight(screenHeight / 100 * 35);
            // Clears any highlight left over from previously loaded data before the chart is
            // redrawn and animated.
            chart.highlightValues(null);
            chart.invalidate();
            chart.animateY(500, Easing.EaseInOutQuad);
            // The legend is shown only for groupSet 2, where the slices carry no entry labels.
            chart.getLegend().setEnabled(groupSet == 2);
            // True means the chart is empty. This also covers a negative groupSet, or an
            // unreachable Activity, since either leaves the entry list empty.
            return (pieEntries.size() == 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure while building the chart is reported the same way as an empty chart.
            return true;
        }
    }
}
