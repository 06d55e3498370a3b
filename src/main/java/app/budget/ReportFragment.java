/*
 * Builds an income or expense report for a date range and shows it as one of three lists: by
 * person, by category or by account. An optional pie or bar chart sits above the lists. setFilter
 * must supply the static filter before the view is created, because onCreateView runs all three
 * SQL queries at once and the spinner then only switches which list is visible. In the person and
 * account lists, each group's category rows are queried when the group expands, using the
 * dateFilter and planFilter fields. Any non-cancelled return from ReportGroupActivity reruns every
 * query and reloads the charts.
 */
package app.budget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.ReportGroupActivity;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.chart.expenses.ExpenseChartHelper;
import app.chart.expenses.PieChartHelper;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

public class ReportFragment extends Fragment {

    /**
     * Static, so the value chosen by setFilter is shared by every instance and outlives any one
     * view. 0 selects the expense queries, which negate sums; 1 selects the income queries and the
     * income heading in onCreateView.
     */
    private static int incomeType = 0;
    /**
     * Both dates are formatted into every query's date clause, so setFilter must set them before
     * onCreateView. While either is null the formatting throws, and the show methods' catch blocks
     * leave their list without a new adapter.
     */
    private static Date startDate = null;
    private static Date endDate = null;
    /**
     * Only forwarded to ReportGroupActivity by the click handlers; nothing else here reads it.
     */
    private static int dateBracketPosition = 0;
    /**
     * Theme index read from preferences: 0 turns the chart button icon white, and the value is
     * also passed to the chart helpers.
     */
    private int theme;
    /**
     * Category colour table, indexed by each category's Color_id. It is recycled in onDestroy,
     * after which the binders can no longer read it.
     */
    private TypedArray colorArray;
    /**
     * Either empty, when planned entries should count, or a clause that keeps only rows with
     * Planned = 0. It is appended to every group and child query and passed to the chart helpers.
     */
    private String planFilter;
    /**
     * Rebuilt by each show method from startDate and endDate. The inner adapters read it only when
     * a group is expanded, so it must already hold the current range by then.
     */
    private String dateFilter;
    private SQLiteDatabase database;
    /**
     * Default background of the planned marker, captured once so that recycled rows that were
     * highlighted can be reset.
     */
    private Drawable rowBackground = null;
    private int highlightColor = 0;
    private SharedPreferences prefs;
    private TextView totalText;
    private BarChart barChart;
    private PieChart pieChart;
    private LinearLayout chartContainer;
    private ImageView imageChart;
    /**
     * Persisted as ChartIsVisible; refreshChart flips it only when called with toggle set.
     */
    private boolean chartIsVisible;
    /**
     * True shows the pie chart, false the bar chart; persisted as show_pie_chart.
     */
    private boolean flagPieChart;
    /**
     * Set just before the spinner gets its first selection. The resulting callback then skips a
     * chart reload that refreshChart already does at the end of onCreateView.
     */
    private boolean mIgnoreSelection;
    /**
     * Holds whichever tree adapter was built last, person or account; each show method replaces it
     * before attaching it to its own list.
     */
    private SimpleCursorTreeAdapter adapter;
    private ExpandableListView listViewPersonReport;
    private ExpandableListView listViewAccountReport;
    private ListView listViewCategoryReport;
    private Spinner spinner;
    private ExpenseChartHelper myChartData;
    private PieChartHelper myPieChartData;

    public static ReportFragment newInstance() {
        return new ReportFragment();
    }

    //handle person row click
    private boolean clickPersonRow(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        //Start Report Group Activity
        Intent intent = new Intent(getContext(), ReportGroupActivity.class);
        // The id is the child row's _id, which the child query takes from exp._id of one of the
        // grouped expenses. spinnerItem carries the same 0, 1 or 2 that the spinner uses for the
        // person, category and account reports.
        intent.putExtra("expense_ID", id);
        intent.putExtra("spinnerItem", 0);
        intent.putExtra("income_Type", incomeType);
        intent.putExtra("date_bracket_position", dateBracketPosition);
        reportLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.show_next, R.anim.hold);
        // Returning true marks the child click as handled, so the list runs no default click
        // handling of its own.
        return true;
    }

    //handle account row click
    private boolean clickAccountRow(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        //Start Report Group Activity
        Intent intent = new Intent(getContext(), ReportGroupActivity.class);
        intent.putExtra("expense_ID", id);
        // 2 is the account report's spinner position; the other extras match clickPersonRow.
        intent.putExtra("spinnerItem", 2);
        intent.putExtra("income_Type", incomeType);
        intent.putExtra("date_bracket_position", dateBracketPosition);
        reportLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.show_next, R.anim.hold);
        return true;
    }

    //handle category click
    private void clickCategoryRow(AdapterView parent, View v, int position, long id) {
        //Start Report Group Activity
        Intent intent = new Intent(getActivity(), ReportGroupActivity.class);
        // Here the id is the _id column of the category cursor: exp._id from one of the expense
        // rows grouped under that category and currency.
        intent.putExtra("expense_ID", id); //Group ID
        intent.putExtra("spinnerItem", 1); //Selected item of spinner
        intent.putExtra("income_Type", incomeType); //Income or Expense
        intent.putExtra("date_bracket_position", dateBracketPosition);
        reportLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.show_next, R.anim.hold);
    }

    //Show Person report
    private void showPersonReport() {
        // Builds the person report: one group row per person and currency, each expanding into its
        // categories through PersonCategoryAdapter. Any exception, including one from a null date,
        // is printed and leaves the list as it was.
        try {
            // BETWEEN compares the stored Date text against these bounds, inclusive at both ends;
            // zero-padded year-month-day text sorts in date order.
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFilter = " AND (exp.Date BETWEEN '" + simpleDateFormat.format(startDate) +
                    "' AND '" + simpleDateFormat.format(endDate) + "') ";

            //Build query depending on Income or Expense flag
            String query;
            // Expenses are attributed to a person through exp.person_id; incomes go to the account
            // owner through a.person_id. For expenses the sum is negated, and rows are ordered by
            // the raw sum ascending. So -500, shown as 500, comes before -20, shown as 20,
            // matching the DESC order used for incomes. Category ids of 2 or lower are left out.
            if (incomeType == 0)
                query = "SELECT p._id, p.Name, p.FullName, c.Symbol, c._id as Currency_id, " +
                        "c.ExchangeRate, p.SortOrder, Round(Sum(exp.Sum) * -1, 2) as Sum, MAX(exp.Planned) " +
                        "as Planned FROM Expenses as exp JOIN Accounts as a on exp.account_id = a._id " +
                        "JOIN Persons as p on exp.person_id = p._id JOIN Currency as c on a.currency_id = c._id " +
                        "JOIN Categories as cat on exp.Category_ID = cat._id " +
                        "WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType + dateFilter + planFilter +
                        " GROUP BY p.Name, c.Name, c.Symbol, p.SortOrder, c._id ORDER BY " +
                        "Sum(exp.Sum), c.SortOrder, p.SortOrder";
            else
                query = "SELECT p._id, p.Name, p.FullName, c.Symbol, c._id as Currency_id, " +
                        "c.ExchangeRate, p.SortOrder, Round(Sum(exp.Sum), 2) as Sum, MAX(exp.Planned) " +
                        "as Planned FROM Expenses as exp JOIN Accounts as a on exp.account_id = a._id " +
                        "JOIN Persons as p on a.person_id = p._id JOIN Currency as c on a.currency_id = c._id " +
                        "JOIN Categories as cat on exp.Category_ID = cat._id " +
                        "WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType + dateFilter + planFilter +
                        " GROUP BY p.Name, c.Name, c.Symbol, p.SortOrder, c._id ORDER BY " +
                        "Sum(exp.Sum) DESC, c.SortOrder, p.SortOrder";

            //Persons list
            Cursor cursor = database.rawQuery(query, null);

            //Name and Sum columns
            String[] headerFrom = new String[]{"Name", "FullName", "Sum", "Planned"};
            // Positions pair up with headerFrom, so Planned feeds the group row's isPlanned
            // marker. Symbol is not mapped; the binder reads it from the cursor.
            int[] headerTo = new int[]{R.id.person_name, R.id.person_surname, R.id.expense_sum,
                    R.id.isPlanned};

            //Category columns and views
            String[] childFrom = new String[]{"Category", "Comm", "Color_id", "Icon_id", "Sum",
                    "Planned"};
            // Every child column name must exist in PersonCategoryAdapter's child query. Symbol is
            // read by the binder from the child cursor.
            int[] childTo = new int[]{android.R.id.text1, android.R.id.text2, R.id.colorIcon,
                    R.id.categoryIcon, R.id.category_sum, R.id.isPlanned};

            //Fill UI
            adapter = new PersonCategoryAdapter(getContext(),
                    cursor, R.layout.exp_report_person_row, headerFrom, headerTo, R.layout.category_row,
                    childFrom, childTo);

            //Add image
            SpinnerAdapters spinnerAdapters = new SpinnerAdapters();
            // SimpleCursorTreeAdapter applies this one binder to both group and child rows, so
            // each branch is chosen by view id. expense_sum is mapped only for groups and
            // category_sum only for children. Returning false lets the adapter bind the view in
            // its default way, as happens for the name texts.
            adapter.setViewBinder((view, cursor1, columnIndex) -> {

                //If this is a TextView field
                if (view.getId() == R.id.expense_sum) {
                    float sum = cursor1.getFloat(cursor1.getColumnIndexOrThrow("Sum"));
                    String symbol = cursor1.getString(cursor1.getColumnIndexOrThrow("Symbol"));
                    String priceText = PriceUtils.formatPrice(sum, symbol, requireContext());
                    ((TextView) view).setText(priceText);
                    return true;
                }

                //Add icon resources
                if (view.getId() == R.id.categoryIcon) {
                    int iconId = cursor1.getInt(columnIndex);
                    spinnerAdapters.setCategoryIcon(view, iconId);
                    return true;
                }

                //Add color resources
                if (view.getId() == R.id.colorIcon) {
                    int colorId = cursor1.getInt(columnIndex);
                    // colorId is an index into the Colors array; an index with no colour yields 0.
                    int resource = colorArray.getColor(colorId, 0);
                    ((ImageView) view).setColorFilter(resource);
                    return true;
                }

                //Set category sum
                if (view.getId() == R.id.category_sum) {
                    float sum = cursor1.getFloat(cursor1.getColumnIndexOrThrow("Sum"));
                    String symbol = cursor1.getString(cursor1.getColumnIndexOrThrow("Symbol"));
                    String priceText = PriceUtils.formatPrice(sum, symbol, requireContext());

                    ((TextView) view).setText(priceText);
                    return true;
                }

                //Set Category Comment and Visibility
                if (view.getId() == android.R.id.text2) {
                    // An empty comment hides the second text line instead of leaving a blank line
                    // in the row.
                    String commText = cursor1.getString(cursor1.getColumnIndexOrThrow("Comm"));
                    if (commText.equals(""))
                        view.setVisibility(View.GONE);
                    else {
                        ((TextView) view).setText(commText);
                        view.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                //Set Planned Flag
                if (view.getId() == R.id.isPlanned) {
                    // Both branches are needed because row views are recycled: a view highlighted
                    // for a planned row must get the default background back when reused for an
                    // unplanned one. MAX(Planned) marks a group as planned if any of its entries
                    // is.
                    int plannedFlag = cursor1.getInt(columnIndex);
                    if (plannedFlag == 1)
                        view.setBackgroundColor(highlightColor);
                    else
                        view.setBackground(rowBackground);
                    return true;
                }
                return false;
            });
            // The adapter it replaces closes its group and child cursors.
            if (listViewPersonReport.getExpandableListAdapter() != null)
                ((SimpleCursorTreeAdapter) listViewPersonReport.getExpandableListAdapter()).changeCursor(null);
            listViewPersonReport.setAdapter(adapter);

            //Click row listener
            listViewPersonReport.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> clickPersonRow(parent, v, groupPosition, childPosition, id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Show Category report
    private void showCategoryReport() {
        // Builds the flat category report and, from the same cursor, the total shown in the
        // header. It is the only report that updates the total.
        try {
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFilter = " AND (exp.Date BETWEEN '" + simpleDateFormat.format(startDate) +
                    "' AND '" + simpleDateFormat.format(endDate) + "') ";

            //Build query depending on Income or Expense flag
            String querySum, queryOrder = "";
            // For expenses the rounded sum is negated and queryOrder stays empty, so the ascending
            // order over raw negative sums puts the largest expense first. For incomes the sum
            // stays positive and DESC puts the largest first.
            if (incomeType == 0) {
                querySum = "round(Sum(exp.Sum), 2) * - 1 as Sum";

            } else {
                querySum = "round(Sum(exp.Sum), 2) as Sum";
                queryOrder = "DESC";
            }

            // Ordering multiplies by ExchangeRate so rows in different currencies are ranked on
            // one scale. For incomes, 60 at rate 1 ranks above 100 at rate 0.5, since 60 > 50.
            // Accounts with a non-zero is_Count are left out here, unlike in the person query.
            // Groups also split by currency, so a category can appear once per currency.
            String query = "SELECT exp._id, cat.Category, cat.Comm, cat.Color_id, cat.Icon_id, " +
                    querySum + ", c.Symbol, c.ExchangeRate, MAX(exp.Planned) as Planned FROM Expenses " +
                    "as exp JOIN Categories as cat on exp.Category_ID = cat._id JOIN Accounts as a " +
                    "on exp.Account_ID = a._id JOIN Currency as c on a.Currency_ID = c._id " +
                    "JOIN Persons as p on a.Person_ID = p._id " +
                    "WHERE exp.Is_dell = 0 AND cat.Incomes = " + incomeType + " AND cat._id > 2" + dateFilter + " AND a.is_Count = 0" + planFilter +
                    " GROUP BY cat.Category, cat.Comm, c.Name, c.Symbol, cat.SortOrder, c._id " +
                    "ORDER BY Sum(exp.Sum) * c.ExchangeRate " + queryOrder + ", cat.SortOrder";

            Cursor cursor = database.rawQuery(query, null);
            // updateTotal walks the cursor to its end; the adapter moves the cursor to each row's
            // position itself, so the cursor can still be handed on.
            updateTotal(cursor);

            String[] headerFrom = new String[]{"Category", "Comm", "Color_id", "Icon_id", "Sum",
                    "Planned"};
            int[] headerTo = new int[]{android.R.id.text1, android.R.id.text2, R.id.colorIcon,
                    R.id.categoryIcon, R.id.category_sum, R.id.isPlanned};
            SimpleCursorAdapter categoryCursorAdapter = new SimpleCursorAdapter(getContext(),
                    R.layout.category_row, cursor, headerFrom, headerTo, 0);

            //Add image
            SpinnerAdapters spinnerAdapters = new SpinnerAdapters();
            // One ViewBinder serves the single row layout; returning false leaves the category
            // name to default binding.
            categoryCursorAdapter.setViewBinder((view, cursor1, columnIndex) -> {

                //If this is a TextView field
                if (view.getId() == R.id.category_sum) {
                    // A row whose Sum comes out as -15 is shown as zero, while updateTotal still
                    // adds -15 times its rate.
                    int indexSum = cursor1.getColumnIndexOrThrow("Sum");
                    float sum = cursor1.getFloat(indexSum);
                    String symbol = cursor1.getString(cursor1.getColumnIndexOrThrow("Symbol"));
                    //Negative sums are shown as zero
                    String price = PriceUtils.formatPrice(sum <= 0.0F ? 0.0F : sum, symbol, requireContext());
                    ((TextView) view).setText(price);
                    return true;
                }

                //Add image resources
                if (view.getId() == R.id.categoryIcon) {
                    int iconId = cursor1.getInt(columnIndex);
                    spinnerAdapters.setCategoryIcon(view, iconId);
                    return true;
                }

                //Add color resources
                if (view.getId() == R.id.colorIcon) {
                    int colorId = cursor1.getInt(columnIndex);
                    int colorIcon = colorArray.getColor(colorId, 0);
                    ((ImageView) view).setColorFilter(colorIcon);
                    return true;
                }

                //Set Category Comment and Visibility
                if (view.getId() == android.R.id.text2) {
                    String commText = cursor1.getString(cursor1.getColumnIndexOrThrow("Comm"));
                    if (commText.equals(""))
                        view.setVisibility(View.GONE);
                    else {
                        ((TextView) view).setText(commText);
                        view.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                //Set Planned Flag
                if (view.getId() == R.id.isPlanned) {
                    int plannedFlag = cursor1.getInt(columnIndex);
                    if (plannedFlag == 1)
                        view.setBackgroundColor(highlightColor);
                    else
                        view.setBackground(rowBackground);
                    return true;
                }
                return false;
            });

            // On the first call the new adapter is attached. On later calls the attached adapter
            // keeps its own binder and only swaps cursors, and changeCursor closes the previous
            // cursor; the freshly built adapter then goes unused.
            var mAdapter = (SimpleCursorAdapter) listViewCategoryReport.getAdapter();
            if (mAdapter == null) {
                listViewCategoryReport.setAdapter(categoryCursorAdapter);
            } else {
                mAdapter.changeCursor(cursor);
            }

            //Click row listener
            listViewCategoryReport.setOnItemClickListener((parent, v, position, id) -> clickCategoryRow(parent, v, position, id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Show Account report
    private void showAccountReport() {
        // Builds the account report: one group row per account with a non-zero total, each
        // expanding into its categories through AccountCategoryAdapter.
        try {
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFilter = " AND (exp.Date BETWEEN '" + simpleDateFormat.format(startDate) +
                    "' AND '" + simpleDateFormat.format(endDate) + "') ";

            //Build query depending on Income or Expense flag
            String query;
            // With groups disabled, Name is blank and the account name moves into Person_Name. It
            // then appears in the onlyPerson slot, while the accountName view gets an empty
            // string. With groups on, the account and person names are shown separately.
            boolean groupEnabled = prefs.getBoolean("GroupsEnabled", true);
            if (incomeType == 0) {
                if (!groupEnabled) {
                    query = "SELECT a._id, '' as Name, a.Cash_type," +
                            " a.Name as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID, c.ExchangeRate," +
                            " Round(IFNULL(Sum(exp.Sum),0) * -1, 2) as Sum, MAX(exp.Planned) as Planned";
                } else {
                    query = "SELECT a._id, a.Name as Name, a.Cash_type," +
                            " p.Name as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID, c.ExchangeRate," +
                            " Round(IFNULL(Sum(exp.Sum),0) * -1, 2) as Sum, MAX(exp.Planned) as Planned";
                }

                // Only accounts that are neither is_Count nor archived are listed, and HAVING
                // drops accounts whose rounded total is zero. Because Sum is negated for expenses,
                // ORDER BY Sum DESC puts the largest expense first: raw -300, shown as 300, comes
                // before raw -40, shown as 40.
                query += " FROM Accounts as a LEFT JOIN Expenses as exp on exp.account_ID = a._id " +
                        "JOIN Categories as cat on exp.Category_ID = cat._id JOIN Currency as c " +
                        "on a.currency_id = c._id JOIN Persons as p on a.person_id=p._id " +
                        "WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                        " AND a.is_Count = 0 AND a.archive = 0" + dateFilter + planFilter +
                        " GROUP BY p.Name, a.Name, a.Cash_Type, p._id, c._id, a.StartSum" +
                        " HAVING round(IFNULL(Sum(exp.Sum),0), 2) != 0" +
                        " ORDER BY Sum DESC";
            } else {
                if (!groupEnabled) {
                    query = "SELECT a._id, '' as Name, a.Cash_type," +
                            " a.Name as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID, c.ExchangeRate," +
                            " round(IFNULL(Sum(exp.Sum),0), 3) as Sum, MAX(exp.Planned) as Planned";
                } else {
                    query = "SELECT a._id, a.Name as Name, a.Cash_type," +
                            " p.Name as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID, c.ExchangeRate," +
                            " round(IFNULL(Sum(exp.Sum),0), 3) as Sum, MAX(exp.Planned) as Planned";
                }

                // The income branch differs only in leaving the sum positive and rounding it to
                // three places; the filters and ordering are the same.
                query += " FROM Accounts as a LEFT JOIN Expenses as exp on exp.account_ID = a._id " +
                        "JOIN Categories as cat on exp.Category_ID = cat._id JOIN Currency as c " +
                        "on a.currency_id = c._id JOIN Persons as p on a.person_id=p._id " +
                        "WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                        " AND a.is_Count = 0 AND a.archive = 0" + dateFilter + planFilter +
                        " GROUP BY p.Name, a.Name, a.Cash_Type, p._id, c._id, a.StartSum" +
                        " HAVING round(IFNULL(Sum(exp.Sum),0), 2) != 0" +
                        " ORDER BY Sum DESC";
            }

            //Accounts list
            Cursor cursor = database.rawQuery(query, null);

            //Name and Sum columns
            String[] headerFrom = new String[]{"Person_Name", "Name", "Cash_Type", "Cash_Type", "Sum", "Planned"};
            // Cash_Type is mapped twice so the binder can set both the icon and its tint from the
            // same value.
            int[] headerTo = new int[]{R.id.onlyPerson, R.id.accountName, R.id.cashIcon,
                    R.id.cashIconColor, R.id.expense_sum, R.id.isPlanned};

            //Category columns and views
            String[] childFrom = new String[]{"Category", "Comm", "Color_id", "Icon_id", "Sum",
                    "Planned"};
            int[] childTo = new int[]{android.R.id.text1, android.R.id.text2, R.id.colorIcon,
                    R.id.categoryIcon, R.id.category_sum, R.id.isPlanned};

            //Fill UI
            adapter = new AccountCategoryAdapter(getContext(),
                    cursor, R.layout.exp_report_account_row, headerFrom, headerTo, R.layout.category_row,
                    childFrom, childTo);

            //Add image
            SpinnerAdapters spinnerAdapters = new SpinnerAdapters();
            adapter.setViewBinder((view, cursor1, columnIndex) -> {

                //If this is a TextView field
                if (view.getId() == R.id.expense_sum) {
                    float sum = cursor1.getFloat(cursor1.getColumnIndexOrThrow("Sum"));
                    String symbol = cursor1.getString(cursor1.getColumnIndexOrThrow("Symbol"));
                    String priceText = PriceUtils.formatPrice(sum, symbol, requireContext());
                    ((TextView) view).setText(priceText);
                    return true;
                }

                //Add icon resources
                if (view.getId() == R.id.categoryIcon) {
                    int iconId = cursor1.getInt(columnIndex);
                    spinnerAdapters.setCategoryIcon(view, iconId);
                    return true;
                }

                //Add color resources
                if (view.getId() == R.id.colorIcon) {
                    int colorId = cursor1.getInt(columnIndex);
                    int resource = colorArray.getColor(colorId, 0);
                    ((ImageView) view).setColorFilter(resource);
                    return true;
                }

                //Set category sum
                if (view.getId() == R.id.category_sum) {
                    float sum = cursor1.getFloat(cursor1.getColumnIndexOrThrow("Sum"));
                    String symbol = cursor1.getString(cursor1.getColumnIndexOrThrow("Symbol"));
                    String priceText = PriceUtils.formatPrice(sum, symbol, requireContext());

                    ((TextView) view).setText(priceText);
                    return true;
                }

                //Set Category Comment and Visibility
                if (view.getId() == android.R.id.text2) {
                    String commText = cursor1.getString(cursor1.getColumnIndexOrThrow("Comm"));
                    if (commText.equals(""))
                        view.setVisibility(View.GONE);
                    else {
                        ((TextView) view).setText(commText);
                        view.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                //Set Person Name
                if (view.getId() == R.id.onlyPerson) {
                    // Hides the onlyPerson line when Person_Name is empty.
                    String personName = cursor1.getString(cursor1.getColumnIndexOrThrow("Person_Name"));
                    if (personName.equals(""))
                        view.setVisibility(View.GONE);
                    else {
                        ((TextView) view).setText(personName);
                        view.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                //Set CashIcon
                if (view.getId() == R.id.cashIcon) {
                    // Cash type 0 shows the cash icon; any other value shows the cashless icon.
                    long cashId = cursor1.getLong(columnIndex);
                    ((ImageView) view).setImageResource(cashId == 0 ? R.drawable.ic_cash :
                            R.drawable.ic_cashless);
                    return true;
                }

                //Set CashIconColor
                if (view.getId() == R.id.cashIconColor) {
                    // The tint follows the same rule: 0 takes the secondary colour, anything else
                    // the accent colour.
                    long cashId = cursor1.getLong(columnIndex);
                    ((ImageView) view).setColorFilter(cashId == 0 ?
                            ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.secondary) :
                            ContextCompat.getColor(requireActivity().getApplicationContext(), R.color.accent));
                    return true;
                }

                //Set Planned Flag
                if (view.getId() == R.id.isPlanned) {
                    int plannedFlag = cursor1.getInt(columnIndex);
                    if (plannedFlag == 1)
                        view.setBackgroundColor(highlightColor);
                    else
                        view.setBackground(rowBackground);
                    return true;
                }
                return false;
            });
            // The adapter it replaces closes its group and child cursors.
            if (listViewAccountReport.getExpandableListAdapter() != null)
                ((SimpleCursorTreeAdapter) listViewAccountReport.getExpandableListAdapter()).changeCursor(null);
            listViewAccountReport.setAdapter(adapter);

            //Click row listener
            listViewAccountReport.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> clickAccountRow(parent, v, groupPosition, childPosition, id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	//Receive filter parameters
    public static void setFilter(int type, Date startD, Date endD, int DBPosition)
    {
        // Stores the filter in static fields, so it applies to the next view this fragment creates
        // and to later ReportGroupActivity launches. It does not rerun the queries of a view that
        // already exists.
        incomeType = type;
        startDate = startD;
        endDate = endD;
        dateBracketPosition = DBPosition;
    }

    //Load Income/Expense total into header
    private void updateTotal(Cursor cursor)
    {
        // Adds Sum times ExchangeRate over every row of the category cursor and shows the absolute
        // value. Rows of 10 at rate 1 and 5 at rate 2 give 10 + 10 = 20, shown as 20.00 with the
        // default pattern.
        String numberFormat = prefs.getString("numberFormat", "");
        Objects.requireNonNull(numberFormat);
        // An empty numberFormat preference selects a default pattern with grouping and two
        // decimals. Any other stored value is used as the DecimalFormat pattern; an invalid
        // pattern throws, and the category report's catch block absorbs it.
        DecimalFormat df = (numberFormat.equals("") ) ? 
            new DecimalFormat("#,###,###,##0.00"): 
            new DecimalFormat(prefs.getString("numberFormat",""));
        double totalSum = 0;
        
        // The first row is read separately, then moveToNext carries on from the second row. An
        // empty cursor leaves the total at 0.
        if (cursor.moveToFirst()){
            double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
            double rate = cursor.getDouble(cursor.getColumnIndexOrThrow("ExchangeRate"));
            totalSum = sum * rate;
        }
        
        while (cursor.moveToNext()){
            double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
            double rate = cursor.getDouble(cursor.getColumnIndexOrThrow("ExchangeRate"));
            totalSum += sum * rate;
        }
        // Expense sums are already negated in the query, so this only flips a net negative total:
        // -20 becomes 20.
        if (totalSum < 0) totalSum *= -1;
        totalText.setText(df.format(totalSum));
    }
    
    /**
     * Registered in a field initializer so registration happens while the fragment is being
     * created, which the Activity Result API requires before the fragment starts.
     */
    public final ActivityResultLauncher reportLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Any result other than RESULT_CANCELED reloads the charts and all
                // three lists.
                if (result.getResultCode() != Activity.RESULT_CANCELED) {
                    // Chart setup needs the root view; without one, only the lists are reloaded.
                    View mView = getView();
                    if (mView != null) {
                        //Reload chart
                        myPieChartData.setupChart(mView, pieChart, incomeType);
                        myChartData.setupBarChart(mView, barChart, theme);
                        if (chartIsVisible) refreshChart(false);
                    }
                    //Reload report list
                    showPersonReport();
                    showCategoryReport();
                    showAccountReport();
                }
            });

    /**
     * Reads preferences, opens the database and resolves colours and row backgrounds, then runs
     * all three report queries with every list hidden. The spinner selection decides which list
     * becomes visible, through its listener. That selection is restored from reportItem, or forced
     * to the category report when groups are disabled. Charts are set up last and loaded only when
     * ChartIsVisible was saved as true.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.report_fragment, container, false);

        //Open shared preferences
        prefs = requireContext().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        //Open database
        database = new FinancesDbHelper(getContext()).getWritableDatabase();
        //Read planned filter and theme settings
        boolean considerPlanned = prefs.getBoolean("ConsiderPlanned", false);
        theme = prefs.getInt("Theme", 1);
        // Planned entries are excluded by default. With ConsiderPlanned on, the filter is empty
        // and planned and actual rows are summed together.
        planFilter = (considerPlanned) ? "" : " AND exp.Planned = 0";

        //Get categories colors
        colorArray = getResources().obtainTypedArray(R.array.Colors);

        //Get planned row highlight color
        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[]{R.attr.RowDivider};
        TypedArray array = requireContext().obtainStyledAttributes(typedValue.data, attribute);
        // The planned-row highlight comes from the theme's RowDivider attribute, or 0 if none is
        // set. The array is recycled at once since only this one value is needed.
        highlightColor = array.getColor(0, 0);
        array.recycle();

        //Get default row background
        View v = inflater.inflate(R.layout.category_row, container, false);
        // A throwaway row is inflated only to capture its default background for the binders.
        LinearLayout row = v.findViewById(R.id.isPlanned);
        rowBackground = row.getBackground();

        //get selector position
        int reportPosition = prefs.getInt("reportItem", 0);

        // incomeType 1 switches the heading to the income report label; type 0 keeps the layout's
        // default.
        if (incomeType == 1) {
            TextView mLabel = view.findViewById(R.id.reportLabel);
            mLabel.setText(getString(R.string.income_report));
        }

        //Set chart options
        chartIsVisible = prefs.getBoolean("ChartIsVisible", false);
        pieChart = view.findViewById(R.id.pie_chart);
        barChart = view.findViewById(R.id.bar_chart);
        chartContainer = view.findViewById(R.id.chart_container);
        // The chart container and button start hidden; refreshChart at the end shows them when
        // ChartIsVisible is set.
        chartContainer.setVisibility(View.GONE);
        imageChart = view.findViewById(R.id.imageChart);
        imageChart.setVisibility(View.GONE);
        //White icon for theme 0
        if (theme == 0)
            imageChart.setColorFilter(Color.WHITE);

        //Initialize chart data helper classes
        myChartData = new ExpenseChartHelper();
        myPieChartData = new PieChartHelper();

        //Set chart type
        flagPieChart = prefs.getBoolean("show_pie_chart", true);
        if (!flagPieChart) {
            pieChart.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
        }

        //Change chart type by clicking on Chart button
        imageChart.setOnClickListener(this::imageChartOnClick);

        //Show/Hide images in reports via switch
        boolean showIcons = prefs.getBoolean("IconsEnabled", true);
        // The switch is only initialised from IconsEnabled here. Tapping the label next to it
        // flips the switch as if the switch itself had been tapped.
        SwitchCompat sw = view.findViewById(R.id.expandCollapseSwitch);
        sw.setChecked(showIcons);
        TextView mAllIncomeLabel = view.findViewById(R.id.allSalaryLabel);
        mAllIncomeLabel.setOnClickListener(v1 -> toggleSwitch(sw, v1));

        //Initialise total income text
        totalText = view.findViewById(R.id.incomeView);
        // All three lists start hidden; the spinner listener makes exactly one of them visible.
        listViewPersonReport = view.findViewById(R.id.person);
        listViewPersonReport.setVisibility(View.GONE);
        listViewCategoryReport = view.findViewById(R.id.categ);
        listViewCategoryReport.setVisibility(View.GONE);
        listViewAccountReport = view.findViewById(R.id.account);
        listViewAccountReport.setVisibility(View.GONE);

        //Show person report
        showPersonReport();
        //Show category report
        showCategoryReport();
        //Show account report
        showAccountReport();

        //Switching between Person, Category and Account reports
        String[] items = new String[]{getString(R.string.person_report), getString(R.string.categ_report),
                getString(R.string.account_report)};
        spinner = view.findViewById(R.id.reportItem2);
        // The items are ordered person, category, account, so positions 0, 1 and 2 match the
        // spinnerItem extras and the branches in onItemSelected. ArrayAdapter item ids equal
        // positions, and these ids are what the chart helpers receive.
        ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<CharSequence>(
                requireActivity(), R.layout.spinner_item, android.R.id.text1, items);
        mAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(mAdapter);
        boolean groupsEnabled = prefs.getBoolean("GroupsEnabled", true);
        mIgnoreSelection = true;
        // With groups disabled, only the category report is reachable: the selection is forced to
        // 1 and the spinner is hidden.
        if (groupsEnabled) {
            spinner.setSelection(reportPosition);
        }
        else {
            spinner.setSelection(1);
            spinner.setVisibility(View.GONE);
            listViewCategoryReport.setVisibility(View.VISIBLE);
            listViewPersonReport.setVisibility(View.GONE);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            //Fire when user change spinner value
            public void onItemSelected(AdapterView<?> av, View v, int p, long id) {
                //Show spinner hint on first launch
                try {
                    // The overlay is shown at most once, because firstLaunchReport is cleared
                    // before the sequence starts. It is skipped while the spinner is hidden, so
                    // the flag stays set when groups are disabled.
                    boolean firstViewHelp = prefs.getBoolean("firstLaunchReport", true);
                    if (firstViewHelp && spinner != null) {
                        if (spinner.getVisibility() == View.VISIBLE) {
                            prefs.edit().putBoolean("firstLaunchReport", false).apply();
                            new TapTargetSequence(requireActivity())
                                    .target(TapTarget.forView(v.findViewById(android.R.id.text1),
                                                    getString(R.string.help_spinner_title),
                                                    getString(R.string.help_spinner_text))
                                            .outerCircleAlpha(0.9f)
                                            .transparentTarget(true)
                                            .targetRadius(80)
                                            .cancelable(true))
                                    .start();
                        }
                    }

                } catch (Exception e) {e.printStackTrace(); }

                // Chart data follows the selected report, except on the first callback after
                // onCreateView, which refreshChart already covers.
                if (chartIsVisible && !mIgnoreSelection) {
                    myPieChartData.loadChartData(pieChart, database, spinner.getSelectedItemId(),
                            incomeType, startDate, endDate, planFilter, theme);
                    myChartData.loadChartData(barChart, database, spinner.getSelectedItemId(),
                            incomeType, startDate, endDate, planFilter);
                }

                // Cleared after the first callback so every later selection reloads the charts.
                mIgnoreSelection = false;
                //Set visibility
                if (p == 0) {
                    listViewCategoryReport.setVisibility(View.GONE);
                    listViewAccountReport.setVisibility(View.GONE);
                    listViewPersonReport.setVisibility(View.VISIBLE);
                }
                else if (p == 1){
                    listViewCategoryReport.setVisibility(View.VISIBLE);
                    listViewAccountReport.setVisibility(View.GONE);
                    listViewPersonReport.setVisibility(View.GONE);
                }
                else if (p == 2) {
                    listViewCategoryReport.setVisibility(View.GONE);
                    listViewAccountReport.setVisibility(View.VISIBLE);
                    listViewPersonReport.setVisibility(View.GONE);
                }

                //Save selected item
                prefs.edit().putInt("reportItem", p).apply();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Charts are configured even while hidden, so refreshChart can later show them without
        // further setup.
        myPieChartData.setupChart(view, pieChart, incomeType);
        myChartData.setupBarChart(view, barChart, theme);
        // Passing false loads the charts without changing the stored visibility.
        if(chartIsVisible) refreshChart(false);

        return view;
    }

    @Override
    public void onDestroy() {
        // Once the database is closed, the inner adapters' getChildrenCursor returns null instead
        // of querying, so expanding a group yields no children.
        database.close();
        // The binders read colorArray, so it is recycled only here, as the fragment is destroyed.
        colorArray.recycle();
        super.onDestroy();
    }

    //Switch pie and bar charts
    private void imageChartOnClick(View v) {
        // The choice is saved at once so the next fragment starts with the same chart type.
        flagPieChart = !flagPieChart;//Toggle chart type
        prefs.edit().putBoolean("show_pie_chart", flagPieChart).apply();
        if (!flagPieChart){
            pieChart.setVisibility(View.GONE);
            barChart.setVisibility(View.VISIBLE);
            barChart.animateY(500);
        } else {
            pieChart.setVisibility(View.VISIBLE);
            barChart.setVisibility(View.GONE);
            pieChart.animateY(500, Easing.EaseInOutQuad);
        }
    }

    /**
     * Hides the charts when they are visible and toggle is set; in every other case shows and
     * reloads them. With the charts hidden, refreshChart(true) shows them and sets chartIsVisible
     * to true, and a second call hides them and sets it back. refreshChart(false) always reloads
     * and leaves the flag unchanged; both callers in this class only make that call while the
     * charts are visible.
     */
    public void refreshChart(boolean toggle) {
        if (chartIsVisible && toggle){
            chartContainer.setVisibility(View.GONE);
            imageChart.setVisibility(View.GONE);
        }
        else {
            chartContainer.setVisibility(View.VISIBLE);
            imageChart.setVisibility(View.VISIBLE);

            // Only the chosen chart is made visible; the other keeps whatever visibility it
            // already had.
            if (flagPieChart){
                pieChart.setVisibility(View.VISIBLE);
            } else {
                barChart.setVisibility(View.VISIBLE);
            }

            //Load chart data; on true the charts are hidden
            boolean chartEmpty = myPieChartData.loadChartData(pieChart, database, spinner.getSelectedItemId(), incomeType, startDate, endDate, planFilter, theme);
            // Both charts are loaded even though one is hidden, so switching type with the chart
            // button shows current data without another query. Only the pie helper's result
            // decides the empty case.
            myChartData.loadChartData(barChart, database, spinner.getSelectedItemId(), incomeType, startDate, endDate, planFilter);

            //Animation for chart
            if (!chartEmpty) {
                pieChart.animateY(500, Easing.EaseInOutQuad);
                barChart.animateY(500);
            } else {
                // When the pie helper reports no data, both charts and the chart button are
                // hidden, but the container stays visible.
                pieChart.setVisibility(View.GONE);
                barChart.setVisibility(View.GONE);
                imageChart.setVisibility(View.GONE);
            }
        }

        //Write chart visibility status in shared preferences
        if (toggle) {
            // The flag is flipped after the branch above, so that branch tested the state from
            // before the toggle.
            chartIsVisible = !chartIsVisible;
            prefs.edit().putBoolean("ChartIsVisible", chartIsVisible).apply();
        }
    }
    
    /**
     * Inverts the switch's checked state; the label's click listener uses it so a tap on the label
     * acts like a tap on the switch.
     */
    private static void toggleSwitch(SwitchCompat sw, View v) {
        sw.setChecked(!sw.isChecked());
    }

    /**
     * Supplies each person group's child rows. The group cursor's _id and Currency_id pick one
     * person in one currency, and the child query repeats the group query's joins, filters and
     * sign, so the children break down their group's total. Being an inner class, it reads
     * database, incomeType, dateFilter and planFilter when a group is expanded. Once the database
     * is closed it returns null, which the tree adapter treats as no children.
     */
    class PersonCategoryAdapter extends SimpleCursorTreeAdapter {

        // Constructor
        private PersonCategoryAdapter(Context context, Cursor cursor, int groupLayout,
                                      String[] groupFrom, int[] groupTo, int childLayout,
                                      String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        //get child cursor
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            // Given the group, we return a cursor for all the children within that group

            if(database.isOpen()) {
                // Currency_id is the alias given in the group query; without that alias
                // getColumnIndexOrThrow would throw.
                int indxCurrencyId = groupCursor.getColumnIndexOrThrow("Currency_id");
                int currencyId = groupCursor.getInt(indxCurrencyId);

                int indxId = groupCursor.getColumnIndexOrThrow("_id");
                int personId = groupCursor.getInt(indxId);

                String query;
                // Expense children join the person through exp.person_id and income children
                // through the account owner, matching the group query. GROUP BY p.Name,
                // cat.Category, cat.Comm gives one row per category, and categories that share a
                // name but differ in comment stay apart.
                if (incomeType == 0)
                    query = "SELECT exp._id, p.Name, cat.Category, cat.Color_id, cat.Icon_id, cat.Comm, " +
                            "c.Symbol, round(Sum(exp.Sum) * -1, 2) as Sum, MAX(exp.Planned) as Planned" +
                            " FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id" +
                            " JOIN Categories as cat on exp.category_id = cat._id" +
                            " JOIN Accounts as a on exp.account_id = a._id" +
                            " JOIN Currency as c on a.currency_id = c._id" +
                            " WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            " AND c._id = " + currencyId +
                            " AND p._id = " + personId + dateFilter + planFilter +
                            " GROUP BY p.Name, cat.Category, cat.Comm" +
                            " ORDER BY Sum(exp.Sum), p.SortOrder, cat.Category";
                else
                    query = "SELECT exp._id, p.Name, cat.Category, cat.Color_id, cat.Icon_id, cat.Comm, " +
                            "c.Symbol, round(Sum(exp.Sum), 2) as Sum, MAX(exp.Planned) as Planned" +
                            " FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id" +
                            " JOIN Accounts as a on exp.account_id = a._id" +
                            " JOIN Persons as p on a.person_id = p._id" +
                            " JOIN Currency as c on a.currency_id = c._id" +
                            " WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            " AND c._id = " + currencyId +
                            " AND p._id = " + personId + dateFilter + planFilter +
                            " GROUP BY p.Name, cat.Category, cat.Comm" +
                            " ORDER BY Sum(exp.Sum) DESC, p.SortOrder, cat.Category";

                return database.rawQuery(query, null);
            } else {
                return null;
            }
        }
    }

    /**
     * Supplies each account group's child rows, filtered by the group cursor's _id alone, since an
     * account holds one currency_id. Like PersonCategoryAdapter, it reads the fragment's filter
     * fields when a group is expanded and returns null once the database is closed.
     */
    class AccountCategoryAdapter extends SimpleCursorTreeAdapter {

        // Constructor
        private AccountCategoryAdapter(Context context, Cursor cursor, int groupLayout,
                                      String[] groupFrom, int[] groupTo, int childLayout,
                                      String[] childFrom, int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        //get child cursor
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            // Given the group, we return a cursor for all the children within that group

            if(database.isOpen()) {

                int indxId = groupCursor.getColumnIndexOrThrow("_id");
                int accountId = groupCursor.getInt(indxId);

                String query;
                // Both branches inner-join Persons: expenses need a matching exp.person_id to be
                // counted, and incomes a matching account owner. Otherwise the sign and ordering
                // follow the account group query.
                if (incomeType == 0)
                    query = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, cat.Comm, " +
                            "c.Symbol, round(Sum(exp.Sum) * -1, 2) as Sum, MAX(exp.Planned) as Planned" +
                            " FROM Expenses as exp JOIN Persons as p on exp.person_id = p._id" +
                            " JOIN Categories as cat on exp.category_id = cat._id" +
                            " JOIN Accounts as a on exp.account_id = a._id" +
                            " JOIN Currency as c on a.currency_id = c._id" +
                            " WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            " AND a._id = " + accountId + dateFilter + planFilter +
                            " GROUP BY cat.Category, cat.Comm" +
                            " ORDER BY Sum(exp.Sum), p.SortOrder, cat.Category";
                else
                    query = "SELECT exp._id, cat.Category, cat.Color_id, cat.Icon_id, cat.Comm, " +
                            "c.Symbol, round(Sum(exp.Sum), 2) as Sum, MAX(exp.Planned) as Planned" +
                            " FROM Expenses as exp JOIN Categories as cat on exp.category_id = cat._id" +
                            " JOIN Accounts as a on exp.account_id = a._id" +
                            " JOIN Persons as p on a.person_id = p._id" +
                            " JOIN Currency as c on a.currency_id = c._id" +
                            " WHERE exp.Is_dell = 0 AND exp.category_id > 2 AND cat.Incomes = " + incomeType +
                            " AND a._id = " + accountId + dateFilter + planFilter +
                            " GROUP BY cat.Category, cat.Comm" +
                            " ORDER BY Sum(exp.Sum) DESC, p.SortOrder, cat.Category";

                // Each expansion runs a fresh query; the tree adapter takes over the returned
                // cursor and closes it when its group cursor is changed.
                return database.rawQuery(query, null);
            } else {
                return null;
            }
        }
    }
}
