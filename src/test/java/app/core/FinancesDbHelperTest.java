package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** S1: a fresh install gets the 9 tables and their seed rows; an older file is upgraded step by step. */
@RunWith(RobolectricTestRunner.class)
public class FinancesDbHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads column 0 of the first row, so the query must return at least one row; count(*) always
     * does.
     */
    private static long count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        // The table name is joined into the SQL text; only fixed names are passed here. Each
        // result row describes one column, with its name at index 1.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void freshInstallCreatesTablesAndSeedRows() {
        SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
        for (String table : Arrays.asList("Expenses", "Accounts", "Persons", "Currency", "Categories", "Merges",
                "Budget", "BankMessages", "Banks")) {
            // The table name is the assert message, so a failure shows which table is missing.
            assertEquals(table, 1, count(db, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + table + "'"));
        }
        assertEquals(2, count(db, "SELECT count(*) FROM Persons"));
        // Both seeded accounts are in currency 1 and belong to person 2, Me.
        assertEquals(2, count(db, "SELECT count(*) FROM Accounts WHERE Currency_id = 1 AND Person_id = 2"));
        // The same columns as an upgraded file, CardNumber (version 5) included.
        assertTrue(columns(db, "Accounts").containsAll(Arrays.asList("StartSum", "CardNumber", "ShowOnMain")));
        // The seeded category set has 13 rows.
        assertEquals(13, count(db, "SELECT count(*) FROM Categories"));
        try (Cursor c = db.rawQuery("SELECT Name, ExchangeRate, PrimaryFlag FROM Currency", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Robolectric's default locale is en_US, so the seeded primary currency is the dollar.
            assertEquals("USD", c.getString(0));
            assertEquals(1.0, c.getDouble(1), 0);
            assertEquals(1, c.getInt(2));
        }
        // A fresh install is created at version 6 directly, with no upgrade steps.
        assertEquals(6, db.getVersion());
    }

    @Test
    @Config(qualifiers = "ja")
    public void aBareLanguageWithNoSuchCountryStillSeedsACurrency() {
        // "ja" would give the country "JA", which does not exist; the seed falls back to en_US as "en" does.
        SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
        // Exactly one primary currency, the dollar, even though the language has no country of its
        // own.
        assertEquals(1, count(db, "SELECT count(*) FROM Currency WHERE Name = 'USD' AND PrimaryFlag = 1"));
        // The seeded accounts still point at currency 1, the fallback dollar.
        assertEquals(2, count(db, "SELECT count(*) FROM Accounts WHERE Currency_id = 1"));
    }

    @Test
    public void versionOneFileIsUpgradedToTheCurrentSchema() {
        // Written at the same path the helper opens, "FinancesDb", before any helper exists, so
        // the helper finds an existing file instead of creating one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("FinancesDb"), null);
        // Only the oldest columns, so every later column and table must come from the upgrade.
        old.execSQL("CREATE TABLE Expenses(_id INTEGER PRIMARY KEY AUTOINCREMENT, Date DATE, Sum REAL)");
        old.execSQL("CREATE TABLE Accounts(_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT)");
        old.execSQL("INSERT INTO Accounts(Name) VALUES ('Wallet')");
        old.execSQL("INSERT INTO Expenses(Date, Sum) VALUES ('2024-01-02', 5)");
        // Sets the file's user_version to 1; the helper compares this with its current version and
        // runs the upgrade from 1.
        old.setVersion(1);
        // Closed so the helper opens the file anew and reads the stored version.
        old.close();

        SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
        // The upgrade ends at the same version as a fresh install.
        assertEquals(6, db.getVersion());
        assertTrue(columns(db, "Accounts").containsAll(Arrays.asList("StartSum", "CardNumber", "ShowOnMain")));
        assertTrue(columns(db, "Expenses").contains("Planned"));
        // Unlike the fresh-install check, there is no type filter here: any schema object with the
        // name counts.
        for (String table : Arrays.asList("Merges", "Budget", "BankMessages", "Banks")) {
            assertEquals(table, 1, count(db, "SELECT count(*) FROM sqlite_master WHERE name='" + table + "'"));
        }
        // Rows that were there keep their data and get the new columns' defaults.
        assertEquals(1, count(db, "SELECT count(*) FROM Accounts WHERE Name = 'Wallet' AND ShowOnMain = 1 AND StartSum = 0"));
        // The single old expense row gets Planned = 0.
        assertEquals(1, count(db, "SELECT count(*) FROM Expenses WHERE Planned = 0"));
    }
}
