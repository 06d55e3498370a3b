/*
 * Seeds the ReportsData rows and drives the period controls. On MainActivity's cash-flow screen it
 * picks preset 7 from the period list, steps back and forth with the arrows, and then applies a
 * custom range (list entry 11) that starts on the first of last month; on ExpensesActivity opened
 * for incomes it picks the same preset and custom range. Each period is checked through the income
 * total shown: Salary 1000 $ this month, plus Bonus 200 € at rate 2 last month. choose() and
 * applyRangeFrom() take the newest dialog from ShadowDialog, so each has to run right after the
 * dialog it expects has opened.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.budget.ReportsData.click;
import static app.budget.ReportsData.idle;
import static app.budget.ReportsData.texts;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.ExpensesActivity;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.ParseException;
import java.util.Calendar;

import app.budget.ReportsData;

/** A2: the report period on the main screen and on the lists: presets, previous / next, a custom range. */
@RunWith(RobolectricTestRunner.class)
public class ReportsPeriodTest {

    /**
     * The preferences file the app reads; the tests check the saved range code in it.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

    @Before
    public void fill() {
        ReportsData.fill(RuntimeEnvironment.getApplication());
        // Written before any activity is built, so they start with it.
        prefs.edit().putBoolean("firstLaunch", false).commit();
    }

    /** Picks an entry of the period list that a tap on the period label opens. */
    private static void choose(TextView label, int position) {
        // The tap opens the list dialog; idle() lets it show before getLatestDialog() is read.
        label.performClick();
        idle();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), position);
    }

    /** In the custom-range dialog: the start date through its date picker, then Apply. */
    private static void applyRangeFrom(String isoDate) throws ParseException {
        // Kept before the picker opens, because the picker then becomes the latest dialog.
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        range.findViewById(R.id.dateFrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        from.setTime(ReportsData.ISO.parse(isoDate));
        // Calendar months start at 0, just as updateDate expects, so the values pass through
        // unchanged.
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        // The picker has to be confirmed before Apply so that the range already holds the new
        // start date.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String reportTotal(MainActivity activity) {
        // The incomeView of the fragment in main_content; on the cash-flow screen it shows the
        // income total.
        return texts(activity.getSupportFragmentManager().findFragmentById(R.id.main_content).requireView(), R.id.incomeView);
    }

    @Test
    public void presetsArrowsAndACustomRangeOnTheMainScreen() throws ParseException {
        // The report screens are in the bottom navigation of the full version, set here by the test.
        prefs.edit().putInt("app", 250).putLong("date", System.currentTimeMillis()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_cashflow);
        idle();
        TextView start = activity.findViewById(R.id.startDate);

        choose(start, 7); // this month: Salary 1000 $
        // Picking list entry 7 stores 7 as the range code.
        assertEquals(7, prefs.getInt("dateDiapason", -1));
        // This month's only income in this test is the 1000 $ salary.
        assertEquals("1,000.00", reportTotal(activity));
        activity.findViewById(R.id.prevDate).performClick();
        idle();
        assertEquals("400.00", reportTotal(activity)); // last month: Bonus 200 € at 2
        activity.findViewById(R.id.nextDate).performClick();
        idle();
        // Next undoes Previous and brings back this month's total.
        assertEquals("1,000.00", reportTotal(activity));

        choose(start, 11);
        applyRangeFrom(ReportsData.lastMonth);
        // The custom range is stored as code 11, the same code ConfirmClickListener saves.
        assertEquals(11, prefs.getInt("dateDiapason", -1));
        // From the first of last month onward both incomes fall inside the range: 1000 + 200 × 2 =
        // 1,400.00.
        assertEquals("1,400.00", reportTotal(activity));
        assertTrue(start.getText().length() > 0);
        // A custom range does not move with the arrows.
        activity.findViewById(R.id.prevDate).performClick();
        idle();
        // The total is unchanged after Previous, so the arrows leave a custom range where it is.
        assertEquals("1,400.00", reportTotal(activity));
    }

    @Test
    public void aCustomRangeOnTheIncomeList() throws ParseException {
        // income_Type 1 opens the list for incomes; its total below is the salary alone.
        ActivityController<ExpensesActivity> controller = Robolectric.buildActivity(ExpensesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ExpensesActivity.class).putExtra("income_Type", 1)).setup();
        idle();
        choose(controller.get().findViewById(R.id.start_date), 7);
        // Preset 7 on this list gives the same this-month figure as on the main screen.
        assertEquals("1,000.00", texts(controller.get().getWindow().getDecorView(), R.id.textViewTotal));
        choose(controller.get().findViewById(R.id.start_date), 11);
        applyRangeFrom(ReportsData.lastMonth);
        // Lets the rebuild that follows Apply finish before the total is read.
        idle();
        // The list screen is rebuilt for the saved range.
        assertEquals("1,400.00", texts(controller.get().getWindow().getDecorView(), R.id.textViewTotal));
    }
}
