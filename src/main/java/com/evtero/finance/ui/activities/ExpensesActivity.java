/*
 * Runs the expenses screen: a two-page pager of expense lists, paid on page 0 and planned on page
 * 1, under a toolbar that shows either a date range or a search field. Sort order, date range and
 * the planned flag live in public static fields, and the search text and current page travel as
 * extras on the activity's own intent. Every change to them follows the same path: write the new
 * value, then call refreshFragments so each attached fragment reruns onResume. On leaving, that
 * same intent is returned as the result, with RESULT_OK only when the updateFlag extra was true.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;
import androidx.transition.TransitionManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.core.PriceUtils;
import app.core.CalculatorDialog;
import app.core.DatePeriod;

import app.budget.ExpenseListFragment;

public class ExpensesActivity extends AppCompatActivity {

    /**
     * Public static so other classes can read the sort index, date bounds and planned flag without
     * a reference to this activity; each new onCreate reloads them from preferences and extras.
     */
    public static int sortBy;
    public static Date startDate;
    public static Date endDate;
    private FloatingActionButton addButton;
    private Toolbar toolbar;
    private ViewPager2 pager;
    private DatePeriod dateRangeHelper;
    private TextView startDateView, endDateView;
    private SharedPreferences preferences;
    private int themeIndex;
    /**
     * Time of the last accepted search toggle; it starts at creation time, so the search button is
     * ignored for the first second after the screen opens.
     */
    private Date searchToggleTime;
    private int currentPage;
    /**
     * Shared by the exchanges and debtors items, so a tap on either blocks both for one second.
     */
    private long lastClickTime;
    private boolean searchMode;
    /**
     * Copied from the updateFlag extra in onCreate and only read afterwards; it chooses RESULT_OK
     * or RESULT_CANCELED on exit.
     */
    private boolean needsUpdate;
    public static boolean planned;

    /**
     * Static so callers need only a context; focus is cleared only when the input service is
     * available.
     */
    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    private void showAddDialog(View view) {
     CalculatorDialog calculatorDialog=new CalculatorDialog(this, this);
        calculatorDialog.show();
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Saves the chosen index to preferences and the static field, then refreshes the pages. The
     * current page and update flag are written back into the launch intent first, where setupPager
     * reads currentPage.
     */
    private void onSortSelected(DialogInterface dialog, int which) {
        preferences.edit().putInt("sortBy", which).apply();
        sortBy = which;
        dialog.dismiss();
        currentPage = pager.getCurrentItem();
        getIntent().putExtra("currentPage", currentPage);
        getIntent().putExtra("updateFlag", needsUpdate);
        Objects.requireNonNull((ExpensesPagerAdapter) pager.getAdapter()).refreshFragments();
    }

    private static void onSortCancelled(DialogInterface dialog, int which) {
    }

    private void onDateRangeSelected(DialogInterface dialog, int which) {
        // Indices 0 to 10 are preset ranges; any index above 11 is ignored without dismissing the
        // dialog.
        if (which < 11) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("dateDiapason", which).apply();
            // The same preset index gives a backward-looking range for paid items and the planned
            // variant for planned items, so the stored index means a different span depending on
            // the flag.
            if (!planned) {
                dateRangeHelper.setPreviousPresetRange(which, startDateView, endDateView, preferences);
            } else {
                dateRangeHelper.setPresetRange(which, startDateView, endDateView, preferences);
            }
            // The helper has already updated the two date views; the static fields are copied
            // afterwards so the fragments refreshed next see the new bounds.
            startDate = dateRangeHelper.getDateStart();
            endDate = dateRangeHelper.getDateEnd();
            Objects.requireNonNull((ExpensesPagerAdapter) pager.getAdapter()).refreshFragments();
            // Also broadcast locally, so receivers outside the pager registered for
            // notify_update_data learn the dates changed.
            Intent intentAction = new Intent("notify_update_data");
            intentAction.putExtra("message", "Update Dates");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentAction);
            dialog.dismiss();
        } else {
            // The last entry opens the custom range dialog
            if (which == 11) {
                dialog.dismiss();
                View viewRange = View.inflate(this, R.layout.set_range_dialog, null);
                // The custom range dialog gets the launch intent and the current page along with
                // the preferences; -1 is passed as its last argument.
                dateRangeHelper.showRangeDialog(this, preferences, viewRange, getIntent(), pager.getCurrentItem(), -1);
            }
        }
    }

    private static void onDateRangeCancelled(DialogInterface dialog, int which) {
    }


    /**
     * Tabs and pages are linked both ways: a tab selection moves the pager and a page swipe
     * selects the tab. The tab order must match the adapter positions, paids then plans.
     */
    private void setupPager() {
    	
         ExpensesPagerAdapter pagerAdapter = new ExpensesPagerAdapter(this.getSupportFragmentManager(), this.getLifecycle());
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_paids));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_plans));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });
        // Throws if the activity was started without extras. With no currentPage extra, an
        // income_Type of 1 opens page 0 and any other value, including a missing one read as 0,
        // opens page 1.
        int incomeType = Objects.requireNonNull(getIntent().getExtras()).getInt("income_Type");
        currentPage = getIntent().getExtras().getInt("currentPage", -1);
        if (currentPage == -1) {
            if (incomeType == 1) {
                pager.setCurrentItem(0);
            } else {
                pager.setCurrentItem(1);
            }
        } else {
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the locale comes straight from preferences rather than the
        // field. An empty language code keeps the system locale; any other code wraps the base
        // context via PriceUtils.
        SharedPreferences sPref = base.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String languageCode = sPref.getString("language", "");
        Context localizedContext;
        Objects.requireNonNull(languageCode);
        if (!languageCode.equals("")) {
            localizedContext = PriceUtils.setAppLocale(base, languageCode);
        } else {
            localizedContext = base;
        }
        super.attachBaseContext(localizedContext);
    }

    @Override
    public void onBackPressed() {
        // While searching, back only closes the search bar and keeps the activity open. The dates
        // slide up from the bottom after a 200 ms delay while the search group slides away over
        // 400 ms.
        if (searchMode) {
            Transition bottomSlide = new Slide(Gravity.BOTTOM).setStartDelay(200).setDuration(400);
            Transition topSlide = new Slide(Gravity.TOP).setDuration(400);
            TransitionSet transitions = new TransitionSet().addTransition(bottomSlide).addTransition(topSlide);
            bottomSlide.addTarget(R.id.start_date);
            bottomSlide.addTarget(R.id.end_date);
            topSlide.addTarget(R.id.search_group);
            TransitionManager.beginDelayedTransition(toolbar, transitions);
            searchMode = false;
            EditText editText = findViewById(R.id.searchText);
            hideKeyboard(this, editText);
            // Clearing the text also fires the search watcher, which stores an empty search_text
            // and refreshes; the explicit reset below repeats that.
            editText.setText("");
            findViewById(R.id.search_group).setVisibility(View.GONE);
            findViewById(R.id.start_date).setVisibility(View.VISIBLE);
            findViewById(R.id.end_date).setVisibility(View.VISIBLE);
            getIntent().putExtra("search_text", "");
            Objects.requireNonNull((ExpensesPagerAdapter) pager.getAdapter()).refreshFragments();
        } else {
            // The caller gets RESULT_OK only when the updateFlag extra was true.
            if (!needsUpdate) {
                setResult(RESULT_CANCELED, getIntent());
            } else {
                setResult(RESULT_OK, getIntent());
            }
            finish();
            overridePendingTransition(R.anim.stay_y, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and the theme must be set before super.onCreate and setContentView, or the
        // inflated views would use the manifest theme.
        preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        dateRangeHelper = new DatePeriod();
        themeIndex = preferences.getInt("Theme", 1);
        // Theme index 1 keeps the manifest theme. For any other index the resource id comes from
        // themesArray, with 1 as the fallback when that entry holds no resource.
        if (themeIndex != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.themesArray);
            final int themeId = themes.getResourceId(themeIndex, 1);
            this.setTheme(themeId);
            themes.recycle();
        }
        // Passing null instead of the saved bundle means fragments and view state are rebuilt from
        // scratch on recreation rather than restored. This matches disabling the pager's own state
        // saving below.
        super.onCreate(null);
        setContentView(R.layout.activity_expenses);
        toolbar = findViewById(R.id.toolbar);
        startDateView = findViewById(R.id.start_date);
        endDateView = findViewById(R.id.end_date);
        startDateView.setOnClickListener(this::selectDateClick);
        endDateView.setOnClickListener(this::selectDateClick);

        if (themeIndex == 0) {
            toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_Expenses);
        }
        setSupportActionBar(toolbar);
        // Date range preset defaults to index 3 and sort order to index 0 when nothing is stored.
        int dateDiapason = preferences.getInt("dateDiapason", 3);
        sortBy = preferences.getInt("sortBy", 0);
        // Both reads throw if the launch intent carries no extras.
        needsUpdate = Objects.requireNonNull(getIntent().getExtras()).getBoolean("updateFlag", false);
        planned = Objects.requireNonNull(getIntent().getExtras()).getBoolean("planned", false);
        if (!planned) {
            dateRangeHelper.setPreviousPresetRange(dateDiapason, startDateView, endDateView, preferences);
        } else {
            dateRangeHelper.setPresetRange(dateDiapason, startDateView, endDateView, preferences);
        }
        startDate = dateRangeHelper.getDateStart();
        endDate = dateRangeHelper.getDateEnd();
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // The pager must be assigned before setupPager, which attaches the adapter and selects the
        // start page.
        pager = findViewById(R.id.expencesPager);
        pager.setSaveFromParentEnabled(false);
        setupPager();
        searchToggleTime = new Date();
        // Marks the shared intent with the screen name for readers of the intent extras, such as
        // the fragments and the custom range dialog.
        getIntent().putExtra("Activity", "Expenses");
        addButton = findViewById(R.id.add_item);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this::showAddDialog);
        searchMode = false;
        EditText searchText = findViewById(R.id.searchText);
        TextWatcher searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text containing '%' is not applied; the list doubles the quotes itself
                String searchStr = s.toString();
                // For example, typing "ab%" leaves the previous search_text, such as "ab", in
                // place and skips the refresh.
                if (!searchStr.contains("%")) {
                    getIntent().putExtra("search_text", searchStr);
                    Objects.requireNonNull((ExpensesPagerAdapter) pager.getAdapter()).refreshFragments();
                }
            }
        };
        searchText.addTextChangedListener(searchWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The stored app value picks between two menu resources; anything other than 250,
        // including the default 1, gets the standard settings menu.
        int app = preferences.getInt("app", 1);
        int menuLayout = R.menu.settings;
        if (app == 250) {
            menuLayout = R.menu.settings_firm;
        }
        getMenuInflater().inflate(menuLayout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow leaves the screen exactly as back does outside search mode.
        if (id == android.R.id.home) {
            if (!needsUpdate) {
                setResult(RESULT_CANCELED, getIntent());
            } else {
                setResult(RESULT_OK, getIntent());
            }
            finish();
            overridePendingTransition(R.anim.stay_y, R.anim.slide_out_bottom);
            return true;
        } else if (id == R.id.action_search) {
            Date newDate = new Date();
            // Ignore toggles within a second of the previous one
            if (newDate.getTime() > searchToggleTime.getTime() + 1000) {
                Transition bottomSlide = new Slide(Gravity.BOTTOM).setStartDelay(200).setDuration(400);
                Transition topSlide = new Slide(Gravity.TOP).setDuration(400);
                TransitionSet transitions;
                if (!searchMode) {
                    bottomSlide.addTarget(R.id.search_group);
                    topSlide.addTarget(R.id.start_date);
                    topSlide.addTarget(R.id.end_date);
                    transitions = new TransitionSet().addTransition(bottomSlide).addTransition(topSlide);
                    TransitionManager.beginDelayedTransition(toolbar, transitions);
                    searchMode = true;
                    findViewById(R.id.start_date).setVisibility(View.GONE);
                    findViewById(R.id.end_date).setVisibility(View.GONE);
                    findViewById(R.id.search_group).setVisibility(View.VISIBLE);
                    final EditText editText = findViewById(R.id.searchText);
                    editText.requestFocus();
                    // Focus is requested at once, but the keyboard opens 500 ms later, after the
                    // 400 ms slide, so the field is on screen first.
                    new Handler().postDelayed(() -> showKeyboard(editText), 500);
                } else {
                    topSlide.addTarget(R.id.search_group);
                    bottomSlide.addTarget(R.id.start_date);
                    bottomSlide.addTarget(R.id.end_date);
                    transitions = new TransitionSet().addTransition(bottomSlide).addTransition(topSlide);
                    TransitionManager.beginDelayedTransition(toolbar, transitions);
                    searchMode = false;
                    EditText editText = findViewById(R.id.searchText);
                    hideKeyboard(this, editText);
                    // As on back press, clearing the field triggers the watcher, which resets
                    // search_text and refreshes the pages.
                    editText.setText("");
                    findViewById(R.id.search_group).setVisibility(View.GONE);
                    findViewById(R.id.start_date).setVisibility(View.VISIBLE);
                    findViewById(R.id.end_date).setVisibility(View.VISIBLE);
                }
                searchToggleTime = newDate;
            }
        }
        // Checked as a separate if, so a search tap falls through these checks to the super call
        // at the end.
        if (id == R.id.action_sorting) {
            Drawable iconDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_sort_color);
            // The sort icon is tinted only for theme 0; API 29 and later use the BlendMode filter,
            // and older versions use the PorterDuff one.
            if (themeIndex == 0 && iconDrawable != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    iconDrawable.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.wallet_holo_blue_light), BlendMode.SRC_IN));
                } else {
                    iconDrawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.wallet_holo_blue_light), PorterDuff.Mode.SRC_IN);
                }
            }
            String[] items = getResources().getStringArray(R.array.sortingArray);
            AlertDialog.Builder sortDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyleDark);
            sortDialog.setIcon(iconDrawable);
            sortDialog.setTitle(R.string.sorting_title);
            // The current sort index is preselected. A tap applies at once through onSortSelected;
            // there is no confirm button.
            sortDialog.setSingleChoiceItems(items, sortBy, this::onSortSelected);
            sortDialog.setCancelable(true);
            sortDialog.setNegativeButton(R.string.cancel, ExpensesActivity::onSortCancelled);
            sortDialog.create().show();
            return true;
        } else if (id == R.id.action_exchanges) {
            // Guard against double taps
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            final Intent intentAction = new Intent(this, ExchangesActivity.class);
            startActivity(intentAction);
            overridePendingTransition(R.anim.slide_up, R.anim.slide_in);
            return true;
        } else if (id == R.id.action_debtors) {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            final Intent intentAction = new Intent(this, DebtsActivity.class);
            startActivity(intentAction);
            overridePendingTransition(R.anim.slide_up, R.anim.slide_in);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        PriceUtils.hideFabUntilDrawnFast(addButton);
    }

    public void selectDateClick(View view) {
        // The checked item is the stored preset index, defaulting to 3. Paid and planned modes
        // show different label arrays, and the custom range must stay at index 11 in both for
        // onDateRangeSelected to open it.
        int dateDiapason = preferences.getInt("dateDiapason", 3);
        String[] items = !planned ? getResources().getStringArray(R.array.dateDirectionArray) : getResources().getStringArray(R.array.dateDirectionArrayPlan);
        AlertDialog.Builder sortDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyleDark);
        sortDialog.setSingleChoiceItems(items, dateDiapason, this::onDateRangeSelected);
        sortDialog.setCancelable(true);
        sortDialog.setNegativeButton(R.string.cancel, ExpensesActivity::onDateRangeCancelled);
        sortDialog.create().show();
    }

    /**
     * Static nested class, so it holds no reference to the activity. It keeps the fragment manager
     * it was built with so refreshFragments can reach the live pages.
     */
    private static class ExpensesPagerAdapter extends FragmentStateAdapter {

        private final FragmentManager fragmentManager;

        public ExpensesPagerAdapter(FragmentManager fm, Lifecycle lifeCycle) {
            super(fm, lifeCycle);
            fragmentManager = fm;
        }

        public void refreshFragments() {
            notifyFragments();
        }

        private void notifyFragments() {
            // Takes every fragment the manager currently holds, not only pager pages, and skips
            // null entries. Calling onResume directly makes each one rerun its resume logic
            // against the updated static fields and intent extras without being recreated.
            List<Fragment> availableFragments = fragmentManager.getFragments();
            for (Fragment fragment : availableFragments) {
                if (fragment != null) {
                    fragment.onResume();
                }
            }
        }

        @Override
        public Fragment createFragment(int position) {
            // The position, 0 or 1, is passed to the list fragment, matching the paid and planned
            // tabs.
            return ExpenseListFragment.newInstance(position);
        }

        @Override
        public int getItemCount() {
            // Fixed at two pages; adding a page also needs a matching tab in setupPager.
            return 2;
        }
    }
}
