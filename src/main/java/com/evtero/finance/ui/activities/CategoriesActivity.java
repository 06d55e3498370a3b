/*
 * Shows income and expense categories in a two-tab pager and lets the user add a category or merge
 * two categories of the kind on the other page's query. Theme index and language come from the
 * mainPreferences store before the layout is built. The writable database opened in onCreate is
 * shared by the spinner queries and the merge, and is closed in onDestroy. The merge flow runs
 * from the menu item through a dialog with two cursor-backed spinners, then a confirmation dialog,
 * and ends in mergeCategories. That method records the merge, moves expenses, deletes one category
 * and broadcasts an update.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;

import app.lists.PagerFragmentAdapter;

public class CategoriesActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy; read by setupSpinner and written by
     * mergeCategories.
     */
    private SQLiteDatabase database;
    private ViewPager2 viewPager;

    /**
     * Created anew each time the merge dialog opens, before setupSpinner, whose view binder calls
     * it for icon views.
     */
    private SpinnerAdapters iconHelper;

    private FloatingActionButton fab;

    /**
     * Kept from onCreate so the merge dialog can choose between tinting the arrow (index 0) and
     * tinting the dialog icon (any other index).
     */
    private int themeIndex;

    /**
     * Time of the last accepted add click on the elapsedRealtime clock; clicks within 1000 ms of
     * it are dropped.
     */
    private long lastClickTime = 0;

    
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate; a non-empty stored language wraps the base context with that
        // locale, while an empty or absent one keeps the system locale.
        SharedPreferences shP = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String lang = shP.getString("language", "");
        Objects.requireNonNull(lang);
        if (!lang.equals("")) {
            base = PriceUtils.setAppLocale(base, lang);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        SharedPreferences mainPref = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        themeIndex = mainPref.getInt("Theme", 1);
        // Index 1, also the value when nothing is stored, keeps the manifest theme; any other
        // index picks a style from Theme_list, which must happen before super.onCreate and
        // setContentView to take effect.
        if (themeIndex != 1) {
            TypedArray ThemesList = getResources().obtainTypedArray(R.array.Theme_list);
            setTheme(ThemesList.getResourceId(themeIndex, 1));
            ThemesList.recycle();
        }

        // Passing null instead of savedInstanceState means no saved fragment or view state is
        // restored, so the pager's fragments are built fresh by the adapter.
        super.onCreate(null);
        setContentView(R.layout.activity_categories);
        // Writable because the merge writes through this same handle.
        database = new FinancesDbHelper(this).getWritableDatabase();
        findViewById(R.id.progressBar).bringToFront();

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        toolbar.setElevation(0);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.categories_pager);
        PagerFragmentAdapter pagerAdapter =
                new PagerFragmentAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = findViewById(R.id.tab_layout);

        // Page 0 lists income categories and page 1 expense categories (CategoryListFragment).
        TabLayout.Tab tabIncome = tabLayout.newTab();
        tabIncome.setText(R.string.tab_income);
        tabLayout.addTab(tabIncome);

        TabLayout.Tab tabExpenses = tabLayout.newTab();
        tabExpenses.setText(R.string.tab_expenses);
        tabLayout.addTab(tabExpenses);

        // This listener and the page callback below keep tab and page in step both ways: a tab tap
        // moves the pager, and a swipe selects the matching tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            @Override public void onTabReselected(TabLayout.Tab tab) {}
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });

        // Opens on page 1, the expense list; the page callback then selects the matching tab.
        viewPager.setCurrentItem(1);

        // кнопка добавления категории
        fab = findViewById(R.id.fab_add_currency);
        fab.setOnClickListener(this::onAddCategoryClick);

    }

    private void onAddCategoryClick(View view) {
        // A second tap within one second of the last accepted one is ignored, so a double tap
        // cannot open the add screen twice.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent addCategoryIntent = new Intent(this, AddCategoryActivity.class);
        // The add screen gets category_ID 0 and category_type 0 whichever tab is showing, and is
        // started without waiting for a result.
        addCategoryIntent.putExtra("category_ID", 0);
        addCategoryIntent.putExtra("category_type", 0);
        startActivity(addCategoryIntent);
        overridePendingTransition(R.anim.slide_in_forward, R.anim.slide_out_forward);
    }

    private void setupSpinner(Spinner spinner, int type) {
        // Type 0 gives WHERE Incomes = 0 AND _id > 2 AND Archive = 0, type 1 the same with Incomes
        // = 1, and any other type just Incomes = 2; the first two leave out archived rows and ids
        // 1 and 2.
        String constraint = type == 0 ? "0 AND _id > 2 AND Archive = 0" : type == 1 ? "1 AND _id > 2 AND Archive = 0" : "2";
        String query = "SELECT _id, Category,Color_id, Icon_id, Comm FROM  Categories WHERE Incomes = " + constraint + " ORDER BY SortOrder";

        // The cursor belongs to the adapter built below; the merge dialog's dismiss listener
        // closes it through changeCursor(null).
        Cursor categoriesList = database.rawQuery(query, null);

        // The from and to arrays are matched by position: the i-th column is bound to the i-th
        // view id.
        String[] from = {
                "Category",   // название категории
                "Color_id",   // цвет категории
                "Icon_id",    // иконка категории
                "Comm"        // комментарий (опционально)
        };

        int[] to = {
                android.R.id.text1,  // категория
                R.id.category_color, // цвет
                R.id.category_icon,  // иконка
                android.R.id.text2   // комментарий
        };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                R.layout.category_spinner_item, categoriesList, from, to, 0);

        // Привязка цвета, иконки и комментария к элементам списка
        adapter.setViewBinder((view, cursor, columnIndex) -> {
            // The stored Color_id is an index into categories_colors; for example a value of 3
            // tints the swatch with the fourth colour. The array is recycled after each bound row.
            if (view.getId() == R.id.category_color) {
                // Получаем массив цветов из ресурсов
                TypedArray colors = getResources().obtainTypedArray(R.array.categories_colors);
                // Получаем int-цвет по индексу из базы
                int colorValue = colors.getColor(cursor.getInt(columnIndex), 0);
                // Устанавливаем цвет для иконки
                ((ImageView) view).setColorFilter(colorValue);
                colors.recycle();
                return true;
            } else if (view.getId() == R.id.category_icon) {
                // иконка категории
                iconHelper.setCategoryIcon(view, cursor.getInt(columnIndex));
                return true;
            } else if (view.getId() == android.R.id.text2) {
                // комментарий
                String commText = cursor.getString(columnIndex);
                // A blank comment hides the subtitle view instead of showing an empty line.
                if (commText.equals("")) {
                    view.setVisibility(View.GONE);
                } else {
                    ((TextView) view).setText(commText);
                }
                return true;
            }
            // Returning false for the name column lets the adapter fill text1 itself.
            return false;
        });

        spinner.setAdapter(adapter);
    }

    /**
     * Receives the kept category as from_category and the removed one as to_category, because
     * confirmMerge passes the To spinner's id first. For example, merging id 7 into id 4 logs a
     * Merges row with the name of 7 and new_category_ID 4, moves every Expenses row with
     * Category_id 7 to 4, then deletes category 7.
     */
    private void mergeCategories(String mainCatName, long from_category, long to_category, AlertDialog confirm_dialog, DialogInterface dialog, int which) {

        ContentValues userMergeList = new ContentValues();
        userMergeList.put("Type", 1);
        userMergeList.put("Name_from", mainCatName);
        userMergeList.put("new_category_ID", from_category);
        database.insert("Merges", null, userMergeList);

        ContentValues updateData = new ContentValues();
        updateData.put("Category_id", from_category);
        String whereClause = "Category_id=" + to_category;

        database.update("Expenses", updateData, whereClause, null);
        whereClause = "_id=" + to_category;
        database.delete("Categories", whereClause, null);

        // Tells receivers registered locally for notify_update_data that categories changed.
        Intent broadcastIntent = new Intent("notify_update_data");
        broadcastIntent.putExtra("message", "Update Categories");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // Dismissing the merge dialog also fires its dismiss listener, which releases both spinner
        // cursors.
        confirm_dialog.dismiss();
    }

    /**
     * No-op listener; the confirmation dialog closes itself when the button is pressed.
     */
    private static void ignoreConfirmDialog(DialogInterface dialog, int which) {

    }

    private void confirmMerge(Spinner mergeFrom, Spinner mergeTo, AlertDialog confirm_dialog, View view) {
        // The name is read from the selected row's view inside the From spinner; if no text1 view
        // is found there, the click does nothing.
        TextView nameView = mergeFrom.findViewById(android.R.id.text1);
        if (nameView == null) {
            return;
        }
        String categoryName = nameView.getText().toString();

        // SimpleCursorAdapter takes item ids from the _id column, so these are category ids.
        long from_category = mergeFrom.getSelectedItemId();
        long to_category = mergeTo.getSelectedItemId();

        // Choosing the same category on both sides is refused with a toast, and the merge dialog
        // stays open.
        if (from_category != to_category) {
            AlertDialog.Builder confirmMergeDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(R.string.confirm_merge_title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.confirm_dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The To id is passed before the From id, matching the parameter roles
                            // of mergeCategories.
                            mergeCategories(categoryName, to_category, from_category, confirm_dialog, dialog, whichButton);
                        }
                    })
                    .setNegativeButton(getString(R.string.confirm_dialog_cancel), CategoriesActivity::ignoreConfirmDialog);

            confirmMergeDialog.create().show();

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_incorrect_categories), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Placeholder for the merge dialog's OK button; it is replaced after show(), so it never runs.
     */
    private static void ignoreDeleteDialog(DialogInterface dialog, int which) {

    }

    /**
     * No-op listener; the merge dialog closes on its own when this button is pressed.
     */
    private static void ignoreMergeDialog(DialogInterface dialog, int which) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The merge action is added in code, not from a menu resource, and is shown in the toolbar
        // when there is room.
        menu.add(Menu.NONE, R.id.merge_categories, Menu.NONE, R.string.merge_categories_title)
                .setIcon(R.drawable.s_merge_icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        // Up navigation mirrors the back button: RESULT_OK with the incoming intent and the
        // backward slide.
        if (itemID == android.R.id.home) {
            setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
        }
        if (itemID == R.id.merge_categories) {
            View mergeCategoryView = View.inflate(this, R.layout.merge_categories, null);
            // Theme 0 tints the arrow with the theme's colorAccent; other themes leave the arrow
            // as it is and tint the dialog icon below.
            if (themeIndex == 0) {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
                int color = typedValue.data;

                ImageView colorIcon = mergeCategoryView.findViewById(R.id.arrow);
                if (colorIcon != null) {
                    colorIcon.setColorFilter(color);
                }
            }
            Spinner mergeFrom = mergeCategoryView.findViewById(R.id.mergeFrom);
            Spinner mergeTo = mergeCategoryView.findViewById(R.id.mergeTo);


            // Must exist before setupSpinner, whose binder calls it for every icon view.
            iconHelper = new SpinnerAdapters();

            // Page 0 maps to type 1 and page 1 to type 0, so on page 0 both spinners list Incomes
            // = 1 rows and on page 1 Incomes = 0 rows; type 2 is never requested here.
            int activeTab = viewPager.getCurrentItem() == 0 ? 1 : 0;

            // Each spinner gets its own cursor over the same query.
            setupSpinner(mergeFrom, activeTab);

            setupSpinner(mergeTo, activeTab);


            Drawable icon = androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.s_merge_icon);
            if (themeIndex != 0) {
                if (icon != null) {
                    // API 29 and up use BlendModeColorFilter, older versions the PorterDuff
                    // overload; both paint the icon solid my_green_dark through SRC_IN.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        icon.setColorFilter(new BlendModeColorFilter(
                                androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.my_green_dark),
                                BlendMode.SRC_IN));

                    } else {

                        icon.setColorFilter(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.my_green_dark), PorterDuff.Mode.SRC_IN);
                    }
                }
            }
            AlertDialog.Builder confirmMergeCategoryDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setView(mergeCategoryView)
                    .setTitle(R.string.merge_categories_title)
                    .setIcon(icon)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.confirm_dialog_no), CategoriesActivity::ignoreMergeDialog)
                    .setPositiveButton(getString(R.string.confirm_dialog_ok), CategoriesActivity::ignoreDeleteDialog);

            AlertDialog confirm_dialog = confirmMergeCategoryDialog.create();
            // The spinners' cursors are closed with the dialog.
            confirm_dialog.setOnDismissListener(dialog -> {
                ((SimpleCursorAdapter) mergeFrom.getAdapter()).changeCursor(null);
                ((SimpleCursorAdapter) mergeTo.getAdapter()).changeCursor(null);
            });

            confirm_dialog.show();
            // Replacing the OK listener after show() stops the dialog from closing on tap. It
            // stays open after a refused or cancelled merge, and only mergeCategories closes it.
            confirm_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> confirmMerge(mergeFrom, mergeTo, confirm_dialog, view));
        }

        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        PriceUtils.hideFabUntilDrawnFast(fab);
    }

}
