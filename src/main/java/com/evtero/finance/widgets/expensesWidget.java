/*
 * Home-screen widget showing expense totals for today, the last seven days and the last 31 days.
 * On every update or resize, updateWidget sizes the text to the widget's maximum dimensions, opens
 * the finance database and reads the primary currency name. It then calls sumExpenses three times
 * with different start dates. Totals appear only when no password hash is stored and the license
 * level is not 1; otherwise placeholders are shown. A tap opens the expenses list, or the password
 * screen when a password is set.
 */
package com.evtero.finance.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.ExpensesActivity;
import com.evtero.finance.ui.activities.PasswordActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import app.core.FinancesDbHelper;

/**
 * Информационный виджет на рабочий стол, показывающий расходы
 */

public class expensesWidget extends AppWidgetProvider {
    /**
     * Opened at the start of each updateWidget and closed at its end; sumExpenses relies on it
     * being open in between.
     */
    private SQLiteDatabase database;
    /**
     * Rebuilt on every update from the "numberFormat" preference, so a format change appears on
     * the next update.
     */
    private DecimalFormat decimalFormat;

    /**
     * Both calendars are reduced to yyyy-MM-dd, so passing the same calendar twice covers only
     * that day. The query groups the period's expenses by currency, converts each group with its
     * exchange rate, and the rows are then added up. For example, groups of 100 at rate 1 and 10
     * at rate 2.5 give 125.
     */
    private String sumExpenses (Calendar startCalendar, Calendar endCalendar) {
        double summ = 0;

        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String query = "SELECT Sum(exp.Sum) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id JOIN Currency as c on a.currency_id = c._id JOIN Categories as cat on exp.category_id = cat._id " +
                "WHERE (exp.Date BETWEEN Date('" + dateSdf.format(startCalendar.getTime()) + "') AND Date('" + dateSdf.format(endCalendar.getTime()) + "'))" +
                " AND cat.Incomes = 0" +
                " AND cat._id > 2" +
                "  AND a.is_Count = 0 GROUP BY c.Name, c.ExchangeRate";
        Cursor tableCursor = database.rawQuery(query, null);

        // The first row is read on its own and the loop continues from the second; an empty result
        // leaves the total at 0.
        if (tableCursor.moveToFirst())
            summ = tableCursor.getDouble(tableCursor.getColumnIndexOrThrow("Sum"));
        //Пробежим по курсору
        while (tableCursor.moveToNext()) {
            summ = summ + tableCursor.getDouble(tableCursor.getColumnIndexOrThrow("Sum"));
        }
        // A negative total is flipped, so -125 is shown as 125.
        if (summ < 0) summ = summ * -1;
        tableCursor.close();
        return decimalFormat.format(summ);

    }


    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        float size;

        Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // These options are in dp. The logo and 28 sp text appear only when the widget can be
        // wider than 310 and taller than 170; otherwise the logo is hidden and the text is 19 sp.
        int maxWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_expenses_layout);
        // logo
        if (maxWidth > 310 && maxHeight > 170){
            widgetViews.setViewVisibility(R.id.widget_expense_logo_parent, View.VISIBLE);
            size = 28;
        }else{
            widgetViews.setViewVisibility(R.id.widget_expense_logo_parent, View.GONE);
            size = 19;
        }
        widgetViews.setTextViewTextSize(R.id.widget_today_label, TypedValue.COMPLEX_UNIT_SP, size);
        widgetViews.setTextViewTextSize(R.id.widget_today_value, TypedValue.COMPLEX_UNIT_SP, size);
        widgetViews.setTextViewTextSize(R.id.widget_week_label, TypedValue.COMPLEX_UNIT_SP, size);
        widgetViews.setTextViewTextSize(R.id.widget_week_value, TypedValue.COMPLEX_UNIT_SP, size);
        widgetViews.setTextViewTextSize(R.id.widget_month_label, TypedValue.COMPLEX_UNIT_SP, size);
        widgetViews.setTextViewTextSize(R.id.widget_month_value, TypedValue.COMPLEX_UNIT_SP, size);

        SharedPreferences prefs = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String template = prefs.getString("numberFormat", "");
        // An empty template falls back to thousands grouping with two decimals, so 1234.5 is shown
        // as 1,234.50 in a locale with those separators.
        if (!Objects.requireNonNull(template).equals("")) {
            decimalFormat = new DecimalFormat(prefs.getString("numberFormat", ""));
        } else {
            decimalFormat = new DecimalFormat("#,###,###,##0.00");
        }
        // Создание из класса работы с БД экземпляра класса БД ;)
        FinancesDbHelper sqlLite = new FinancesDbHelper(context);
        database = sqlLite.getWritableDatabase();
        // The currency label stays empty when no currency has PrimaryFlag set to 1.
        Cursor cur = database.rawQuery("SELECT Name FROM Currency WHERE PrimaryFlag = 1", null);
        String currency = "";
        if (cur.moveToFirst()) {
            currency = cur.getString(cur.getColumnIndexOrThrow("Name"));
        }
        cur.close();
        widgetViews.setTextViewText(R.id.widget_expense_currency_name, currency);
        String pass = prefs.getString("SHA", "");
        int licenseLevel = prefs.getInt("app", 1);
        // A stored password, or license level 1, masks all three values as "##.#" and skips the
        // queries.
        if (Objects.requireNonNull(pass).equals("") && licenseLevel != 1) {
            // подсчет сумм
            // за день
            final Calendar endCalendar = Calendar.getInstance();
            widgetViews.setTextViewText(R.id.widget_today_value, sumExpenses(endCalendar, endCalendar));
            //За семь дней
            final Calendar weekStart = Calendar.getInstance();
            // Going back 6 days and including today gives seven days.
            weekStart.add(Calendar.DATE, -6);
            widgetViews.setTextViewText(R.id.widget_week_value, sumExpenses(weekStart, endCalendar));
            //За месяц
            final Calendar monthStart = Calendar.getInstance();
            // Going back 30 days and including today gives 31 days.
            monthStart.add(Calendar.DATE, -30);
            widgetViews.setTextViewText(R.id.widget_month_value, sumExpenses(monthStart, endCalendar));
        } else {
            widgetViews.setTextViewText(R.id.widget_today_value, "##.#");
            widgetViews.setTextViewText(R.id.widget_week_value, "##.#");
            widgetViews.setTextViewText(R.id.widget_month_value, "##.#");
        }


        Intent startAccounts;
        // The same "SHA" check as for the sums: with a password stored, the tap goes through
        // PasswordActivity.
        if(Objects.requireNonNull(prefs.getString("SHA", "")).equals("")) {
            startAccounts = new Intent(context, ExpensesActivity.class);
        } else {
            startAccounts =
                    new Intent(context, PasswordActivity.class);
        }
        startAccounts.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startAccounts.putExtra("Widget", true);
        startAccounts.putExtra("income_Type", 0);
        // The widget id is used as the request code so that each widget instance keeps its own
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, startAccounts, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.widgetExpensesListView, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
        // Closed after the views are pushed; each update opens a fresh database through a new
        // helper.
        database.close();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize reruns the whole update, including the three queries, so the new maximum size
        // picks the logo visibility and text size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Выбор разметки по размеру
        updateWidget(context, appWidgetManager,appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context,appWidgetManager,appWidgetId);
        }
    }

}
