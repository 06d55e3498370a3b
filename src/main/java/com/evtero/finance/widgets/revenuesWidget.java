/*
 * Shows an Android home-screen widget with income totals for today, the last seven days and the
 * last 31 days, in the primary currency. Each update or resize runs updateWidget, which sizes the
 * text, loads the number pattern, opens the database into shared fields and then calls sumRevenue
 * for each period. sumRevenue relies on both fields being set first, and the database is closed
 * once the views are pushed. A tap opens the expenses screen, or the password screen when a "SHA"
 * preference is stored.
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

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import app.core.FinancesDbHelper;

/*
 * Implementation of App Widget functionality.
 */
public class revenuesWidget extends AppWidgetProvider {

    /**
     * Pattern for amounts, reset on each update from the "numberFormat" preference; sumRevenue
     * formats with it.
     */
    private DecimalFormat numberFormat;
    /**
     * Opened at the start of each updateWidget and closed at its end, so sumRevenue may only run
     * in between.
     */
    private SQLiteDatabase database;

    /**
     * Returns the formatted income between two dates, both inclusive through BETWEEN, converted
     * with each currency's ExchangeRate.
     */
    private String sumRevenue(Calendar startDate, Calendar endDate){
        double Sum = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String sql = "SELECT Sum(exp.Sum) * c.ExchangeRate as Sum, c.Name, c.ExchangeRate FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id JOIN Currency as c on a.currency_id = c._id JOIN Categories as cat on exp.category_id = cat._id ";
        sql += "WHERE (exp.Date BETWEEN Date('" + df.format(startDate.getTime()) + "') AND Date('" + df.format(endDate.getTime()) + "')) ";
        // Keeps rows whose category has Incomes = 1 and an _id above 2, on accounts with is_Count
        // = 0. It groups by currency so each group is multiplied by its own rate.
        sql += "AND cat.Incomes = 1 AND cat._id > 2  AND a.is_Count = 0 GROUP BY c.Name, c.ExchangeRate";
        Cursor spent = this.database.rawQuery(sql, null);
        // moveToFirst reads the first group and moveToNext the rest, so every group is added once.
        // With no rows, Sum stays 0.
        if (spent.moveToFirst()){
            Sum += spent.getDouble(spent.getColumnIndexOrThrow("Sum"));
        }
        while (spent.moveToNext()){
            Sum += spent.getDouble(spent.getColumnIndexOrThrow("Sum"));
        }
        // Totals are shown as positive numbers, so -250.5 becomes 250.5.
        if(Sum < 0){Sum *= -1;}
        spent.close();
        return this.numberFormat.format(Sum);
    }

    /**
     * Builds the full RemoteViews for one widget id and pushes it to the manager.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int myWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int myHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.revenues_widget);
        /* Set transition's size */
        float textSize = 19;
        // Either small dimension shrinks the layout: at 300 x 200 the width is at most 310, so the
        // title hides and text stays 19sp.
        if((myWidth <= 310) || (myHeight <= 170)){
            views.setViewVisibility(R.id.title, View.GONE);
        }
        else{
            views.setViewVisibility(R.id.title, View.VISIBLE);
            textSize = 28;
        }

        views.setTextViewTextSize(R.id.todayText, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.todaySummary, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.weekText, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.weekSummary, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.monthText, TypedValue.COMPLEX_UNIT_SP, textSize);
        views.setTextViewTextSize(R.id.monthSummary, TypedValue.COMPLEX_UNIT_SP, textSize);
        /* Set number format */
        SharedPreferences prefs = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String numberFormat = prefs.getString("numberFormat", "");
        // An empty or missing pattern falls back to two decimals with grouping, so 1234.5 shows as
        // 1,234.50.
        if(!Objects.requireNonNull(numberFormat).equals("")){
            this.numberFormat = new DecimalFormat(prefs.getString("numberFormat", ""));
        }
        else{
            this.numberFormat = new DecimalFormat("#,###,###,##0.00");
        }
        // Must run before the sumRevenue calls below, which read this field.
        this.database = new FinancesDbHelper(context).getWritableDatabase();
        String sql = "SELECT Name FROM Currency WHERE PrimaryFlag = 1";
        Cursor currency = this.database.rawQuery(sql, null);
        String currencyName = "";
        // Takes the first currency with PrimaryFlag = 1, leaving the label empty if none is found.
        if(currency.moveToFirst()){
            currencyName = currency.getString(currency.getColumnIndexOrThrow("Name"));
        }
        currency.close();
        views.setTextViewText(R.id.CurrencyText, currencyName);
        /* Set transition's data */
        String SHA = prefs.getString("SHA", "");
        int app = prefs.getInt("app", 1);
        // Totals are computed only with no "SHA" stored and "app" other than its default 1.
        // Otherwise each summary shows the literal "##.#".
        if(Objects.requireNonNull(SHA).equals("") && app != 1){
            Calendar today = Calendar.getInstance();
            views.setTextViewText(R.id.todaySummary, sumRevenue(today, today));

            Calendar date = Calendar.getInstance();
            // Minus 6 days gives a seven-day range including today, for example day 10 back to day
            // 4.
            date.add(Calendar.DAY_OF_MONTH, -6);
            views.setTextViewText(R.id.weekSummary, sumRevenue(date, today));

            date = Calendar.getInstance();
            // Minus 30 days spans 31 calendar days including today.
            date.add(Calendar.DAY_OF_MONTH, -30);
            views.setTextViewText(R.id.monthSummary, sumRevenue(date, today));
        }
        else{
            views.setTextViewText(R.id.todaySummary, "##.#");
            views.setTextViewText(R.id.weekSummary, "##.#");
            views.setTextViewText(R.id.monthSummary, "##.#");
        }
        /* Set onClick action */
        Intent intent;
        String Prefs = prefs.getString("SHA", "");
        // Reads "SHA" again and sends taps to PasswordActivity whenever it is set.
        if(Objects.requireNonNull(Prefs).equals("")){
            intent = new Intent(context, ExpensesActivity.class);
        }
        else{
            intent = new Intent(context, PasswordActivity.class);
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("Widget", true);
        intent.putExtra("income_Type", 1);
        // Using the widget id as request code gives each widget its own PendingIntent, so extras
        // from one widget don't replace another's.
        PendingIntent pIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.mainLayout, pIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Closing here keeps a connection from staying open between updates; the next update
        // reopens it.
        this.database.close();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rebuilt on its own with its own size options.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // A resize redraws at once so the title visibility and text size follow the new bounds.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
