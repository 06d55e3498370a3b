/*
 * Robolectric tests of the home cards that MainActivity shows. Each test starts from ReportsData's
 * figures with the first-launch flag cleared, builds the activity and advances the paused main
 * looper so the cards load. The helpers find a card by its title text among the RecyclerView's
 * attached children, read its text views, tap it and pop the intent it started, or drive a long
 * press and drag. The h2000dp qualifier gives every card room on screen, because card() cannot see
 * rows that are not attached.
 */
package app.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.BalanceActivity;
import com.evtero.finance.ui.activities.BudgetActivity;
import com.evtero.finance.ui.activities.ExpensesActivity;
import com.evtero.finance.ui.activities.ReportDetailsActivity;
import com.evtero.finance.ui.activities.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** A1: the home cards of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class HomeTest {

    /**
     * This is the same "mainPreferences" file that the app reads "mainView", "monthBegin" and the
     * card keys from. Writing it before building an activity shapes what that activity shows.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
    private MainActivity activity;

    @Before
    public void start() {
        // The data is filled before the activity exists, so its first load already sees it.
        ReportsData.fill(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the flag is stored before the activity reads it.
        prefs.edit().putBoolean("firstLaunch", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2);
    }

    private static void idle(int seconds) {
        // This runs posted and delayed main-looper tasks up to the given number of seconds of fake
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private HomeFragment home() {
        // The cast fails if anything but HomeFragment is in main_content.
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private View card(int title) {
        RecyclerView list = home().requireView().findViewById(R.id.recyclerHome);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is matched on its itemTitle text. When nothing matches, the method
            // returns null and the caller's next call throws.
            if (text(list.getChildAt(i), R.id.itemTitle).equals(activity.getString(title))) return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** Taps the card and returns the screen it opened, or null. */
    private Intent tap(int title) {
        card(title).findViewById(R.id.cardItem).performClick();
        // Each call pops one started intent, or gives null if nothing started since the last pop.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cardsShowThePeriodFiguresAndOpenTheirScreens() {
        // The 30-day window reaches the first day of last month only late in a month.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DATE, -30);
        // When true, last month's figures count too: the expected 140.00 and 1,400.00 replace
        // 100.00 and 1,000.00.
        boolean lastMonthIn = ReportsData.lastMonth.compareTo(ReportsData.ISO.format(monthAgo.getTime())) >= 0;
        View expenses = card(R.string.expense), incomes = card(R.string.income);
        // Joining with single spaces checks four views in one assertion, in the order subtitle,
        // summary, footer, caption.
        assertEquals("USD 100.00 100.00 " + (lastMonthIn ? "140.00" : "100.00"), text(expenses, R.id.itemSubtitle) + " "
                + text(expenses, R.id.itemSummary) + " " + text(expenses, R.id.itemFooter) + " " + text(expenses, R.id.itemCaption));
        assertEquals("1,000.00 " + (lastMonthIn ? "1,400.00" : "1,000.00"), text(incomes, R.id.itemSummary) + " " + text(incomes, R.id.itemCaption));
        // Balance: USD 830 + (-50), EUR (240 + start sum 100) at rate 2.
        assertEquals("$ 1,460.00", text(card(R.string.accounts_balance), R.id.itemSummary));

        // A tap opens the list; a second tap within a second is ignored.
        Intent opened = tap(R.string.expense);
        assertEquals(ExpensesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("income_Type", -1));
        assertNull(tap(R.string.income));
        // Coming back reloads the cards.
        HomeFragment before = home();
        // A cancelled result still leads to a reload, which assertNotSame confirms by the fragment
        // being replaced.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        // The two idle seconds also clear the one-second tap guard, so the income tap below is not
        // ignored.
        idle(2);
        assertNotSame(before, home());
        // The income card sends 1 where the expense card sent 0.
        assertEquals(1, tap(R.string.income).getIntExtra("income_Type", -1));
        idle(2);
        assertEquals(BalanceActivity.class.getName(), tap(R.string.accounts_balance).getComponent().getClassName());
        idle(2);
        // The account rows of the balance card open the account's statement.
        ListView accounts = card(R.string.accounts_balance).findViewById(R.id.listTransactions);
        // performItemClick runs the listener that the adapter copied from the item's nested list
        // onto this list view.
        accounts.performItemClick(accounts.getChildAt(0), 0, accounts.getItemIdAtPosition(0));
        Intent statement = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportDetailsActivity.class.getName(), statement.getComponent().getClassName());
        // The statement carries the clicked row's id, so the first account row opens that same
        // account.
        assertEquals(accounts.getItemIdAtPosition(0), statement.getLongExtra("account_ID", 0));
    }

    @Test
    public void theBudgetCardOfACustomMonthCountsTheSpendingSinceItsFirstDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assumeTrue(day < 28); // the month has to begin after today, so it began last month
        // On day 10, for example, the month begins on the 11th, so the current period began on the
        // 11th of last month. A fresh activity is built because the first one had already read the
        // old preferences.
        prefs.edit().putInt("mainView", 3).putInt("monthBegin", day + 1).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2);
        // No budget for that month, less this month's 100 of expenses.
        assertEquals("-100.00", text(card(R.string.budget), R.id.itemCaption));
    }

    /** A1 in a language with other digits: the period bounds keep the Latin digits of the stored dates. */
    @Test
    public void cardsShowThePeriodFiguresInALanguageWithOtherDigits() {
        Locale system = Locale.getDefault();
        // The language preference is stored before the activity is built, so the new activity
        // starts in Arabic.
        prefs.edit().putString("language", "ar").commit();
        try {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(2);
            // The expected text is formatted in whatever default locale is now in effect, so its
            // digits follow that locale.
            assertEquals(new DecimalFormat("0.00").format(100), text(card(R.string.expense), R.id.itemSummary));
            assertEquals(new DecimalFormat("#,##0.00").format(1000), text(card(R.string.income), R.id.itemSummary));
        } finally {
            // This runs in finally, so even a failed assertion restores the default locale for the
            // tests that follow.
            Locale.setDefault(system);
        }
    }

    /** A finger on the card: down, held past the long-press timeout, moved by dy and lifted. */
    private void press(int title, float dy) {
        View list = home().requireView().findViewById(R.id.recyclerHome);
        // The touch lands 20 px below the card's top at x 100, inside the card.
        float y = card(title).getTop() + 20;
        long down = SystemClock.uptimeMillis();
        // All events share one downTime, so the list treats them as a single gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, y, 0));
        idle(1);
        // A dy of 0 skips every move and gives a plain long press. Otherwise the finger moves 1 px
        // first, then the full dy.
        for (float step : dy == 0 ? new float[0] : new float[]{1, dy}) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y + step, 0));
            idle(1);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y + dy, 0));
        idle(1);
    }

    @Test
    public void aLongPressLetsTheCardsBeReorderedAndHidden() {
        // The budget card is hidden before any edit.
        assertEquals(View.GONE, card(R.string.budget).getVisibility());
        // Cancel drops the changes.
        press(R.string.expense, 0);
        // After the long press, a tap switches the card's visibility instead of opening a screen.
        tap(R.string.income);
        activity.findViewById(R.id.cancelBtn).performClick();
        idle(2);
        assertEquals(View.VISIBLE, card(R.string.income).getVisibility());
        // No key ending in "Visibility" is stored, which shows that cancel wrote nothing.
        assertTrue(prefs.getAll().keySet().stream().noneMatch(k -> k.endsWith("Visibility")));

        // Income hidden, budget and planned expenses shown, expenses dragged below incomes, then saved.
        press(R.string.expense, 0);
        tap(R.string.income);
        tap(R.string.budget);
        tap(R.string.planned_expense);
        // Dragging by one card height plus 10 px moves the expense card past the income card.
        press(R.string.expense, card(R.string.expense).getHeight() + 10);
        activity.findViewById(R.id.saveBtn).performClick();
        idle(2);
        // After the save, income sits at position 1 and expense at 2, the reverse of their order
        // before.
        assertEquals(2, prefs.getInt("ExpensePosition", -1));
        assertEquals(1, prefs.getInt("IncomePosition", -1));
        assertFalse(prefs.getBoolean("IncomeVisibility", true));
        assertTrue(prefs.getBoolean("BudgetVisibility", false));
        assertEquals(View.GONE, card(R.string.income).getVisibility());
        // Saving hides the save and cancel bar again.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSaveCancel).getVisibility());

        // The cards shown now open their screens: the planned expenses ahead (25 $ in three days).
        assertEquals("25.00", text(card(R.string.planned_expense), R.id.itemFooter));
        // The planned-expenses card opens its screen with "planned" set to true.
        assertTrue(tap(R.string.planned_expense).getBooleanExtra("planned", false));
        idle(2);
        assertEquals(BudgetActivity.class.getName(), tap(R.string.budget).getComponent().getClassName());
    }
}
