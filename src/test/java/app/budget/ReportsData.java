package app.budget;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.core.FinancesDbHelper;

/**
 * Test data for the home, list, report and budget tests, over the seeded database: persons 1 Family
 * and 2 Me; accounts 1 Bank card and 2 Cash (USD, the seeded primary currency); categories 3 Salary
 * (income), 6 Groceries and 7 Health (expenses). Added: EUR at rate 2 with account 3 "Euro card"
 * (Family, start sum 100). This month (all today): Groceries 30 $ (Family, Cash) and 10 € (Me, Euro
 * card), Health 50 $ "Bob's taxi" (Family, Bank card), Salary 1000 $ on Cash; a transfer of 100 $ from Cash to
 * 50 € on Euro card; a planned Health entry of 25 $ in three days. Last month (its 1st): Groceries
 * 40 $ "Dinner" and Salary 200 € "Bonus". Budget for Groceries this month: 120 $.
 * Also the few steps the report tests share.
 */
public final class ReportsData {
    public static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd");
    public static String today, lastMonth, thisMonthStart, inThreeDays;
    public static long lunchId, taxiId, transferId, dinnerId, salaryId;

    public static void fill(Context context) {
        Calendar calendar = Calendar.getInstance();
        today = ISO.format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        thisMonthStart = ISO.format(calendar.getTime());
        calendar.add(Calendar.MONTH, -1);
        lastMonth = ISO.format(calendar.getTime());
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 3);
        inThreeDays = ISO.format(calendar.getTime());

        SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO Currency(Name, FullName, Symbol, ExchangeRate, PrimaryFlag, SortOrder) VALUES('EUR', 'Euro', '€', 2, 0, 1)");
        db.execSQL("INSERT INTO Accounts(Name, Cash_Type, Person_id, Currency_id, SortOrder, StartSum) VALUES('Euro card', 0, 1, 2, 4, 100)");
        lunchId = entry(db, today, "10:00", 2, 1, 6, -30, "Lunch", 0);
        entry(db, today, "11:00", 3, 2, 6, -10, "Lunch", 0);
        taxiId = entry(db, today, "12:00", 1, 1, 7, -50, "Bob's taxi", 0);
        salaryId = entry(db, today, "09:00", 2, 0, 3, 1000, "Salary", 0);
        transferId = entry(db, today, "13:00", 2, 1, 2, -100, "To euro", 0);
        entry(db, today, "13:00", 3, 0, 1, 50, "To euro", 0);
        entry(db, inThreeDays, "08:00", 2, 1, 7, -25, "Doctor", 1);
        dinnerId = entry(db, lastMonth, "19:00", 2, 1, 6, -40, "Dinner", 0);
        entry(db, lastMonth, "09:00", 3, 0, 3, 200, "Bonus", 0);
        db.execSQL("INSERT INTO Budget(Period, Category_id, Currency_id, Sum) VALUES(?, 6, 1, 120)", new Object[]{thisMonthStart});
        db.close();
    }

    static long entry(SQLiteDatabase db, String date, String time, int account, int person, int category,
                      double sum, String comment, int planned) {
        ContentValues values = new ContentValues();
        values.put("Date", date);
        values.put("Time", time);
        values.put("Account_id", account);
        values.put("Person_id", person);
        values.put("Category_id", category);
        values.put("Sum", sum);
        values.put("Comm", comment);
        values.put("Planned", planned);
        return db.insert("Expenses", null, values);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of these views of the row, joined by spaces. */
    public static String texts(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
        return text.toString();
    }

    /** A tap on a row of the list. */
    public static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A tap on the item of the popup menu last shown. */
    public static void popupItem(String title) {
        ListView items = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                click(items, i);
                return;
            }
        }
        throw new AssertionError(title);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
