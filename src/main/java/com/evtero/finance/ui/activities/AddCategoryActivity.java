/*
 * Shows a form that either creates a new row in the Categories table or edits an existing one,
 * chosen by the "category_ID" extra: 0 means insert, and any other value loads that row and later
 * updates it. onCreate builds two parallel lists from sixteen icon resource arrays. The lists pair
 * each drawable id with the numeric key that is stored in Icon_id, while a colour is stored as its
 * position in the iconColors palette. A dialog with a two-page pager lets the user pick a colour
 * and an icon; those picks stay in pending fields until Done copies them into colorIndex and
 * iconIndex. Saving or deleting writes the database, sets a result carrying do_update, finishes
 * the activity and sends a local broadcast so listeners can reload categories.
 */
package com.evtero.finance.ui.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Objects;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class AddCategoryActivity extends AppCompatActivity {

    /**
     * Content view of the icon dialog. The pager's click listeners look up their preview views in
     * it, so changeIconClick must set it before either listener can run.
     */
    private View iconPickerView;
    /**
     * Read in onCreate and kept for the activity's life, because both adapters and the listeners
     * read colours from it; a category's Color_id is a position in this array.
     */
    private TypedArray colorPalette;
    /**
     * Colour swatch that currently shows the check mark. ColorAdapter.getView sets it for the
     * pending colour, and colorListener swaps it so the previous mark can be turned back into a
     * plain oval.
     */
    private ImageView selectedIconView;
    private TextInputEditText commentInput;
    private SQLiteDatabase database;
    /**
     * 0 while adding a new category, otherwise the _id of the row being edited; several branches
     * below key off this value.
     */
    private long categoryId;
    /**
     * Colour picked in the open dialog but not yet confirmed. Done copies it to colorIndex and
     * cancelling resets it from colorIndex.
     */
    private int pendingColorIndex;
    /**
     * Position in iconResIds tapped in the dialog, or -1 when no icon has been tapped since the
     * last confirm or cancel.
     */
    private int pendingIconIndex;
    private int colorIndex;
    /**
     * 0 for expenses, 1 for incomes; written to the Incomes column on save.
     */
    private int categoryType;
    /**
     * Taken from a label's text colour in onCreate and used to tint every icon in the picker grid.
     */
    private int unselectedColor;
    /**
     * Confirmed icon as a position shared by iconResIds and iconKeys, not as its stored key.
     */
    private int iconIndex;
    /**
     * Number of times the archive hint has been shown, mirrored in the shownTimesArchive
     * preference.
     */
    private int archiveHintCount;
    /**
     * Drawable ids in load order; entry i belongs to the same icon as entry i of iconKeys.
     */
    private ArrayList iconResIds;
    /**
     * Database key of each icon. For example, the fourth icon of group 2 gets key 203.
     */
    private ArrayList iconKeys;
    private SharedPreferences preferences;

    /**
     * Wraps the base context in the locale stored under "language" before anything is inflated, so
     * every resource of this screen resolves in that language; with no stored language the context
     * is used unchanged.
     */
    @Override
    protected void attachBaseContext(Context context) {
        String language = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE).getString("language", "");
        if (language.equals("")) {
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(PriceUtils.setAppLocale(context, language));
        }
    }

    /**
     * Toggles between expenses (0) and incomes (1) and restyles the tapped label to match. The
     * type can change only while adding, because for an existing category (categoryId not 0) both
     * branches just show a toast.
     */
    public void changeCategoryTypeClick(View view) {
        if (categoryType == 0) {
            if (categoryId == 0) {
                categoryType = 1;
                view.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_positive));
                TextView typeLabel = (TextView) view;
                typeLabel.setTextColor(ContextCompat.getColor(this, R.color.white_primary));
                typeLabel.setText(R.string.incomes);
            } else {
                Toast.makeText(getApplicationContext(), R.string.message_add_expense, Toast.LENGTH_LONG).show();
            }
        } else if (categoryId == 0) {
            // Going back to expenses also restores the dark text colour, undoing the white one set
            // for incomes.
            categoryType = 0;
            view.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_negative));
            TextView typeLabel = (TextView) view;
            typeLabel.setTextColor(ContextCompat.getColor(this, R.color.black_primary));
            typeLabel.setText(R.string.expenses);
        } else {
            Toast.makeText(getApplicationContext(), R.string.message_add_expense, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a fresh dialog each time. Its preview starts from the confirmed colour and icon, not
     * from any pending pick.
     */
    public void changeIconClick(View view) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        dialogBuilder.setTitle(R.string.title_select_icon);
        // Reassigned on every open so the pager listeners update the preview of the dialog that is
        // showing now.
        iconPickerView = View.inflate(this, R.layout.content_change_icon, null);
        ((ImageView) iconPickerView.findViewById(R.id.imgW_icon_bgColor)).setColorFilter(colorPalette.getColor(colorIndex, 0xFFFFFF));
        ((ImageView) iconPickerView.findViewById(R.id.imgView_icon)).setImageResource((int) iconResIds.get(iconIndex));
        // Page 0 holds the colour grid and page 1 the icon grid; see CategoryPagerAdapter.
        CategoryPagerAdapter pagerAdapter = new CategoryPagerAdapter(this);
        ((ViewPager) iconPickerView.findViewById(R.id.viewPager)).setAdapter(pagerAdapter);
        ((PagerTabStrip) iconPickerView.findViewById(R.id.pager_tab_strip)).setTextSpacing(30);
        dialogBuilder.setView(iconPickerView);
        dialogBuilder.setCancelable(true);
        // Only Done commits the pending picks; Cancel and the cancel listener below both discard
        // them through cancelIconChoice.
        dialogBuilder.setPositiveButton(R.string.done, (dialog, whichButton) -> confirmIconChoice(dialog, whichButton));
        dialogBuilder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> cancelIconChoice(dialog, whichButton));
        // Back or a tap outside drops the choice as Cancel does.
        dialogBuilder.setOnCancelListener(dialog -> cancelIconChoice(dialog, DialogInterface.BUTTON_NEGATIVE));
        dialogBuilder.create().show();
    }

    /**
     * Finishes with the reverse slide animation that the toolbar's home action also uses.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_in_reverse, R.anim.anim_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the layout
        // inflates with it. Theme index 1 keeps the activity's own theme; any other index is
        // looked up in appThemes.
        preferences = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        int selectedTheme = preferences.getInt("Theme", 1);
        if (selectedTheme != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.appThemes);
            setTheme(themes.getResourceId(selectedTheme, 1));
            themes.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcategory);
        // Opened here for the activity's whole life and closed in onDestroy.
        database = new FinancesDbHelper(this).getWritableDatabase();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView categoryTypeView = findViewById(R.id.txtView_categoryType);
        categoryTypeView.setOnClickListener(this::changeCategoryTypeClick);
        TextView categoryName = findViewById(R.id.txtField_categoryName);
        commentInput = findViewById(R.id.txtField_comment);
        unselectedColor = ((TextView) findViewById(R.id.txtView_namedColor)).getCurrentTextColor();
        ((RelativeLayout) findViewById(R.id.btn_changeIcon)).setOnClickListener(this::changeIconClick);
        colorPalette = getResources().obtainTypedArray(R.array.iconColors);
        TypedArray icons = null;
        // Nothing has been tapped yet, and colour 1 is pending until a stored or default colour
        // replaces it.
        pendingIconIndex = -1;
        pendingColorIndex = 1;
        iconResIds = new ArrayList<>();
        iconKeys = new ArrayList<>();
        // Each icon is stored under the key: group number * 100 + position in the group
        int startKey;
        // Loads groups icons1 to icons16 in order. A group adds at most 100 icons, because key
        // positions only span 0 to 99 and later entries are skipped.
        for (int iconsIndex = 1; iconsIndex < 17; iconsIndex++) {
            switch (iconsIndex) {
                case 1:
                    icons = getResources().obtainTypedArray(R.array.icons1);
                    break;
                case 2:
                    icons = getResources().obtainTypedArray(R.array.icons2);
                    break;
                case 3:
                    icons = getResources().obtainTypedArray(R.array.icons3);
                    break;
                case 4:
                    icons = getResources().obtainTypedArray(R.array.icons4);
                    break;
                case 5:
                    icons = getResources().obtainTypedArray(R.array.icons5);
                    break;
                case 6:
                    icons = getResources().obtainTypedArray(R.array.icons6);
                    break;
                case 7:
                    icons = getResources().obtainTypedArray(R.array.icons7);
                    break;
                case 8:
                    icons = getResources().obtainTypedArray(R.array.icons8);
                    break;
                case 9:
                    icons = getResources().obtainTypedArray(R.array.icons9);
                    break;
                case 10:
                    icons = getResources().obtainTypedArray(R.array.icons10);
                    break;
                case 11:
                    icons = getResources().obtainTypedArray(R.array.icons11);
                    break;
                case 12:
                    icons = getResources().obtainTypedArray(R.array.icons12);
                    break;
                case 13:
                    icons = getResources().obtainTypedArray(R.array.icons13);
                    break;
                case 14:
                    icons = getResources().obtainTypedArray(R.array.icons14);
                    break;
                case 15:
                    icons = getResources().obtainTypedArray(R.array.icons15);
                    break;
                case 16:
                    icons = getResources().obtainTypedArray(R.array.icons16);
                    break;
            }
            // For example, group 3 starts at key 300, so its first icon is 300 and its tenth is
            // 309.
            startKey = 100 * iconsIndex;
            for (int i = 0; i < 100; i++) {
                if (i < icons.length()) {
                    iconResIds.add(icons.getResourceId(i, 0));
                    iconKeys.add(startKey + i);
                }
            }
            // Each group's TypedArray is recycled once its ids have been copied into the lists.
            icons.recycle();
        }
        // The intent must carry extras, or requireNonNull throws. The type defaults to 1 (incomes)
        // and the id to 0 (new category).
        categoryType = Objects.requireNonNull(getIntent().getExtras()).getInt("category_type", 1);
        categoryId = getIntent().getExtras().getLong("category_ID", 0);
        ImageView iconImg = findViewById(R.id.imgView_icon);

        // An expense form starts on colour 1 and on the icon with key 1600, the first icon of
        // group 16. The incomes branch sets no icon, so colorIndex and iconIndex stay at 0 unless
        // a stored row is loaded below.
        if (categoryType == 0) {
            categoryTypeView.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_negative));
            categoryTypeView.setText(R.string.expenses);
            pendingColorIndex = 1;
            colorIndex = pendingColorIndex;
            iconIndex = iconKeys.indexOf(1600);
            ImageView iconBgColor = findViewById(R.id.imgW_iconColor);
            iconBgColor.setColorFilter(colorPalette.getColor(colorIndex, 0xFFFFFF));
            iconImg.setImageResource((int) iconResIds.get(iconIndex));
        }
        if (categoryType == 1) {
            categoryTypeView.setBackground(ContextCompat.getDrawable(this, R.drawable.oval_positive));
            categoryTypeView.setTextColor(ContextCompat.getColor(this, R.color.white_primary));
        }
        // Read before the archive listener is attached so the hint counter starts from the saved
        // value.
        archiveHintCount = preferences.getInt("shownTimesArchive", 0);
        SwitchCompat toArchive = findViewById(R.id.sw_archive);
        // Rows with _id 1 and 2 get their name, comment and archive switch disabled; deleting them
        // is also refused in onOptionsItemSelected.
        if (categoryId != 1 && categoryId != 2) {
            categoryName.setEnabled(true);
            commentInput.setEnabled(true);
            toArchive.setEnabled(true);
        } else {
            categoryName.setEnabled(false);
            commentInput.setEnabled(false);
            toArchive.setEnabled(false);
        }

        // The listener is attached before the stored Archive flag is applied below, so checking
        // the switch there also runs onArchiveToggled.
        toArchive.setOnCheckedChangeListener((buttonView, isChecked) -> onArchiveToggled(selectedTheme, buttonView, isChecked));

        if (categoryId != 0) {
            // The selection is built straight from the numeric id, with no selection arguments.
            String selectQuery = "_id = " + categoryId;
            Cursor result = database.query("Categories", null, selectQuery, null, null, null, null);
            if (result.moveToFirst()) {
                categoryName.setText(result.getString(result.getColumnIndexOrThrow("Category")));
                commentInput.setText(result.getString(result.getColumnIndexOrThrow("Comm")));
                // Color_id is already a palette position and is used as is, and the pending colour
                // follows it so the dialog marks it.
                colorIndex = result.getInt(result.getColumnIndexOrThrow("Color_id"));
                pendingColorIndex = colorIndex;
                ImageView iconBgColor = findViewById(R.id.imgW_iconColor);
                iconBgColor.setColorFilter(colorPalette.getColor(colorIndex, 0xFFFFFF));
                // Icon_id holds a key such as 1600, which indexOf turns back into a list position
                // for the views.
                iconIndex = iconKeys.indexOf(result.getInt(result.getColumnIndexOrThrow("Icon_id")));
                iconImg.setImageResource((int) iconResIds.get(iconIndex));
                int archived = result.getInt(result.getColumnIndexOrThrow("Archive"));
                if (archived != 0) {
                    toArchive.setChecked(true);
                }
            }
            result.close();
        }
        FloatingActionButton saveButton = findViewById(R.id.fab);
        // Under theme 0 the floating button takes its tint from the theme's colorAccent attribute.
        if (selectedTheme == 0) {
            TypedValue fabColor = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccent, fabColor, true);
            saveButton.setBackgroundTintList(ColorStateList.valueOf(fabColor.data));
        }
        saveButton.setOnClickListener(this::onSaveClicked);
        PriceUtils.hideFabUntilDrawnFast(saveButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A new category gets the add menu; an existing one gets the edit menu and the edit title.
        if (categoryId == 0) {
            getMenuInflater().inflate(R.menu.category_add, menu);
        } else {
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar).setTitle(getString(R.string.title_activity_edit_category));
            getMenuInflater().inflate(R.menu.category_edit, menu);
        }
        // The menu's save item is hidden in both cases, which leaves the floating button as the
        // visible save control.
        MenuItem itemSave = menu.findItem(R.id.action_saveCategory);
        itemSave.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate, after which no query here may run.
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Hides the keyboard before handling any item and ignores any failure from the input
        // service.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(imm).hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ignored) {
        }
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_in_reverse, R.anim.anim_out);
        } else if (id == R.id.action_saveCategory) {
            saveCategory();
        } else if (id == R.id.action_deleteCategory) {
            // Only ids above 2 may be deleted, which excludes a new category (0) and rows 1 and 2.
            if (categoryId > 2) {
                // Counts the Expenses rows of this category so the warning can say how many
                // records will be deleted with it; the count stays "0" if no row comes back.
                String countQuery = "SELECT Count(*) as Count FROM Expenses " + "WHERE Category_id = " + categoryId;
                Cursor queryCategoryExpenses = database.rawQuery(countQuery, null);
                String count = "0";
                if (queryCategoryExpenses.moveToFirst()) {
                    count = queryCategoryExpenses.getString(queryCategoryExpenses.getColumnIndexOrThrow("Count"));
                }
                queryCategoryExpenses.close();
                String message = String.format(getString(R.string.message_deleteRecordsInCategory), count) + getString(R.string.message_continue);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                builder.setTitle(R.string.title_deleteCategory).setMessage(message).setIcon(R.drawable.ic_warning).setCancelable(true).setPositiveButton(R.string.done, (dialog, which) -> deleteCategoryConfirmed(dialog, which));
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> ignoreDialogClick(dialog, which));
                builder.create().show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.message_cantDeleteBaseCategory, Toast.LENGTH_LONG).show();
            }
        }
        // Returns true for every item, whether or not one of the branches handled it.
        return true;
    }
    /**
     * On an empty name it shows an error and keeps the screen open. Otherwise it inserts when
     * categoryId is 0 or updates that row, then returns do_update, finishes and broadcasts.
     */
    private void saveCategory() {
        Intent result_intent = new Intent();
        result_intent.putExtra("do_update", 1);
        TextInputEditText categoryName = findViewById(R.id.txtField_categoryName);
        TextInputEditText comment = findViewById(R.id.txtField_comment);
        TextInputLayout inputLayout = findViewById(R.id.inputLayout_categoryName);
        // The name is trimmed both for the empty check and for storage, so "  Food " is saved as
        // "Food" and a name of only spaces is rejected; the comment is saved untrimmed.
        String textCategory = Objects.requireNonNull(categoryName.getText()).toString().trim();
        if (textCategory.isEmpty()) {
            inputLayout.setError(getString(R.string.error_enterTheCategory));
            inputLayout.setErrorEnabled(true);
        } else {
            inputLayout.setErrorEnabled(false);
            SwitchCompat toArchive = findViewById(R.id.sw_archive);
            int archived = 0;
            if (toArchive.isChecked()) {
                archived = 1;
            }
            ContentValues categoryData = new ContentValues();
            categoryData.put("Category", textCategory);
            categoryData.put("Comm", Objects.requireNonNull(comment.getText()).toString());
            categoryData.put("Incomes", categoryType);
            categoryData.put("Color_id", colorIndex);
            // Stores the icon's key rather than its list position. For example, position 0 of
            // group 16 is saved as 1600.
            categoryData.put("Icon_id", (int) iconKeys.get(iconIndex));
            categoryData.put("Archive", archived);
            String whereClause = "_id=" + categoryId;
            if (categoryId == 0) {
                database.insert("Categories", null, categoryData);
                Toast.makeText(getApplicationContext(), R.string.toast_saveCategory, Toast.LENGTH_LONG).show();
            } else {
                database.update("Categories", categoryData, whereClause, null);
                Toast.makeText(getApplicationContext(), R.string.toast_editCategory, Toast.LENGTH_LONG).show();
            }
            // The result is set before finish so the calling screen receives do_update; the
            // broadcast then reaches any other registered receivers.
            setResult(RESULT_OK, result_intent);
            finish();
            overridePendingTransition(R.anim.anim_in, R.anim.anim_out_reverse);
            sendCategoriesUpdate();
        }
    }

    /**
     * The colour is always copied from the pending one. The icon changes only if one was tapped,
     * otherwise the confirmed icon stays, and the pending icon is reset to -1 for the next dialog.
     */
    private void confirmIconChoice(DialogInterface dialog, int whichButton) {
        colorIndex = pendingColorIndex;
        ImageView iconBgColor = findViewById(R.id.imgW_iconColor);
        iconBgColor.setColorFilter(colorPalette.getColor(colorIndex, 0xFFFFFF));
        if (pendingIconIndex != -1) {
            iconIndex = pendingIconIndex;
            pendingIconIndex = -1;
        }
        ImageView iconImg = findViewById(R.id.imgView_icon);
        iconImg.setImageResource((int) iconResIds.get(iconIndex));
    }

    private void cancelIconChoice(DialogInterface dialog, int which) {
        // Cancelling drops the picked colour and icon, so the next dialog opens marked on the saved
        // ones.
        pendingColorIndex = colorIndex;
        pendingIconIndex = -1;
    }

    /**
     * Acts only when the switch turns on, and shows the info dialog for the first three times. For
     * example, at a count of 2 the count becomes 3 and is saved, the dialog shows, and later
     * checks show nothing.
     */
    private void onArchiveToggled(int selectedTheme, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (archiveHintCount < 3) {
                archiveHintCount++;
                preferences.edit().putInt("shownTimesArchive", archiveHintCount).apply();
                Drawable archiveIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_archive);
                // The archive icon is wrapped so it can be tinted; only theme 0 tints it with the
                // accent colour.
                Objects.requireNonNull(archiveIcon);
                archiveIcon = DrawableCompat.wrap(archiveIcon);
                if (selectedTheme == 0) {
                    DrawableCompat.setTint(archiveIcon, ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                }
                String message = getString(R.string.message_settingsArchived);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                builder.setTitle(R.string.title_info).setMessage(message).setIcon(archiveIcon).setCancelable(true).setPositiveButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
                builder.create().show();
            }
        }
    }

    /**
     * Save path of the floating button. It hides the keyboard as the menu path does, but logs a
     * failure instead of ignoring it.
     */
    private void onSaveClicked(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveCategory();
    }

    /**
     * Deletes the category's Expenses rows first and then the category row itself. It then returns
     * do_update, finishes with the delete animation and broadcasts the change.
     */
    private void deleteCategoryConfirmed(DialogInterface dialog, int whichButton) {
        String deleteRecordSelection = "Category_id=" + categoryId;
        database.delete("Expenses", deleteRecordSelection, null);
        deleteRecordSelection = "_id=" + categoryId;
        database.delete("Categories", deleteRecordSelection, null);
        Intent result = new Intent();
        result.putExtra("do_update", 1);
        Toast.makeText(getApplicationContext(), R.string.toast_deleteCategory, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.anim_out_delete, R.anim.anim_delete);
        sendCategoriesUpdate();
        // Closes the confirmation dialog after the activity has already been told to finish.
        dialog.cancel();
    }

    /**
     * Sends a local broadcast with action "notify_update_data" and the message "Update Categories"
     * to receivers registered with LocalBroadcastManager in this process.
     */
    private void sendCategoriesUpdate() {
        Intent updateIntent = new Intent("notify_update_data");
        updateIntent.putExtra("message", "Update Categories");
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }

    /**
     * Handler for the Cancel button of the delete dialog; the dialog's own default dismissal is
     * all that happens.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * Handler for the OK button of the archive hint.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Supplies the two pages of the icon dialog. As an inner class it reads and writes the
     * activity's pending fields and iconPickerView directly.
     */
    public class CategoryPagerAdapter extends PagerAdapter {

        private final Context context;

        private CategoryPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, @NonNull Object object) {
            // Pages are keyed by their own root view, which is what instantiateItem returns.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.colors);
                case 1:
                    return getString(R.string.icons);
                default:
                    return "";
            }
        }

        /**
         * Inflates the page without attaching it, adds it to the pager itself, and wires its grid
         * to the matching adapter and listener.
         */
        @NonNull
        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            GridView grid;
            ViewGroup inflatedLayout = null;
            LayoutInflater inflater = LayoutInflater.from(context);
            switch (position) {
                case 0: {
                    inflatedLayout = (ViewGroup) inflater.inflate(R.layout.content_iconbgcolor, collection, false);
                    collection.addView(inflatedLayout);
                    grid = inflatedLayout.findViewById(R.id.grid_iconBgColor);
                    grid.setAdapter(new ColorAdapter(AddCategoryActivity.this));
                    grid.setOnItemClickListener(colorListener);
                    break;
                }
                case 1: {
                    inflatedLayout = (ViewGroup) inflater.inflate(R.layout.content_icongrid, collection, false);
                    collection.addView(inflatedLayout);
                    grid = inflatedLayout.findViewById(R.id.gridW_selectIcon);
                    grid.setAdapter(new IconAdapter(AddCategoryActivity.this));
                    grid.setOnItemClickListener(iconListener);
                    break;
                }
            }
            return inflatedLayout;
        }

        /**
         * Tapping the colour that is already pending does nothing. Otherwise it recolours the
         * preview, marks the tapped swatch and turns the previously marked swatch back into an
         * oval of its own colour. For example, with colour 1 pending a tap on 4 marks swatch 4,
         * clears swatch 1 and sets the pending colour to 4.
         */
        private final AdapterView.OnItemClickListener colorListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pendingColorIndex != position) {
                    ImageView iconBgColor = iconPickerView.findViewById(R.id.imgW_icon_bgColor);
                    iconBgColor.setColorFilter(colorPalette.getColor(position, 0xFFFFFF));
                    ImageView newImage = (ImageView) view;
                    newImage.setImageResource(R.drawable.ic_mark);
                    newImage.setColorFilter(colorPalette.getColor(position, 0xFF000000));
                    if (selectedIconView != null) {
                        selectedIconView.setImageResource(R.drawable.oval_white);
                        // Runs before pendingColorIndex changes so the old swatch is repainted
                        // with its own colour, not the new one.
                        selectedIconView.setColorFilter(colorPalette.getColor(pendingColorIndex, 0xFF000000));
                    }
                    selectedIconView = newImage;
                    pendingColorIndex = position;
                }
            }
        };

        /**
         * A grid position is also a position in iconResIds, because IconAdapter lists the icons in
         * that order; only the preview changes and no grid cell is marked.
         */
        private final AdapterView.OnItemClickListener iconListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView iconImg = iconPickerView.findViewById(R.id.imgView_icon);
                iconImg.setImageResource((int) iconResIds.get(position));
                pendingIconIndex = position;
            }
        };
    }

    /**
     * Shows every loaded icon in one grid, in the same order as iconResIds.
     */
    public class IconAdapter extends BaseAdapter {
        private final Context context;

        private IconAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return iconResIds.size();
        }

        @Override
        public Object getItem(int i) {
            return iconResIds.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled cell when there is one. A new cell is 48 dp square in pixels,
         * rounded to the nearest pixel; for example, density 2.0 gives 96.5, which becomes 96 px.
         * Every icon gets the same unselected tint.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iconImage;
            if (convertView == null) {
                iconImage = new ImageView(context);
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (48 * scale + 0.5f);
                iconImage.setLayoutParams(new AbsListView.LayoutParams(dpAsPixels, dpAsPixels));
                iconImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                iconImage = (ImageView) convertView;
            }
            iconImage.setImageResource((int) iconResIds.get(position));
            iconImage.setColorFilter(unselectedColor);
            return iconImage;
        }
    }

    /**
     * Shows one swatch per palette entry and marks the pending colour.
     */
    public class ColorAdapter extends BaseAdapter {
        private final Context context;

        private ColorAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return colorPalette.length();
        }

        @Override
        public Object getItem(int i) {
            return colorPalette.getIndex(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Creates a new view on every call without reuse. The pending colour gets the check mark
         * and is recorded as selectedIconView so colorListener can clear it later; each swatch
         * takes its palette colour through a colour filter.
         */
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            ImageView image = new ImageView(context);
            if (pendingColorIndex == i) {
                image.setImageResource(R.drawable.ic_mark);
                selectedIconView = image;
            } else {
                image.setImageResource(R.drawable.oval_white);
            }
            image.setColorFilter(colorPalette.getColor(i, 0xFF000000));
            return image;
        }
    }
}
