/*
 * Screen for entering a new expense, editing or copying a stored one, or turning a bank message
 * into an expense. onCreate reads the launch extras, fills the account, category and person
 * spinners from the database, then pre-fills the form from last-used ids, the stored Expenses row
 * or the BankMessages row. Saving runs checkBudgetAndSave, which may show a budget warning before
 * saveExpense writes the row, links the message, schedules a reminder for planned entries and
 * notifies the widget and in-app listeners. One database connection opened in onCreate serves
 * every query until onDestroy, and a banner is built on a worker thread then attached on the main
 * thread.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;
import app.core.CalculatorDialog;
import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

import com.evtero.finance.R;
import com.evtero.finance.alarm.BootUpReceiver;
import com.evtero.finance.alarm.PlannedReceiver;
import com.evtero.finance.widgets.expensesWidget;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class AddExpenseActivity extends AppCompatActivity {

    private TextView dateView;
    private TextView timeView;
    private TextInputEditText sumInput;
    private AppCompatAutoCompleteTextView commentInput;
    private Spinner categorySpinner;
    private Spinner accountSpinner;
    private Spinner personSpinner;
    /**
     * Row id of the expense being edited; 0 means saving inserts a new row. In copy mode it is
     * read from the extras to load values, then reset to 0 so the copy is saved as a new record.
     */
    private long expenseId;
    /**
     * Id of the BankMessages row tied to this form, taken from the edited expense's linked message
     * or from sms_ID. The body's context action writes Shop into this row and checkBankWords reads
     * the word lists of its bank.
     */
    private long messageId;
    /**
     * Bank message being turned into an expense, 0 when none. When non-zero, saveExpense marks
     * that message processed and links it to the newest Expenses row.
     */
    private long smsId;
    /**
     * Read from GroupsEnabled, default true. When false the person row is hidden and saveExpense
     * stores person id 1 whatever the spinner shows.
     */
    private boolean groupsEnabled;
    private SpinnerAdapters pickers;
    private SharedPreferences prefs;
    private SQLiteDatabase database;
    /**
     * Theme index from the Theme preference, default 1. Any value but 1 picks a style from
     * R.array.DarkThemes; 0 also gets colorPrimaryLight tints on the calculator and save buttons,
     * the list_dark suggestion rows and untinted dialog icons.
     */
    private int themeMode;
    /**
     * Created on a worker thread by initAds and attached on the main thread by loadAd; stays null
     * when ads are not set up, which is why the lifecycle methods check it before pause, resume
     * and destroy.
     */
    private AdView adView;
    /**
     * One-shot flag: set to 1 right before code fills the comment field, so the next onTextChanged
     * skips the suggestion query and resets it to 0.
     */
    private int suppressSuggestion = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //load theme preference before calling parent onCreate...
        prefs = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        // The style has to be applied before super.onCreate and setContentView, since views
        // inflated afterwards keep the theme they were built with.
        themeMode = prefs.getInt("Theme", 1);
        if (themeMode != 1) {
            TypedArray DarkThemes = getResources().obtainTypedArray(R.array.DarkThemes);
            int theme = DarkThemes.getResourceId(themeMode, 1);
            setTheme(theme);
            DarkThemes.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expense);
        // One writable connection serves every query and write on this screen until onDestroy
        // closes it.
        database = new FinancesDbHelper(this).getWritableDatabase();
        if (themeMode != 0) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
            coordinatorLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_card_bg));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pickers = new SpinnerAdapters();
        int appPurchased = prefs.getInt("app", 0);

        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryLight, typedValue, true);
            int color = typedValue.data;
            ImageView calculatorButton = findViewById(R.id.calculatorButton);
            calculatorButton.setColorFilter(color);
        }

        // Every launch must carry extras: getExtras() is dereferenced directly, so an intent
        // without any extras throws a NullPointerException here.
        expenseId = getIntent().getExtras().getLong("expense_ID", 0);
        // copy loads an existing record's account, category, person, sum and comment but keeps
        // today's date and time, leaves the planned switch off, ignores sms_ID and ends with the
        // message box hidden.
        boolean copy = getIntent().getExtras().getBoolean("copy", false);

        //Attach Listeners
        //this is to activate calculator on sum field.
        String initialSum = getIntent().getExtras().getString("Sum", "0");
        sumInput = findViewById(R.id.sum);
        sumInput.setText(initialSum);
        // Tapping the sum field opens the calculator dialog, just as the calculator icon does.
        sumInput.setOnClickListener(this::onSumClicked);

        ImageView calculatorButton = findViewById(R.id.calculatorButton);
        calculatorButton.setOnClickListener(this::onCalculatorClicked);

        commentInput = findViewById(R.id.comment);
        commentInput.setOnItemClickListener(this::onCommentItemSelected);

        // Registered before any programmatic setText, so later fills of the comment field also
        // reach the suggestion watcher unless suppressSuggestion is set first.
        setupCommentSuggestions(commentInput);
        //ads stuff
        if (appPurchased < 200) {
            // Ads are set up only while the stored "app" value is below 200. The ad object is
            // built off the main thread, then handed back through a main-looper Handler. The
            // executor's thread ends once that one task is done.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // View work must happen on the main thread, so the worker posts back through this
            // Handler.
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                initAds (handler);
            });
            // shutdown only stops new submissions; the already queued initAds task still runs.
            executor.shutdown();

            try { //KeyBoard fix when ad displayed.
                ScrollView scrollable = findViewById(R.id.scrollable);
                View adContainer = findViewById(R.id.ad);
                // Runs on every layout pass of the scroll view, so the keyboard check repeats each
                // time the visible frame changes.
                scrollable.getViewTreeObserver().addOnGlobalLayoutListener(() -> keepViewVisible(scrollable, adContainer));
            } catch (Exception ignored) { }

        }
        //spinners stuff
        categorySpinner = findViewById(R.id.category);
        accountSpinner = findViewById(R.id.account);
        personSpinner = findViewById(R.id.person);
        groupsEnabled = prefs.getBoolean("GroupsEnabled", true);
        if (!groupsEnabled) {
            LinearLayout persons = findViewById(R.id.personsLayout);
            persons.setVisibility(View.GONE);
        }
        dateView = findViewById(R.id.date);
        timeView = findViewById(R.id.time);
        dateView.setOnClickListener( this::getDateClick);
        timeView.setOnClickListener( this::getTimeClick);
        DatePeriod period = new DatePeriod();
        // The default date and time are now; the edit and message paths below overwrite them.
        dateView.setText(period.formatDate(new Date()));
        timeView.setText(period.formatTime(new Date()));

        // The spinners must be filled before the selection loops below search them by item id.
        pickers.populatePersons(personSpinner, database);
        pickers.populateAccounts(accountSpinner, 1, database);
        pickers.populateCategories(categorySpinner, 0, database);

        if (expenseId == 0) { //restore last used values.
            SharedPreferences lastUsedEntries = getPreferences(Context.MODE_PRIVATE);
            // Ids saved by saveExpense in this activity's own preferences. When a stored id
            // (default 0) matches no spinner item, the loop finds nothing and the spinner keeps
            // its initial selection.
            long account_id = lastUsedEntries.getLong("exp_account_id", 0);
            for (int pos = 0; pos < accountSpinner.getCount(); pos++) {
                if (accountSpinner.getItemIdAtPosition(pos) == account_id) {
                    accountSpinner.setSelection(pos);
                    break;
                }
            }
            long category_id = lastUsedEntries.getLong("exp_category_id", 0);
            for (int pos = 0; pos < categorySpinner.getCount(); pos++) {
                if (categorySpinner.getItemIdAtPosition(pos) == category_id) {
                    categorySpinner.setSelection(pos);
                    break;
                }
            }
            long person_id = lastUsedEntries.getLong("exp_person_id", 0);
            for (int pos = 0; pos < personSpinner.getCount(); pos++) {
                if (personSpinner.getItemIdAtPosition(pos) == person_id) {
                    personSpinner.setSelection(pos);
                    break;
                }
            }
        }

        SwitchCompat plannedSwitch = findViewById(R.id.planned_expense);
        //if editing expense update controls with expense data.
        if (expenseId != 0) {
            // The LEFT JOIN keeps expenses that have no bank message; their Body comes back as an
            // empty string and the message box stays hidden.
            String SQL = "SELECT exp._id, exp.Date, exp.Time, exp.Account_id, exp.Person_id, exp.Category_id, cat.Incomes, exp.Sum, exp.Comm, exp.Planned, IFNULL(bm.body, '') as Body, bm._id as message_id " +
                    "FROM Expenses as exp JOIN Categories as cat on exp.Category_id = cat._id " +
                    "LEFT JOIN BankMessages as bm on bm.Expense_id = exp._id " +
                    "WHERE exp._id = " + expenseId;
            Cursor c = database.rawQuery(SQL, null);
            // If no row comes back (the inner join on Categories also drops an expense whose
            // Category_id has no category row), the form keeps its defaults.
            if (c.moveToFirst()) {
                messageId = c.getLong(c.getColumnIndexOrThrow("message_id"));
                if (!copy) {
                    String date = c.getString(c.getColumnIndexOrThrow("Date"));
                    String time = c.getString(c.getColumnIndexOrThrow("Time"));
                    date = period.convertDateString(date);
                    time = period.convertTimeToDisplay(time);
                    int planned = c.getInt(c.getColumnIndexOrThrow("Planned"));
                    boolean isOntime = getIntent().getExtras().getBoolean("isOnTime", false);
                    // The switch shows planned only when the row is planned and the caller did not
                    // pass isOnTime.
                    plannedSwitch.setChecked(planned != 0 && !isOntime);

                    dateView.setText(date);
                    timeView.setText(time);
                }
                int SelectedAccount = c.getInt(c.getColumnIndexOrThrow("Account_id"));
                int SelectedCategory = c.getInt(c.getColumnIndexOrThrow("Category_id"));
                int SelectedPerson = c.getInt(c.getColumnIndexOrThrow("Person_id"));
                double sum = c.getDouble(c.getColumnIndexOrThrow("Sum"));
                String comment = c.getString(c.getColumnIndexOrThrow("Comm"));

                // Categories 1 and 2 hold transfers and debts, which this screen does not
                // edit: it closes instead of showing a form that cannot save.
                if (SelectedCategory < 3) {
                    // The cursor is closed here because the early return skips the close further
                    // down along with the rest of onCreate.
                    c.close();
                    finish();
                    return;
                }
                // Same id search as the last-used restore, now with the record's own account,
                // category and person.
                for (int pos = 0; pos < accountSpinner.getCount(); pos++) {
                    if (accountSpinner.getItemIdAtPosition(pos) == SelectedAccount) {
                        accountSpinner.setSelection(pos);
                        break;
                    }
                }
                for (int pos = 0; pos < categorySpinner.getCount(); pos++) {
                    if (categorySpinner.getItemIdAtPosition(pos) == SelectedCategory) {
                        categorySpinner.setSelection(pos);
                        break;
                    }
                }
                for (int pos = 0; pos < personSpinner.getCount(); pos++) {
                    if (personSpinner.getItemIdAtPosition(pos) == SelectedPerson) {
                        personSpinner.setSelection(pos);
                        break;
                    }
                }
                // Expenses are stored negative and shown positive; a stored value of zero or above
                // shows as 0. E.g. -12.5 becomes 12.5 and displays as 12.50, while -12 formats as
                // 12.00 and displays as 12.
                sum = sum * -1;
                if (sum <= 0) {
                    sum = 0.0f;
                }
                // DecimalFormat follows the default locale, so digits may be non-ASCII and the
                // separator a comma or the Arabic decimal sign; normalizeDigits and the replace
                // bring these to ASCII digits and a dot before splitting, and the pattern's two
                // fraction digits fill temp[1].
                String newSum = (new DecimalFormat("#0.00").format(sum));
                newSum = normalizeDigits(newSum);
                newSum = newSum.replace(",", ".");
                String[] temp = newSum.split(Pattern.quote("."));
                if (!temp[1].equals("00")) {
                    sumInput.setText(newSum);
                } else {
                    sumInput.setText(temp[0]);
                }

                // Keeps the setText below from opening the suggestion dropdown.
                suppressSuggestion = 1;
                commentInput.setText(comment);
                commentInput.setSelection(commentInput.getText().length()); //set cursor at comment end

                if (!copy) {
                    String body = c.getString(c.getColumnIndexOrThrow("Body"));
                    if (!body.equals("")) {
                        findViewById(R.id.body_box).setVisibility(View.VISIBLE);
                        TextInputEditText bodyView = findViewById(R.id.body);
                        bodyView.setText(body);
                        // Removing the key listener makes the message text read-only while it
                        // stays selectable for the context action.
                        bodyView.setKeyListener(null);
                    }
                }
            }
            c.close();
            if (copy) {
                // Cleared only after the row has been read, so the copy is saved as a new record.
                expenseId = 0;
            }
        }

        TextInputEditText body = findViewById(R.id.body);
        body.setKeyListener(null); //value is read only
        // Both the selection and the cursor toolbars use actionModeCallback, which trims the menu
        // and offers the add-to-words action.
        body.setCustomSelectionActionModeCallback(actionModeCallback);
        body.setCustomInsertionActionModeCallback(actionModeCallback);

        if (!copy) {
            // A copy never carries the source message over.
            smsId = getIntent().getExtras().getLong("sms_ID", 0);
        } else {
            smsId = 0;
        }
        if (smsId > 0) {
            // The body's add-to-words action then writes to this message.
            messageId = smsId;
            findViewById(R.id.body_box).setVisibility(View.VISIBLE);
            // The account comes from the bank that sent the message; Shop is an empty string when
            // the message has none.
            String SQL = "SELECT bm._id, bm.DateTime, bm.Body, bm.Sum, b.Account_id, IFNULL(bm.Shop, '') as Shop " +
                    "FROM BankMessages as bm JOIN Banks as b on b._id = bm.Bank_id " +
                    "WHERE bm._id = " + smsId;
            Cursor c = database.rawQuery(SQL, null);
            if (c.moveToFirst()) {
                body.setText(c.getString(c.getColumnIndexOrThrow("Body")));

                String MsgDate = c.getString(c.getColumnIndexOrThrow("DateTime"));
                MsgDate = period.convertDateTimeToDate(MsgDate);
                String MsgTime = c.getString(c.getColumnIndexOrThrow("DateTime"));
                MsgTime = period.convertDateTimeToTime(MsgTime);
                double sum = c.getDouble(c.getColumnIndexOrThrow("Sum"));
                dateView.setText(MsgDate);
                timeView.setText(MsgTime);
                // Message amounts of zero or below are negated and positive ones kept, so the form
                // receives a non-negative value; e.g. -250 shows as 250.
                if (sum <= 0) {
                    sum = sum * -1;
                }
                String newSum = (new DecimalFormat("#0.00").format(sum));
                newSum = normalizeDigits(newSum);
                newSum = newSum.replace(",", ".");
                String[] temp = newSum.split(Pattern.quote("."));
                if (!temp[1].equals("00")) {
                    sumInput.setText(newSum);
                } else {
                    sumInput.setText(temp[0]);
                }

                int SelectedAccount = c.getInt(c.getColumnIndexOrThrow("Account_id"));
                for (int pos = 0; pos < accountSpinner.getCount(); pos++) {
                    if (accountSpinner.getItemIdAtPosition(pos) == SelectedAccount) {
                        accountSpinner.setSelection(pos);
                        break;
                    }
                }
                String shop = c.getString(c.getColumnIndexOrThrow("Shop"));
                // Only shop names longer than three characters after trimming are used to look up
                // a comment.
                if (shop.trim().length() > 3) {
                    // Finds comments of past non-income expenses linked to messages from the same
                    // shop, one row per comment, ordered by how often each was used; HAVING leaves
                    // out empty comments, so the first row is the most frequent real one.
                    String query = "SELECT Count(*) as Count, bm.Shop, exp.Comm FROM BankMessages as bm JOIN Expenses as exp on bm.Expense_id = exp._id " +
                            "JOIN Categories as cat on exp.Category_id = cat._id " +
                            "WHERE cat.Incomes = 0 AND Shop = ? GROUP BY bm.Shop, exp.Comm " +
                            "HAVING IFNULL(exp.Comm, '') != '' " +
                            "ORDER BY Count(*) DESC";
                    Cursor c1 = database.rawQuery(query, new String[]{shop.trim()});
                    if (c1.moveToFirst()) {
                        String comment = c1.getString(c1.getColumnIndexOrThrow("Comm"));
                        // Comments of two characters or fewer are ignored; otherwise the comment
                        // is filled in and its usual category picked.
                        if (comment.trim().length() > 2) {
                            commentInput.setText(comment);
                            // This setText runs without suppressSuggestion, so the watcher has
                            // just built a suggestion list; the dropdown is closed here.
                            commentInput.dismissDropDown();
                            selectCategoryForComment(commentInput);
                        }
                    }
                    c1.close();
                }
            }
            c.close();
        }

        if (smsId == 0 && expenseId == 0) {
            findViewById(R.id.body_box).setVisibility(View.GONE); // hide message box.
        }

        FloatingActionButton fab = findViewById(R.id.save_fab);
        if (themeMode == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryLight, typedValue, true);
            ColorStateList colorStateList = ColorStateList.valueOf(typedValue.data);
            fab.setBackgroundTintList(colorStateList);
        }
        fab.setOnClickListener(this::onSaveClicked);
        PriceUtils.hideFabUntilDrawnFast(fab);

        // Registered after the form is filled, so the setChecked call in the edit path above does
        // not trigger onPlannedChanged.
        plannedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPlannedChanged(plannedSwitch, buttonView, isChecked));



        boolean widget = getIntent().getExtras().getBoolean("Widget", false);
        if (widget) {
            // Launches from the widget open the calculator at once.
            openCalculator();
        }
    }

    private void onSumClicked(View v) {
        openCalculator();
    }
    private void onCalculatorClicked(View v) {
        openCalculator();
    }
    private void onCommentItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View focusedView = commentInput;
                // Hides the keyboard with the comment field's window token, then picks the
                // category most used with the chosen comment.
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        selectCategoryForComment(commentInput);
    }
    private void openCalculator() {
        // Hands the sum field to CalculatorDialog; the dialog object itself is not kept here.
        new CalculatorDialog(sumInput);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp is pixels divided by density; e.g. 1080 px at density 2.625 gives 411 dp,
        // cut down from 411.4, and the banner height is then chosen for that width in the current
        // orientation.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    private void initAds(Handler handler) {
        try {
            // Runs on the executor thread and builds the view with the application context. If
            // building fails, the exception is printed and loading is still posted, where loadAd's
            // own catch handles the outcome.
            adView = new AdView(getApplicationContext());
            adView.setAdSize(getAdSize());
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        // Attaching to the layout and loading happen on the main thread through the Handler from
        // onCreate.
        handler.post(() -> loadAd(adRequest));
    }
    private void loadAd(AdRequest adRequest) {
        try {
            LinearLayout adContainer = findViewById(R.id.ad);
            // The listener is set before loadAd so that AdLayoutAdjuster runs when this request
            // finishes and moves the save button.
            adContainer.addView(adView);
            adView.setAdListener(new AdLayoutAdjuster(this));
            adView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Used by AdLayoutAdjuster to read the ad size.
    static AdView getAdView(AddExpenseActivity activity) {
        return activity.adView;
    }

    /**
     * Treats a drop of the visible frame's bottom by more than 15% of the root view height as an
     * open keyboard and scrolls by the view's top offset plus its height. E.g. a 2000 px root with
     * the frame ending at 1200 px gives 800 > 300, so a view at y 900 with height 150 scrolls the
     * content by 1050 px.
     */
    private static void keepViewVisible(ScrollView scrollView, View viewToMove) {
        Rect rect = new Rect();
        scrollView.getWindowVisibleDisplayFrame(rect);

        int screenHeight = scrollView.getRootView().getHeight();
        int keypadHeight = screenHeight - rect.bottom;

        if (keypadHeight > screenHeight * 0.15) {
            // keyboard is opened, scroll up
            if (viewToMove != null) {
                scrollView.smoothScrollBy(0, (int) viewToMove.getY() + viewToMove.getHeight());
            }
        }
    }

    private void onSaveClicked(View v) {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View focusedView = commentInput;
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkBudgetAndSave();
    }

    public void getDateClick(View v) {
        SwitchCompat plannedSwitch = findViewById(R.id.planned_expense);
        // Turning the switch off fires onPlannedChanged, which resets date and time to now before
        // the picker opens; if the switch was already off, no listener fires.
        plannedSwitch.setChecked(false);
        pickers.showDatePickerWithMax(v, true);
    }

    public void getTimeClick(View v) {
        pickers.showTimePicker(v);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent()); //no need to update anything
        finish();
        // The animation is set right after finish so it replaces the default exit transition.
        overridePendingTransition(R.anim.no_anim, R.anim.crossfade);
    }

    /**
     * Switching on opens the date picker tied to both fields and the switch; switching off puts
     * back the current date and time in the locale's short formats.
     */
    private void onPlannedChanged(SwitchCompat plannedSwitch, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            pickers.showDatePicker(dateView, timeView, plannedSwitch);
        } else {
            final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            Date now = Calendar.getInstance().getTime();
            String localDate = dateFormat.format(now);
            dateView.setText(localDate);

            final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            String nowTime = timeFormat.format(now);
            timeView.setText(nowTime);
        }
    }

    final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_add_item, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Drops items from the front of the menu until the first remaining one has order 1000
            // or more, leaving only the items sorted from that point on.
            while (menu.getItem(0).getOrder() < 1000) {
                menu.removeItem(menu.getItem(0).getItemId());
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.AddToWords) {
                TextInputEditText body = findViewById(R.id.body);
                int start = body.getSelectionStart();
                int end = body.getSelectionEnd();

                // The selected text, untrimmed, is what gets stored as Shop if the checks pass.
                String fSelection = Objects.requireNonNull(body.getText()).toString().substring(start, end);
                if (checkBankWords(fSelection)) {
                    Toast.makeText(getApplicationContext(), R.string.wordExists, Toast.LENGTH_SHORT).show();

                } else {
                    ContentValues values = new ContentValues();
                    values.put("Shop", fSelection);
                    String where = "_id=" + messageId;
                    // The chosen text becomes the message's Shop, which the message path in
                    // onCreate later uses to look up a comment.
                    database.update("BankMessages", values, where, null);
                    body.setSelection(0);
                    Toast.makeText(getApplicationContext(), R.string.updateMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    /**
     * Returns true to refuse the selection when it is under three characters after trimming, or
     * when any comma-separated entry of the bank's income, expense or excluded words or card
     * numbers contains it, compared trimmed and lower-cased. E.g. ExpWords "coffee shop,taxi" and
     * the selection "Shop" are refused, since "coffee shop" contains "shop". Without a matching
     * message row it returns false.
     */
    private boolean checkBankWords(String fSelection) {
        String sQuery = "SELECT IFNULL(b.CardNumber, '') as CardNumber, IFNULL(b.IncWords, '') as IncWords, IFNULL(b.ExpWords, '') as ExpWords, IFNULL(b.ExclWords, '') as ExclWords " +
                "FROM BankMessages as bm JOIN Banks as b on bm.Bank_id = b._id " +
                "WHERE bm._id = " + messageId;
        Cursor c = database.rawQuery(sQuery, null);
        boolean breakVal = false;
        if (c.moveToFirst()) {
            String incWords = c.getString(c.getColumnIndexOrThrow("IncWords"));
            String expWords = c.getString(c.getColumnIndexOrThrow("ExpWords"));
            String exclWords = c.getString(c.getColumnIndexOrThrow("ExclWords"));
            String cardNumber = c.getString(c.getColumnIndexOrThrow("CardNumber"));

            // An empty column splits into one empty entry, which contains no selection of three or
            // more characters.
            String[] existingIncomes = incWords.split(",");
            String[] existingExpenses = expWords.split(",");
            String[] existingExcl = exclWords.split(",");
            String[] existingCards = cardNumber.split(",");

            if (fSelection.trim().length() < 3) {
                breakVal = true;
            }
            if (!breakVal) {
                for (String existingIncome : existingIncomes) {
                    if (existingIncome.toLowerCase().trim().contains(fSelection.toLowerCase().trim())) {
                        breakVal = true;
                        break;
                    }
                }
                if (!breakVal) {
                    for (String existingExpense : existingExpenses) {
                        if (existingExpense.toLowerCase().trim().contains(fSelection.toLowerCase().trim())) {
                            breakVal = true;
                            break;
                        }
                    }
                    if (!breakVal) {
                        for (String existingExclWord : existingExcl) {
                            if (existingExclWord.toLowerCase().trim().contains(fSelection.toLowerCase().trim())) {
                                breakVal = true;
                                break;
                            }
                        }
                        if (!breakVal) {
                            for (String existingCard : existingCards) {
                                if (existingCard.toLowerCase().trim().contains(fSelection.toLowerCase().trim())) {
                                    breakVal = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        c.close();
        return breakVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A new entry gets the add menu; an edit gets the edit menu and the edit title.
        if (expenseId == 0) {
            getMenuInflater().inflate(R.menu.menu_add_expense, menu);
        }
        else {
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.edit_expense);
            getMenuInflater().inflate(R.menu.menu_edit_expense, menu);
        }
        MenuItem saveItem = menu.findItem(R.id.save);
        // The save item is hidden in both menus; saving goes through the floating button, though
        // onOptionsItemSelected still handles R.id.save.
        saveItem.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Exceptions here are printed rather than thrown, so super.onDestroy always runs.
        try {
            if (adView != null) {
                adView.destroy();
            }
            database.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent returnIntent = new Intent();
        // do_update is put on the result, yet the home action returns it with RESULT_CANCELED.
        returnIntent.putExtra("do_update", 1);

        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View focusedView = commentInput;
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            overridePendingTransition(R.anim.no_anim, R.anim.crossfade);
        }
        if (id == R.id.save) {
            checkBudgetAndSave();
        }
        if (id == R.id.delete) {
            //show alert
            Drawable icon = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_delete_black_24dp);

            // Only non-zero theme modes get the tinted icon; Android 10 and later use a BlendMode
            // filter, older versions a PorterDuff one.
            if (themeMode != 0 && icon != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Api29Helper.prepare();
                    icon.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.colorForDarkIcon), BlendMode.SRC_IN));
                } else {
                    icon.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.colorForDarkIcon), PorterDuff.Mode.SRC_IN);
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
            // Confirming runs deleteExpense; cancel only closes the dialog.
            builder.setTitle(R.string.title_delete)
                    .setMessage(R.string.delete_expense)
                    .setIcon(icon)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, this::deleteExpense)
                    .setNegativeButton(R.string.cancel, AddExpenseActivity::dismissDialog);
            AlertDialog alert = builder.create();
            alert.show();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (adView != null) {
                adView.pause();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (adView != null) {
                adView.resume();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // When the selected category item has id 100000, the category list is rebuilt on return
        // and the second-to-last entry selected, e.g. position 10 of 12.
        if (categorySpinner != null && categorySpinner.getSelectedItemId() == 100000) {
            pickers.populateCategories(categorySpinner, 0, database);
            categorySpinner.setSelection(categorySpinner.getCount() - 2);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so preferences are read from newBase; an empty language keeps the
        // system locale.
        SharedPreferences prefs = newBase.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String lang = prefs.getString("language", "");
        Objects.requireNonNull(lang);
        if (!lang.equals("")) {
            super.attachBaseContext(PriceUtils.setAppLocale(newBase, lang));
        }
        else {
            super.attachBaseContext(newBase);
        }
    }

    private void checkBudgetAndSave() {
        // With ConsiderPlanned off (the default), planned expenses are left out of the month's
        // total.
        boolean showPlanned = prefs.getBoolean("ConsiderPlanned", false);
        String sPlanned = " AND planned = 0";
        if (showPlanned) {
            sPlanned = "";
        }
        DatePeriod period = new DatePeriod();
        // The budget month comes from the date shown in the form, not from today.
        period.setMonthOf(prefs, dateView.getText().toString());

        Date startDate = period.getDateStart();
        Date endDate = period.getDateEnd();
        Format formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String myStartDate = formatter.format(startDate.getTime());
        String myEndDate = formatter.format(endDate.getTime());

        long selectedCategory = categorySpinner.getSelectedItemId();
        double expensesSum = 0;
        String catName = "";

        // Totals the other expenses of this category in the period, each scaled by its account
        // currency's ExchangeRate; exp._id <> expenseId keeps an edited record from being counted
        // alongside its new amount.
        String SQL = " SELECT IFNULL(Sum(exp.Sum * c.ExchangeRate), 0) as Sum, cat.Category FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id " +
                "JOIN Currency as c on a.currency_id = c._id " +
                "JOIN Categories as cat on exp.Category_id = cat._id " +
                "WHERE exp.Category_id = " + selectedCategory + " " +
                "AND exp.Date BETWEEN '" + myStartDate + "' AND '" + myEndDate + "'" + sPlanned + " AND exp._id <> " + expenseId;
        Cursor c = database.rawQuery(SQL, null);
        if (c.moveToFirst()) {
            expensesSum = c.getDouble(c.getColumnIndexOrThrow("Sum"));
            catName = c.getString(c.getColumnIndexOrThrow("Category"));
            // Stored sums are negative, so the total is flipped to positive.
            if (expensesSum < 0) {
                expensesSum = expensesSum * -1;
            }
        }
        c.close();
        double newSum = 0.0;
        if (Objects.requireNonNull(sumInput.getText()).toString().length() > 0) {
            // The typed amount is negated for storage and an empty field counts as 0; a comma
            // decimal is accepted, e.g. 12,5 becomes -12.5.
            newSum = (Double.parseDouble(sumInput.getText().toString().replace(",", "."))) * -1; //save as negative
        }
        // Adds the typed amount back as a positive value; e.g. 300 already spent plus 50 typed
        // gives 350, and with a 320 budget exceed is 30 and the warning appears.
        expensesSum += newSum * -1; //if editing create a sum with existing sum.
        String budgetSymbol = "";
        double budgetSum = 0.0;
        // Budget rows are keyed by the period's start date; with no rows the sum is 0 and no
        // warning is shown.
        SQL = "SELECT IFNULL(Sum(bg.Sum * c.ExchangeRate), 0) as Sum, c.Symbol FROM Budget as bg JOIN Currency as c on bg.currency_id = c._id " +
                "WHERE bg.Category_id = " + selectedCategory + " AND bg.Period = '" + myStartDate + "'";


        Cursor c1 = database.rawQuery(SQL, null);
        if (c1.moveToFirst()) {
            budgetSum = c1.getDouble(c1.getColumnIndexOrThrow("Sum"));
            budgetSymbol = c1.getString(c1.getColumnIndexOrThrow("Symbol"));
        }
        c1.close();
        double exceed = expensesSum - budgetSum;

        // Warns only when a budget exists and would be exceeded; otherwise the expense is saved at
        // once.
        if (budgetSum != 0 && exceed > 0) {
            Drawable icon = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_warning_black_24dp);
            if (themeMode != 0 && icon != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Api29Helper.prepare();
                    icon.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.colorForDarkIcon), BlendMode.SRC_IN));
                } else {
                    icon.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.colorForDarkIcon), PorterDuff.Mode.SRC_IN);
                }
            }
            // Copied into a final local so the button lambda can capture it.
            final double newSumf = newSum;
            String msg = String.format(getString(R.string.budget_warning_title), catName, PriceUtils.formatPrice(exceed, budgetSymbol, getApplicationContext()));
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
            builder.setTitle(R.string.budget_warning)
                    .setMessage(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setIcon(icon)
                    .setCancelable(true)
                    .setPositiveButton(R.string.save, (dialog, which) -> saveConfirmed(selectedCategory, newSumf, dialog, which));
            // Cancel leaves the form open so the amount or category can be changed.
            builder.setNegativeButton(R.string.cancel, AddExpenseActivity::doNothing);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            saveExpense(selectedCategory, newSum);
        }
    }

    /**
     * The dialog and button id are unused; the save goes ahead with the category and amount
     * captured when the warning was built.
     */
    private void saveConfirmed(long categoryId, double newSum, DialogInterface dialog, int id) { // Saving confirmed
        saveExpense(categoryId, newSum);
    }

    /**
     * Writes the form to Expenses (insert when expenseId is 0, update otherwise), then links the
     * message, schedules the reminder, stores the last-used ids, sets the result and notifies
     * listeners, in that order.
     */
    private void saveExpense(long categoryId, double newSum) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("do_update", 1);
        long selectedPerson = personSpinner.getSelectedItemId();
        SwitchCompat plannedSwitch = findViewById(R.id.planned_expense);
        int planned_tx = 0;
        if (plannedSwitch.isChecked()) {
            planned_tx = 1;
        }
        if (!groupsEnabled) {
            selectedPerson = 1;
        }
        long selectedAccount = accountSpinner.getSelectedItemId();
        ContentValues values = new ContentValues();

        DatePeriod period = new DatePeriod();
        // The shown values may use Arabic or Persian digits; they are made ASCII before DatePeriod
        // converts them to the stored date and time forms.
        String localDate = period.toIsoDate(normalizeDigits(dateView.getText().toString()));
        String localTime = period.toShortTime(normalizeDigits(timeView.getText().toString()));
        // TimeStamp records when the row was written, in epoch milliseconds.
        long tsLong = Calendar.getInstance().getTimeInMillis();

        values.put("Date", localDate);
        values.put("Time", localTime);
        values.put("Account_id", selectedAccount);
        values.put("Person_id", selectedPerson);
        values.put("Category_id", categoryId);
        values.put("Planned", planned_tx);
        values.put("Sum", newSum);
        values.put("Comm", commentInput.getText().toString());
        values.put("TimeStamp", tsLong);
        if (expenseId == 0) {
            database.insert("Expenses", null, values);
            // Only inserts are counted; edits do not advance records_count.
            int recordsCount = prefs.getInt("records_count", 0);
            recordsCount += 1;
            prefs.edit().putInt("records_count", recordsCount).apply();
            // An analytics event is logged when the count reaches 1, 5, 10, 20, 50, 100, 200 or
            // 500; other counts log nothing.
            switch (recordsCount) {
                case 1:
                    logRecordMilestone("added_1_expense_record");
                    break;

                case 5:
                    logRecordMilestone("added_5_expense_record");
                    break;

                case 10:
                    logRecordMilestone("added_10_expense_record");
                    break;

                case 20:
                    logRecordMilestone("added_20_expense_record");
                    break;

                case 50:
                    logRecordMilestone("added_50_expense_record");
                    break;

                case 100:
                    logRecordMilestone("added_100_expense_record");
                    break;

                case 200:
                    logRecordMilestone("added_200_expense_record");
                    break;

                case 500:
                    logRecordMilestone("added_500_expense_record");
                    break;

                default:
                    break;
            }
        } else {
            String where = "_id=" + expenseId;
            database.update("Expenses", values, where, null);
        }

        returnIntent.putExtra("income_Type", 0);
        if (smsId != 0) {
            // The message is linked to the row with the largest _id, which after an insert is the
            // new expense.
            String sQuery = "SELECT MAX(_id) as _id FROM Expenses";
            Cursor c1 = database.rawQuery(sQuery, null);
            if (c1.moveToFirst()) {
                long _id = c1.getLong(c1.getColumnIndexOrThrow("_id"));

                ContentValues messageValues = new ContentValues();
                messageValues.put("Processed", 1);
                messageValues.put("Expense_id", _id);
                String messageWhere = "_id=" + smsId;
                database.update("BankMessages", messageValues, messageWhere, null);
            }
            c1.close();
            // Tells the listening screen through a local broadcast that message data changed.
            Intent inAppNotification = new Intent("notify_activity");
            inAppNotification.putExtra("message", "UpdateSMS");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(inAppNotification);
        }

        // Reminders are on by default. The alarm targets the saved expense: the edited one, or the
        // one with the largest _id when it was just inserted.
        boolean reminderOn = prefs.getBoolean("Reminder", true);
        if (planned_tx == 1 && reminderOn) {

            String sQuery1 = "SELECT MAX(_id) as _id FROM Expenses";
            long newExpenseId = 0;
            Cursor c2 = database.rawQuery(sQuery1, null);
            if (c2.moveToFirst()) {
                newExpenseId = c2.getLong(c2.getColumnIndexOrThrow("_id"));
            }
            c2.close();
            if (expenseId != 0) newExpenseId = expenseId;
            // Both the planned-alarm receiver and the boot receiver are switched on, without
            // killing the app, before the alarm is set.
            ComponentName receiver = new ComponentName(getBaseContext(), PlannedReceiver.class);
            PackageManager pm = getApplicationContext().getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            ComponentName bootReceiver = new ComponentName(getBaseContext(), BootUpReceiver.class);
            PackageManager basePm = getBaseContext().getPackageManager();
            basePm.setComponentEnabledSetting(bootReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);

            AlarmManager alarmManager = (AlarmManager) getBaseContext().getSystemService(ALARM_SERVICE);
            // The inner join on Persons means an account without a matching person yields no row,
            // leaving symbol and name empty in the reminder extras.
            String accountSQL = "SELECT a.Name, c.symbol FROM Accounts as a " +
                    "JOIN Currency as c on a.currency_id = c._id " +
                    "JOIN Persons as p on a.person_id = p._id " +
                    "WHERE a._id = " + selectedAccount;
            String symbol = "";
            String accountName = "";
            Cursor ca = database.rawQuery(accountSQL, null);
            if (ca.moveToFirst()) {
                symbol = ca.getString(ca.getColumnIndexOrThrow("Symbol"));
                accountName = ca.getString(ca.getColumnIndexOrThrow("Name"));
            }
            ca.close();
            // The amount is shown positive in the reminder text.
            if (newSum < 0) {
                newSum = -1 * newSum;
            }
            Intent intent = new Intent(getBaseContext(), PlannedReceiver.class);
            intent.putExtra("expense_ID", newExpenseId);
            intent.putExtra("sum", PriceUtils.formatPrice(newSum, symbol, getBaseContext()));
            intent.putExtra("account", accountName);
            // The expense id is the request code, so each expense gets its own PendingIntent, and
            // AlarmManager replaces an earlier alarm set with an equal one.
            PendingIntent pIntent = PendingIntent.getBroadcast(getBaseContext(),
                    (int) newExpenseId, intent, PendingIntent.FLAG_IMMUTABLE);

            Date date = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date expenseDateTime = null;
            // Expects the yyyy-MM-dd and HH:mm forms from toIsoDate and toShortTime; if parsing
            // fails, the calendar keeps the current time.
            try {
                expenseDateTime = sdf.parse(localDate + " " + localTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (expenseDateTime != null) {
                calendar.setTime(expenseDateTime);
            }
            // From Android 12, without exact-alarm permission an inexact alarm that may fire while
            // idle is used; otherwise an alarm clock entry fires at the exact time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                            pIntent);
                } else {
                    AlarmManager.AlarmClockInfo ac =
                            new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pIntent);
                    Objects.requireNonNull(alarmManager).setAlarmClock(ac, pIntent);
                }
            } else {
                AlarmManager.AlarmClockInfo ac =
                        new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pIntent);
                Objects.requireNonNull(alarmManager).setAlarmClock(ac, pIntent);
            }
            // Lets the caller know that a planned entry was saved.
            returnIntent.putExtra("Planned", true);
        }
        // From here prefs points to this activity's own preferences, where onCreate reads the
        // last-used ids back for a new expense.
        prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("exp_account_id", selectedAccount);
        editor.putLong("exp_person_id", selectedPerson);
        editor.putLong("exp_category_id", categoryId);
        editor.apply();
        // The result is set before finish so the caller receives it; the local broadcast still
        // goes out after finish because the method keeps running.
        setResult(RESULT_OK, returnIntent);
        updateWidget();
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
        broadcastExpenseUpdate();
    }

    /**
     * The event name is the milestone string, with completed set to yes.
     */
    private void logRecordMilestone(String message) {
        final Bundle params = new Bundle();
        params.putString("completed", "yes");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AddExpenseActivity.this);
        mFirebaseAnalytics.logEvent(message, params);
    }

    /**
     * Button callback that adds nothing; the dialog closes itself when a button is pressed.
     */
    private static void doNothing(DialogInterface dialogInterface, int i) {
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
    }

    /**
     * Deletes only the Expenses row for expenseId, then reports success, refreshes widgets and
     * closes with the reverse slide animation.
     */
    private void deleteExpense(DialogInterface dialog, int id) {
        String where = "_id=" + expenseId;
        database.delete("Expenses", where, null);
        Toast.makeText(getApplicationContext(), R.string.expense_deleted, Toast.LENGTH_SHORT).show();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("do_update", 1);
        setResult(RESULT_OK, returnIntent);
        updateWidget();
        dialog.cancel();
        finish();
        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_up);
        broadcastExpenseUpdate();
    }

    /**
     * Each edit of the comment text, unless suppressed, reloads the dropdown with distinct
     * comments that contain the text, taken from non-income expenses dated in the last 180 days
     * and sorted alphabetically.
     */
    private void setupCommentSuggestions (AutoCompleteTextView commentInput) {
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressSuggestion == 1) {
                    suppressSuggestion = 0;
                } else {
                    // Single quotes are doubled because the text is placed inside a quoted SQL
                    // literal.
                    String search = s.toString();
                    search = search.replace("'", "''"); //handle comment edge case.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date endDate = new Date();
                    // 180 days in milliseconds is 180 × 86,400,000 = 15,552,000,000, beyond the
                    // int range, which is why the long literal is needed.
                    Date daysAgo = new Date(endDate.getTime() - (180L * (1000 * 60 * 60 * 24)));

                    String formattedEndDate = df.format(endDate);
                    String formattedStartDate = df.format(daysAgo);
                    // BETWEEN includes both ends, so entries from today and from the day 180 days
                    // back both count.
                    String addUntil = " AND e.Date BETWEEN '" + formattedStartDate + "' AND '" + formattedEndDate + "'";
                    String query = "SELECT e.Comm FROM Expenses as e JOIN Categories as cat on e.Category_id = cat._id WHERE e.Comm like '%" + search + "%' AND cat.Incomes = 0" + addUntil +" GROUP BY e.Comm ORDER BY e.Comm";
                    Cursor c1 = database.rawQuery(query, null);
                    ArrayList<String> comments = new ArrayList<>();
                    if (c1.moveToFirst()) {
                        do {
                            comments.add(c1.getString(c1.getColumnIndexOrThrow("Comm")));
                        } while (c1.moveToNext());
                    }
                    c1.close();
                    // Theme mode 0 uses the app's list_dark row layout; the others use the
                    // platform single-line dropdown row.
                    ArrayAdapter<String> adapter = themeMode == 0 ?
                            new ArrayAdapter<>(getApplicationContext(), R.layout.list_dark, comments) :
                            new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_dropdown_item_1line, comments);
                    commentInput.setAdapter(adapter);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps focus on the comment field after each change, programmatic fills included.
                commentInput.requestFocus();
            }
        });
    }

    /**
     * Sends an explicit update broadcast to expensesWidget carrying all of its current widget ids,
     * so every placed widget refreshes.
     */
    private void updateWidget() {
        Intent updatewidget = new Intent(this, expensesWidget.class);
        updatewidget
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(getApplication());
        ComponentName widgetComponent = new ComponentName(getApplication(),
                expensesWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        updatewidget.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                widgetIds);

        sendBroadcast(updatewidget);
    }
    private void broadcastExpenseUpdate() {
        // Receivers registered in this process for notify_update_data reload their expense data.
        Intent inAppNotification = new Intent("notify_update_data");
        inAppNotification.putExtra("message", "Update Expenses");
        LocalBroadcastManager.getInstance(this).sendBroadcast(inAppNotification);
    }

    /**
     * Picks the category most often used with exactly this comment, but only if it leads the
     * runner-up by more than two records. E.g. 7 against 4 selects it and 5 against 3 does not; a
     * comment used 3 times in a single category selects it, 2 times does not.
     */
    private void selectCategoryForComment(AutoCompleteTextView commentInput) {
        String selComment = commentInput.getText().toString();
        // Quotes are doubled for the quoted SQL literal below.
        selComment = selComment.replaceAll("'", "''");
        String query = "SELECT Category_id, COUNT(*) as Records FROM Expenses as exp " +
                "WHERE Comm = '" + selComment + "' " +
                "GROUP BY Category_id " +
                "ORDER BY Count(*) DESC";
        int catId = 0;
        long countVal = 0;
        long countNextVal = 0;
        Cursor c1 = database.rawQuery(query, null);
        if (c1.moveToFirst()) {
            countVal = c1.getLong(c1.getColumnIndexOrThrow("Records"));
            catId = c1.getInt(c1.getColumnIndexOrThrow("Category_id"));
        }
        if (c1.moveToNext()) {
            countNextVal = c1.getLong(c1.getColumnIndexOrThrow("Records"));
        }
        c1.close();
        long diff = countVal - countNextVal;
        // catId 0 means no past record had this comment.
        if (catId > 0 && diff > 2) {
            for (int pos = 0; pos < categorySpinner.getCount(); pos++) {
                if (categorySpinner.getItemIdAtPosition(pos) == catId) {
                    categorySpinner.setSelection(pos);
                    break;
                }
            }
        }
    }

    /**
     * Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII, then turns commas and the
     * Arabic decimal separator into dots; e.g. Arabic digits for 12, the Arabic separator and
     * digits for 50 become 12.50. Other characters pass through unchanged, and a comma used for
     * grouping also becomes a dot.
     */
    private String normalizeDigits(String input) {
        // normalize
        char[] normalized = new char[input.length()];
        for (int i = 0; i < input.length(); i++) {
            int value = input.charAt(i);
            if (value >= 0x0660 && value <= 0x0669) {
                // Arabic range from 0660 to 0669 maps to 0 to 9.
                value -= 0x0630;
            } else if (value >= 0x06f0 && value <= 0x06f9) {
                // Persian range from 06f0 to 06f9 maps to 0 to 9.
                value -= 0x06c0;
            }
            normalized[i] = (char) value;
        }
        // Convert normalized from chars to string.
        String normalizedAlphanumericInput = new String(normalized);
        return normalizedAlphanumericInput.replace(",", ".")
                .replace("٫", ".");
    }

}
