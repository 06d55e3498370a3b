/*
 * Seeds the database through ReportsData, adds one more income, opens MainActivity's
 * budget-execution screen from the bottom navigation, and checks the expense report by person,
 * category and account, its pie and bar charts, and the drill-down into ReportGroupActivity and
 * ReportDetailsActivity. The rows and preferences must be written before the activity is built,
 * because it reads them while it starts. Every UI step is followed by idle() so that work posted
 * to the main looper runs before the asserts. show() switches the grouping spinner, and the
 * asserts then read rows by child position, so they depend on the row order and on which groups
 * are expanded.
 */
package app.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import static app.budget.ReportsData.click;
import static app.budget.ReportsData.idle;
import static app.budget.ReportsData.texts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.ReportDetailsActivity;
import com.evtero.finance.ui.activities.ReportGroupActivity;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import app.core.FinancesDbHelper;

/** C4: the expense report by person, category and account, its charts and its drill-down. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ReportsTest {

    /**
     * The same "mainPreferences" file the app reads; start() writes it before the activity exists.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
    /**
     * Rebuilt in start() for every test, after the preferences and rows are in place.
     */
    private MainActivity activity;
    /**
     * Root view of the fragment in main_content once nav_budgetexec is selected; the lists,
     * spinner and charts are all looked up under it.
     */
    private View report;

    @Before
    public void start() {
        // Must run first, so that the activity loads these rows when it is built.
        ReportsData.fill(RuntimeEnvironment.getApplication());
        // An income imported with a group (Family) as its person: it stays out of every expense figure.
        SQLiteDatabase db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Account 2 is Cash, category 3 is Salary, and the positive 300 makes it an income; the
        // 100.00 total and the Family rows below show it is not counted.
        ReportsData.entry(db, ReportsData.today, "08:00", 2, 1, 3, 300, "Imported", 0);
        // Closed before the activity opens the same file through its own helper.
        db.close();
        // This month; the report screens are in the bottom navigation of the full version (set by the test).
        prefs.edit().putBoolean("firstLaunch", false).putInt("dateDiapason", 7).putInt("app", 250)
                .putLong("date", System.currentTimeMillis()).commit();
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during startup finish before the navigation is touched.
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_budgetexec);
        // Runs the fragment switch caused by the selection, so main_content holds the report
        // fragment when its view is read on the next line.
        idle();
        // requireView() throws if the fragment has no view yet, which is why the idle() above is
        // needed.
        report = activity.getSupportFragmentManager().findFragmentById(R.id.main_content).requireView();
    }

    /**
     * Positions used by the tests: 0 persons, 1 categories, 2 accounts.
     */
    private void show(int reportItem) {
        ((Spinner) report.findViewById(R.id.reportItem2)).setSelection(reportItem);
        // Spinner selection callbacks are posted, so the list only changes after the looper idles.
        idle();
    }

    @Test
    public void byCategoryPersonAndAccountWithTheDrillDown() {
        // Groceries 30 $ + Health 50 $ + 10 € converted at rate 2 gives 100.00; the salary, the
        // imported income, the transfer and the planned entry add nothing.
        assertEquals("100.00", texts(report, R.id.incomeView));
        show(1);
        ListView categories = report.findViewById(R.id.categ);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // One row per category and currency, so Groceries appears twice ($ and €); the asserted
        // order puts Health first.
        assertEquals("Health $ 50.00", texts(categories.getChildAt(0), android.R.id.text1, R.id.category_sum));
        assertEquals("Groceries $ 30.00", texts(categories.getChildAt(1), android.R.id.text1, R.id.category_sum));
        assertEquals("Groceries € 10.00", texts(categories.getChildAt(2), android.R.id.text1, R.id.category_sum));

        show(0);
        ExpandableListView persons = report.findViewById(R.id.person);
        // Family is 30 $ Groceries + 50 $ Health = 80 $; the 300 income booked on Family does not
        // raise it.
        assertEquals("Family $ 80.00", texts(persons.getChildAt(0), R.id.person_name, R.id.expense_sum));
        assertEquals("Me € 10.00", texts(persons.getChildAt(1), R.id.person_name, R.id.expense_sum));
        // Expanding inserts the child rows directly under group 0, so child position 1 becomes
        // Family's first category.
        persons.expandGroup(0);
        idle();
        assertEquals("Health $ 50.00", texts(persons.getChildAt(1), android.R.id.text1, R.id.category_sum));

        show(2);
        ExpandableListView accounts = report.findViewById(R.id.account);
        // Groups are Bank card at 0, Cash at 1 and Euro card at 2 before anything is expanded.
        assertEquals("Bank card $ 50.00", texts(accounts.getChildAt(0), R.id.accountName, R.id.expense_sum));
        assertEquals("Euro card € 10.00", texts(accounts.getChildAt(2), R.id.accountName, R.id.expense_sum));
        accounts.expandGroup(1); // Cash: its Salary stays out of the expense figures
        idle();
        // Cash's children now sit at position 2 onward, so its Groceries row takes Euro card's old
        // place.
        assertEquals("Groceries $ 30.00", texts(accounts.getChildAt(2), android.R.id.text1, R.id.category_sum));
        // Euro card moving only from 2 to 3 shows that Cash has a single child row: neither the
        // salary nor the transfer is listed.
        assertEquals("Euro card", texts(accounts.getChildAt(3), R.id.accountName));

        // Drill-down: the category row opens the report grouped by comment.
        show(1);
        // Position 1 is the Groceries $ 30.00 row.
        click(categories, 1);
        // The drill-down is read from the started intent, and the next screen is built from it by
        // hand.
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportGroupActivity.class.getName(), group.getComponent().getClassName());
        // Carries the grouping (1, by category) into the group screen.
        assertEquals(1, group.getIntExtra("spinnerItem", -1));
        ReportGroupActivity groupScreen = Robolectric.buildActivity(ReportGroupActivity.class, group).setup().get();
        ListView comments = groupScreen.findViewById(R.id.category_graph_list);
        // Only the Family lunch in dollars is listed, so the € lunch belongs to the other
        // Groceries row.
        assertEquals("Lunch (Family) $ 30.00", texts(comments.getChildAt(0), android.R.id.text2, R.id.sum_field));
        assertEquals("30.00", texts(groupScreen.getWindow().getDecorView(), R.id.stat_total));
        click(comments, 0);
        Intent details = shadowOf(groupScreen).getNextStartedActivity();
        assertEquals(ReportDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The comment row leads to the single expense behind it, identified by the row id that
        // ReportsData saved.
        assertEquals(ReportsData.lunchId, details.getLongExtra("expense_ID", 0));
    }

    /**
     * A down and an up at the same point, 50 ms apart, delivered through dispatchTouchEvent so the
     * chart's own touch handling sees a tap; idle() runs any click work it posts.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the middle of the first slice, where the chart last drew it. */
    private static void tapFirstSlice(PieChart pie) {
        // Drawing into an offscreen bitmap makes the chart compute its center, radius and slice
        // angles; createBitmap needs the chart to have a positive width and height.
        pie.draw(new Canvas(Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888)));
        MPPointF center = pie.getCenterCircleBox();
        // Rotation plus half the first slice's sweep, in degrees, gives the bisector of that
        // slice; for example a rotation of 270 and a first sweep of 120 give 330 degrees.
        double angle = Math.toRadians(pie.getRotationAngle() + pie.getDrawAngles()[0] / 2);
        // 0.8 of the radius keeps the point inside the slice ring, away from both the hole and the
        // rim.
        tap(pie, (float) (center.x + pie.getRadius() * 0.8 * Math.cos(angle)),
                (float) (center.y + pie.getRadius() * 0.8 * Math.sin(angle)));
    }

    @Test
    public void pieAndBarCharts() {
        show(1);
        // This menu item is what makes chart_container visible.
        shadowOf(activity).clickMenuItem(R.id.action_budget_selection);
        idle();
        assertEquals(View.VISIBLE, report.findViewById(R.id.chart_container).getVisibility());
        PieChart pie = report.findViewById(R.id.pie_chart);
        // Three entries, one per row of the category list.
        assertEquals(3, pie.getData().getDataSetByIndex(0).getEntryCount());
        // The first slice is Health 50 $.
        assertEquals(50f, pie.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.001);
        assertEquals(20f, pie.getData().getDataSetByIndex(0).getEntryForIndex(2).getY(), 0.001); // 10 € at 2

        // A slice opens the category's report.
        tapFirstSlice(pie);
        // Unlike the list row, the slice puts an expense id in the intent, here the taxi entry
        // that makes up the Health slice.
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportGroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(ReportsData.taxiId, group.getLongExtra("expense_ID", 0));

        // The bar chart stacks the day's categories; its axis names the day and the month.
        report.findViewById(R.id.imageChart).performClick();
        // The imageChart click switches the view to the bar chart.
        BarChart bar = report.findViewById(R.id.bar_chart);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Entry 0 is today's bar; its stacked values hold one value per category.
        BarEntry day = bar.getData().getDataSetByIndex(0).getEntryForIndex(0);
        assertEquals(50f, day.getYVals()[0], 0.001); // Groceries 30 $ + 10 € at 2
        assertEquals(50f, day.getYVals()[1], 0.001); // Health
        Calendar today = Calendar.getInstance();
        // Builds a resource name from the English month name, for example "month" + "March", so
        // the expected label comes from the app's strings and not from the locale's date format.
        String month = activity.getString(activity.getResources().getIdentifier("month"
                + new DateFormatSymbols(Locale.ENGLISH).getMonths()[today.get(Calendar.MONTH)], "string", activity.getPackageName()));
        // The axis formatter turns the bar's x value into "day month", for example "5 " followed
        // by that string.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + " " + month,
                bar.getXAxis().getValueFormatter().getFormattedValue(day.getX()));

        // Slices of the person report open nothing.
        report.findViewById(R.id.imageChart).performClick();
        // The pie is tapped after the second imageChart click, and show(0) rebuilds the same pie
        // and bar for the person grouping.
        show(0);
        // Family's first slice is 30 + 50 = 80 $.
        assertEquals(80f, pie.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.001); // Family
        // In the person grouping, the first stacked value of today's bar is Family's 80 as well.
        assertEquals(80f, bar.getData().getDataSetByIndex(0).getEntryForIndex(0).getYVals()[0], 0.001);
        tapFirstSlice(pie);
        // getNextStartedActivity() returns null when no activity was started since the last call.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
