/*
 * Exercises the home-screen widgets through Robolectric's widget manager shadow: the expenses and
 * revenues summary widgets, the quick-add widget with its buttons, CalculatorActivity opened from
 * a widget, and the configure screen. Each test first writes the PIN hash (SHA) and the license
 * level ("app") with prefs(), since both decide whether totals show and which screen a tap opens.
 * seed() writes a fixed set of rows at dates relative to today, and tap() clicks a widget view and
 * returns the intent the application started.
 */
package com.evtero.finance.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddExpenseActivity;
import com.evtero.finance.ui.activities.ExpensesActivity;
import com.evtero.finance.ui.activities.PasswordActivity;
import com.evtero.finance.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.core.CalculatorDialog;
import app.core.FinancesDbHelper;

/** F2: the quick-add widget, its configure screen and the calculator; F3: the expenses and revenues widgets. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widget instances and returns their inflated views, so texts and click
     * handlers can be checked directly.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Writes both values the widgets read. In these tests an empty SHA lets a tap go straight to
     * the list, and a non-empty one sends it to PasswordActivity.
     */
    private void prefs(String sha, int license) {
        app.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE).edit()
                .putString("SHA", sha).putInt("app", license).commit();
    }

    /**
     * Writes one Expenses row dated daysAgo before today. Sum is negative for spending and
     * positive for income, and isDebt goes into Is_dell.
     */
    private void addEntry(int daysAgo, int category, double sum, int isDebt) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        SQLiteDatabase db = new FinancesDbHelper(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("Date", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        row.put("Time", "10:00");
        row.put("Account_id", 1);
        row.put("Category_id", category);
        row.put("Sum", sum);
        row.put("Is_dell", isDebt);
        db.insert("Expenses", null, row);
        db.close();
    }

    /**
     * Expenses counted are 10 today, 20.5 three days ago and 1000 twenty days ago. Income counted
     * is 300 today and 1200 five days ago. The 7777 row is too old for the month total and the
     * debt row is left out of both widgets.
     */
    private void seed() {
        addEntry(0, 6, -10, 0);
        addEntry(3, 7, -20.5, 0);
        addEntry(20, 6, -1000, 0);
        addEntry(40, 6, -7777, 0);      // older than 31 days
        addEntry(0, 3, 300, 0);         // income
        addEntry(5, 4, 1200, 0);
        addEntry(0, 1, -55, 1);         // a debt (category 1, Is_dell = 1): in neither widget
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so the pending intent is sent, then takes the next activity started on
     * the application.
     */
    private Intent tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void expensesWidgetShowsTotalsAndOpensTheList() {
        prefs("", 250);
        // Created before seed(), so the month total first shows 0.00.
        int id = widgets.createWidget(expensesWidget.class, R.layout.widget_expenses_layout);
        View root = widgets.getViewFor(id);
        assertEquals("0.00", text(root, R.id.widget_month_value));
        seed();
        ComponentName provider = new ComponentName(app, expensesWidget.class);   // the host's periodic update
        // Sends the update broadcast with this provider's ids, so the views already on screen are
        // rebuilt from the seeded rows.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(app).getAppWidgetIds(provider)));
        shadowOf(Looper.getMainLooper()).idle();
        // Today is 10, the week is 10 + 20.5 = 30.50 and the month is 30.50 + 1000 = 1,030.50. The
        // 40-day-old row and the debt add nothing.
        assertEquals("10.00", text(root, R.id.widget_today_value));
        assertEquals("30.50", text(root, R.id.widget_week_value));
        assertEquals("1,030.50", text(root, R.id.widget_month_value));
        // The currency label is the ISO code of the default locale's currency.
        assertEquals(java.util.Currency.getInstance(java.util.Locale.getDefault()).getCurrencyCode(),
                text(root, R.id.widget_expense_currency_name));
        // The list tap opens ExpensesActivity with income_Type 0, the Widget flag and this
        // widget's id.
        Intent open = tap(root.findViewById(R.id.widgetExpensesListView));
        assertEquals(ExpensesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("income_Type", -1));
        assertTrue(open.getBooleanExtra("Widget", false));
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The list is built from that intent and stays open.
        ExpensesActivity list = Robolectric.buildActivity(ExpensesActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isFinishing());
    }

    @Test
    public void revenuesWidgetShowsTotalsAndOpensTheList() {
        prefs("", 250);
        seed();
        int id = widgets.createWidget(revenuesWidget.class, R.layout.revenues_widget);
        View root = widgets.getViewFor(id);
        // Today is 300, and both week and month are 300 + 1200 = 1,500.00. The revenues widget
        // sends income_Type 1 when tapped.
        assertEquals("300.00", text(root, R.id.todaySummary));
        assertEquals("1,500.00", text(root, R.id.weekSummary));
        assertEquals("1,500.00", text(root, R.id.monthSummary));
        Intent open = tap(root.findViewById(R.id.mainLayout));
        assertEquals(ExpensesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("income_Type", -1));
    }

    @Test
    public void summaryWidgetsHideTotalsInTheFreeVersionAndBehindThePin() {
        seed();
        prefs("", 1);
        int free = widgets.createWidget(expensesWidget.class, R.layout.widget_expenses_layout);
        // At level 1 the totals are replaced by "##.#" even though rows exist.
        assertEquals("##.#", text(widgets.getViewFor(free), R.id.widget_today_value));

        // A non-empty SHA at the full level hides the totals just as level 1 does.
        prefs("5f4dcc3b", 250);
        int locked = widgets.createWidget(revenuesWidget.class, R.layout.revenues_widget);
        View root = widgets.getViewFor(locked);
        assertEquals("##.#", text(root, R.id.monthSummary));
        // The tap goes to PasswordActivity and carries the same income_Type and Widget extras the
        // list would get.
        Intent open = tap(root.findViewById(R.id.mainLayout));
        assertEquals(PasswordActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("income_Type", -1));
        assertTrue(open.getBooleanExtra("Widget", false));
    }

    @Test
    public void quickAddWidgetButtonsOpenAddExpenseCalculatorAndApp() {
        // No preferences are written, and the three buttons open their screens either way.
        int id = widgets.createWidget(AddWidget.class, R.layout.widget_layout);
        View root = widgets.getViewFor(id);
        Intent add = tap(root.findViewById(R.id.widget_AddEx));
        assertEquals(AddExpenseActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("Widget", false));
        Intent calc = tap(root.findViewById(R.id.widgetDialer));
        assertEquals(CalculatorActivity.class.getName(), calc.getComponent().getClassName());
        assertTrue(calc.getBooleanExtra("Widget", false));
        // The logo opens StartActivity.
        assertEquals(StartActivity.class.getName(), tap(root.findViewById(R.id.image_widget_logo)).getComponent().getClassName());
    }

    @Test
    public void calculatorFromTheWidgetIsADemoInTheFreeVersion() {
        prefs("", 1);
        Intent fromWidget = new Intent(app, CalculatorActivity.class).putExtra("Widget", true);
        // At level 1, opening from a widget shows a demo notice in place of the calculator.
        CalculatorActivity free = Robolectric.buildActivity(CalculatorActivity.class, fromWidget).setup().get();
        AlertDialog demo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.description_calculator_demo),
                ((TextView) demo.findViewById(android.R.id.message)).getText().toString());
        // Confirming the notice finishes the activity.
        demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(free.isFinishing());
    }

    @Test
    public void calculatorFromTheWidgetOpensAddExpenseWithTheResultInTheFullVersion() {
        prefs("", 250);   // the paid state, set by the test only
        Intent fromWidget = new Intent(app, CalculatorActivity.class).putExtra("Widget", true);
        CalculatorActivity paid = Robolectric.buildActivity(CalculatorActivity.class, fromWidget).setup().get();
        CalculatorDialog calculator = (CalculatorDialog) ShadowDialog.getLatestDialog();
        // Pressing 2, +, 3 and then the expense button yields 5, which is passed to
        // AddExpenseActivity as the string extra "Sum", and the calculator activity then finishes.
        calculator.findViewById(R.id.twoButton).performClick();
        calculator.findViewById(R.id.addButton).performClick();
        calculator.findViewById(R.id.threeButton).performClick();
        calculator.findViewById(R.id.expenseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent add = shadowOf(paid).getNextStartedActivity();
        assertEquals(AddExpenseActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("5", add.getStringExtra("Sum"));
        assertTrue(paid.isFinishing());
    }

    @Test
    public void configureScreenAddsTheWidgetOnlyInTheFullVersion() {
        // The same intent with widget id 7 is used for both starts below.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, AddWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        prefs("", 1);
        ActivityController<AddWidgetConfigureActivity> unpaid =
                Robolectric.buildActivity(AddWidgetConfigureActivity.class, configure).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AddWidgetConfigureActivity screen = unpaid.get();
        assertFalse(screen.isFinishing());
        ((Button) screen.findViewById(R.id.buyFullVersionBtn)).performClick();   // no store: no product details
        assertEquals(app.getString(R.string.message_purchase_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(1, app.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE).getInt("app", 0));

        prefs("", 250);
        // At level 250 the screen finishes at once with RESULT_OK and returns widget id 7 in its
        // result intent.
        AddWidgetConfigureActivity paid = Robolectric.buildActivity(AddWidgetConfigureActivity.class, configure).setup().get();
        assertTrue(paid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertEquals(7, shadowOf(paid).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
