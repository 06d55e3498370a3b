/*
 * Lists the income rows (page 0) or expense rows (page 1) stored in SQLite, filtered by the date
 * range, sort order and planned mode held in ExpensesActivity's static fields and by the search
 * text in the activity's intent. onCreate opens the database and reads the page number.
 * onCreateView and onResume both call loadExpenses, which builds the list query, fetches the
 * header total through queryTotal and installs or refreshes the cursor adapter. loadExpenses also
 * sets startDate, endDate and plannedFilter, which queryTotal reads, so the list and its total use
 * the same filters. Taps and popup-menu choices go to openExpenseEditor, and onDestroy releases
 * the cursor, database, color array and receiver.
 */
package app.budget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddExpenseActivity;
import com.evtero.finance.ui.activities.AddIncomeActivity;
import com.evtero.finance.ui.activities.ExpensesActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

import app.scroll.FabScrollBinder;

public class ExpenseListFragment extends Fragment {

    /**
     * Background of the planned-row container, taken from a spare inflated item. It is restored on
     * rows that are not highlighted, because recycled rows may still carry the planned color.
     */
    private Drawable defaultBackground;
    /**
     * 0 selects income categories and 1 selects expense categories. It also decides which editor
     * activity opens.
     */
    private int pageNumber;
    private SQLiteDatabase db;
    private TypedArray colorArray;
    private ListView listView;
    /**
     * Set by loadExpenses and reused by queryTotal, so the total covers the same planned or
     * unplanned rows as the list.
     */
    private String plannedFilter;
    /**
     * Copied from ExpensesActivity on every load. Both ends of the range are inclusive in the SQL
     * BETWEEN.
     */
    private Date startDate;
    private Date endDate;
    private TextView totalLabel;
    private TextView totalView;
    /**
     * Theme color used to highlight planned rows when planned and actual rows are listed together.
     */
    private int plannedColor;
    private DatePeriod timeFormatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One database handle is kept for every query in this fragment and is closed in onDestroy.
        final FinancesDbHelper dbHelper = new FinancesDbHelper(getContext());
        db = dbHelper.getWritableDatabase();
        // With no arguments, pageNumber stays 0, which is the income page.
        if (getArguments() != null) {
            pageNumber = getArguments().getInt("arg_page_number");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                   final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_expenses_list,
                container, false);
        listView = rootView.findViewById(R.id.listViewExpenses);
        // The fab is looked up on requireActivity() rather than on rootView.
        final FloatingActionButton fab = requireActivity().findViewById(R.id.add_item);
        new FabScrollBinder().bindFabToListView(listView, fab);

        rootView.setTag(pageNumber);

        colorArray = getResources().obtainTypedArray(R.array.custom_colors);
        TypedValue typedValue = new TypedValue();
        // typedValue is new, so its data field is 0. If PlannedColor cannot be resolved, getColor
        // returns the default 0, a fully transparent color.
        TypedArray a = requireContext().obtainStyledAttributes(typedValue.data, new int[] {R.attr.PlannedColor});
        this.plannedColor = a.getColor(0, 0);
        // Styled attribute arrays must be recycled once the value has been read.
        a.recycle();

        // This row is inflated only to read its default background. It is never shown.
        final View itemView = inflater.inflate(R.layout.expenses_item, container, false);
        defaultBackground = ((LinearLayout) itemView.findViewById(R.id.itemPlanned)).getBackground();

        totalLabel = rootView.findViewById(R.id.textViewTotalLabel);
        totalView = rootView.findViewById(R.id.textViewTotal);
        // The hosting activity's intent must carry an extras Bundle, or getExtras() returns null
        // and the call fails. On first display, onResume loads again right after this, so the
        // second load goes through the changeCursor branch.
        loadExpenses(requireActivity().getIntent().getExtras().getString("search_text", ""));
        // The same updateReceiver is passed again in onDestroy. Keep the two calls in step.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(updateReceiver,
                new IntentFilter("notify_update_data"));

        return rootView;
    }

    @Override
    public void onResume() {
        // Reloading here shows rows added or edited in the editor activities once the user
        // returns.
        loadExpenses(requireActivity().getIntent().getExtras().getString("search_text", ""));
        super.onResume();
    }

    private void loadExpenses(String searchingText) {
        String strSort = " ORDER BY ";
        startDate = ExpensesActivity.startDate;
        endDate = ExpensesActivity.endDate;
        int sortBy = ExpensesActivity.sortBy;
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        // Planned rows are left out unless the ConsiderPlanned preference is set. Planned-only
        // mode below overrides this. For example, ConsiderPlanned false with planned mode on gives
        // " AND planned = 1".
        boolean considerPlanned = sharedPreferences.getBoolean("ConsiderPlanned", false);
        plannedFilter = "";
        if (!considerPlanned) {
            plannedFilter = " AND planned = 0";
        }
        boolean onlyPlanned = ExpensesActivity.planned;
        if (onlyPlanned) {
            plannedFilter = " AND planned = 1";
        }
        // Normal lists show the newest date and time first. In planned-only mode those keys sort
        // ascending, so the earliest planned entries come first. TimeStamp DESC breaks ties in
        // both modes.
        String strType = " DESC";
        if (onlyPlanned) {
            strType = "";
        }
        // sortBy: 0 - date, 1 - category, 2 - category and sum, 3 - sum
        if (pageNumber == 1) {
            // Page 1 sorts the converted sum ascending, while the other page sorts it descending.
            // The page-1 query displays Sum * -1, so an ascending stored order is a descending
            // displayed order. Multiplying by ExchangeRate lets sums in different currencies be
            // compared.
            switch (sortBy) {
                case 0:
                    strSort = " ORDER BY exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC";
                    break;
                case 1: strSort = " ORDER BY cat.SortOrder, exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC"; break;
                case 2: strSort = " ORDER BY cat.SortOrder, exp.Sum * c.ExchangeRate, exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC"; break;
                case 3: strSort = " ORDER BY exp.Sum * c.ExchangeRate, exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC"; break;
            }
        } else {
            switch (sortBy) {
                case 0:
                    strSort = " ORDER BY exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC";
                    break;
                case 1: strSort = " ORDER BY cat.SortOrder, exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC"; break;
                case 2: strSort = " ORDER BY cat.SortOrder, exp.Sum * c.ExchangeRate DESC, exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC"; break;
                case 3: strSort = " ORDER BY exp.Sum * c.ExchangeRate DESC, exp.Date" + strType + ", exp.Time" + strType + ", exp.TimeStamp DESC"; break;
            }
        }



        // Dates are formatted as yyyy-MM-dd, the same form as the stored text, so the string
        // BETWEEN comparison follows calendar order.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dates = " AND (exp.Date BETWEEN '" + formatter.format(startDate)
                + "' AND '" + formatter.format(endDate) + "') ";

        String strNumberFormat = sharedPreferences.getString("numberFormat", "");
        assert strNumberFormat != null;
        DecimalFormat df;
        // A custom numberFormat pattern from preferences replaces the default. The default groups
        // digits and keeps two decimals, so 1234.5 becomes "1,234.50" where the locale uses a
        // comma for grouping and a period for decimals.
        if (!strNumberFormat.equals("")) {
            df = new DecimalFormat(sharedPreferences.getString("numberFormat", ""));
        } else {
            df = new DecimalFormat("#,###,###,##0.00");
        }


        // With groups on, page 0 appends the person and account names to the comment, and page 1
        // appends the name of the person on the row. In SQLite a NULL Comm makes the whole
        // concatenation NULL.
        boolean groupsEnabled = sharedPreferences.getBoolean("GroupsEnabled", true);
        String searchFilter = "";
        if (!searchingText.equals("")) {
            // quotes are doubled so the text stays inside the SQL literal
            searchFilter =  " AND exp.Comm LIKE '%" + searchingText.replace("'", "''") + "%' ";
        }
        String sQuery = "";

        if (pageNumber == 0) {


            // Income rows are those whose category has Incomes = 1. The filter also leaves out
            // category ids 1 and 2 and rows with Is_dell set.
            if (groupsEnabled) {
                sQuery = "SELECT exp._id, exp.Date, exp.Time, cat.Category, exp.Comm ||"
                        + " ' (' || p.Name || ' ' || a.Name || ')' as Comm, exp."
                        + "Person_id, cat.Color_id, cat.Icon_id, " +
                        " p._id as Person_ID, round (" +
                        "exp.Sum, 2) as Sum, c.Symbol, exp.Planned" +
                        " FROM Expenses" +
                        " as exp JOIN Categories as cat" +
                        " on exp.Category_ID = cat._id JOIN " +
                        "Accounts as a on exp.Account_ID = a._id" +
                        " JOIN Currency as c on a.Currency_ID = c._id" +
                        " JOIN Persons as p on a.Person_ID = p._id" +
                        " WHERE exp.Is_dell = 0 AND cat.Incomes = 1 AND cat._id > 2" +
                        dates + searchFilter + plannedFilter + strSort;
            } else {
                sQuery = "SELECT exp._id, exp.Date, exp.Time, cat.Category, exp.Comm ||"
                        + " ' (' || a.Name || ')' as Comm, exp."
                        + "Person_id, cat.Color_id, cat.Icon_id, " +
                        " p._id as Person_ID, round (" +
                        "exp.Sum, 2) as Sum, c.Symbol, exp.Planned" +
                        " FROM Expenses" +
                        " as exp JOIN Categories as cat" +
                        " on exp.Category_ID = cat._id JOIN " +
                        "Accounts as a on exp.Account_ID = a._id" +
                        " JOIN Currency as c on a.Currency_ID = c._id" +
                        " JOIN Persons as p on a.Person_ID = p._id" +
                        " WHERE exp.Is_dell = 0 AND cat.Incomes = 1 AND cat._id > 2" +
                        dates + searchFilter + plannedFilter + strSort;
            }

            // Must run after the fields above are set, because queryTotal reads startDate, endDate
            // and plannedFilter from the fields rather than from parameters.
            double sum = queryTotal(1, searchFilter);
            totalView.setText(df.format(sum));

            if (!ExpensesActivity.planned) {
                totalLabel.setText(R.string.label_total_incomes);
            } else {
                totalLabel.setText(R.string.label_total_planned);
            }
        } else if (pageNumber == 1) {

            if (groupsEnabled) {
                // Persons is joined twice: p through the account owner and ps through the row's
                // own Person_ID, which supplies the appended name. The stored sum is negated for
                // display.
                sQuery = "SELECT exp._id, exp.Date, exp.Time, cat.Category, exp.Comm || ' (' || ps.Name || ')' as Comm, exp."
                        + "Person_id,cat.Color_id, cat.Icon_id,  p._id as Person_ID, round (" +
                        "exp.Sum, 2) * - 1 as Sum, c.Symbol, exp.Planned" +
                        " FROM Expenses as exp JOIN Categories as cat" +
                        " on exp.Category_ID = cat._id" +
                        " JOIN Accounts as a on exp.Account_ID = a._id" +
                        " JOIN Currency as c on a.Currency_ID = c._id" +
                        " JOIN Persons as p on a.Person_ID = p._id" +
                        " JOIN Persons as ps on exp.Person_ID = ps._id" +
                        " WHERE exp.Is_dell = 0 AND cat.Incomes = 0 AND cat._id > 2" +
                        dates + searchFilter + plannedFilter + strSort;
            } else {
                // The ps join stays even though its name is not shown, so the inner join filters
                // rows the same way whether groups are on or off.
                sQuery = "SELECT exp._id, exp.Date, exp.Time, cat.Category, exp.Comm, exp."
                        + "Person_id,cat.Color_id, cat.Icon_id,  p._id as Person_ID, round (" +
                        "exp.Sum, 2) * - 1 as Sum, c.Symbol, exp.Planned" +
                        " FROM Expenses as exp JOIN Categories as cat" +
                        " on exp.Category_ID = cat._id" +
                        " JOIN Accounts as a on exp.Account_ID = a._id" +
                        " JOIN Currency as c on a.Currency_ID = c._id" +
                        " JOIN Persons as p on a.Person_ID = p._id" +
                        " JOIN Persons as ps on exp.Person_ID" +
                        " = ps._id" +
                        " WHERE exp.Is_dell = 0 AND cat.Incomes = 0 AND cat._id > 2" +
                        dates + searchFilter + plannedFilter + strSort;
            }

            // Expense totals are made positive inside queryTotal.
            double sum = queryTotal(0, searchFilter);
            totalView.setText(df.format(sum));

            if (!ExpensesActivity.planned) {
                totalLabel.setText(R.string.label_total_outlays);
            } else {
                totalLabel.setText(R.string.label_total_planned);
            }
        }
        // The adapter owns this cursor. On later loads the cursor is swapped in with
        // changeCursor, which closes the previous one, and the new view binder replaces the old
        // one; the adapter built on the first load stays in use.
        final Cursor expQuery = db.rawQuery(sQuery, null);
        // Each column in from is bound to the view at the same index in to. Color_id, Icon_id and
        // Planned feed views that are not text, so the view binder below must handle them. The
        // selected exp._id becomes the row id passed to the click listeners.
        String[] from = { "Date", "Time",
                "Category", "Color_id", "Icon_id",
                "Comm", "Sum", "Planned"};
        int[] to = { R.id.textViewExpDate, R.id.textViewExpTime,
                android.R.id.text1, R.id.imageViewCat,
                R.id.imageViewPerson,
                android.R.id.text2, R.id.textViewExpSum, R.id.itemPlanned};
        SimpleCursorAdapter expenseAdapter = new SimpleCursorAdapter(getContext(),
                R.layout.expenses_item, expQuery, from, to, 0);
        final SpinnerAdapters spinnerAdapters = new SpinnerAdapters();
        // Uses the locale's own day-and-month order with no year, such as 31/12 or 12/31.
        @SuppressLint("SimpleDateFormat") final String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMM");
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Parses the stored yyyy-MM-dd text before it is shown with the locale pattern.
        final SimpleDateFormat sdfdb = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        timeFormatter = new DatePeriod();
        // Captures the planned-only mode for the lambda, which may run on any later bind.
        final boolean finalOnlyPlanned = onlyPlanned;
        // Returning true means the binder has set the view itself. Returning false leaves binding
        // to SimpleCursorAdapter, which sets plain text for Category and Comm.
        expenseAdapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() == R.id.textViewExpDate) {
                String strDate = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
                Date date = new Date();
                try {
                    // If parsing fails, date keeps the current time, so the row shows today's day
                    // and month.
                    date = sdfdb.parse(strDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    strDate = sdf.format(date);
                }
                TextView textView = (TextView) view;
                textView.setText(strDate);
                return true;
            }
            if (view.getId() == R.id.textViewExpTime) {
                String strTime = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                TextView textView = (TextView) view;
                textView.setText(timeFormatter.convertTimeToDisplay(strTime));
                return true;
            }
            if (view.getId() == R.id.imageViewCat) {
                // Color_id is an index into the custom_colors array. The array is obtained and
                // recycled on every bind.
                TypedArray myImagesArray = getResources().obtainTypedArray(R.array.custom_colors);
                int colorResID = cursor.getInt(columnIndex);
                int color = myImagesArray.getColor(colorResID, 0);

                ImageView imageView = (ImageView) view;
                imageView.setColorFilter(color);
                myImagesArray.recycle();
                return true;
            }
            if (view.getId() == R.id.imageViewPerson) {
                int iconResID = cursor.getInt(columnIndex);
                // SpinnerAdapters sets the image for this Icon_id.
                spinnerAdapters.setCategoryIcon(view, iconResID);
                return true;
            }
            if (view.getId() == R.id.textViewExpSum) {
                double dSum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                // Zero or negative sums are shown as 0. For example, -3.2 is shown as 0.
                if (dSum <= 0) {
                    dSum = 0;
                }
                // The amount is formatted with the currency symbol of the row's account.
                String strSum = PriceUtils.formatPrice(dSum, cursor.getString(cursor.getColumnIndexOrThrow("Symbol")), requireContext());
                TextView textView = (TextView) view;
                textView.setText(strSum);
                return true;
            }
            if (view.getId() == R.id.itemPlanned) {
                int isPlanned = cursor.getInt(columnIndex);
                // Only planned rows in a mixed list are highlighted. In planned-only mode every
                // row is planned, so none are colored. The else branch resets recycled rows.
                if (isPlanned == 1 && !finalOnlyPlanned) {
                    view.setBackgroundColor(this.plannedColor);
                } else {
                    view.setBackground(defaultBackground);
                }
                return  true;
            }


            return false;
        });

        // The first load installs the new adapter. Later loads keep the existing adapter and give
        // it the new binder and cursor.
        SimpleCursorAdapter ca = (SimpleCursorAdapter) listView.getAdapter();
        if (ca == null) {
            listView.setAdapter(expenseAdapter);
        } else {
            ca.setViewBinder(expenseAdapter.getViewBinder());
            ca.changeCursor(expQuery);

        }

        // The listeners are set again on every load, and each assignment replaces the previous
        // one.
        listView.setOnItemLongClickListener(this::onListItemLongClick);
        listView.setOnItemClickListener(this::onListItemClick);

    }

    private void onListItemClick(final AdapterView<?> parent, final View view,
                                 final int position, final long id) {
        // id is the row's exp._id from the adapter, and a plain tap opens it for editing.
        openExpenseEditor(id, false);
    }

    private boolean onListItemLongClick(final AdapterView<?> parent,
                                        final View view, final int position, final long id) {
        // Returning true consumes the long press, so the normal click does not also fire.
        showPopupMenu(view, id);
        return true;
    }

    /**
     * Edit and Copy both open the editor and differ only in the copy flag. Any other item returns
     * false and is not handled here.
     */
    private boolean onPopupMenuItemClick(long id, MenuItem item) {
        if (item.getItemId() == R.id.menuEdit) {
            openExpenseEditor(id, false);
            return true;
        } else if (item.getItemId() == R.id.menuCopy) {
            openExpenseEditor(id, true);
            return true;
        }
        return false;
    }

    private void openExpenseEditor(final long id, boolean isCopy) {
        // The income editor is the default. Only page 1 switches to the expense editor.
        Intent intent = new Intent(getContext(), AddIncomeActivity.class);
        if (pageNumber == 1) {
            intent = new Intent(getContext(), AddExpenseActivity.class);

        }
        intent.putExtra("expense_ID", id);
        intent.putExtra("copy", isCopy);
        startActivity(intent);
        // Must follow startActivity so that the slide animation applies to that transition.
        requireActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Registered for "notify_update_data" in onCreateView. It only logs the message extra.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d("receiver", "Got message: " + intent.getStringExtra("message"));

        }
    };

    /**
     * The page number is read back under "arg_page_number" in onCreate.
     */
    public static ExpenseListFragment newInstance(int pageNumber) {
        // Arguments set here are kept by the fragment manager, so the page number survives when
        // the fragment is recreated.
        final ExpenseListFragment fragment = new ExpenseListFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("arg_page_number", pageNumber);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Groups the rows by exchange rate, multiplies each group's sum by its rate and adds the
     * groups. For example, a rate-1 group summing 100 and a rate-2 group summing 30 give 100 + 60
     * = 160. Rows in accounts whose is_Count is not 0 are left out of the total, though the list
     * still shows them.
     */
    private double queryTotal(int incomes, String txtSearch) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dates = " AND (exp.Date BETWEEN '" + formatter.format(startDate)
                + "' AND '" + formatter.format(endDate) + "') ";

        String sQuery = "SELECT Sum(exp.Sum) * c.ExchangeRate as Sum, " +
                "c.ExchangeRate FROM Expenses as exp JOIN Categories as cat" +
                " on exp.Category_ID = cat._id JOIN Accounts" +
                " as a on exp.Account_ID" +
                " = a._id JOIN Currency as c on a.Currency_ID = c._id" +
                " JOIN Persons as p on a.Person_ID" +
                " = p._id WHERE exp.Is_dell = 0 AND cat." +
                "Incomes = " + incomes +
                " AND cat._id > 2" +
                dates + " AND a.is_Count = 0 " + txtSearch + plannedFilter + " GROUP BY c.ExchangeRate";
        Cursor cursor = db.rawQuery(sQuery, null);
        double total = 0d;
        // Reads the first row and then the remaining ones, which adds every group. An empty result
        // gives 0.
        if (cursor.moveToFirst()) {
            total =
                    cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
        }
        while (cursor.moveToNext()) {
            total +=
                    cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
        }
        cursor.close();
        // For expenses a negative total is flipped, so -160 is shown as 160. Income totals keep
        // their sign.
        if (incomes == 0) {
            if (total < 0d) {
                total *= (-1d);
            }
        }
        return total;
    }

    private void showPopupMenu(View v, long id) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The menu is anchored at the end of the long-pressed row. Nothing is shown when getActivity()
            // returns null.
            PopupMenu popup = new PopupMenu(activity, v, Gravity.END);
            popup.inflate(R.menu.popup_menu_list_item);
            popup.setOnMenuItemClickListener(item -> ExpenseListFragment.this.onPopupMenuItemClick(id, item));
            popup.show();
        }

    }

    @Override
    public void onDestroy() {
        ((CursorAdapter) listView.getAdapter()).getCursor().close();
        db.close();
        colorArray.recycle();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
