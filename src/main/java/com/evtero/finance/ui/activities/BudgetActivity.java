/*
 * Shows and edits a budget for one period. A two-page pager holds the income and expense pages,
 * and a tab bar is kept in step with it. A period-type label and a date label each open a dialog.
 * Those choices are stored in the public static fields periodIndex and periodCalendar, and
 * periodIndex is also saved to preferences. Every change, including the copy and delete menu
 * actions on the Budget table, ends with a local "notify_update_data" broadcast so listeners can
 * reload. onCreate has to set periodCalendar and periodIndex before any label is formatted,
 * because formatPeriodLabel reads both.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.evtero.finance.R;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import app.budget.BudgetPageFragment;
import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class BudgetActivity extends AppCompatActivity
{
    /**
     * Comes from the launching intent's "updateFlag" extra. It decides whether leaving by back or
     * home reports RESULT_OK or RESULT_CANCELED.
     */
    private boolean updateRequested;
    /**
     * Read from the "Theme" preference. Index 0 gives white dialog icons and a different toolbar
     * popup theme, and any other index tints the copy and delete icons with colorTextMain.
     */
    private int themeIndex;
    /**
     * Period type, where 0 is month, 1 is quarter, 2 is half-year and 3 is year (see the switch in
     * formatPeriodLabel). It is also the index into periodNames and the checked item in the period
     * dialog.
     */
    public static int periodIndex;
    /**
     * Start of the shown period. Its day of month is always set to the "monthBegin" preference,
     * while month and year come from today or from the date picker.
     */
    public static Calendar periodCalendar;

    private TextView dateText;
    private TextView periodText;
    /**
     * Display names from budget_period_array, indexed by periodIndex, so the array needs at least
     * four entries for the four period types.
     */
    private String[] periodNames;

    /**
     * Opened writable in onCreate and closed in onDestroy. It is used directly by the delete
     * action and the copy action.
     */
    private SQLiteDatabase database;
    private ViewPager2 viewPager;
    private SharedPreferences preferences;
    private TabLayout tabLayout;

    /**
     * Sent after every change to the period, the date or the Budget rows. Only receivers
     * registered through LocalBroadcastManager in this process for the action "notify_update_data"
     * receive it.
     */
    private void sendUpdateBroadcast()
    {
        String message = "Update Budget";
        Intent intent = new Intent("notify_update_data");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Builds the text for dateText. A month period that starts on day 1 shows just the month and
     * year. Every other case shows a start-to-end range, where the end is one day before the next
     * period starts.
     */
    private String formatPeriodLabel(int monthBeginValue)
    {
        String periodLegend;
        // Only this pairing lines up with calendar months, so a plain month name describes the
        // whole range.
        if ((monthBeginValue == 1) && (periodIndex == 0))
        {
            String monthYearPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMyyyy");
            SimpleDateFormat monthYearFormat = new SimpleDateFormat(monthYearPattern);
            periodLegend = monthYearFormat.format(periodCalendar.getTime());
            // Upper-cases the first character so a locale pattern that yields a lowercase month
            // name still starts with a capital.
            String firstChar = periodLegend.substring(0,1).toUpperCase();
            periodLegend = firstChar + periodLegend.substring(1);
        }
        else
        {
            // The start date omits the year and only the end date includes it, which keeps the
            // first line short.
            String formatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMM");
            SimpleDateFormat curSimpleDateFormat = new SimpleDateFormat(formatString);
            periodLegend = curSimpleDateFormat.format(periodCalendar.getTime());

            String formatStringNext = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMMMMyyyy");
            SimpleDateFormat nextSimpleDateFormat = new SimpleDateFormat(formatStringNext);

            // Works on a clone so that moving to the next period never changes the shared
            // periodCalendar.
            Calendar nextCalendar = (Calendar) periodCalendar.clone();

            // Any periodIndex outside 0 to 3 matches no case, so nextCalendar stays on the start
            // date and the end shown is the day before it.
            switch (periodIndex)
            {
                case 3: //year
                    nextCalendar.add(Calendar.MONTH, 12);
                    break;
                case 2: //half-year
                    nextCalendar.add(Calendar.MONTH, 6);
                    break;
                case 1: //quarter
                    nextCalendar.add(Calendar.MONTH, 3);
                    break;
                case 0: //month
                    nextCalendar.add(Calendar.MONTH, 1);
            }

            // Makes the end inclusive. For example, a quarter starting on the 10th moves three
            // months ahead to the 10th, and this step brings it back to the 9th.
            nextCalendar.add(Calendar.DAY_OF_MONTH, -1);

            // Splits the range over two lines of the label.
            periodLegend = periodLegend + " -\n  - " + nextSimpleDateFormat.format(nextCalendar.getTime());

        }

        return  (periodLegend);
    }

    /**
     * Choosing an item applies it at once and closes the dialog, so the period dialog has no OK
     * button.
     */
    private void onPeriodClick(DialogInterface dialog, int which)
    {
        setBudgetPeriod(which);
        dialog.dismiss();
    }


    /**
     * Empty on purpose, because the dialog button already closes the dialog.
     */
    private static void onPeriodDialogCancel(DialogInterface dialog, int which)
    {
    }

    private void showPeriodDialog(View rootView)
    {
        androidx.appcompat.app.AlertDialog.Builder showBuilder = new androidx.appcompat.app.AlertDialog.Builder
            (BudgetActivity.this, R.style.AlertDialogTheme);
        showBuilder.setTitle(R.string.dialog_period_title);
        showBuilder.setIcon(R.drawable.ic_menu_calendar);

        // Opens with the current periodIndex already checked.
        showBuilder.setSingleChoiceItems(periodNames, periodIndex, (dialog, which) -> onPeriodClick(dialog, which));

        showBuilder.setCancelable(true);
        showBuilder.setNegativeButton(R.string.dialog_label_cancel, (dialog, which) -> onPeriodDialogCancel(dialog, which));
        androidx.appcompat.app.AlertDialog showDialog = showBuilder.create();
        showDialog.show();

        // The icon view is looked up only after show(), when the dialog's views exist. The null
        // check covers a layout that has no such view.
        ImageView iconImage = showDialog.findViewById(android.R.id.icon);

        if (iconImage != null)
        {
            // Theme 0 gets a white icon.
            if (themeIndex == 0)
                iconImage.setColorFilter(Color.WHITE);
        }
    }


    private static void onCopyDialogCancel(DialogInterface dialog, int which)
    {
    }

    /**
     * Removes every Budget row whose Period text equals the current period start in yyyy-MM-dd
     * form. Locale.US keeps the digits ASCII so the text matches the stored values. Rows for other
     * dates are left as they are.
     */
    private void deleteBudgetForPeriod(DialogInterface dialog, int which)
    {
        SimpleDateFormat formatDB = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dateString = formatDB.format(periodCalendar.getTime());

        String selection = "Period" + " = " + "'" + dateString + "'";

        database.delete("Budget",
            selection,
            null);

        Context context = getApplicationContext();
        int text = R.string.toast_deleted;
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();

        // Sent after the delete so open pages can reload.
        sendUpdateBroadcast();
    }

    private static void onDeleteDialogCancel(DialogInterface dialog, int which)
    {
    }

    /**
     * Applies the month and year picked in the date dialog, keeping the period type. The month
     * picker runs from 1 to 12 while Calendar months run from 0 to 11, so picking 3 sets month
     * index 2. The day is always the "monthBegin" preference.
     */
    private void applyDatePick
        (NumberPicker dialogYearPicker, NumberPicker dialogMonthPicker, View rootView, DialogInterface dialog, int which)

    {
        SharedPreferences preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        int monthBeginValue = preferences.getInt("monthBegin", 1);

        int monthValue = dialogMonthPicker.getValue() - 1;
        int yearValue = dialogYearPicker.getValue();

        // Calendar is lenient by default, so a monthBegin beyond the month's length rolls over.
        // For example, day 31 in a 30-day month lands on the 1st of the next month.
        periodCalendar.set(yearValue, monthValue, monthBeginValue);
        // rootView is the clicked dateText, which was registered in onCreate.
        TextView dateTextLabel = (TextView)rootView;
        dateTextLabel.setText(formatPeriodLabel(monthBeginValue));

        sendUpdateBroadcast();

        dialog.dismiss();
    }

    private static void onDatePickCancel(DialogInterface dialog, int which)
    {
    }

    /**
     * Click handler for dateText. It fills a month picker and a year picker from periodCalendar,
     * and OK passes both to applyDatePick.
     */
    public void selectDateClick(View rootView)
    {
        androidx.appcompat.app.AlertDialog.Builder pickBuilder = new androidx.appcompat.app.AlertDialog.Builder
            (BudgetActivity.this, R.style.AlertDialogTheme);

        LayoutInflater inflater = getLayoutInflater();
        View dialogPickerView = inflater.inflate(R.layout.datepicker_layout, null);

        NumberPicker dialogMonthPicker = dialogPickerView.findViewById(R.id.spinner_month);
        dialogMonthPicker.setMinValue(1);
        dialogMonthPicker.setMaxValue(12);

        dialogMonthPicker.setValue( periodCalendar.get(Calendar.MONTH) + 1);
        // Month names replace the numbers 1 to 12 shown by the picker, so months_array must hold
        // at least 12 entries.
        dialogMonthPicker.setDisplayedValues(getResources().getStringArray(R.array.months_array));

        int yearValue = periodCalendar.get(Calendar.YEAR);
        NumberPicker dialogYearPicker = dialogPickerView.findViewById(R.id.spinner_year);
        // Years run from five before the current period's year up to 2099.
        dialogYearPicker.setMinValue(yearValue - 5);
        dialogYearPicker.setMaxValue(2099);
        dialogYearPicker.setValue(yearValue);

        pickBuilder
            .setView(dialogPickerView)
            .setPositiveButton(R.string.dialog_label_ok, (dialog, which) -> applyDatePick(dialogYearPicker, dialogMonthPicker, rootView, dialog, which))
            .setNegativeButton(R.string.dialog_label_cancel, (dialog, which) -> onDatePickCancel(dialog, which))
        ;

        pickBuilder.create().show();
    }

    /**
     * Saves the chosen period type under "BudgetPeriod", which onCreate reads on the next launch.
     * Then it refreshes both labels and broadcasts. The start date stays the same, and only the
     * computed end changes.
     */
    private void setBudgetPeriod(int periodSelectIndex)
    {
        preferences.edit().putInt("BudgetPeriod", periodSelectIndex).apply();

        periodIndex = periodSelectIndex;
        periodText.setText(periodNames[periodSelectIndex]);

        int monthBeginValue = preferences.getInt("monthBegin", 1);
        dateText.setText(formatPeriodLabel(monthBeginValue));

        sendUpdateBroadcast();
    }

    /**
     * Attaches the two-page adapter and picks the first page. A "currentPage" extra wins when it
     * is present. Otherwise "income_Type" equal to 1 opens page 0, the income tab, and any other
     * value opens page 1, the expense tab.
     */
    private void setupPager()
    {
        BudgetPagerAdapter adapter = new BudgetPagerAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(adapter);

        // The launching intent must carry extras, or requireNonNull throws here.
        int incomeType = Objects.requireNonNull(getIntent().getExtras()).getInt("income_Type");
        int initialPageIndex;
        initialPageIndex = getIntent().getExtras().getInt("currentPage", -1);

        if (initialPageIndex == -1)
        {
            initialPageIndex = 1;

            if (incomeType == 1)
            {
                initialPageIndex = 0;
            }
        }

        viewPager.setCurrentItem(initialPageIndex);
    }


    /**
     * Runs before onCreate. An empty or missing "language" preference keeps the system locale. Any
     * other value wraps the context through PriceUtils.setAppLocale before it is attached, so
     * resources are resolved in that language.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        SharedPreferences preferences = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String language = preferences.getString("language", "");
        String baseLanguage = "";

        Objects.requireNonNull(language);
        if (!(language.equals(baseLanguage)))
        {
            base = PriceUtils.setAppLocale(base, language);
        }

        super.attachBaseContext(base);
    }

    /**
     * Same exit as the home button in onOptionsItemSelected. It returns the launching intent as
     * the result data.
     */
    @Override
    public void onBackPressed()
    {
        if (!updateRequested)
            setResult(RESULT_CANCELED, getIntent());
        else
            setResult(RESULT_OK, getIntent());
        finish();

        // Called after finish() so that closing uses the slide-right animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The theme has to be applied before super.onCreate and setContentView so that the inflated
     * views use it. Theme 1 is the default one set in the manifest, so it needs no setTheme call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        themeIndex = preferences.getInt("Theme", 1);
        if (themeIndex != 1)
        {
            TypedArray themes = getResources().obtainTypedArray(R.array.themes_array);
            int themeArrayId = themes.getResourceId(themeIndex, 1);
            setTheme(themeArrayId);
            themes.recycle();
        }
        // Passing null means no saved fragment state is restored. The adapter recreates the pages
        // instead.
        super.onCreate(null);

        setContentView(R.layout.activity_budget);

        FinancesDbHelper dbHelper = new FinancesDbHelper(this);
        database = dbHelper.getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);

        dateText = findViewById(R.id.budget_date);
        dateText.setOnClickListener(this::selectDateClick);

        if (themeIndex == 0)
        {
            toolbar.setPopupTheme(R.style.AppToolbarTheme);
        }

        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        // The pager does not save or restore its own view state as part of the view hierarchy.
        viewPager.setSaveFromParentEnabled(false);

        tabLayout = findViewById(R.id.sliding_tabs);
        // Tabs are added in the order income then expense, matching pager positions 0 and 1, so a
        // tab position can be used directly as a page index.
        TabLayout.Tab  tab = tabLayout.newTab().setText(R.string.income);
        tabLayout.addTab(tab);
        tab = tabLayout.newTab().setText(R.string.expense);
        tabLayout.addTab(tab);
        // Selecting a tab moves the pager, and the page callback below selects the matching tab,
        // so swipes and taps stay in step.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });

        setupPager();

        // Defaults to 0, a month period, when nothing has been saved.
        periodIndex = preferences.getInt("BudgetPeriod", 0);
        Resources res = getResources();
        periodNames = res.getStringArray(R.array.budget_period_array);
        periodText = (TextView)findViewById(R.id.budget_period);
        periodText.setText(periodNames[periodIndex]);
        periodText.setOnClickListener(this::showPeriodDialog);

        // Reads the same required extras as setupPager.
        updateRequested = Objects.requireNonNull(getIntent().getExtras()).getBoolean("updateFlag", false);

        // Only the day of month is replaced, so month, year and time of day stay today's. With
        // monthBegin 25 and today being the 10th, the period starts on the 25th of this month.
        periodCalendar = Calendar.getInstance();
        int monthBeginValue = preferences.getInt("monthBegin", 1);
        periodCalendar.set(Calendar.DAY_OF_MONTH, monthBeginValue);

        dateText.setText(formatPeriodLabel(monthBeginValue));

    }

    /**
     * Provides exactly two pages, and each one is built by BudgetPageFragment.newInstance from its
     * position.
     */
    private static class BudgetPagerAdapter extends FragmentStateAdapter
    {
        public BudgetPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle)
        {
            super(fragmentManager, lifecycle);
        }

        @Override
        public int getItemCount()
        {
            return 2;
        }

        @Override
        public Fragment createFragment(int position)
        {
            return BudgetPageFragment.newInstance(position);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_budget, menu);
        return true;
    }

    /**
     * Closes the database opened in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        database.close();
        super.onDestroy();
    }

    /**
     * Home exits just like back. Copy and delete each show a confirmation dialog whose positive
     * button changes the Budget table.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (!updateRequested)
                    setResult(RESULT_CANCELED, getIntent());
                else
                    setResult(RESULT_OK, getIntent());
                finish();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                return true;
            case R.id.budget_copy:
                Drawable dialogIcon = androidx.core.content.ContextCompat
                        .getDrawable(getApplicationContext(), R.drawable.ic_menu_copy_24px);

                // Themes other than 0 tint the icon with colorTextMain. API 29 and later use a
                // BlendMode filter, and older versions use the PorterDuff overload.
                if (themeIndex != 0)
                {
                    if (dialogIcon != null)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            Api29Helper.init();
                            ColorFilter filter = ColorFilterFactory.createColorFilter
                                (androidx.core.content.ContextCompat.getColor(getApplicationContext(),
                                    R.color.colorTextMain), BlendMode.SRC_IN);
                            dialogIcon.setColorFilter(filter);
                        }
                        else
                        {
                            //noinspection deprecation
                            dialogIcon.setColorFilter(androidx.core.content.ContextCompat
                                .getColor(getApplicationContext(),
                                        R.color.colorTextMain), PorterDuff.Mode.SRC_IN);
                        }
                    }
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BudgetActivity.this);
                dialogBuilder.setTitle(R.string.dialog_copy_budget).setMessage(R.string.dialog_copy_budget_content)
                        .setIcon(dialogIcon)
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_label_ok,
                                new DialogInterface.OnClickListener()
                                {
                                    // Upserts one source row into newDate. Rows are matched only
                                    // on Period and Category_id, so an existing target row for the
                                    // same category gets its currency and sum overwritten, and a
                                    // missing one is inserted.
                                    private void copyBudgetRow(Cursor cursor, String newDate)
                                    {
                                        Long categoryId =
                                                cursor.getLong(cursor.getColumnIndexOrThrow(
                                                        "Category_id"));

                                        Long currencyId =
                                                cursor.getLong(cursor.getColumnIndexOrThrow(
                                                        "Currency_id"));

                                        double sumValue =
                                                cursor.getDouble(cursor.getColumnIndexOrThrow(
                                                        "Sum"));

                                        ContentValues values = new ContentValues();
                                        values.put("Category_id", categoryId);
                                        values.put("Currency_id", currencyId);
                                        values.put("Sum", sumValue);
                                        values.put("Period", newDate);

                                        String query = "SELECT" + " bg._id, bg.Period, bg.Category_id," +
                                                " bg.Currency_id, bg.Sum" +
                                                " FROM " + "Budget" + " as bg" +
                                                " WHERE bg.Period = " + "'" + newDate + "'" +
                                                " AND bg.Category_id" + " = " + categoryId;

                                        Cursor cursorOld = database.rawQuery(query, null);

                                        // Only the first matching row is updated, even if several
                                        // rows match.
                                        if (cursorOld.moveToFirst())
                                        {
                                            Long idRow = cursorOld.getLong
                                                    (cursorOld.getColumnIndexOrThrow(BaseColumns._ID));

                                            String selection = BaseColumns._ID + "=" + idRow;
                                            database.update("Budget",
                                                    values,
                                                    selection,
                                                    null);
                                        }
                                        else
                                        {
                                            database.insert("Budget", null, values);
                                        }

                                        cursorOld.close();
                                    }

                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The source is always the period start moved back one
                                        // calendar month, whatever the period type. For example, a
                                        // start on the 5th copies rows dated the 5th of the
                                        // previous month.
                                        Calendar copyCalendar = Calendar.getInstance();
                                        // Copies the time into a new Calendar so that subtracting
                                        // the month leaves periodCalendar unchanged.
                                        copyCalendar.setTimeInMillis(periodCalendar.getTimeInMillis());

                                        copyCalendar.add(Calendar.MONTH, -1);

                                        SimpleDateFormat copyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                        String originalDate = copyFormat.format(copyCalendar.getTime());

                                        String query = "SELECT" + " bg._id, bg.Period, bg.Category_id," +
                                                " bg.Currency_id, bg.Sum" +
                                                " FROM " + "Budget" + " as bg" +
                                                " WHERE bg.Period = " + "'" + originalDate + "'";

                                        Cursor cursorCopy = database.rawQuery(query, null);
                                        // The target date is the current period start, in the same
                                        // yyyy-MM-dd format used for the lookup.
                                        String newDate = copyFormat.format(periodCalendar.getTime());

                                        // When the source month has no rows, nothing is written,
                                        // but the toast and broadcast below still happen.
                                        if (cursorCopy.moveToFirst())
                                        {
                                            do
                                            {
                                                copyBudgetRow(cursorCopy, newDate);
                                            }
                                            while (cursorCopy.moveToNext());
                                        }

                                        cursorCopy.close();

                                        Context context = getApplicationContext();
                                        int text = R.string.toast_copied;
                                        int duration = Toast.LENGTH_SHORT;

                                        Toast toast = Toast.makeText(context, text, duration);
                                        toast.show();

                                        sendUpdateBroadcast();

                                        dialog.dismiss();
                                    }
                                });
                dialogBuilder.setNegativeButton
                    (R.string.dialog_label_cancel, (dialog, which) -> onCopyDialogCancel(dialog, which));

                AlertDialog copyDialog = dialogBuilder.create();
                copyDialog.show();

                return super.onOptionsItemSelected(item);

            // Same icon tinting as copy. Confirming calls deleteBudgetForPeriod for the current
            // period start.
            case R.id.budget_delete:
                dialogIcon = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_delete_24px);
                if (themeIndex != 0)
                {
                    if (dialogIcon != null)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            Api29Helper.init();
                            ColorFilter filter = ColorFilterFactory.createColorFilter
                                (androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.colorTextMain), BlendMode.SRC_IN);
                            dialogIcon.setColorFilter(filter);
                        }
                        else
                        {
                            //noinspection deprecation
                            dialogIcon.setColorFilter(androidx.core.content.ContextCompat
                                .getColor(getApplicationContext(), R.color.colorTextMain), PorterDuff.Mode.SRC_IN);
                        }
                    }
                }

                dialogBuilder = new AlertDialog.Builder(BudgetActivity.this);
                dialogBuilder.setTitle(R.string.dialog_delete_budget).setMessage(R.string.dialog_delete_budget_content)
                    .setIcon(dialogIcon)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_label_delete,
                        (dialog, which) -> deleteBudgetForPeriod(dialog, which));
                dialogBuilder.setNegativeButton(R.string.dialog_label_cancel,
                    (dialog, which) -> onDeleteDialogCancel(dialog, which)
                );

                AlertDialog deleteDialog = dialogBuilder.create();
                deleteDialog.show();
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
