/*
 * Builds a home dashboard as a RecyclerView of at most six expandable cards: account balance,
 * expenses, incomes, budget, planned expenses and planned incomes. Card order and expanded state
 * come from SharedPreferences, and the figures come from raw SQLite queries run while onCreateView
 * builds the list. Each card's click handler starts a detail activity through one shared result
 * launcher, and whatever result comes back replaces this fragment with a new instance, which
 * rebuilds every card from fresh data. A long press enters an edit mode where cards can be
 * dragged. Save writes each card's index and expanded flag to preferences and Cancel writes
 * nothing; both then replace the fragment. The database, the account-list cursor and a local
 * broadcast receiver are set up in onCreateView and released in onDestroy.
 */
package app.budget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.evtero.finance.support.customViews.NonScrollListView;
import com.evtero.finance.ui.activities.BalanceActivity;
import com.evtero.finance.ui.activities.BudgetActivity;
import com.evtero.finance.ui.activities.ExpensesActivity;
import com.evtero.finance.ui.activities.ReportDetailsActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.core.CalculatorDialog;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;

import app.lists.ExpandableItem;
import app.lists.ExpandableItemAdapter;
import app.lists.LongPressTouchListener;

public class HomeFragment
        extends Fragment {
    /**
     * Captured in onCreateView and reused for colours, queries and preferences. onDestroy also
     * needs it to unregister the receiver through the same LocalBroadcastManager instance.
     */
    private Context context;
    /**
     * Writable handle opened in onCreateView. Every query in this class runs on it, and onDestroy
     * closes it.
     */
    private SQLiteDatabase database;
    /**
     * Used only for the today, week and month figures of the four non-balance cards. The balance
     * card formats its amount through PriceUtils.formatPrice instead.
     */
    private DecimalFormat numberFormat;
    /**
     * Chosen from the Theme preference in onCreateView and passed to every card built by
     * createExpandableItem.
     */
    private int backgroundColor;
    private FloatingActionButton floatingButton;
    private SharedPreferences preferences;
    private RecyclerView recyclerView;
    /**
     * Held because SimpleCursorAdapter reads rows from it lazily while the account list is on
     * screen. It cannot be closed when the list is built and is closed in onDestroy instead.
     */
    private Cursor accountsCursor;
    /**
     * One timestamp shared by every navigation click, including account rows. Any two launches
     * from this fragment must be at least 1000 ms apart on the elapsedRealtime clock.
     */
    private long lastClickTime = 0;
    /**
     * Raw list of ExpandableItem whose index order is the on-screen order. The adapter shares it,
     * onMove swaps entries in it, and saveItemOrder stores each entry's index as that card's
     * position.
     */
    private final List items = new ArrayList<>();
    /**
     * Set once by enterEditMode and never cleared in this class. Edit mode ends only when Save or
     * Cancel replaces the fragment with a new instance, which starts with the field false again.
     */
    private boolean editing = false;
    /**
     * Listens for the local "notify_fragment" broadcast and hands the floating button to
     * PriceUtils.hideFabUntilDrawn. It stays registered from onCreateView until onDestroy.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PriceUtils.hideFabUntilDrawn(floatingButton);
        }
    };
    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * constructed, before it is created, as the Activity Result API requires. The callback ignores
     * the result code and data, so any finished child activity triggers a rebuild.
     */
    final ActivityResultLauncher activityLauncher = registerForActivityResult
            (new StartActivityForResult(),
                    result -> showFragment(result));

    /**
     * Takes no arguments. Everything the fragment shows is read from preferences and the database
     * when its view is created.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Steps run in a fixed order: preferences, number format, database, then card colour. Only
     * after those does it build the cards, because createBalanceItem and createExpandableItem read
     * all four. The adapter is attached only after the items list is filled.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = layoutInflater.inflate(R.layout.fragment_home, container, false);
        preferences = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String s = preferences.getString("numberFormat", "");
        Objects.requireNonNull(s);
        // An empty stored pattern means none was saved. In that case it falls back to grouping
        // with two decimals, so 1234567.5 formats as 1,234,567.50 in a locale with comma grouping.
        if (!s.equals("")) {
            numberFormat = new DecimalFormat(preferences.getString("numberFormat", ""));
        } else {
            numberFormat = new DecimalFormat("#,###,###,##0.00");
        }
        // Opened once per view creation; later queries in this class reuse this handle rather than
        // opening new ones.
        database = new FinancesDbHelper(context).getWritableDatabase();

        // Theme 0 keeps the layout's own background and uses white2 for the cards. Any other
        // value, including the default 1, paints the coordinator layout grey and uses the same
        // grey for the cards.
        int theme = preferences.getInt("Theme", 1);
        if (theme == 0) {
            backgroundColor = ContextCompat.getColor(context, R.color.white2);
        } else {
            CoordinatorLayout layout = view.findViewById(R.id.coordinatorHome);
            layout.setBackgroundColor(ContextCompat.getColor(context, R.color.schemeGrey));
            backgroundColor = ContextCompat.getColor(context, R.color.schemeGrey);
        }

        recyclerView = view.findViewById(R.id.recyclerHome);
        // Defaults give the order balance, expense, income, budget, planned expense, planned
        // income. These keys are the ones saveItemOrder writes.
        int balancePosition = preferences.getInt("BalancePosition", 0);
        int expensePosition = preferences.getInt("ExpensePosition", 1);
        int incomePosition = preferences.getInt("IncomePosition", 2);
        int budgetPosition = preferences.getInt("BudgetPosition", 3);
        int plannedExpensePosition = preferences.getInt("PlannedExpensePosition", 4);
        int plannedIncomePosition = preferences.getInt("PlannedIncomePosition", 5);

        // By default only the first three cards start expanded; budget and both planned cards
        // start collapsed.
        boolean balanceVisibility = preferences.getBoolean("BalanceVisibility", true);
        boolean expenseVisibility = preferences.getBoolean("ExpenseVisibility", true);
        boolean incomeVisibility = preferences.getBoolean("IncomeVisibility", true);
        boolean budgetVisibility = preferences.getBoolean("BudgetVisibility", false);
        boolean plannedExpenseVisibility = preferences.getBoolean("PlannedExpenseVisibility", false);
        boolean plannedIncomeVisibility = preferences.getBoolean("PlannedIncomeVisibility", false);

        // item types: 100 expense, 101 income, 102 budget, 103 planned income, 104 planned expense, 105 balance
        for (int i = 0; i < 6; i++) {
            // For each slot i, every card whose saved position equals i is appended, so the list
            // follows the saved positions. Two cards with the same position land together in this
            // fixed check order, and a position outside 0 to 5 leaves that card out. Example:
            // ExpensePosition 0, BalancePosition 1 and the rest at their defaults give expense,
            // balance, income, budget, planned expense, planned income.
            if (i == balancePosition) {
                // The expanded flag is set on the item just appended, found as the last element of
                // items.
                items.add(createBalanceItem());
                ((ExpandableItem) items.get(items.size() - 1)).setExpanded(balanceVisibility);
            }
            if (i == expensePosition) {
                items.add(createExpandableItem(100));
                ((ExpandableItem) items.get(items.size() - 1)).setExpanded(expenseVisibility);
            }
            if (i == incomePosition) {
                items.add(createExpandableItem(101));
                ((ExpandableItem) items.get(items.size() - 1)).setExpanded(incomeVisibility);
            }
            if (i == plannedExpensePosition) {
                items.add(createExpandableItem(104));
                ((ExpandableItem) items.get(items.size() - 1)).setExpanded(plannedExpenseVisibility);
            }
            if (i == plannedIncomePosition) {
                items.add(createExpandableItem(103));
                ((ExpandableItem) items.get(items.size() - 1)).setExpanded(plannedIncomeVisibility);
            }
            if (i == budgetPosition) {
                items.add(createExpandableItem(102));
                ((ExpandableItem) items.get(items.size() - 1)).setExpanded(budgetVisibility);
            }
        }
        // The adapter wraps the same items list, so swaps made in onMove and flags set in
        // enterEditMode reach the screen through notify calls.
        ExpandableItemAdapter adapter = new ExpandableItemAdapter(items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // A long press on any card calls startEditing, which enters edit mode only the first time.
        recyclerView.addOnItemTouchListener
                (new LongPressTouchListener(context, recyclerView, this::startEditing));
        // One dialog is created per view and reused for every tap on the floating button.
        CalculatorDialog c = new CalculatorDialog(getActivity(), context);

        floatingButton = view.findViewById(R.id.floatingButton);
        floatingButton.setOnClickListener(v -> showCalculator(c, v));

        // Values of "app" above 200 take this branch and onResume handles values below 200, so exactly
        // 200 takes neither.
        if (preferences.getInt("app", 1) > 200)
            floatingButton.hide();

        // The receiver is removed in onDestroy through the same context.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(updateReceiver, new IntentFilter("notify_fragment"));

        return view;
    }

    /**
     * Attached only by startEditing, so cards can be dragged only in edit mode. Cards move up and
     * down; swiping is off because the swipe flags are 0.
     */
    private void attachItemTouchHelper(RecyclerView recyclerView) {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                 int direction) {
                // swiping is disabled
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // Each onMove call swaps the dragged and target positions in items and notifies
                // the adapter. This keeps the backing list in step with the screen, which
                // saveItemOrder relies on. Dragging from 0 to 2 past each neighbour in turn gives
                // swaps (0,1) then (1,2).
                int oldPosition = viewHolder.getAdapterPosition();
                int newPosition = target.getAdapterPosition();

                Collections.swap(items, oldPosition, newPosition);
                Objects.requireNonNull(recyclerView.getAdapter()).notifyItemMoved(oldPosition, newPosition);
                return false;
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    /**
     * The balance is the sum of two parts: converted transaction sums and converted account start
     * sums. Each query groups by currency and multiplies by that currency's rate. Example:
     * transaction groups of 100 at rate 1 and 20 at rate 2, plus start sums of 500 at rate 1, give
     * 100 + 40 + 500 = 640. The BalanceAccounts flag limits both queries to ShowOnMain accounts
     * and attaches a per-account list.
     */
    private ExpandableItem createBalanceItem() {
        CharSequence tag = "";
        String sql;
        boolean isDetailed = preferences.getBoolean("BalanceAccounts", true);

        // Leaves out accounts flagged is_Count, archived accounts and planned transactions, so
        // only real movements on live accounts count.
        sql = "SELECT (Sum(exp.Sum)) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate FROM Expenses as exp" +
                " JOIN Accounts as a on exp.Account_id = a._id" +
                " JOIN Currency as c on a.currency_id = c._id";
        if (isDetailed) {
            sql += " WHERE a.is_Count = 0 AND a.archive = 0 AND exp.Planned = 0" +
                    " AND a.ShowOnMain = 1";
        } else {
            sql += " WHERE a.is_Count = 0 AND a.archive = 0 AND exp.Planned = 0";
        }
        sql += " GROUP BY c.Name, c.ExchangeRate";
        Cursor c = database.rawQuery(sql, null);
        double totalSum = 0;
        // The first row starts the total and the loop adds the rest. With no rows the total stays
        // 0.
        if (c.moveToFirst()) {
            totalSum = c.getDouble(c.getColumnIndexOrThrow("Sum"));
            while (c.moveToNext()) {
                totalSum = totalSum + c.getDouble(c.getColumnIndexOrThrow("Sum"));
            }
        }
        c.close();

        // Start sums use the same account filters as the transaction query, so both halves cover
        // the same set of accounts.
        sql = "SELECT Sum(a.StartSum) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate FROM Accounts as a" +
                " JOIN Currency as c on a.currency_id = c._id";
        if (isDetailed) {
            sql += " WHERE a.is_Count = 0 AND a.archive = 0" +
                    " AND a.ShowOnMain = 1";
        } else {
            sql += " WHERE a.is_Count = 0 AND a.archive = 0";
        }
        sql += " GROUP BY c.Name, c.ExchangeRate";
        c = database.rawQuery(sql, null);
        if (c.moveToFirst()) {
            do {
                totalSum = totalSum + c.getDouble(c.getColumnIndexOrThrow("Sum"));
            } while (c.moveToNext());
        }
        c.close();

        // When BalanceHided is set, the amount is masked with a fixed string and the account list
        // is collapsed, although it is still built.
        boolean balanceHidden = preferences.getBoolean("BalanceHided", false);
        int toastColor = ContextCompat.getColor(context, R.color.black2);
        int textColor;
        String balanceText;
        // A negative total is drawn in red2 and anything else in black2.
        if (totalSum < 0) {
            textColor = ContextCompat.getColor(context, R.color.red2);
        } else {
            textColor = toastColor;
        }
        Drawable background = AppCompatResources.getDrawable(context, R.drawable.ripple_standard);

        String title = getString(R.string.balance);
        NonScrollListView listBalance = null;
        // In detailed mode the title changes and the account list is built. Otherwise listBalance
        // stays null and the card shows only the total.
        if (isDetailed) {
            title = getString(R.string.accounts_balance);
            listBalance = createAccountsList();
        }

        if (!balanceHidden) {
            balanceText = PriceUtils.formatPrice(totalSum, getPrimarySymbol(), context);
        } else {
            balanceText = "##########";
            if (listBalance != null) listBalance.setVisibility(View.GONE);
        }
        // toastColor is reassigned here; its earlier black2 value served only as the text colour
        // for a non-negative total.
        toastColor = ContextCompat.getColor(context, R.color.light_blue_toast);
        // The two detail strings are empty because the balance card shows a single figure. The
        // account list, or null, goes in the last slot.
        return new ExpandableItem(105,
                title,
                toastColor,
                tag.toString(),
                balanceText,
                "",
                "",
                background,
                textColor,
                this::onBalanceClick,
                listBalance);
    }

    /**
     * The 1000 ms guard uses elapsedRealtime, which is monotonic, so changing the wall clock
     * cannot bypass or block it. The transition is overridden right after launch so it applies to
     * this start.
     */
    public void onBalanceClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(getActivity(), BalanceActivity.class);
        intent.putExtra("updateFlag", false);
        activityLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.left_to_center_activity_open, R.anim.center_to_right_activity_close);
    }

    /**
     * Returns the symbol of the first currency flagged primary, or an empty string if no currency
     * has the flag.
     */
    private String getPrimarySymbol() {
        Cursor c = database.rawQuery("SELECT Symbol FROM Currency" +
                " WHERE PrimaryFlag = 1", null);
        String symbol = "";
        if (c.moveToFirst()) {
            symbol = c.getString(c.getColumnIndexOrThrow("Symbol"));
        }
        c.close();
        return symbol;
    }

    /**
     * Builds one of the four non-balance cards. It first works out the start of the week and month
     * windows from the mainView period setting, then runs the totals for the card type. Actual
     * cards look back from today, and planned cards (103 and 104) look forward from today. Every
     * query treats both window ends as inclusive.
     */
    private ExpandableItem createExpandableItem(int option) {
        View.OnClickListener clickListener;

        int period = preferences.getInt("mainView", 0);
        Calendar currentDate = Calendar.getInstance();
        int monthBegin = preferences.getInt("monthBegin", 1);
        int weekBegin = preferences.getInt("weekBegin", currentDate.getFirstDayOfWeek());
        // signPeriod is 1 for actual figures and -1 for planned ones. The offsets below flip
        // direction with it, so the same setting gives a past window for actuals and a future
        // window for plans.
        int signPeriod = 1;

        if (option == 103 || option == 104) {
            signPeriod = -1;
        }

        Calendar currentWeek = Calendar.getInstance();
        // With the default period 0, actuals on the 15th cover the 9th to the 15th (7 days) and
        // the 30 days up to today. Planned cards cover the 15th to the 21st and the next 30 days.
        currentWeek.add(Calendar.DATE, (6 * -1) * signPeriod);
        Calendar currentMonth = Calendar.getInstance();
        currentMonth.add(Calendar.DATE, (30 * -1) * signPeriod);

        /* PERIOD CHECKING */
        if (period == 1) {
            currentWeek = Calendar.getInstance();
            // Period 1 widens the week to 10 days, so on the 15th actuals cover the 6th to the
            // 15th.
            currentWeek.add(Calendar.DATE, (9 * -1) * signPeriod);
            currentMonth = Calendar.getInstance();
            currentMonth.add(Calendar.DATE, (30 * -1) * signPeriod);
        } else if (period == 2) { // WEEK
            currentWeek = Calendar.getInstance();
            // With the first day of week set to weekBegin, setting DAY_OF_WEEK moves to that
            // weekday within the current week. A Monday weekBegin on Thursday the 15th gives
            // Monday the 12th. For plans, adding 6 gives Sunday the 18th, the end of that week.
            currentWeek.setFirstDayOfWeek(weekBegin);
            currentWeek.set(Calendar.DAY_OF_WEEK, weekBegin);
            if (signPeriod == -1) currentWeek.add(Calendar.DATE, 6);
            currentMonth = Calendar.getInstance();
            // If today is before monthBegin, the custom month began in the previous month. For
            // example, with monthBegin 25 on the 10th, the start is the 25th of last month. Under
            // Calendar's default lenient mode, a monthBegin beyond the month's last day rolls into
            // the next month.
            if (currentMonth.get(Calendar.DATE) < monthBegin) {
                currentMonth.add(Calendar.MONTH, -1);
            }
            currentMonth.set(Calendar.DATE, monthBegin);
            if (signPeriod == -1) currentMonth.add(Calendar.DATE, 30);
        } else if (period == 3) { // CUSTOM MON
            currentMonth = Calendar.getInstance();
            if (currentMonth.get(Calendar.DATE) < monthBegin) {
                currentMonth.add(Calendar.MONTH, -1);
            }
            currentMonth.set(Calendar.DATE, monthBegin);
            if (signPeriod == -1) currentMonth.add(Calendar.DATE, 30);
            currentWeek = Calendar.getInstance();
            // Period 3 splits the custom month into blocks of about 10 days starting at
            // monthBegin, monthBegin+10 and monthBegin+20. The week window starts at the block
            // containing today. With monthBegin 1, day 15 maps to the 11th and day 25 to the 21st.
            // A day exactly on a block start stays as it is.
            int dayOfMonth = currentWeek.get(Calendar.DATE);
            // Before monthBegin, the date is set to monthBegin in this month and then moved back
            // 30, 20 or 10 days. With monthBegin 25 on the 10th, 10 is not below 5 but is below
            // 15, so 20 days are taken off, giving the 5th.
            if (dayOfMonth < monthBegin) {
                currentWeek.set(Calendar.DATE, monthBegin);
                if (dayOfMonth < monthBegin - 20)
                    currentWeek.add(Calendar.DATE, -30);
                else if (dayOfMonth < monthBegin - 10)
                    currentWeek.add(Calendar.DATE, -20);
                else currentWeek.add(Calendar.DATE, -10);
            } else {
                if (dayOfMonth > monthBegin && dayOfMonth < monthBegin + 10) {
                    dayOfMonth = monthBegin;
                }
                if (dayOfMonth > (monthBegin + 10) && dayOfMonth < (monthBegin + 20)) {
                    dayOfMonth = (monthBegin + 10);
                }
                if (dayOfMonth > (monthBegin + 20)) {
                    dayOfMonth = (monthBegin + 20);
                }
                currentWeek.set(Calendar.DATE, dayOfMonth);
            }
            // For planned cards, adding 9 to the block start gives the block's last day, so the
            // window runs from today to the end of the current block.
            if (signPeriod == -1) currentWeek.add(Calendar.DATE, 9);
        }

        int textColor = 0;
        int selectorRes = R.drawable.ripple_income;
        double total;
        double weekTotal;
        double monthTotal;
        int incomesState; // 1 for incomes, 0 for expenses
        String title;
        String primaryCurrency;
        String currentTotal; //today
        String weekLabelDetail;
        String monthLabelDetail;
        switch (option) {
            case 100: // expense
                // getExpenseTotal returns a magnitude, so both expense and income cards show
                // positive figures. Today's figure uses today as both ends of the range.
                incomesState = 0;
                total = getExpenseTotal(currentDate, currentDate, incomesState);
                weekTotal = getExpenseTotal(currentWeek, currentDate, incomesState);
                monthTotal = getExpenseTotal(currentMonth, currentDate, incomesState);
                selectorRes = R.drawable.ripple_expense;
                title = getString(R.string.expense);
                textColor = ContextCompat.getColor(context, R.color.red2);
                clickListener = this::onExpenseClick;
                break;
            case 101: // income
                incomesState = 1;
                total = getExpenseTotal(currentDate, currentDate, incomesState);
                weekTotal = getExpenseTotal(currentWeek, currentDate, incomesState);
                monthTotal = getExpenseTotal(currentMonth, currentDate, incomesState);
                selectorRes = R.drawable.ripple_income;
                title = getString(R.string.income);
                textColor = ContextCompat.getColor(context, R.color.blue);
                clickListener = this::onIncomeClick;
                break;
            case 102: // budget
                // With period 3 the budget month starts at the last monthBegin on or before today,
                // as computed above.
                if (period == 3) {//customMonth
                    currentMonth.setTime(currentDate.getTime());
                    if (currentMonth.get(Calendar.DATE) < monthBegin) currentMonth.add(Calendar.MONTH, -1);
                    currentMonth.set(Calendar.DATE, monthBegin);
                }
                // The budget card shows what is left: budget share minus spending, so it goes
                // negative when spending exceeds the budget.
                double totalBudget = getBudgetTotal();
                // divider is the number of days in the current month. dividerWeek is how many
                // week-sized slices fit in that month: 10-day blocks for periods 1 and 3, 7-day
                // weeks otherwise.
                int divider = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);

                double dividerWeek = ((double) divider) / (period == 1 || period == 3 ? 10 : 7);

                // Example: a 900 budget in a 30-day month gives 30 per day. It gives 300 per
                // 10-day block, or 900 / (30 / 7) = 210 per 7-day week.
                double dayBudget = totalBudget / divider;
                double weekBudget = totalBudget / dividerWeek;
                total = dayBudget - getExpenseTotal(currentDate, currentDate, 0);
                weekTotal = weekBudget - getExpenseTotal(currentWeek, currentDate, 0);
                monthTotal = totalBudget - getExpenseTotal(currentMonth, currentDate, 0);
                selectorRes = R.drawable.ripple_budget;
                title = getString(R.string.budget);
                textColor = ContextCompat.getColor(context, R.color.green2);
                clickListener = this::onBudgetClick;
                break;
            case 103: // planned income
                incomesState = 1;
                // The arguments are reversed compared with the expense cases because planned
                // windows start today and end at the future date computed above.
                total = getPlannedTotal(currentDate, currentDate, incomesState);
                weekTotal = getPlannedTotal(currentDate, currentWeek, incomesState);
                monthTotal = getPlannedTotal(currentDate, currentMonth, incomesState);
                selectorRes = R.drawable.ripple_planned_income;
                title = getString(R.string.planned_income);
                textColor = ContextCompat.getColor(context, R.color.blueDarker);
                clickListener = this::onPlannedIncomeClick;
                break;
            case 104: // planned expense
                incomesState = 0;
                total = getPlannedTotal(currentDate, currentDate, incomesState);
                weekTotal = getPlannedTotal(currentDate, currentWeek, incomesState);
                monthTotal = getPlannedTotal(currentDate, currentMonth, incomesState);
                selectorRes = R.drawable.ripple_planned_expense;
                title = getString(R.string.planned_expense);
                textColor = ContextCompat.getColor(context, R.color.redDarker);
                clickListener = this::onPlannedExpenseClick;
                break;
            // onCreateView passes only 100 to 104, so this branch is not reached from it. It would
            // build an untitled card with zero figures and no click listener.
            default:
                title = "";
                total = 0;
                weekTotal = 0;
                monthTotal = 0;
                clickListener = null;
        }
        currentTotal = numberFormat.format(total);
        weekLabelDetail = numberFormat.format(weekTotal);
        monthLabelDetail = numberFormat.format(monthTotal);

        // The primary currency's name, or an empty string when none is flagged, is passed into the
        // card alongside the formatted figures.
        Cursor c = database.rawQuery("SELECT Name FROM Currency WHERE PrimaryFlag = 1", null);
        primaryCurrency = "";
        if (c.moveToFirst()) {
            primaryCurrency = c.getString(c.getColumnIndexOrThrow("Name"));
        }
        c.close();

        return new ExpandableItem(option, title, textColor, primaryCurrency, currentTotal,
                weekLabelDetail, monthLabelDetail, AppCompatResources.getDrawable(context, selectorRes), backgroundColor, clickListener, null);
    }

    /**
     * Replaces this fragment in main_content with a new instance whatever the child activity
     * returned. The new instance rebuilds every card and re-reads the saved order.
     */
    private void showFragment(ActivityResult o) {
        getParentFragmentManager().beginTransaction().replace(R.id.main_content, newInstance()).commit();
    }

    /**
     * income_Type 0 opens the expense list and 1 the income list. The planned handlers below add
     * planned=true to the same activity.
     */
    public void onExpenseClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(getActivity(), ExpensesActivity.class);
        intent.putExtra("income_Type", 0);
        activityLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.left_to_center_activity_open, R.anim.center_to_right_activity_close);
    }

    public void onIncomeClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        Intent intent = new Intent(getActivity(), ExpensesActivity.class);
        intent.putExtra("income_Type", 1);
        activityLauncher.launch(intent);
        requireActivity()
                .overridePendingTransition(R.anim.left_to_center_activity_open, R.anim.center_to_right_activity_close);
    }

    public void onPlannedIncomeClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(context, ExpensesActivity.class);
        intent.putExtra("income_Type", 1);
        intent.putExtra("planned", true);
        activityLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.left_to_center_activity_open, R.anim.center_to_right_activity_close);
    }

    public void onPlannedExpenseClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        Intent intent = new Intent(context, ExpensesActivity.class);
        intent.putExtra("income_Type", 0);
        intent.putExtra("planned", true);
        activityLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.left_to_center_activity_open, R.anim.center_to_right_activity_close);
    }

    public void onBudgetClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(getActivity(), BudgetActivity.class);
        intent.putExtra("updateFlag", false);
        activityLauncher.launch(intent);
        requireActivity().overridePendingTransition(R.anim.left_to_center_activity_open, R.anim.center_to_right_activity_close);
    }

    /**
     * Builds the per-account rows for the detailed balance card. LEFT JOIN keeps accounts with no
     * transactions, whose sum is their StartSum rounded to two places. Grouping includes
     * exp.Planned, so planned and unplanned rows form separate groups. HAVING keeps only the
     * unplanned group, or the NULL group of an account with no transactions.
     */
    private NonScrollListView createAccountsList() {
        String sql;
        boolean isGroupedByPerson = preferences.getBoolean("GroupsEnabled", true);
        // The two queries differ only in Person_Name. When grouping is off it is an empty string,
        // and the view binder hides the person line for that row.
        if (!isGroupedByPerson) {
            sql = "SELECT a._id, a.Name as Name, a.Cash_type, '' as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID," +
                    " round(IFNULL(Sum(exp.Sum),0) + a.StartSum, 2) as Sum, exp.Planned FROM Accounts as a" +
                    " LEFT JOIN Expenses as exp on exp.account_ID=a._id" +
                    " JOIN Currency as c on a.currency_id = c._id" +
                    " JOIN Persons as p on a.person_id=p._id" +
                    " WHERE a.is_Count = 0 AND a.archive = 0 AND a.ShowOnMain = 1" +
                    " GROUP BY p.Name, a.Name, a.Cash_Type, p._id, c._id, a.StartSum, exp.Planned" +
                    " HAVING IFNULL(exp.Planned,0)=0" +
                    " ORDER BY a.SortOrder";
        } else {
            sql = "SELECT a._id, a.Name as Name, a.Cash_type, p.Name as Person_Name, c.Symbol, p._id as Person_ID, c._id as Currency_ID," +
                    " round(IFNULL(Sum(exp.Sum),0) + a.StartSum, 2) as Sum, exp.Planned FROM Accounts as a" +
                    " LEFT JOIN Expenses as exp on exp.account_ID=a._id" +
                    " JOIN Currency as c on a.currency_id = c._id" +
                    " JOIN Persons as p on a.person_id=p._id" +
                    " WHERE a.is_Count = 0 AND a.archive = 0 AND a.ShowOnMain = 1" +
                    " GROUP BY p.Name, a.Name, a.Cash_Type, p._id, c._id, a.StartSum, exp.Planned" +
                    " HAVING IFNULL(exp.Planned,0)=0" +
                    " ORDER BY a.SortOrder";
        }
        // The query runs on the shared database handle. The same cursor is passed to the adapter
        // below and also stored in accountsCursor.
        Cursor c = database.rawQuery(sql, null);
        accountsCursor = c;
        // Cash_Type appears twice so one column can drive both the icon and its tint. Name has no
        // custom binding and is set as text by the adapter's default binding.
        String[] fromColumns = new String[]{"Person_Name", "Cash_Type", "Cash_Type", "Name", "Sum"};
        int[] toViews = new int[]{R.id.personName, R.id.typeIcon, R.id.typeLabel, R.id.accountName, R.id.accountSum};

        // Flag 0 means the adapter does not requery or watch the cursor for changes. A fresh
        // cursor comes only from rebuilding the fragment.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.simple_list_item, c, fromColumns, toViews, 0);
        // The binder returns true for the views it fills itself. For any other view it returns
        // false, which leaves binding to SimpleCursorAdapter's default.
        adapter.setViewBinder((view, cursor, i) -> {
            boolean isSet = true;
            if (view.getId() == R.id.typeIcon) {
                // Cash type 0 shows the cash icon and any other value the card icon.
                long cash_type = cursor.getLong(i);
                ((ImageView) view).setImageResource(cash_type == 0 ? R
                        .drawable.ic_cash : R.drawable.ic_card);
            } else if (view.getId() == R.id.typeLabel) {
                // The label view is treated as an ImageView and tinted: black2 for type 0,
                // black_toast otherwise.
                final long cash_type = cursor.getLong(i);
                if (cash_type == 0) {
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(context, R.color.black2));
                } else
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(context, R.color.black_toast));
            } else if (view.getId() == R.id.personName) {
                // An empty person name, which is always the case when grouping is off, hides the
                // person line for that row.
                CharSequence descr = cursor.getString(i);
                if (descr.equals(""))
                    view.setVisibility(View.GONE);
                else
                    ((TextView) view).setText(descr);
            } else if (view.getId() == R.id.accountSum) {
                // Sum and Symbol are read by name because this view is bound to the Sum column
                // only. In Java, -0.0 == 0.0 is true, so any zero is replaced by positive 0.0.
                // That way a rounded negative zero is not formatted with a minus sign.
                double sum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                if (sum == -0.0) sum = 0.0;
                String currencySymbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
                String sumText = PriceUtils.formatPrice(sum, currencySymbol, context);
                TextView tx = (TextView) view;
                tx.setText(sumText);
                if (sum < 0) {
                    tx.setTextColor(ContextCompat.getColor(context, R.color.red2));
                } else
                    tx.setTextColor(ContextCompat.getColor(context, R.color.black2));
            } else isSet = false;

            return isSet;
        });

        // The list is created in code and embedded in the balance card.
        NonScrollListView listView = new NonScrollListView(getActivity(), null);
        listView.setAdapter(adapter);
        // The id parameter is the row's _id column, which is the account id, since a._id is
        // selected first. It is sent as account_ID, with expense_ID -1 and spinnerItem 0.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
            lastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(getActivity(), ReportDetailsActivity.class);
            intent.putExtra("expense_ID", (long) -1);
            intent.putExtra("spinnerItem", 0);
            intent.putExtra("account_ID", id);
            activityLauncher.launch(intent);
            // getActivity can be null if the fragment has already been detached, so the transition
            // is overridden only when an activity is present.
            Activity activity = getActivity();
            if (activity != null)
                activity.overridePendingTransition(R.anim.left_to_center_activity_open, R.anim.center_to_right_activity_close);
        });
        return listView;
    }

    /**
     * Reads the expense budget for one month. It keeps rows whose Period string equals day
     * monthBegin of the current calendar month, since BETWEEN uses the same string at both ends.
     * Only non-income categories count, and sums are converted per exchange rate and added.
     * Returns 0 when no rows match.
     */
    private double getBudgetTotal() {
        int monthBegin = preferences.getInt("monthBegin", 1);
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.DATE, monthBegin);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sql = "SELECT Sum(bg.Sum) * c.ExchangeRate as Sum, c.ExchangeRate FROM Budget as bg" +
                " JOIN Currency as c on bg.Currency_ID = c._id" +
                " JOIN Categories as cat on cat._id = bg.Category_id" +
                " WHERE (bg.Period BETWEEN '" + dateFormat.format(currentDate.getTime()) + "'" +
                " AND '" + dateFormat.format(currentDate.getTime()) + "')" +
                " AND cat.Incomes = 0 GROUP BY c.ExchangeRate";
        Cursor c = database.rawQuery(sql, null);
        double totalBudget = 0;
        if (c.moveToFirst()) {
            totalBudget = c.getDouble(c.getColumnIndexOrThrow("Sum"));
        }
        // Runs after moveToFirst, so it adds the rows after the first one. On an empty cursor
        // moveToNext returns false and nothing is added.
        while (c.moveToNext()) {
            totalBudget = totalBudget + c.getDouble(c.getColumnIndexOrThrow("Sum"));
        }
        c.close();
        return totalBudget;
    }

    /**
     * Sums actual (Planned = 0) transactions from startDate to endDate inclusive whose category
     * matches incomesState. Category ids 2 and below are left out, as are accounts flagged
     * is_Count. Dates are formatted with Locale.US so the yyyy-MM-dd strings always use ASCII
     * digits and compare correctly against stored dates.
     */
    private double getExpenseTotal(Calendar startDate, Calendar endDate, int incomesState) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sql = "SELECT Sum(exp.Sum) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate FROM Expenses as exp" +
                " JOIN Accounts as a on exp.Account_id = a._id" +
                " JOIN Currency as c on a.currency_id = c._id" +
                " JOIN Categories as cat on exp.category_id = cat._id" +
                " WHERE (exp.Date BETWEEN Date('" + dateFormat.format(startDate.getTime()) + "')" +
                " AND Date('" + dateFormat.format(endDate.getTime()) + "'))" +
                " AND cat.Incomes = " + incomesState + " AND cat._id > 2" +
                " AND a.is_Count = 0 AND exp.Planned = 0 GROUP BY c.Name, c.ExchangeRate";
        Cursor c = database.rawQuery(sql, null);
        double total = 0;
        if (c.moveToFirst()) {
            total = c.getDouble(c.getColumnIndexOrThrow("Sum"));
            while (c.moveToNext()) {
                total = total + c.getDouble(c.getColumnIndexOrThrow("Sum"));
            }
        }
        // The sign is dropped after all currencies are combined, so a period total of -120 is
        // returned as 120. Mixed signs cancel out before this step.
        if (total < 0) {
            total = total * (-1);
        }
        c.close();
        return total;
    }

    /**
     * Same as getExpenseTotal but over planned (Planned = 1) rows. Callers pass today as startDate
     * and the future window end as endDate, so the BETWEEN range is ascending.
     */
    private double getPlannedTotal(Calendar startDate, Calendar endDate, int incomesState) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sql = "SELECT Sum(exp.Sum) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate FROM Expenses as exp" +
                " JOIN Accounts as a on exp.Account_id = a._id" +
                " JOIN Currency as c on a.currency_id = c._id" +
                " JOIN Categories as cat on exp.category_id = cat._id" +
                " WHERE (exp.Date BETWEEN Date('" + dateFormat.format(startDate.getTime()) + "')" +
                " AND Date('" + dateFormat.format(endDate.getTime()) + "'))" +
                " AND cat.Incomes = " + incomesState + " AND cat._id > 2" +
                " AND a.is_Count = 0 AND exp.Planned = 1 GROUP BY c.Name, c.ExchangeRate";
        Cursor c = database.rawQuery(sql, null);
        double total = 0;
        if (c.moveToFirst()) {
            total = c.getDouble(c.getColumnIndexOrThrow("Sum"));
            while (c.moveToNext()) {
                total = total + c.getDouble(c.getColumnIndexOrThrow("Sum"));
            }
        }
        if (total < 0) {
            total = total * (-1);
        }
        c.close();
        return total;
    }

    /**
     * Hides the floating button, marks editing, and sets every card to shown so all can be
     * arranged. It then shows the activity's Save/Cancel bar and wires both buttons.
     */
    private void enterEditMode(RecyclerView recyclerView) {
        floatingButton.hide();
        editing = true;
        // The loop assumes exactly six items. Fewer would throw, and startEditing catches that.
        for (int i = 0; i < 6; i++) {
            ((ExpandableItem) items.get(i)).setShown(Boolean.TRUE);
            Objects.requireNonNull(recyclerView.getAdapter()).notifyItemChanged(i);
        }
        LinearLayout layout = requireActivity().findViewById(R.id.layoutSaveCancel);
        layout.setVisibility(View.VISIBLE);
        Button cancelBtn = requireActivity().findViewById(R.id.cancelBtn);
        Button saveBtn = requireActivity().findViewById(R.id.saveBtn);
        // A one-element array gives both lambdas one shared mutable flag. Whichever of Save or
        // Cancel runs first replaces the fragment, and later taps do nothing.
        boolean[] isPressed = {false};
        cancelBtn.setOnClickListener(v -> onCancelClick(isPressed, v));
        saveBtn.setOnClickListener(v -> saveItemOrder(isPressed, v));
    }

    /**
     * enterEditMode runs before attachItemTouchHelper. If it throws, the catch skips the drag
     * helper too, so cards cannot be dragged without edit mode set up.
     */
    private void startEditing() {

        if (!editing) {
            try {
                enterEditMode(recyclerView);
                attachItemTouchHelper(recyclerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveItemOrder(boolean[] isPressed, View view) {
        //called only on "save" click
        int position;
        boolean expanded = false;
        SharedPreferences.Editor editor = preferences.edit();
        // Each card's index in items becomes its saved position, under the same keys onCreateView
        // reads. Example: after dragging income above expense, IncomePosition and ExpensePosition
        // swap values. View types not listed here are skipped.
        for (int i = 0; i < items.size(); i++) {
            position = ((ExpandableItem) items.get(i)).getViewType();
            expanded = ((ExpandableItem) items.get(i)).isExpanded();
            switch (position) {
                case 105:
                    editor.putInt("BalancePosition", i);
                    editor.putBoolean("BalanceVisibility", expanded);
                    break;
                case 100:
                    editor.putInt("ExpensePosition", i);
                    editor.putBoolean("ExpenseVisibility", expanded);
                    break;
                case 101:
                    editor.putInt("IncomePosition", i);
                    editor.putBoolean("IncomeVisibility", expanded);
                    break;
                case 102:
                    editor.putInt("BudgetPosition", i);
                    editor.putBoolean("BudgetVisibility", expanded);
                    break;
                case 104:
                    editor.putInt("PlannedExpensePosition", i);
                    editor.putBoolean("PlannedExpenseVisibility", expanded);
                    break;
                case 103:
                    editor.putInt("PlannedIncomePosition", i);
                    editor.putBoolean("PlannedIncomeVisibility", expanded);
                    break;
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // The replacement fragment created just below therefore already reads the new order.
        editor.apply();

        try {
            // The shared flag ensures only one replace transaction is committed even if Save and
            // Cancel are both tapped.
            if (!isPressed[0]) {
                isPressed[0] = true;
                getParentFragmentManager().beginTransaction().replace(R.id.main_content, newInstance()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves nothing. The new instance reads the last saved order, so drags made in edit mode are
     * discarded.
     */
    private void onCancelClick(boolean[] isPressed, View view) {
        try {
            if (!isPressed[0]) {
                isPressed[0] = true;
                getParentFragmentManager().beginTransaction().replace(R.id.main_content, newInstance()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks at most the first four items and needs items to hold at least that many. Example:
     * balance expanded then expense collapsed, searching for 101: index 0 is expanded but a
     * different type, and index 1 is collapsed, so the result is null. A match returns the
     * RecyclerView child at the same index.
     */
    public View findCardView(int viewType) {
        // looks among the first cards, stopping at the first collapsed one
        int type;
        for (int i = 0; i < 4; i++) {
            type = ((ExpandableItem) items.get(i)).getViewType();
            if (((ExpandableItem) items.get(i)).isExpanded()) {
                if (type == viewType) {
                    return recyclerView.getChildAt(i);
                } else continue;
            } else return null;
        }
        return null;
    }

    /**
     * The one dialog shared by this view gets reset before show on every tap.
     */
    private static void showCalculator(CalculatorDialog c, View v) {
        c.reset();
        c.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment resumes, including on return from a child activity. It only
        // acts on "app" values below 200, the range the check in onCreateView leaves alone.
        if (preferences.getInt("app", 1) < 200)
            PriceUtils.hideFabUntilDrawnFast(floatingButton);
    }

    @Override
    public void onDestroy() {
        // Closes the account list's cursor and the database opened in onCreateView and removes the
        // receiver, all before super.
        if (accountsCursor != null) accountsCursor.close();
        // Closed after the cursor that was read from it and before super.onDestroy, matching the
        // open in onCreateView.
        database.close();
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
