/*
 * Edits one row of the Banks table: the sender phone, linked account, card number, sample SMS and
 * the comma-separated income, expense and exclusion keyword lists for that bank. onCreate applies
 * the saved theme and opens the database. It fills the account spinner from the database and the
 * phone spinner from the SMS inbox, then, when a non-zero bank_ID extra arrives, loads that row
 * into the form. The sample field cannot be typed into; it is filled by picking a message from the
 * selected phone's inbox, and selecting text in it offers a menu that appends the selection to a
 * keyword list or to the card number. Save and delete write through the shared db handle and
 * return RESULT_OK with do_update=1, while back and home leave without that flag.
 */
package com.evtero.finance.sms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

public class SmsSettingsActivity extends AppCompatActivity {
    /**
     * Writable database opened in onCreate and closed in onDestroy; every read, insert, update and
     * delete in this activity goes through it.
     */
    private SQLiteDatabase db;
    /**
     * Row id of the bank being edited, from the bank_ID extra; 0 means a new bank, which switches
     * saving to insert and the options menu to menu_main.
     */
    private long mBankID;
    /**
     * Theme index from the Theme preference, default 1. Values other than 1 pick a style from
     * transp_themes, and index 0 alone also changes the tints of the SMS dialog icon, the pick
     * button and the save button.
     */
    private int mStyle;
    /**
     * Sender-phone spinner filled from the SMS inbox, and account spinner filled from the
     * database; their selected views are read directly when saving, loading messages and placing
     * help targets.
     */
    private Spinner mPhones, mAccounts;
    /**
     * Bank name field; its window token is also used to hide the keyboard before validation.
     */
    private TextView mName;
    /**
     * Lists the inbox messages whose address equals the phone shown in the spinner, newest first
     * by descending _id, with each row showing only the body. Single quotes are doubled, so a
     * value such as O'Hara becomes O''Hara and stays one SQL string literal in the selection. The
     * match is exact, so only messages whose address equals the spinner text appear. Tapping a row
     * hands it to useSmsAsExample, which copies its body and closes the dialog.
     */
    private void loadSMSList (final ListView smsListView, final AlertDialog dialog) {
        String phoneNumber = ((TextView)mPhones.getSelectedView()).getText().toString();
        phoneNumber = phoneNumber.replace("'", "''");
        String selectFilter= "address = '" + phoneNumber + "'";
        // The inbox is read through the SMS content provider, which returns rows only when the app
        // holds SMS read permission.
        Uri inboxUri = Uri.parse("content://sms/inbox");
        String[] projection = new String[] { "_id", "address", "body" };
        String order = "_id DESC";
        Cursor c = getContentResolver().query(inboxUri, projection, selectFilter, null, order);
        String[] displayFields = new String[] {"body"};
        int[] displayViews = new int[] { android.R.id.text1 };
        // Flags 0 turns off automatic requery; from here the adapter holds the cursor, and
        // changeCursor(null) on dismiss releases it.
        SimpleCursorAdapter sca = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c, displayFields, displayViews, 0);
        smsListView.setAdapter(sca);
        // The inbox cursor is closed when the dialog goes away.
        dialog.setOnDismissListener(d -> sca.changeCursor(null));
        smsListView.setOnItemClickListener((p,v,pos,id)-> this.useSmsAsExample(dialog,p,v,pos,id));
    }
    /**
     * Builds the message picker: tints the SMS icon, inflates the list layout, creates the dialog
     * and fills the list before showing it. loadSMSList needs the dialog object to attach its
     * dismiss and item-click handling, so the dialog is created first and shown last.
     */
    private void showSMSDialog() {
        Drawable dr = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_sms_black_24);
        // Theme index 0 tints the icon with colorAccent and any other index with
        // darkSecondaryTextColor; the two branches differ only in that color.
        if (mStyle != 0) {
            if (dr != null) {
                // Below API 29 the PorterDuff overload is used; from API 29 a BlendMode filter
                // from ColorFilterFactory is used. Both apply SRC_IN, which fills the icon's shape
                // with the chosen color.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    dr.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.darkSecondaryTextColor),
                            PorterDuff.Mode.SRC_IN);
                else {
                    Api29Helper.prepare();
                    dr.setColorFilter(ColorFilterFactory.createColorFilter(
                            ContextCompat.getColor(getApplicationContext(), R.color.darkSecondaryTextColor), BlendMode.SRC_IN));
                }
            }
        } else {
            if (dr != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    dr.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                else {
                    Api29Helper.prepare();
                    dr.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorAccent), BlendMode.SRC_IN));
                }
            }
        }
        View customLayout = View.inflate(this, R.layout.layout_sms_sample_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.title_dlg_sms_list)
                .setView(customLayout)
                .setIcon(dr)
                .setCancelable(true)
        ;
        AlertDialog dlg = builder.create();
        ListView smsListView = customLayout.findViewById(R.id.lv_sms_list_press);
        loadSMSList(smsListView, dlg);
        dlg.show();
    }
    /**
     * Collects the distinct sender addresses in the inbox and offers them in the phone spinner.
     * The TreeSet drops duplicates and keeps natural string order, so messages from 900, 900 and
     * 12345 give the two entries 12345 and 900, because strings compare by character, not by
     * numeric value. If the query returns null, the spinner gets no adapter and has no selected
     * view, which onPickSmsClicked reports as no phone chosen.
     */
    private void loadPhoneNumbers() {
        mPhones = findViewById(R.id.spin_bank_phone);
        Uri inboxUri = Uri.parse("content://sms/inbox");
        String[] projection = new String[] { "_id", "address" };
        String order = "address";
        Cursor cursor = getContentResolver().query(inboxUri, projection, null, null, order);
        if (cursor != null) {
            Set<String> strPhones = new TreeSet<>();
            if (cursor.moveToFirst()) {
                do {
                    int addrIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS);
                    String addr = cursor.getString(addrIndex);
                    strPhones.add(addr);
                } while (cursor.moveToNext());
            }
            List<String> listPhones = new ArrayList<>(strPhones);
            ArrayAdapter<String> phoneAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, listPhones);
            mPhones.setAdapter(phoneAdapter);
            cursor.close();
        }
    }
    /**
     * Copies the tapped row's text, which is the message body, into the sample field and cancels
     * the dialog. Cancelling also dismisses it, so the dismiss listener set in loadSMSList
     * releases the inbox cursor. Only the view v is used; the other click arguments are ignored.
     */
    private void useSmsAsExample(AlertDialog dlg, AdapterView<?> p, View v, int pos, long id) {
        TextView tv = v.findViewById(android.R.id.text1);
        TextInputEditText edExample = findViewById(R.id.ed_bank_example);
        edExample.setText(tv.getText().toString());
        dlg.cancel();
    }
    /**
     * loadSMSList reads the selected phone's text, so the picker opens only when the spinner has a
     * selected row; otherwise a toast asks for a phone.
     */
    private void onPickSmsClicked(View v) {
        if (mPhones.getSelectedView()!=null)
            showSMSDialog();
        else
            Toast.makeText(getApplicationContext(), R.string.pls_choose_phone, Toast.LENGTH_SHORT).show();
    }
    /**
     * Hides the keyboard, flags every invalid field at once and saves only when all three checks
     * pass: a non-blank name, a card number of at least 4 characters after trimming, and a sample
     * of at least 10. The sample check does not clear dataValid; instead, saving sits in its else
     * branch, so a short sample blocks saving as well. Errors set here are cleared by the length
     * validators from onCreate as the user types.
     */
    private void validateAndSave(TextInputEditText tieName, TextInputLayout tilName,
                                 TextInputEditText tieCardNumber, TextInputLayout tilCardNumber,
                                 TextInputEditText tieExample, TextInputLayout tilExample, View v) {
        boolean dataValid = true;
        // Hiding the keyboard is wrapped so any failure only prints a stack trace and validation
        // still runs.
        try {
            InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMethodManager!=null){
                inputMethodManager.hideSoftInputFromWindow(mName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Objects.requireNonNull(tieName.getText()).toString().trim().isEmpty()) {
            tilName.setError(getString(R.string.invalid_name));
            tilName.setErrorEnabled(true);
            dataValid=false;
        }
        // A trimmed length under 4 fails, matching the card validator with minLength 3: 123 is
        // rejected and 1234 passes.
        if (Objects.requireNonNull(tieCardNumber.getText()).toString().trim().length() < 4) {
            tilCardNumber.setError(getString(R.string.invalid_card_number));
            tilCardNumber.setErrorEnabled(true);
            dataValid=false;
        }
        if (Objects.requireNonNull(tieExample.getText()).toString().trim().length() < 10) {
            tilExample.setError(getString(R.string.invalid_sample_message));
            tilExample.setErrorEnabled(true);
        } else {
            if(dataValid)saveBank();
        }
    }
    /**
     * Logs one analytics event carrying is_completed set to value; the help tour listener calls it
     * to record whether the tour was finished or cancelled.
     */
    private void logAnalyticsFromCallback(String event, String value) {
        Bundle params = new Bundle();
        params.putString("is_completed", value);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(event, params);
    }
    /**
     * Walks the user through the form with a TapTargetSequence, one target per field, in on-screen
     * order: name, phone, account, card number, pick button, sample, then the three keyword lists.
     * Most targets are screen rectangles computed from each view's position. If any view lookup or
     * measurement throws, the whole tour is skipped and only a stack trace is printed.
     */
    private void showHelpTour() {
        try {
            TextInputEditText edKeywordInc = findViewById(R.id.ed_bank_inc_keywords);
            TextInputEditText edKeywordExp = findViewById(R.id.ed_bank_exp_keywords);
            TextInputEditText edKeywordExcl = findViewById(R.id.ed_bank_excl_keywords);
            TextInputEditText edExample = findViewById(R.id.ed_bank_example);
            TextInputEditText edCardNumber = findViewById(R.id.ed_bank_card_number);
            ImageView btnSelectSMS = findViewById(R.id.btn_pick_sms);
            Rect rectName, rectPhone, rectSelectSMS, rectCardNumber, rectExample, rectInc, rectExp, rectExcl;
            // One location array is reused; each getLocationOnScreen call overwrites it before the
            // next Rect is built from it.
            int[] location = new int[2];
            mName.getLocationOnScreen(location);
            // The bound covers the field's left half minus 40 pixels over its full height, so a
            // 600-pixel-wide field at x=20 gives a rect from x 20 to 280.
            rectName = new Rect(location[0], location[1], location[0] + mName.getWidth()/2 - 40, location[1] + mName.getHeight());
            // The phone spinner has no selected view when the inbox gave no addresses; rectPhone
            // then stays null and the phone step is left out of the tour.
            try {
                View viewPhone = mPhones.getSelectedView().findViewById(android.R.id.text1);
                viewPhone.getLocationOnScreen(location);
                rectPhone = new Rect(location[0], location[1], location[0] + viewPhone.getWidth(), location[1] + viewPhone.getHeight());
            } catch (Exception e) {
                e.printStackTrace();
                rectPhone = null;
            }
            edCardNumber.getLocationOnScreen(location);
            rectCardNumber = new Rect(location[0], location[1], location[0] + edCardNumber.getWidth()/2 - 40, location[1] + edCardNumber.getHeight());
            edExample.getLocationOnScreen(location);
            rectExample = new Rect(location[0], location[1], location[0] + edExample.getWidth()/2 - 40, location[1] + edExample.getHeight());
            edKeywordInc.getLocationOnScreen(location);
            rectInc = new Rect(location[0], location[1], location[0] + edKeywordInc.getWidth()/2 - 40, location[1] + edKeywordInc.getHeight());
            edKeywordExp.getLocationOnScreen(location);
            rectExp = new Rect(location[0], location[1], location[0] + edKeywordExp.getWidth()/2 - 40, location[1] + edKeywordExp.getHeight());
            edKeywordExcl.getLocationOnScreen(location);
            rectExcl = new Rect(location[0], location[1], location[0] + edKeywordExcl.getWidth()/2 - 40, location[1] + edKeywordExcl.getHeight());
            TapTargetSequence seq = new TapTargetSequence(this);
            seq.target(
                        TapTarget.forBounds(rectName, getString(R.string.help_bank_name)).outerCircleAlpha(.90f)
                                .transparentTarget(true).targetRadius(80).cancelable(true));
            if (rectPhone != null)
                seq.target(TapTarget.forBounds(rectPhone, getString(R.string.help_bank_phone)).outerCircleAlpha(.90f)
                    .transparentTarget(true).targetRadius(80).cancelable(true));

            // The account step targets the spinner's selected row view, found by R.id.text1,
            // rather than a rectangle; the pick-button step uses the smaller radius of 40.
            seq.targets(TapTarget.forView(mAccounts.getSelectedView().findViewById(R.id.text1),
                    getString(R.string.help_bank_account)).outerCircleAlpha(.90f)
                            .transparentTarget(true).targetRadius(80)
                            .cancelable(true),
                    TapTarget.forBounds(rectCardNumber, getString(R.string.help_bank_card_number)).outerCircleAlpha(.90f)
                            .transparentTarget(true).targetRadius(80)
                            .cancelable(true),
                    TapTarget.forView(btnSelectSMS, getString(R.string.help_bank_pick_sms)).outerCircleAlpha(.90f)
                            .transparentTarget(true).targetRadius(40)
                            .cancelable(true),
                    TapTarget.forBounds(rectExample, getString(R.string.help_bank_example)).outerCircleAlpha(.90f)
                            .transparentTarget(true).targetRadius(80)
                            .cancelable(true),
                    TapTarget.forBounds(rectInc, getString(R.string.help_bank_inc_sums)).outerCircleAlpha(.90f)
                            .transparentTarget(true).targetRadius(80)
                            .cancelable(true),
                    TapTarget.forBounds(rectExp, getString(R.string.help_bank_exp_sums)).outerCircleAlpha(.90f)
                            .transparentTarget(true).targetRadius(80)
                            .cancelable(true),
                    TapTarget.forBounds(rectExcl, getString(R.string.help_bank_excl_words)).outerCircleAlpha(.90f)
                            .transparentTarget(true).targetRadius(80)
                            .cancelable(true)
            );
            // Finishing logs sms_help_completed with yes and cancelling logs
            // sms_help_not_completed with no; single steps log nothing.
            seq.listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceFinish() {
                    logAnalyticsFromCallback("sms_help_completed", "yes");
                }

                @Override
                public void onSequenceStep(TapTarget toggleable, boolean b) {
                }

                @Override
                public void onSequenceCanceled(TapTarget toggleable) {
                    logAnalyticsFromCallback("sms_help_not_completed", "no");
                }
            });
            seq.start();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Applies the language saved in mainPreferences before the activity's resources are built. An
     * empty value keeps the base context; otherwise PriceUtils.setAppLocale supplies a context for
     * that language. It has to run here, ahead of onCreate, because the context handed to super is
     * the one later resource lookups and layout inflation use.
     */
    @Override
    protected void attachBaseContext(Context base) {
        final SharedPreferences prefs = base.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        Context context;
        String locale = prefs.getString("language", "");
        assert locale != null;
        if (locale.equals("")) {
            context = base;
        } else {
            context =  PriceUtils.setAppLocale(base, locale);
        }
        super.attachBaseContext(context);
    }
    /**
     * Leaves without calling setResult, so the caller receives RESULT_CANCELED and no do_update
     * flag, then plays the slide-right exit animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_right);
    }
    /**
     * Sets up the whole form and its listeners. The order matters: the theme is set before
     * super.onCreate and setContentView inflate views, the database is opened before the account
     * spinner is filled, and both spinners are filled before a stored bank's phone and account are
     * matched to positions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sPref = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        mStyle = sPref.getInt("Theme", 1);
        // Index 1 keeps the default theme; other indices take a style from transp_themes, with 1
        // as the value getResourceId returns when that entry holds no resource.
        if (mStyle != 1) {
            TypedArray a = getResources().obtainTypedArray(R.array.transp_themes);
            setTheme(a.getResourceId(mStyle, 1));
            a.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_settings_activity);

        final FinancesDbHelper financesDbHelper = new FinancesDbHelper(this);
        db = financesDbHelper.getWritableDatabase();

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // A missing bank_ID extra yields 0 and opens an empty form for a new bank; the extras
        // bundle itself is expected to be present.
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        mBankID = extras.getLong("bank_ID",0);

        mAccounts = findViewById(R.id.spin_bank_account);
        SpinnerAdapters spa = new SpinnerAdapters();
        spa.populateAccounts(mAccounts, 5, db);

        loadPhoneNumbers();

        ImageView btnSelectSMS = findViewById(R.id.btn_pick_sms);
        btnSelectSMS.setOnClickListener(this::onPickSmsClicked);

        mName = findViewById(R.id.name_text);

        Spinner spTextSeparator = findViewById(R.id.spin_text_separator);
        ArrayAdapter<CharSequence> sepAdapter = ArrayAdapter.createFromResource(this, R.array.text_separators, R.layout.spinner_dropdown_item);
        sepAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spTextSeparator.setAdapter(sepAdapter);

        // Theme index 0 alone recolors the pick button with the theme's colorPrimary.
        if (mStyle == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            btnSelectSMS.setColorFilter(typedValue.data);
        }

        // Editing an existing bank: its row is read by id and copied into the fields. The account
        // is matched by adapter item id, the phone by spinner text and the separator by adapter
        // position. When no phone entry equals the stored one, for example because no inbox
        // message from it remains, the phone spinner keeps its first entry.
        if(mBankID !=0){
            String selectQuery = "SELECT _id, Name, Phone, IncWords, ExpWords, ExclWords, SortOrder, Example, Account_id, CardNumber, TextSeparator " +
                    "FROM Banks WHERE _id = " + mBankID;
            Cursor cur = db.rawQuery(selectQuery, null);
            if (cur.moveToFirst()) {
                TextInputEditText tieIncWords = findViewById(R.id.ed_bank_inc_keywords);
                TextInputEditText tieExpWords = findViewById(R.id.ed_bank_exp_keywords);
                TextInputEditText tieExclWords = findViewById(R.id.ed_bank_excl_keywords);
                TextInputEditText tieExample = findViewById(R.id.ed_bank_example);
                TextInputEditText tieCardNumber = findViewById(R.id.ed_bank_card_number);
                Spinner spinBankAccount = findViewById(R.id.spin_bank_account);
                String bankName = cur.getString(cur.getColumnIndexOrThrow("Name"));
                String bankIncWords = cur.getString(cur.getColumnIndexOrThrow("IncWords"));
                String bankExpWords = cur.getString(cur.getColumnIndexOrThrow("ExpWords"));
                String bankExclWords = cur.getString(cur.getColumnIndexOrThrow("ExclWords"));
                String bankExample = cur.getString(cur.getColumnIndexOrThrow("Example"));
                String bankCardNumber = cur.getString(cur.getColumnIndexOrThrow("CardNumber"));
                String textSeparator = cur.getString(cur.getColumnIndexOrThrow("TextSeparator"));
                String phone = cur.getString(cur.getColumnIndexOrThrow("Phone"));
                int accountId = cur.getInt(cur.getColumnIndexOrThrow("Account_id"));
                mName.setText(bankName);
                tieIncWords.setText(bankIncWords);
                tieExpWords.setText(bankExpWords);
                tieExclWords.setText(bankExclWords);
                tieExample.setText(bankExample);
                tieCardNumber.setText(bankCardNumber);
                for (int i = 0; i < spinBankAccount.getCount(); i++) {
                    if (spinBankAccount.getItemIdAtPosition(i) == accountId){
                        spinBankAccount.setSelection(i);
                        break;
                    }
                }
                spTextSeparator.setSelection(sepAdapter.getPosition(textSeparator));
                for (int i = 0; i < mPhones.getCount(); i++) {
                    if (mPhones.getItemAtPosition(i).equals(phone)){
                        mPhones.setSelection(i);
                        break;
                    }
                }
            }
            cur.close();
        }


        // Context menu for text selected in the sample field. Each item appends the selection to
        // one target field as a new comma-separated entry, unless the target already contains it
        // when compared ignoring case.
        ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.text_sample_context_menu, menu);
                return true;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Drop the system items, keep only the items of our own menu
                while (menu.getItem(0).getOrder() < 1000) menu.removeItem(menu.getItem(0).getItemId());
                return true;
            }
            // The four branches share one pattern and differ only in the target field. With income
            // keywords salary,bonus, selecting Refund gives salary,bonus,Refund, while selecting
            // BONUS shows the already-exists toast. The test is a substring match, so selecting
            // pay is also refused once payment is listed. The card number field is handled the
            // same way, so a second selected number is appended after a comma.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int start, end;
                if (item.getItemId() == R.id.menu_item_inc){
                    TextInputEditText tieIncWords = findViewById(R.id.ed_bank_inc_keywords);
                    TextInputEditText tieSample = findViewById(R.id.ed_bank_example);
                    start = tieSample.getSelectionStart();
                    end = tieSample.getSelectionEnd();
                    // With nothing selected, start equals end and the selection is the empty
                    // string. Every string contains it, so this branch then always shows the
                    // "already exists" toast instead of appending. A selection dragged backwards
                    // has its start after its end.
                    String selection = Objects.requireNonNull(tieSample.getText()).toString().substring(Math.min(start, end), Math.max(start, end));
                    String keywords = Objects.requireNonNull(tieIncWords.getText()).toString();
                    if (!keywords.toLowerCase().contains(selection.toLowerCase())) {
                        keywords = keywords.equals("") ? selection : keywords + "," + selection;
                        tieIncWords.setText(keywords);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.msg_word_already_exists, Toast.LENGTH_SHORT).show();
                }
                if (item.getItemId() == R.id.menu_item_exp){
                    TextInputEditText tieExpWords = findViewById(R.id.ed_bank_exp_keywords);
                    TextInputEditText tieSample = findViewById(R.id.ed_bank_example);
                    start = tieSample.getSelectionStart();
                    end = tieSample.getSelectionEnd();
                    String selection = Objects.requireNonNull(tieSample.getText()).toString().substring(Math.min(start, end), Math.max(start, end));
                    String keywords = Objects.requireNonNull(tieExpWords.getText()).toString();
                    if (!keywords.toLowerCase().contains(selection.toLowerCase())) {
                        keywords = keywords.equals("") ? selection : keywords + "," + selection;
                        tieExpWords.setText(keywords);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.msg_word_already_exists, Toast.LENGTH_SHORT).show();
                }
                if (item.getItemId() == R.id.menu_item_excl){
                    TextInputEditText tieExclWords = findViewById(R.id.ed_bank_excl_keywords);
                    TextInputEditText tieSample = findViewById(R.id.ed_bank_example);
                    start = tieSample.getSelectionStart();
                    end = tieSample.getSelectionEnd();
                    String selection = Objects.requireNonNull(tieSample.getText()).toString().substring(Math.min(start, end), Math.max(start, end));
                    String keywords = Objects.requireNonNull(tieExclWords.getText()).toString();
                    if (!keywords.toLowerCase().contains(selection.toLowerCase())) {
                        keywords = keywords.equals("") ? selection : keywords + "," + selection;
                        tieExclWords.setText(keywords);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.msg_word_already_exists, Toast.LENGTH_SHORT).show();
                }
                if (item.getItemId() == R.id.menu_item_card){
                    TextInputEditText tieCardNumber = findViewById(R.id.ed_bank_card_number);
                    TextInputEditText tieSample = findViewById(R.id.ed_bank_example);
                    start = tieSample.getSelectionStart();
                    end = tieSample.getSelectionEnd();
                    String selection = Objects.requireNonNull(tieSample.getText()).toString().substring(Math.min(start, end), Math.max(start, end));
                    String keywords = Objects.requireNonNull(tieCardNumber.getText()).toString();
                    if (!keywords.toLowerCase().contains(selection.toLowerCase())) {
                        keywords = keywords.equals("") ? selection : keywords + "," + selection;
                        tieCardNumber.setText(keywords);
                    } else
                        Toast.makeText(getApplicationContext(), R.string.msg_word_already_exists, Toast.LENGTH_SHORT).show();
                }
                // mode.finish is not called, so the selection menu stays open after an item is
                // handled and further words can be sent.
                return true;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {}
        };

        // The sample stays selectable but takes no keyboard input; its text comes from the SMS
        // picker or the stored bank. One callback serves both the selection menu and the caret's
        // insertion menu.
        TextInputEditText tieExample = findViewById(R.id.ed_bank_example);
        tieExample.setKeyListener(null);
        tieExample.setCustomSelectionActionModeCallback(actionModeCallback);
        tieExample.setCustomInsertionActionModeCallback(actionModeCallback);

        // tieName is found by the same id as mName, so the validator and validateAndSave check the
        // field that saveBank writes.
        TextInputEditText tieName = findViewById(R.id.name_text);
        TextInputEditText tieCardNumber = findViewById(R.id.ed_bank_card_number);
        TextInputLayout tilName = findViewById(R.id.til_bank_name);
        TextInputLayout tilCardNumber = findViewById(R.id.til_bank_card_number);
        TextInputLayout tilExample = findViewById(R.id.til_bank_example);
        // minLength is the longest trimmed length still shown as an error: the name errors when
        // blank, the card number below 4 characters, and the sample at 10 characters or fewer.
        addLengthValidator(tieName, tilName, getString(R.string.invalid_name), 0);
        addLengthValidator(tieCardNumber, tilCardNumber, getString(R.string.invalid_card_number), 3);
        addLengthValidator(tieExample, tilExample, getString(R.string.invalid_sample_message), 10);

        FloatingActionButton fabSave = findViewById(R.id.fab_save);
        // Theme index 0 alone tints the save button with colorPrimary.
        if (mStyle == 0) {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            fabSave.setBackgroundTintList(ColorStateList.valueOf(typedValue.data));
        }
        fabSave.setOnClickListener(v -> validateAndSave(tieName, tilName, tieCardNumber, tilCardNumber, tieExample, tilExample, v));
        PriceUtils.hideFabUntilDrawnFast(fabSave);

    }
    /**
     * Writes the form to the Banks table and closes the activity. A zero mBankID inserts a new row
     * and any other value updates the row with that id; both then return RESULT_OK with
     * do_update=1. The phone comes from the spinner's displayed text, so a phone must be selected.
     * The account comes from the selected item id, the same ids onCreate matches against
     * Account_id.
     */
    private void saveBank(){
        Intent intent = new Intent();
        intent.putExtra("do_update", 1);
        String phoneNumber = ((TextView)mPhones.getSelectedView()).getText().toString();
        TextInputEditText edIncWords = findViewById(R.id.ed_bank_inc_keywords);
        TextInputEditText edExpWords = findViewById(R.id.ed_bank_exp_keywords);
        TextInputEditText edExclWords = findViewById(R.id.ed_bank_excl_keywords);
        TextInputEditText edExample = findViewById(R.id.ed_bank_example);
        TextInputEditText edCardNumber = findViewById(R.id.ed_bank_card_number);
        long accountID;
        accountID = mAccounts.getSelectedItemId();
        ContentValues banksValues = new ContentValues();
        banksValues.put("Name", Objects.requireNonNull(mName.getText()).toString());
        banksValues.put("Phone", phoneNumber);
        banksValues.put("Account_id", accountID);
        banksValues.put("IncWords", Objects.requireNonNull(edIncWords.getText()).toString());
        banksValues.put("ExpWords", Objects.requireNonNull(edExpWords.getText()).toString());
        banksValues.put("ExclWords", Objects.requireNonNull(edExclWords.getText()).toString());
        banksValues.put("Example", Objects.requireNonNull(edExample.getText()).toString());
        banksValues.put("CardNumber", Objects.requireNonNull(edCardNumber.getText()).toString());
        // The separator is stored as its displayed string, which onCreate later finds again with
        // getPosition.
        banksValues.put("TextSeparator", ((Spinner) findViewById(R.id.spin_text_separator)).getSelectedItem().toString());
        if (mBankID ==0) {
            db.insert("Banks", null, banksValues);
        } else {
            // mBankID is a long, so concatenation yields a plain numeric clause such as _id=42.
            String where = "_id=" + mBankID;
            db.update("Banks", banksValues, where, null);
        }
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.stay_here, R.anim.fade);
    }
    /**
     * Shows message on til while the trimmed text has at most minLength characters, and clears it
     * once the text is longer. The two tests are exact opposites, so each change leaves exactly
     * one state: with minLength 3, typing 1, 12 and 123 keeps the error and 1234 removes it. It
     * runs on every text change, including setText from the SMS picker or the keyword menu; values
     * loaded in onCreate are set before the listener is attached and do not trigger it.
     */
    private void addLengthValidator(final EditText e, final TextInputLayout til, final String message, final int minLength){
        e.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() < minLength + 1) {
                    til.setErrorEnabled(true);
                    til.setError(message);
                }
                if (s.toString().trim().length() > minLength) {
                    til.setError(null);
                    til.setErrorEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /**
     * A new bank gets menu_main and an existing one menu_edit. Both must contain menu_help,
     * because its icon is fetched and tinted with colorAccent directly from the findItem result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mBankID ==0)
            getMenuInflater().inflate(R.menu.menu_main, menu);
        else
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        Drawable dr = menu.findItem(R.id.menu_help).getIcon();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29Helper.prepare();
            dr.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(
                    getApplicationContext(), R.color.colorAccent), BlendMode.SRC_IN));
        } else {
            dr.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }
        return true;
    }
    /**
     * Closes the database opened in onCreate; no query may run on db after this.
     */
    @Override
    protected void onDestroy() {
        db.close();
        super.onDestroy();
    }
    /**
     * Hides the keyboard, then handles home, delete and help. When nothing has focus,
     * requireNonNull throws and the empty catch skips the hiding. Home returns RESULT_CANCELED.
     * Delete removes the Banks row with mBankID, returns RESULT_OK with do_update=1 and exits with
     * its own animation. Help starts the tour and keeps the activity open. Every item is reported
     * as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        intent = new Intent();
        try {
            InputMethodManager inputMethodManager= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null){
                inputMethodManager.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_right);
        }
        else if (id == R.id.menu_delete) {
            // Uses the same id-based where clause as the update in saveBank.
            String where = "_id=" + mBankID;
            db.delete("Banks", where, null);
            Toast.makeText(getApplicationContext(), R.string.msg_bank_deleted, Toast.LENGTH_SHORT).show();
            intent.putExtra("do_update", 1);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.disappear, R.anim.slide_left);
        }
        else if (id == R.id.menu_help) {
            showHelpTour();
        }
        return true;
    }

}
