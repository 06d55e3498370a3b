/*
 * Shows the about screen in the stored language and theme, with the app name and version and a set
 * of clickable attribution links. When the lic extra is 200 or more, the name gets a -full suffix.
 * Two buttons lead to destructive actions, each behind a confirmation dialog. One deletes every
 * Expenses row through the static MainActivity.database and then moves on to AccountsActivity. The
 * other closes that shared handle, deletes and recreates the database file, and returns a result
 * to the caller. Both actions then tell the expenses and revenues widgets to refresh.
 */
package com.evtero.finance.ui.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.accounts.AccountsActivity;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.evtero.finance.widgets.expensesWidget;
import com.evtero.finance.widgets.revenuesWidget;

import java.util.Objects;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class AboutActivity extends AppCompatActivity {

    /**
     * Key of the extra in the result that wipeAllData returns to the calling activity.
     */
    private static final String wipeData = "wipe_data";
    /**
     * Theme index from the preferences; index 0 also makes the warning icon in both dialogs white.
     */
    private int theme;

    /**
     * Looks up the ids of every placed widget of the given provider and sends that provider an
     * explicit update broadcast with those ids; if none are placed, the array is empty.
     */
    private void updateWidgets(Class widgetClass) {
        int[] ids;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName name = new ComponentName(getApplication(), widgetClass);
        ids = appWidgetManager.getAppWidgetIds(name);
        Intent update = new Intent(this, widgetClass);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        this.sendBroadcast(update);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        final String language = newBase
                .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)
                .getString("language", "");
        Objects.requireNonNull(language);
        if (!language.equals("")) {
            super.attachBaseContext(PriceUtils.setAppLocale(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    /**
     * Runs from the positive button of the delete-history dialog.
     */
    private void deleteAllExpenses(DialogInterface dialog, int which) {
        dialog.cancel();
        try {
            // With an empty where clause SQLiteDatabase.delete removes every row of the table.
            MainActivity.database.delete("Expenses", "", new String[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateWidgets(expensesWidget.class);
        updateWidgets(revenuesWidget.class);
        // Local broadcast so that in-app receivers registered for notify_update_data can reload
        // their expense data.
        Intent updateExpenses = new Intent("notify_update_data");
        updateExpenses.putExtra("message", "Update Expenses");
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateExpenses);
        // Finishing first means AccountsActivity replaces this screen instead of stacking on top
        // of it.
        finish();
        Intent newAccountsIntent = new Intent(this, AccountsActivity.class);
        startActivity(newAccountsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Public with a View parameter so it fits the button click listener; it only asks for
     * confirmation, and the deletion happens in deleteAllExpenses.
     */
    public void deleteHistory(View view) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_warning_black_24dp);
        Objects.requireNonNull(drawable);
        drawable = DrawableCompat.wrap(drawable);
        if (theme == 0) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.are_you_sure)
                .setMessage(R.string.delete_all_expenses)
                .setIcon(drawable).setCancelable(true)

                .setPositiveButton(R.string.delete, (dialog, which) -> deleteAllExpenses(dialog, which));

        // The empty handler is enough, because the dialog dismisses itself.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.create().show();
    }

    /**
     * The shared handle is closed before the file is deleted, and opening a new helper then
     * creates a fresh empty database. The result is set only if all of that succeeds, yet the
     * widgets refresh and the activity finishes in every case.
     */
    private void wipeAllData(DialogInterface dialog, int which) {
        dialog.cancel();
        try {
            MainActivity.database.close();
            deleteDatabase("FinancesDb");
            FinancesDbHelper financesDbHelper = new FinancesDbHelper(AboutActivity.this);
            financesDbHelper.getWritableDatabase().close();
            Intent intent = new Intent();
            intent.putExtra(wipeData, 10);
            // Result code 1 with the wipe_data extra tells the caller that the data was wiped.
            setResult(1, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateWidgets(expensesWidget.class);
        updateWidgets(revenuesWidget.class);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same confirmation pattern as deleteHistory, but it leads to wiping the whole database.
     */
    public void doWipeData(View view) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_warning_black_24dp);
        Objects.requireNonNull(drawable);
        drawable = DrawableCompat.wrap(drawable);
        if (theme == 0) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
        }
        String text = getString(R.string.delete_all_data_and_setting);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.are_you_sure)
                .setMessage(text)
                .setIcon(drawable).setCancelable(true)
                .setPositiveButton(R.string.delete, (dialog, which) -> wipeAllData(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Uses the reverse of the slide animation used when moving forward.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences mSettings = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        // The default is 1. Only other values call setTheme, which has to happen before
        // super.onCreate so the views inflate with that theme.
        theme = mSettings.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray styledAttributes = getResources().obtainTypedArray(R.array.theme_array);
            int themeId = styledAttributes.getResourceId(theme, 1);
            setTheme(themeId);
            styledAttributes.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_new);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Bundle bundle = getIntent().getExtras();
        Objects.requireNonNull(bundle);
        // The default is 1. For example, 250 adds the -full suffix and 150 leaves the name plain.
        int license = bundle.getInt("lic", 1);
        StringBuilder name = new StringBuilder();
        name.append(getString(R.string.app_name));
        name.append(" ");
        name.append("1.2.2");
        if (license >= 200) {
            name.append("-full");
        }
        String result = name.toString();
        TextView app = findViewById(R.id.aboutAppVersion);
        app.setText(result);
        String html = "Some of the icons are made by " +
                "<a href=\"https://www.flaticon.com/authors/freepik\" title=\"Freepik\">Freepik</a> " +
                "from <a href=\"https://www.flaticon.com/\" " +
                "            title=\"Flaticon\">www.flaticon.com</a>."+
                " Is licensed by <a href=\"http://creativecommons.org/licenses/by/3.0/\" " +
                "            title=\"Creative Commons BY 3.0\" target=\"_blank\">CC 3.0 BY</a>";
        // fromHtml turns the anchors into link spans, and LinkMovementMethod makes them open on
        // tap; the same two steps repeat for each attribution text.
        Spanned linkText = HtmlCompat.fromHtml(html, 0);
        TextView flaticon = findViewById(R.id.flaticonLink);
        flaticon.setText(linkText);
        flaticon.setMovementMethod(LinkMovementMethod.getInstance());

        html = "Other icons made by " +
                "<a href=\"https://www.webalys.com/nova\" title=\"Nova\">Nova</a>";
        linkText = HtmlCompat.fromHtml(html, 0);
        TextView nova = findViewById(R.id.novaLink);
        nova.setText(linkText);
        nova.setMovementMethod(LinkMovementMethod.getInstance());

        html = "App help screens powered by " +
                "<a href=\"https://github.com/KeepSafe/TapTargetView\" title=\"TapTargetView\">TapTargetView</a>" +
                " licensed by <a href=\"http://www.apache.org/licenses/LICENSE-2.0\"" +
                "title=\"Apache License v. 2.0\" target=\"_blank\">Apache License v. 2.0</a>";
        linkText = HtmlCompat.fromHtml(html, 0);
        TextView helpScreens = findViewById(R.id.helpScreensLink);
        helpScreens.setText(linkText);
        helpScreens.setMovementMethod(LinkMovementMethod.getInstance());

        html = "Currency rates provided by " +
                "<a href=\"https://www.cbr-xml-daily.ru\" title=\"www.cbr-xml-daily.ru\">www.cbr-xml-daily.ru</a>";
        linkText = HtmlCompat.fromHtml(html, 0);
        TextView currencyLink = findViewById(R.id.currencyLink);
        currencyLink.setText(linkText);
        currencyLink.setMovementMethod(LinkMovementMethod.getInstance());

        html = "Charts powered by " +
                "<a href=\"https://github.com/PhilJay/MPAndroidChart\" title=\"MPAndroidChart\">MPAndroidChart</a>" +
                " licensed by <a href=\"http://www.apache.org/licenses/LICENSE-2.0\"" +
                "title=\"Apache License v. 2.0\" target=\"_blank\">Apache License v. 2.0</a>";
        linkText = HtmlCompat.fromHtml(html, 0);
        TextView chartsLink = findViewById(R.id.chartsLink);
        chartsLink.setText(linkText);
        chartsLink.setMovementMethod(LinkMovementMethod.getInstance());

        Button deleteHistory = findViewById(R.id.deleteHistoryBtn);
        // The buttons are wired here with method references to the two confirmation methods.
        deleteHistory.setOnClickListener(this::deleteHistory);
        Button doWipeData = findViewById(R.id.wipeDataBtn);
        doWipeData.setOnClickListener(this::doWipeData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow acts like back, and every item is reported as handled because the
        // method always returns true.
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return true;
    }
}
