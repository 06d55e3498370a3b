/*
 * Lists the Persons rows in SortOrder and opens the edit screen for a new or tapped person. It
 * also merges one person into another. The list reloads on start, after each merge, and whenever
 * the local "notify_update_data" broadcast carries "Update Groups". The receiver is registered in
 * onCreate and unregistered in onDestroy, so saves made in AddGroupsActivity refresh this screen
 * while it sits underneath. A merge runs through three steps: a picker dialog, then validateMerge,
 * then a confirmation dialog that calls mergePersons.
 */
package com.evtero.finance.ui.activities.groups;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SpinnerAdapters;
import app.lists.DragReorderHelper;
import app.scroll.FabScrollBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.Person;

public class GroupsActivity extends AppCompatActivity implements PersonsAdapter.OnItemClickListener{

    /**
     * The same list instance is handed to every PersonsAdapter; loadPersons clears it and refills
     * it in place.
     */
    private final List persons = new ArrayList<>();
    private SQLiteDatabase database;
    private int theme;
    private RecyclerView personsView;
    /**
     * Shared by openAddPerson and onItemClick, so any two launches within 1000 ms of each other
     * are collapsed into one.
     */
    private long lastClickTime;

    /**
     * Spinners of the current merge dialog; they are replaced every time the merge dialog opens,
     * and validateMerge reads them.
     */
    private Spinner ofUser;
    private Spinner forUser;
    private FloatingActionButton fab;

    /**
     * Ignores other messages on the same action but logs every message it receives.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (Objects.equals(message, "Update Groups")) {
                reloadOnUpdate(GroupsActivity.this);
            }
            Log.d("receiver", "Got message: " + message);
        }
    };

    static void reloadOnUpdate(GroupsActivity activity) {
        activity.loadPersons();
    }

    @Override
    protected void attachBaseContext(Context base) {
        SharedPreferences prefs = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String language = prefs.getString("language", "");
        Objects.requireNonNull(language);
        base = language.equals("") ? base : PriceUtils.setAppLocale(base, language);
        super.attachBaseContext(base);
    }

    public void onBackPressed() {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("mainPreferences", MODE_PRIVATE);

        // Kept in a field because the merge dialog later tints its icons depending on whether the
        // night theme (0) is active.
        theme = prefs.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.themes);
            setTheme(themes.getResourceId(theme, 1));
            themes.recycle();
        }

        // The theme has to be set before super.onCreate and setContentView so the views inflate
        // with it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.persons_activity);

        database = new FinancesDbHelper(this).getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        personsView = findViewById(R.id.rv);
        // personsView has to be assigned before the first load, because loadPersons configures the
        // view and sets its adapter.
        loadPersons();

        // Подписываем приемник широковещательных сообщений
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
                new IntentFilter("notify_update_data"));

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> openAddPerson(view));

        // Links the FAB's visibility to scrolling of the person list.
        FabScrollBinder fabScrollBinder = new FabScrollBinder();
        fabScrollBinder.bindFabToRecycler(personsView, fab);
    }

    /**
     * Rebuilds the whole list from the database each time and installs a fresh adapter instead of
     * sending change notifications.
     */
    private void loadPersons() {
        Cursor c;

        String order = "SortOrder";
        c = database.query("Persons", null, null, null, null, null, order);
        // Cleared after the query runs, so an empty result leaves an empty list.
        persons.clear();

        if (c.moveToFirst()) {
            int idColIndex = c.getColumnIndexOrThrow("_id");
            int nameColIndex = c.getColumnIndexOrThrow("Name");
            int fullNameColIndex = c.getColumnIndexOrThrow("FullName");

            do {
                persons.add(new Person(c.getLong(idColIndex), c.getString(nameColIndex), c.getString(fullNameColIndex)));
            } while (c.moveToNext());
        }
        c.close();

        PersonsAdapter adapter = new PersonsAdapter(persons);
        adapter.setClickListener(this);

        // The layout manager is null only on the first load, so the linear layout and the
        // drag-to-reorder helper are set up once and later reloads only swap the adapter.
        if (personsView.getLayoutManager() == null) {
            LinearLayoutManager llm = new LinearLayoutManager(this);
            personsView.setLayoutManager(llm);
            // Заодно установим возможность перетаскивать
            DragReorderHelper dragReorderHelper = new DragReorderHelper(personsView, database,
                    "Persons", "_id", "SortOrder", 3);
        }
        personsView.setAdapter(adapter);
    }

    /**
     * The merge item is added in code instead of being inflated from a menu resource.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_merge_persons, Menu.NONE, R.string.menu_merge_data)
                .setIcon(R.drawable.ic_merge)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onDestroy() {
        database.close();

        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);


        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both exits return RESULT_OK with the intent that started this activity.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (id == R.id.action_save) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.fade_in_left, R.anim.fade_out_right);
        }
        if (id == R.id.menu_merge_persons) {
            View dialogView = View.inflate(this, R.layout.dialog_merge_persons, null);

            if (theme== 0) {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = GroupsActivity.this.getTheme();
                boolean resolved = theme.resolveAttribute(R.attr.colorAccentNight, typedValue, true);
                int color = typedValue.data;

                ImageView iconView = dialogView.findViewById(R.id.icon);
                if (iconView != null) {
                    iconView.setColorFilter(color);
                }
            }

            ofUser = dialogView.findViewById(R.id.spin_of_user_dialog);
            forUser = dialogView.findViewById(R.id.spin_for_user_dialog);

            // Both spinners list the same persons, so one person can be picked on both sides;
            // validateMerge rejects that case.
            SpinnerAdapters spinnerAdapters = new SpinnerAdapters();
            spinnerAdapters.populatePersons(this.ofUser, database);
            spinnerAdapters.populatePersons(this.forUser, database);

            Drawable icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_merge);

            if (theme != 0 && icon != null) {
                // API 29 and later tint through a BlendMode-based filter; older versions use the
                // PorterDuff overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Api29Helper.init();
                    icon.setColorFilter(ColorFilterFactory.createColorFilter(
                            ContextCompat.getColor(getApplicationContext(), R.color.colorAccentNight),
                            BlendMode.SRC_IN));
                } else {
                    icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorAccentNight),
                            PorterDuff.Mode.SRC_IN);
                }
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(GroupsActivity.this, R.style.AlertDialogTheme);
            adb.setView(dialogView)
                    .setTitle(R.string.menu_merge_data)
                    .setIcon(icon)
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> ignoreFirst(dialog, which))
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> ignoreSecond(dialog, which));

            // getButton returns a button only after show(), so the listener has to be replaced
            // after this call.
            final AlertDialog alertDialog = adb.create();
            alertDialog.show();

            // Проверку и слияние выполняет собственный обработчик кнопки, чтобы диалог не закрывался сразу
            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Replacing the button's listener keeps the dialog open until mergePersons dismisses
            // it, so a rejected choice leaves the picker on screen.
            button.setOnClickListener(view -> validateMerge(alertDialog, view));
        }
        return true;
    }

    private static void ignoreFirst(DialogInterface dialog, int which) {
    }

    private static void ignoreSecond(DialogInterface dialog, int which) {
    }

    private void validateMerge(AlertDialog alertDialog, View view) {
        // The name is read from the text shown in the source spinner's selected view; if that view
        // is absent, nothing happens.
        TextView nameView = ofUser.findViewById(android.R.id.text1);
        if (nameView != null) {
            String name = nameView.getText().toString();
            long fromId = ofUser.getSelectedItemId();
            long toId = forUser.getSelectedItemId();

            // Merging a person into itself is refused with a warning, and the picker dialog stays
            // open.
            if (fromId == toId) {
                Toast.makeText(getApplicationContext(), getString(R.string.merge_person_warning), Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(GroupsActivity.this, R.style.AlertDialogTheme)
                    .setTitle(R.string.confirm_merge_person)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.merge), (dialog, which) -> mergePersons(name, toId, fromId, alertDialog, dialog, which));

            adb.setNegativeButton(getString(R.string.cancel), (dialog, which) -> ignoreCancel(dialog, which));


            AlertDialog al = adb.create();
            al.show();
        }
    }

    private static void ignoreCancel(DialogInterface dialog, int which) {
    }

    /**
     * Runs only after the second confirmation. It records the merge, reassigns every Expenses and
     * Accounts row from fromId to toId, and then deletes the fromId person, so no rows are left
     * pointing at the deleted person.
     */
    private void mergePersons(String name, long toId, long fromId, AlertDialog alertDialog,
                              DialogInterface dialog, int which) {
        // Запишем лог перемещения
        ContentValues cv = new ContentValues();
        // Type 3 is the merge kind written to the Merges log, with the source name and target id.
        cv.put("Type", 3);
        cv.put("Name_from", name);
        cv.put("new_group_ID", toId);
        database.insert("Merges", null, cv);

        // Перенесем все данные From на To
        // Расходы
        ContentValues expenseValues = new ContentValues();
        expenseValues.put("Person_id", toId);
        database.update("Expenses", expenseValues, "Person_id=" + fromId, null); // TODO Put const Person_id

        // Остатки
        ContentValues accountValues = new ContentValues();
        accountValues.put("Person_id", toId);
        database.update("Accounts", accountValues, "Person_id=" + fromId, null);

        // Удалим исходную персону
        database.delete("Persons", "_id=" + fromId, null); // TODO Put const
        // Reloads only after the source row is deleted, so it is gone from the list.
        loadPersons();

        // Closes the outer picker dialog; the confirmation dialog closes on its own when its
        // button is pressed.
        alertDialog.dismiss();
    }

    private void openAddPerson(View view) {
        // Example: a tap at 5000 ms and another at 5600 ms; the second is ignored because 600 is
        // less than 1000.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // A "person_ID" of 0 opens AddGroupsActivity in add mode.
        Intent addPerson = new Intent(GroupsActivity.this, AddGroupsActivity.class);
        // TODO Put extra key to resources
        addPerson.putExtra("person_ID", 0);
        startActivity(addPerson);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_left);
    }

    @Override
    public void onItemClick(int position) {
        RecyclerView.Adapter adapter = personsView.getAdapter();
        Objects.requireNonNull(adapter);
        // The id is looked up before the debounce check, so a bounced tap still reads the adapter
        // but launches nothing.
        final long person_id = ((PersonsAdapter) adapter).getPersonId(position);

        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        Intent addPerson = new Intent(GroupsActivity.this, AddGroupsActivity.class);
        // TODO Put extra key to resources
        addPerson.putExtra("person_ID", person_id);
        startActivity(addPerson);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_left);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The FAB is hidden again on every resume until the layout has been drawn.
        PriceUtils.hideFabUntilDrawnFast(fab);
    }
}
