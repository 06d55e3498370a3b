/*
 * Shows one tab of a budget screen: page 0 lists income categories and page 1 lists expense
 * categories, and each row shows the category's planned budget, the actual amount for the chosen
 * period and a percentage. loadCategories reads the period from BudgetActivity's static
 * periodIndex and periodCalendar. It stores startDate, endDate and the SQL fragments periodFilter
 * and plannedFilter in fields, refreshes the total, and binds a cursor adapter whose view binder
 * runs per-row queries. updateTotal reuses those fields, and tapping the total cycles sumMode and
 * recomputes it. A row's popup menu opens the budget editor or a filtered report, and the local
 * broadcast "notify_update_data" reloads everything.
 */
package app.budget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.evtero.finance.support.customViews.PercentView;
import com.evtero.finance.ui.activities.AddBudgetActivity;
import com.evtero.finance.ui.activities.BudgetActivity;
import com.evtero.finance.ui.activities.ReportGroupActivity;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

/**
 * Owns its own database handle from onCreate to onDestroy, and it keeps per-period query state in
 * fields that loadCategories rewrites on every reload.
 */
public class BudgetPageFragment extends Fragment {
    /**
     * Read from the fragment arguments: 0 selects income categories (Incomes = 1) and 1 selects
     * expense categories (Incomes = 0).
     */
    private int pageNumber;
    private Context context;
    private SQLiteDatabase database;
    /**
     * Chooses what the total at the top shows: 0 is the budget plan, 1 is actual incomes or
     * expenses for the period, and 2 is the balance of all counted accounts; it starts at 0 and
     * changes only in cycleSumMode.
     */
    private int sumMode = 0;
    /**
     * Start and end of the current period, both recomputed by loadCategories and read by
     * updateTotal and by the report menu action.
     */
    private Date startDate;
    private Date endDate;
    /**
     * SQL condition appended after a WHERE clause on Budget rows aliased bg, matching every month
     * that the selected period covers.
     */
    private String periodFilter;
    /**
     * Фильтр на плановые операции. Включаются или нет в затраты
     * в зависимости от настройки.
     */
    private String plannedFilter;
    /**
     * Category colour values indexed by a category's Color_id; it is obtained in onCreateView and
     * recycled in onDestroy.
     */
    private TypedArray styleArray;
    /**
     * Default text colours taken from the row layout, used to undo the over-budget highlight when
     * a recycled row is rebound.
     */
    private ColorStateList textColors;
    private ListView listView;
    private TextView sumView;

    /**
     * Puts the page number into the arguments Bundle, so it is still there when the system
     * recreates the fragment; onCreate reads it back.
     */
    public static BudgetPageFragment newInstance(int pageNumber) {
        BudgetPageFragment myFragment = new BudgetPageFragment();
        Bundle args = new Bundle();
        args.putInt("arg_page_number", pageNumber);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Загрузка категорий для вкладки
     */
    private void loadCategories() {

        /*Получаем список категорий которые учитываются в бюджете
         * те у которых поле is_Count = 0 и которые относятся или к
         * расходам или к доходам, в зависимости от текущей вкладки*/

        String categoriesQuery = "";
        // US locale keeps the digits ASCII, so the formatted dates match the yyyy-MM-dd text they
        // are compared with in SQL.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        //Type перидда( месяц, 3 месяца, и т.п.)
        int periodType = BudgetActivity.periodIndex;
        //periodCalendar это выбранный пользователем период
        startDate = BudgetActivity.periodCalendar.getTime();
        // Both calendars are copies of the shared periodCalendar, so advancing them here never
        // moves the user's selected period; calendar yields endDate and queryCalendar walks month
        // by month for the filter.
        Calendar calendar = Calendar.getInstance();
        Calendar queryCalendar = Calendar.getInstance();
        calendar.setTimeInMillis(BudgetActivity.periodCalendar.getTimeInMillis());
        queryCalendar.setTime(calendar.getTime());
        //формирование фильтра запроса в зависимости от
        // выбранного периода(месяц, 3 месяца и т.п.)
        //строим часть запроса по выборке периода для поля из таблицы budget.
        //bg.Period сравнивается с датой в формате yyyy-MM-dd. запрос выборки по нескольким месяцам
        //выглядит так: " AND (bg.Period = '...' OR bg.Period = '...' OR bg.Period = '...')"
        StringBuilder stringBuilder = new StringBuilder(" AND (bg.Period = '"
                + simpleDateFormat.format(queryCalendar.getTime()) + "'");

        // For a periodType outside 0–3, monthCount stays 0, so endDate falls one day before
        // startDate, and periodFilter keeps whatever value it already had.
        int monthCount = 0;
        // Cases 1 to 3 add the following months to the builder that already holds the first month;
        // for example, case 1 with first month M produces Period equal to M, M+1 or M+2, each
        // formatted as the same day of that month.
        switch (periodType) {
        case 0:
            //1 месяц
            monthCount = 1;
            // A single month needs no OR list, so the opened parenthesis in stringBuilder is left
            // unused here.
            periodFilter = " AND bg.Period = '" + simpleDateFormat.format(queryCalendar.getTime()) + "'";
            break;
        case 1:
            //3 месяца
            monthCount = 3;
            //добавляем к выборке начиная со 2ого месяца, тк первый уже отобран.
            for (int i = 1; i < 3; i++) {
                queryCalendar.add(Calendar.MONTH, 1);
                stringBuilder.append(" OR bg.Period = '").append(simpleDateFormat.format(queryCalendar.getTime())).append("'");
            }
            stringBuilder.append(")");
            periodFilter = stringBuilder.toString();
            break;
        case 2:
            //6 месяцев
            monthCount = 6;
            for (int i = 1; i < 6; i++) {
                queryCalendar.add(Calendar.MONTH, 1);
                stringBuilder.append(" OR bg.Period = '").append(simpleDateFormat.format(queryCalendar.getTime())).append("'");
            }
            stringBuilder.append(")");
            periodFilter = stringBuilder.toString();
            break;
        case 3:
            //12 месяцев
            monthCount = 12;
            for (int i = 1; i < 12; i++) {
                queryCalendar.add(Calendar.MONTH, 1);
                stringBuilder.append(" OR bg.Period = '").append(simpleDateFormat.format(queryCalendar.getTime())).append("'");
            }
            stringBuilder.append(")");
            periodFilter = stringBuilder.toString();
            break;

        }


        // The period runs from the start date to one day before the same date monthCount months
        // later: with monthCount 3, a start on the 1st ends on the last day of the third month.
        calendar.add(Calendar.MONTH, monthCount);
        //вычитаем -1 день с конца периода, чтобы относить к текущему, а не к следующему
        calendar.add(Calendar.DATE, -1);
        // With monthCount 1 the period ends the day before the same date in the next month.
        endDate = calendar.getTime();

        // The sample row is inflated only to read its expense_value text colours; it is never
        // attached to the screen.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.spinner_example, null);
        //находим вид в разметке примера, чтобы взять его ColorStateList
        TextView textView = view.findViewById(R.id.expense_value);
        textColors = textView.getTextColors();

        // plannedFilter uses the unqualified column planned, so every query it is appended to must
        // have exactly one joined table with that column.
        SharedPreferences sharedPreferences = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

        //становится true в том случае, если надо учитывать плановые операции в подборе
        if (sharedPreferences.getBoolean("ConsiderPlanned", false)) {
            //если учитывать, возвращаем пустой фильтр
            plannedFilter = "";
        } else {
            //вклчюаем в запрос условие что плановые операции не учитываются.
            plannedFilter = " AND planned = 0";
        }

        // updateTotal runs here, after startDate, endDate, periodFilter and plannedFilter are set,
        // because its queries are built from them. Categories with _id 1 and 2 are left out of
        // both lists, and mode 1 of updateTotal skips them as well.
        switch (pageNumber) {
        case 0:
            categoriesQuery =
                    "SELECT cat._id, cat.Category, cat.Comm, cat.Color_id, cat.Icon_id "
                            + " FROM Categories as cat"
                            + " WHERE cat.Archive = 0 AND cat.is_Count = 0 AND cat.Incomes = 1 AND cat._id > 2"
                            + " ORDER BY cat.SortOrder"
            ;
            //считаем для варианта первой вкладки то есть доходов.
            updateTotal(1);
            break;
        case 1:
            categoriesQuery =
                    "SELECT cat._id, cat.Category, cat.Comm, cat.Color_id, cat.Icon_id "
                            + " FROM Categories as cat"
                            + " WHERE cat.Archive = 0 AND cat.is_Count = 0 AND cat.Incomes = 0 AND cat._id > 2"
                            + " ORDER BY cat.SortOrder"
            ;
            // Passing 0 lets a negative expense total be shown as a positive number.
            updateTotal(0);
            break;
        }

        // Selecting cat._id is needed because SimpleCursorAdapter requires an _id column, and that
        // value becomes the id passed to the item click listener.
        Cursor c = database.rawQuery(categoriesQuery, null);

        // Color_id is mapped twice: to the colour swatch and to the progress bar, so the binder is
        // also called for the progress bar and can do the per-row work there.
        String[] adapterFrom = {"Category", "Comm", "Color_id", "Icon_id", "Color_id"};
        int[] adapterTo = {android.R.id.text1, android.R.id.text2,
                R.id.categoryColor, R.id.categoryIcon, R.id.expenseProgress};

        SimpleCursorAdapter primaryAdapter = new SimpleCursorAdapter(getContext(),
                R.layout.spinner_example, c, adapterFrom, adapterTo, 0);

        // Used inside the binder to put a category's icon on its view.
        SpinnerAdapters spinnerAdapters = new SpinnerAdapters();

        final String startDateString = simpleDateFormat.format(startDate.getTime());
        final String endDateString = simpleDateFormat.format(endDate.getTime());

        //получение основной валюты
        String currencyQuery = "SELECT Symbol FROM Currency WHERE PrimaryFlag = 1";
        // If no currency has PrimaryFlag = 1, the symbol stays an empty string and amounts are
        // formatted without it.
        Cursor cCur = database.rawQuery(currencyQuery, null);
        String primaryCurrency = "";
        if (cCur.moveToFirst())
            primaryCurrency = cCur.getString(0);
        cCur.close();

        //получаем цвет темы
        TypedValue typedValue = new TypedValue();
        // Reads the newThemeColor attribute, falling back to 0 (fully transparent) when it cannot
        // be resolved; this colour marks rows that include planned operations.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.newThemeColor});
        int newThemeColor = a.getColor(0, 0);
        a.recycle();

        // The lambda needs an effectively final value, and primaryCurrency is reassigned above, so
        // it is copied here.
        String finalPrimaryCurrency = primaryCurrency;

        //переопределяется метод ViewBinder, чтобы вызвать его для некоторых столбцов
        primaryAdapter.setViewBinder((view1, cursor, i) -> {

            // Captured before any change, so the else branch below can put back a plain background
            // on a recycled row that was highlighted earlier.
            Drawable drawable = view1.getBackground();

            //устнавливаем цвет для иконок категорий
            if (view1.getId() == R.id.categoryColor) {
                // The bound column here is Color_id, used as an index into styleArray, and a
                // missing entry gives colour 0.
                int color = styleArray.getColor(cursor.getInt(i), 0);
                ((ImageView) view1).setColorFilter(color);
                // Returning true tells the adapter this view is handled; views for which the
                // binder returns false, such as text1 and text2, get the adapter's default text
                // binding.
                return true;
            }

            //устанавливаем иконку для категории
            if (view1.getId() == R.id.categoryIcon) {
                spinnerAdapters.setCategoryIcon(view1, cursor.getInt(i));
                return true;
            }


            //устнавливаем сумму и цвет для ProgressBar
            if (view1.getId() == R.id.expenseProgress) {

                int color = styleArray.getColor(cursor.getInt(i), 0);
                // The row's category id, taken from the current cursor position and not from
                // column i, which holds Color_id.
                long categoryId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                ProgressBar pd = (ProgressBar) view1;
                //устанавливаем цвет для ProgressBar
                pd.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);


                //получаем реальную сумму затрат по category_id за период,
                //суммы счетов в разных валютах умножаются на курс валюты счета
                String expenseQuery = " SELECT IFNULL(Sum(exp.Sum * c.ExchangeRate), 0) as Sum, MAX(exp.Planned) as Planned "
                        + " FROM Expenses as exp "
                        + " JOIN Accounts as a on exp.Account_id = a._id"
                        + " JOIN Currency as c on a.currency_id = c._id"
                        + " WHERE exp.Category_id = " + categoryId
                        + " AND exp.Date BETWEEN '" + startDateString + "' AND '"
                        + endDateString + "'" + plannedFilter
                ;
                // Amounts are converted to the primary currency through the rate of each account's
                // currency. IFNULL makes the aggregate return 0 rather than null when the category
                // has no operations, and an aggregate always returns exactly one row.
                Cursor expenseCursor = database.rawQuery(expenseQuery, null);
                double expenseAmount = 0;
                if (expenseCursor.moveToFirst()) {
                    // Expenses may be stored as negative sums, so the sign is dropped: a total of
                    // -300 becomes 300.
                    expenseAmount = expenseCursor.getDouble(expenseCursor.getColumnIndexOrThrow("Sum"));
                    //умножаем на -1 чтобы значение было положительное
                    if (expenseAmount < 0)
                        expenseAmount = expenseAmount * -1;
                    // MAX(Planned) is 1 when at least one matching operation is planned, and only
                    // then is the row tinted with the theme colour.
                    int planned = expenseCursor.getInt(expenseCursor.getColumnIndexOrThrow("Planned"));
                    //изменение фона для плановых операций
                    if (planned == 1) {
                        // The grandparent of the progress bar is the row's LinearLayout, so the
                        // cast depends on the row layout's nesting.
                        LinearLayout parentLayout = (LinearLayout) view1.getParent().getParent();
                        parentLayout.setBackgroundColor(newThemeColor);
                    } else {
                        LinearLayout parentLayout = (LinearLayout) view1.getParent().getParent();
                        parentLayout.setBackground(drawable);
                    }
                }
                expenseCursor.close();


                //получаем вручную установленный бюджет для category_id
                String budgetQuery = "SELECT IFNULL(Sum(bg.Sum * c.ExchangeRate), 0) as Sum"
                        + " FROM Budget as bg"
                        + " JOIN Currency as c on bg.currency_id = c._id"
                        + " WHERE bg.Category_id = " + categoryId
                        + periodFilter
                ;
                // Sums the category's budgets over all months in periodFilter, each converted by
                // its own currency rate; for a 3-month period, budgets of 100 in each month give
                // 300.
                Cursor budgetCursor = database.rawQuery(budgetQuery, null);
                double budgetAmount = 0;
                if (budgetCursor.moveToFirst()) {
                    budgetAmount = budgetCursor.getDouble(budgetCursor.getColumnIndexOrThrow("Sum"));
                }
                budgetCursor.close();
                //если бюджет не задан, максимумом служит сумма затрат
                int budgetInt = (int) budgetAmount;
                int spentInt = (int) expenseAmount;
                if (budgetInt == 0)
                    pd.setMax(spentInt);
                else
                    pd.setMax(budgetInt);
                //устанавливаем текущую сумму затрат
                pd.setProgress(spentInt);


                //работаем с текстом
                View parentView = (View) view1.getParent();
                // The budget and expense text views are siblings of the progress bar inside its
                // parent layout.
                TextView textViewBudget = parentView.findViewById(R.id.budget_value);
                TextView textViewExpense = parentView.findViewById(R.id.expense_value);

                // formatPrice gets the primary currency symbol, because both amounts are already
                // converted to the primary currency.
                String budgetSumAsPrice = PriceUtils.formatPrice(budgetAmount, finalPrimaryCurrency, context);

                textViewBudget.setText(budgetAmount == 0 ? getString(R.string.no_budget_plan) : budgetSumAsPrice);
                textViewExpense.setText(PriceUtils.formatPrice(expenseAmount, finalPrimaryCurrency, context));


                // Only a set budget can be exceeded. Spending 250 against 200 colours both texts
                // with the page's colour, income colour on page 0 and expense colour on page 1,
                // while 150 against 200 restores the defaults.
                if (budgetAmount != 0 && expenseAmount > budgetAmount) {
                    //выделяем текст цветом, если затраты больше бюджета
                    if (pageNumber == 0) {
                        textViewBudget.setTextColor(ContextCompat.getColor(context, R.color.incomeColor));
                        textViewExpense.setTextColor(ContextCompat.getColor(context, R.color.incomeColor));
                    } else {
                        textViewBudget.setTextColor(ContextCompat.getColor(context, R.color.expenseColor));
                        textViewExpense.setTextColor(ContextCompat.getColor(context, R.color.expenseColor));
                    }
                } else {
                    //иначе по умолчанию
                    textViewBudget.setTextColor(textColors);
                    // Resetting is needed because a recycled row may still carry the highlight
                    // from another category.
                    textViewExpense.setTextColor(textColors);
                }

                //установка процентов
                View percentParent = (View) parentView.getParent();
                // The percent views sit one layout level above the text views.
                TextView textViewPercent = percentParent.findViewById(R.id.textInPercentBox);
                PercentView percentView = percentParent.findViewById(R.id.pieView);
                // The second colour keeps the hue at a third of the alpha; for an opaque colour
                // the alpha goes from 255 to 85.
                percentView.setColors(color, Color.argb(Color.alpha(color) / 3,
                        Color.red(color), Color.green(color), Color.blue(color)));
                int percent;
                if (budgetAmount == 0) {
                    percent = 0;
                    textViewPercent.setText("0%");
                } else {
                    // For example, 150 spent of a 200 budget gives 0.75 and shows 75%, and 250 of
                    // 200 gives 125%; the cast truncates, so 66.6 shows 66%.
                    double div = expenseAmount / budgetAmount;
                    percent = (int) (div * 100);
                    textViewPercent.setText(percent + "%");
                }
                percentView.setPercentage(percent);

                pd.setVisibility(View.GONE);

                return true;
            }

            return false;
        });

        // The adapter it replaces closes its cursor.
        if (listView.getAdapter() != null) ((SimpleCursorAdapter) listView.getAdapter()).changeCursor(null);
        // Setting a new adapter rebuilds every visible row, so each reload re-runs the per-row
        // queries.
        listView.setAdapter(primaryAdapter);

        // The id passed here is the row's cat._id, which the popup menu uses as the category id.
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                onItemClick(parent, itemView, position, id));
    }

    /**
     * Обновляет значение общей суммы затрат/доходов
     *
     * @param expenses если передать 0, то отрицательная сумма будет отображена как положительная
     *                 (кроме режима остатка счетов)
     */
    private void updateTotal(int expenses) {
        // Each query groups by currency rate, so each row's Sum is already converted, and the rows
        // are added into this value.
        double overalValue;
        // The income flag follows the page, not the expenses argument: page 0 filters Incomes = 1
        // and page 1 filters Incomes = 0.
        int incomes = 0;

        //доходы или расходы в зависимости от текущей вкладки
        if (pageNumber == 0)
            incomes = 1;
        else incomes = 0;
        // Read at the end for the optional numberFormat pattern.
        SharedPreferences sharedPreferences = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


        // Joins each operation to its account, that account's currency for the rate, and its
        // category for the Incomes flag.
        String accountsPartQuery =
                " JOIN Accounts as a on exp.Account_id = a._id"
                        + " JOIN Currency as c on a.Currency_ID = c._id"
                        + " JOIN Categories as cat on cat._id = exp.Category_id";

        //отбор по дате
        String datePartOfAccountsQuery = " WHERE (exp.Date BETWEEN '" + simpleDateFormat.format(startDate) + "' "
                + "AND '" + simpleDateFormat.format(endDate) + "')"
                + " AND cat.Incomes = " + incomes
        ;
        // An empty query is left only if sumMode is outside 0 to 2, which cycleSumMode prevents.
        String overallQuery = "";
        // In each mode, Sum(...) * c.ExchangeRate is applied per rate group; for example, 100 and
        // 50 at rate 2 plus 30 at rate 1 give rows 300 and 30, for a total of 330.
        switch (sumMode) {
        case 0:
            //отображение по бюджету
            overallQuery = "SELECT Sum(bg.Sum) * c.ExchangeRate as Sum, c.ExchangeRate"
                    + " FROM Budget as bg"
                    + " JOIN Currency as c on bg.Currency_ID = c._id"
                    + " JOIN Categories as cat on cat._id = bg.Category_id"
                    + " WHERE cat.Incomes = " + incomes + periodFilter
                    + " GROUP BY c.ExchangeRate";

            break;
        case 1:
            //отображение по затратам/доходам
            overallQuery = "SELECT Sum(exp.Sum) * c.ExchangeRate as Sum, c.ExchangeRate"
                    + " FROM Expenses as exp"
                    + accountsPartQuery
                    + datePartOfAccountsQuery + plannedFilter
                    + " AND cat._id != 1 AND cat._id != 2"
                    + " GROUP BY c.ExchangeRate";

            break;
        case 2:
            //отображение по остатку счетов
            overallQuery =
                    "SELECT (Sum(exp.Sum)) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate"
                            + " FROM Expenses as exp"
                            + " JOIN Accounts as a on exp.Account_id = a._id"
                            + " JOIN Currency as c on a.currency_id = c._id"
                            //исключаем общий счет, то есть не учитываем его в сумме
                            + " WHERE a.is_Count = 0 AND a.archive = 0"
                            + " AND exp.Date <= '" + simpleDateFormat.format(endDate) + "'"
                            + plannedFilter
                            + " GROUP BY c.Name, c.ExchangeRate";

            break;
        }

        // Mode 2 uses a different column set, but only the Sum column is read, so the row handling
        // below stays the same.
        Cursor cGroupedAll = database.rawQuery(overallQuery, null);
        overalValue = 0;


        // The account balance is the sum of all operations up to endDate plus each account's
        // starting sum, both converted by currency rate, over accounts that are counted and not
        // archived.
        if (sumMode == 2) {
            if (cGroupedAll.moveToFirst()) {
                overalValue = cGroupedAll.getDouble(cGroupedAll.getColumnIndexOrThrow("Sum"));
            }
            while (cGroupedAll.moveToNext()) {
                overalValue += cGroupedAll.getDouble(cGroupedAll.getColumnIndexOrThrow("Sum"));
            }
            cGroupedAll.close();

            //получаем стартовую сумму
            cGroupedAll = database.rawQuery("SELECT Sum(a.StartSum) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate FROM Accounts as a"
                    + " JOIN Currency as c on a.currency_id = c._id"
                    + " WHERE a.is_Count = 0 AND a.archive = 0 GROUP BY c.Name, c.ExchangeRate", null);

            // do-while reads the first row too, because moveToFirst already placed the cursor on
            // it.
            if (cGroupedAll.moveToFirst()) {
                do {
                    overalValue += cGroupedAll.getDouble(cGroupedAll.getColumnIndexOrThrow("Sum"));
                } while (cGroupedAll.moveToNext());
            }
            cGroupedAll.close();
        } else {
            // moveToFirst takes the first row, and the while loop adds each row after it; with no
            // rows the total stays 0.
            if (cGroupedAll.moveToFirst()) {
                overalValue = cGroupedAll.getDouble(cGroupedAll.getColumnIndexOrThrow("Sum"));
            }
            while (cGroupedAll.moveToNext()) {
                overalValue += cGroupedAll.getDouble(cGroupedAll.getColumnIndexOrThrow("Sum"));
            }
            cGroupedAll.close();
        }

        //если флаг передан 0, но сумма меньше 0, то умножаем на -1
        //чтобы србросить минус и обеспечить рендеринг как положительной суммы
        if (expenses == 0 && overalValue < 0 && sumMode != 2)
            overalValue = overalValue * -1;


        // The stored pattern overrides the default; an empty string means no custom pattern was
        // saved.
        String numberPattern = sharedPreferences.getString("numberFormat", "");
        Objects.requireNonNull(numberPattern);
        DecimalFormat decimalFormat;
        if (!numberPattern.equals(""))
            decimalFormat = new DecimalFormat(sharedPreferences.getString("numberFormat", ""));
        else {
            // The default shows two decimals with grouping, so 1234567.5 shows as 1,234,567.50 in
            // a US locale; the symbols follow the default locale.
            decimalFormat = new DecimalFormat("#,###,###,##0.00");
        }
        sumView.setText(decimalFormat.format(overalValue));
    }


    /**
     * The long argument is the adapter's row id, which here is the category _id.
     */
    private void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        showPopupMenu(view, l);
    }

    /**
     * Открывает окно контекстного меню
     *
     * @param view       элемент списка
     * @param categoryID category_id
     */
    private void showPopupMenu(View view, long categoryID) {
        // getActivity returns null when the fragment is detached, and then no menu is shown.
        Activity activity = getActivity();
        if (activity != null) {
            PopupMenu popup = new PopupMenu(activity, view, Gravity.END);
            popup.inflate(R.menu.menu_popup_budget);
            popup.setOnMenuItemClickListener(item -> onMenuItemClick(categoryID, activity, item));
            popup.show();
        }
    }

    private boolean onMenuItemClick(long categoryID, Activity activity, MenuItem item) {
        // income_Type is the reverse of pageNumber: 0 from the expense page and 1 from the income
        // page. The selected month is passed as epoch milliseconds taken from the shared calendar.
        if (item.getItemId() == R.id.actionSetBudget) {
            Intent intent = new Intent(getContext(), AddBudgetActivity.class);
            intent.putExtra("category_ID", categoryID);
            if (pageNumber == 1) intent.putExtra("income_Type", 0);
            else intent.putExtra("income_Type", 1);
            //передаем выбранный месяц
            intent.putExtra("month", BudgetActivity.periodCalendar.getTimeInMillis());
            startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.save_trip);
            return true;
        }

        //сохраняем настройки фильтра для ReportGroupActivity
        else if (item.getItemId() == R.id.actionFilterReport) {
            // The report range is saved as short, locale-dependent date strings in shared
            // preferences, so ReportGroupActivity can read it on start.
            String dateFormatted = DateFormat.getDateInstance(DateFormat.SHORT).format(startDate.getTime());
            String endDateString = DateFormat.getDateInstance(DateFormat.SHORT).format(endDate.getTime());

            SharedPreferences sharedPreferences = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
            // commit writes synchronously, so both dates are saved before the report activity is
            // started below.
            sharedPreferences.edit().putString("dateFrom", dateFormatted).commit();
            sharedPreferences.edit().putString("dateTo", endDateString).commit();

            // MAX returns one row even for a category with no expenses, so moveToFirst below
            // succeeds in that case as well.
            String expenseQuery = "SELECT MAX(_id) as _id FROM Expenses WHERE Category_id = " + categoryID;


            Cursor cExpenseId = database.rawQuery(expenseQuery, null);

            if (cExpenseId.moveToFirst()) {
                long maxIdExpense = cExpenseId.getLong(cExpenseId.getColumnIndexOrThrow("_id"));

                Intent reportGroupIntent = new Intent(getContext(), ReportGroupActivity.class);
                reportGroupIntent.putExtra("expense_ID", maxIdExpense);
                // Passed as a fixed 1, together with the category id and the same income_Type
                // mapping as the budget action.
                reportGroupIntent.putExtra("spinnerItem", 1);
                reportGroupIntent.putExtra("category_ID", categoryID);
                if (pageNumber == 1) reportGroupIntent.putExtra("income_Type", 0);
                else reportGroupIntent.putExtra("income_Type", 1);
                //передаем выбранный месяц
                reportGroupIntent.putExtra("month", BudgetActivity.periodCalendar.getTimeInMillis());
                startActivity(reportGroupIntent);
                activity.overridePendingTransition(R.anim.slide_from_right, R.anim.save_trip);

            }
            cExpenseId.close();

            return true;
        }
        return false;
    }

    //переключает режим общей суммы: бюджет, затраты/доходы, остаток счетов
    private void cycleSumMode(View v, View view) {
        // Steps 0 to 1 to 2 and back to 0, so each tap on the total shows the next mode.
        sumMode++;
        if (sumMode > 2) {
            sumMode = 0;
        }
        // v is the fragment's root view; the hint label under the total names the current mode.
        TextView hintTextView = v.findViewById(R.id.text_hint_view);
        
        switch (sumMode) {
        case 0:
            hintTextView.setText(R.string.budget_plan);
            break;
        case 1:
            hintTextView.setText(R.string.expenses);

            break;
        case 2:
            hintTextView.setText(R.string.hint_account_rest);

            break;
        }

        // Uses the same sign rule as loadCategories: 1 for incomes and 0 for expenses.
        if (pageNumber == 0)
            updateTotal(1);
        else updateTotal(0);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        context = getContext();
        // Each page opens its own writable connection, closed in onDestroy; every query in this
        // fragment runs on it.
        database = new FinancesDbHelper(getContext()).getWritableDatabase();

        // Set by newInstance; the other methods read it to choose between the income and expense
        // pages.
        pageNumber = getArguments().getInt("arg_page_number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page number is stored as the view's tag, so code holding only the view can tell
        // which page it belongs to.
        View rootView = inflater
                .inflate(R.layout.fragment_page_budget, container, false);
        //Чтобы можно было достать какой эа фрагмент передали
        rootView.setTag(pageNumber);

        listView = rootView.findViewById(R.id.listViewBudget);

        sumView = rootView.findViewById(R.id.textview_total);
        // A tap on the total switches its mode; the listener gets the root view so cycleSumMode
        // can find the hint label.
        sumView.setOnClickListener(view -> cycleSumMode(rootView, view));

        // Must be set before loadCategories, because the row binder reads colours from it.
        styleArray = getResources().obtainTypedArray(R.array.category_color_values);


        // listView, sumView and styleArray must all be set before this call, since loadCategories
        // and updateTotal use them.
        loadCategories();


        // BE NOTIFYED ABOUT DATA CHANGES
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                updateReceiver, new IntentFilter("notify_update_data"));


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag defaults to true, so the hint shows until it is stored as false.
        SharedPreferences infoPreferences = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        //подсказка показывается только один раз
        boolean firstExecution = infoPreferences.getBoolean("helpSumBudget", true);
        // The flag is cleared only where the hint is shown, on the expense page.
        if (firstExecution && pageNumber == 1) {
            // The hint library may throw when the target view is not laid out yet; the exception
            // is logged and the flag is still cleared, so the hint is not retried.
            try {
                if (getActivity() != null) {
                    //инструкция показывается только на вкладке с pageNumber == 1 (расходы)
                    if (pageNumber == 1)
                        TapTargetView.showFor(
                                getActivity(),
                                TapTarget.forView(sumView, getString(R.string.hint_change_sum_info),
                                                "")
                                        .cancelable(true)
                                        .targetRadius(70)
                        );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            infoPreferences.edit().putBoolean("helpSumBudget", false).apply();
        }
    }


    @Override
    public void onDestroy() {
        ((SimpleCursorAdapter) listView.getAdapter()).changeCursor(null);
        database.close();
        styleArray.recycle();

        // Stops reload broadcasts from reaching a fragment whose database is now closed.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(updateReceiver);

        super.onDestroy();
    }

    /**
     * Any "notify_update_data" broadcast reloads the category list and the total for the current
     * period; the message extra is only logged.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentMessage = intent.getStringExtra("message");
            loadCategories();
            Log.d("receiver", "Got message: " + intentMessage);
        }
    };
}
