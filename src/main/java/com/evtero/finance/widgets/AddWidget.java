/*
 * Home-screen widget provider that, for each widget instance the system asks to update, inflates
 * widget_layout and attaches three click actions. The actions are: add an expense, open the
 * calculator, and open the start screen. Each launch carries the widget id, and the first two also
 * carry a "Widget" flag set to true. The enable, disable and delete callbacks keep no state.
 */
package com.evtero.finance.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddExpenseActivity;
import com.evtero.finance.ui.activities.StartActivity;

/**
 * Виджет для быстрого добавления расхода
 */

public class AddWidget extends AppWidgetProvider {
    /**
     * Using appWidgetId as the request code keeps the PendingIntents of different widget instances
     * apart, because extras alone do not make two PendingIntents distinct. FLAG_IMMUTABLE stops
     * the receiving side from filling in or changing the intent.
     */
    static void bindClickIntents(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        Intent addExpIntent = new Intent(context, AddExpenseActivity.class);
        addExpIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        addExpIntent.putExtra("Widget", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, addExpIntent, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.widget_AddEx, pendingIntent);
        Intent calcIntent = new Intent(context, CalculatorActivity.class);
        // NEW_TASK lets the calculator activity start in its own task when launched from the home
        // screen.
        calcIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        calcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        calcIntent.putExtra("Widget", true);
        PendingIntent calcPendingIntent = PendingIntent.getActivity(context, appWidgetId, calcIntent, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.widgetDialer, calcPendingIntent);
        Intent logoIntent = new Intent(context, StartActivity.class);
        logoIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent logoPendingIntent = PendingIntent.getActivity(context, appWidgetId, logoIntent, PendingIntent.FLAG_IMMUTABLE);
        widgetViews.setOnClickPendingIntent(R.id.image_widget_logo, logoPendingIntent);
        // Only this id's views are pushed, so with several widgets onUpdate repeats the binding
        // once per id.
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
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
            bindClickIntents(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }
}
