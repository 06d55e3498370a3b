/*
 * Creates, migrates, seeds and copies the app's single SQLite database. When no database file
 * exists, onCreate builds nine tables and insertDefaultData fills Persons, Currency, Accounts and
 * Categories with starter rows based on the locale and on string resources. A file at an older
 * version instead runs the stepwise onUpgrade blocks. exportDatabase and importDatabase bypass
 * SQLite and copy the database file's bytes to or from a stream or file, reporting the outcome
 * with a toast. The Context given to the constructor serves all of them for resources,
 * preferences, the database path and toasts.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.widget.Toast;

import com.evtero.finance.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

public class FinancesDbHelper extends SQLiteOpenHelper {

    /**
     * This is the file name passed to SQLiteOpenHelper. exportDatabase and importDatabase resolve
     * the same name through getDatabasePath, so they copy the file this helper opens.
     */
    private static final String DATABASE_NAME = "FinancesDb";
    /**
     * This is the stored schema version. Raising it makes SQLiteOpenHelper call onUpgrade with the
     * old number, so each bump needs a matching oldVersion block there and the same change in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * Used for string resources, SharedPreferences, the database path and toasts, and held for the
     * helper's lifetime.
     */
    final private Context context;

    public FinancesDbHelper(Context context) {
        // No CursorFactory is passed, so default cursors are used. Nothing is opened here; the
        // file is created or migrated on the first getReadableDatabase or getWritableDatabase
        // call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists. Every column added later through onUpgrade is
        // also listed here, so a fresh install gets the version 6 schema directly, with no upgrade
        // steps.
        String DATABASE_CREATE_EXPENSES = "CREATE TABLE Expenses(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Date DATE, " +
            "Time TIME, " +
            "Account_id INTEGER, " +
            "Person_id INTEGER DEFAULT 0, " +
            "Category_id INTEGER, " +
            "Sum REAL, " +
            "ImagePath TEXT, " +
            "Comm TEXT, " +
            "TimeStamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            "Is_dell INTEGER DEFAULT 0, " +
            "Planned INTEGER DEFAULT 0 " + ")";

        String DATABASE_CREATE_ACCOUNTS = "CREATE TABLE Accounts(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Name TEXT, " +
            "Currency_id INTEGER, " +
            "Person_id INTEGER, " +
            "Cash_Type NUMERIC, " +
            "SortOrder INTEGER DEFAULT 10000000, " +
            "Comm TEXT, " +
            "Lim INTEGER DEFAULT 0, " +
            "Archive INTEGER DEFAULT 0, " +
            "is_Count INTEGER DEFAULT 0, " +
            "StartSum REAL DEFAULT 0, " +
            "CardNumber TEXT, " +
            "ShowOnMain INTEGER DEFAULT 1, " +
            " FOREIGN KEY (_id) REFERENCES Expenses (Account_id) \n ON DELETE CASCADE ON UPDATE NO ACTION)";

        String DATABASE_CREATE_GROUPS = "CREATE TABLE Persons(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Name TEXT, " +
            "FullName TEXT, " +
            "SortOrder INTEGER DEFAULT 10000000, " +
            "Comm TEXT, " +
            "Archive INTEGER DEFAULT 0, " +
            "is_Count INTEGER DEFAULT 0, " +
            " FOREIGN KEY (_id) REFERENCES Expenses (Person_id) \n ON DELETE CASCADE ON UPDATE NO ACTION)";

        String DATABASE_CREATE_CURRENCY = "CREATE TABLE Currency(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Name TEXT, " +
            "FullName TEXT, " +
            "Code INTEGER DEFAULT 0, " +
            "Symbol TEXT, " +
            "SortOrder INTEGER DEFAULT 10000000, " +
            "ExchangeRate REAL, " +
            "PrimaryFlag INTEGER DEFAULT 0, " +
            "Archive INTEGER DEFAULT 0, " +
            "is_Count INTEGER DEFAULT 0, " +
            " FOREIGN KEY (_id) REFERENCES Accounts (Currency_id) \n ON DELETE CASCADE ON UPDATE NO ACTION)";

        String DATABASE_CREATE_CATEGORIES = "CREATE TABLE Categories(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Category TEXT, " +
            "Incomes NUMERIC, " +
            "Icon_id INTEGER DEFAULT 0, " +
            "Color_id INTEGER DEFAULT 0, " +
            "Comm TEXT," +
            "Main_id INTEGER DEFAULT 0, " +
            "SortOrder INTEGER DEFAULT 10000000, " +
            "Archive INTEGER DEFAULT 0, " +
            "is_Count INTEGER DEFAULT 0, " +
            " FOREIGN KEY (_id) REFERENCES Expenses (Category_id) \n ON DELETE CASCADE ON UPDATE NO ACTION)";

        String DATABASE_CREATE_MERGES = "CREATE TABLE Merges(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Type INTEGER DEFAULT 0, " +
            "Name_from TEXT DEFAULT ''," +
            "Description_from TEXT," +
            "new_account_ID INTEGER DEFAULT 0, " +
            "new_group_ID INTEGER DEFAULT 0, " +
            "new_category_ID INTEGER DEFAULT 0 " + ")";

        String DATABASE_CREATE_BUDGET = "CREATE TABLE Budget(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "Period DATE, " +
            "Periodically INTEGER DEFAULT 0, " +
            "Category_id INTEGER DEFAULT 0, " +
            "Currency_id INTEGER DEFAULT 0, " +
            "Sum REAL DEFAULT 0 " + ")";

        String DATABASE_CREATE_BANK_MESSAGES = "CREATE TABLE BankMessages(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "DateTime DATETIME, " +
            "Body TEXT, " +
            "Bank_id INTEGER DEFAULT 0, " +
            "Processed INTEGER DEFAULT 0, " +
            "Expense_id INTEGER DEFAULT 0, " +
            "Sum REAL DEFAULT 0, " +
            "CardNumber TEXT, " +
            "Shop TEXT, " +
            "OperationType INTEGER DEFAULT 0, " +
            "Currency TEXT, " +
            "is_dell INTEGER DEFAULT 0 " + ")";

        String DATABASE_CREATE_BANKS = "CREATE TABLE Banks(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "SortOrder INTEGER DEFAULT 10000, " +
            "Name TEXT, " +
            "Phone TEXT, " +
            "IncWords TEXT, " +
            "ExpWords TEXT, " +
            "ExclWords TEXT, " +
            "Example TEXT, " +
            "Account_id INTEGER DEFAULT 0, " +
            "CardNumber TEXT, " +
            "TextSeparator TEXT, " +
            "CardNumberPosition INTEGER DEFAULT -1, " +
            "DatePosition INTEGER DEFAULT -1, " +
            "TimePosition INTEGER DEFAULT -1, " +
            "OperationPosition INTEGER DEFAULT -1, " +
            "SumPosition INTEGER DEFAULT -1, " +
            "ShopPosition INTEGER DEFAULT -1, " +
            "CurrencyPosition INTEGER DEFAULT -1, " +
            "BalancePosition INTEGER DEFAULT -1, " +
            "Reserve TEXT )";

        // The tables must exist before insertDefaultData runs, since it inserts into Persons,
        // Currency, Accounts and Categories.
        db.execSQL(DATABASE_CREATE_EXPENSES);
        db.execSQL(DATABASE_CREATE_ACCOUNTS);
        db.execSQL(DATABASE_CREATE_GROUPS);
        db.execSQL(DATABASE_CREATE_CURRENCY);
        db.execSQL(DATABASE_CREATE_CATEGORIES);
        db.execSQL(DATABASE_CREATE_MERGES);
        db.execSQL(DATABASE_CREATE_BUDGET);
        db.execSQL(DATABASE_CREATE_BANK_MESSAGES);
        db.execSQL(DATABASE_CREATE_BANKS);

        insertDefaultData(db);
    }

    /**
     * Seeds a fresh database in the order Persons, Currency, Accounts, Categories, reusing one
     * ContentValues and clearing it so that one table's keys are not sent with the next insert.
     * Row ids in the new tables start at 1, which the hard-coded Person_id 2 and Currency_id 1 of
     * the Accounts rows depend on. Values are passed as strings; SQLite's column affinity stores
     * "0" or "1" in an INTEGER column as a number.
     */
    private void insertDefaultData(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();

        cv.clear();
        cv.put("Name", context.getString(R.string.friend_1));
        cv.put("FullName", context.getString(R.string.friend_1_full));
        cv.put("Comm", "");
        cv.put("SortOrder", "0");
        db.insert("Persons", null, cv);

        // cv is not cleared here, but all four keys from the first row are overwritten. So this
        // second row, id 2, carries no leftover values.
        cv.put("Name", context.getString(R.string.friend_2));
        cv.put("FullName", "");
        cv.put("Comm", "");
        cv.put("SortOrder", "1");
        db.insert("Persons", null, cv);

        // Cleared before the Currency insert because Comm, a Persons key, is not a Currency
        // column.
        cv.clear();

        // Default currency detection logic
        Locale locale;
        // getLocales() exists from API 24 (Android N); older releases only offer the deprecated
        // single locale field. Resources.getSystem() reports the device locale, not an app-level
        // override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        // Locale.toString gives "en_US" for a locale with a country and just "en" without one.
        // Only the two-character form takes the branch below.
        String localeStr = locale.toString();

        Currency curr;
        // A bare language like "fr" has no country, and Currency needs one, so a country is made
        // from it: "fr" gives fr_FR and EUR. "uk" and "en" are mapped by hand because their
        // upper-cased forms are not the wanted countries. A made-up country that is not an ISO
        // 3166 code, such as "JA" from "ja", falls back to en_US as "en" does.
        if (localeStr.length() == 2) {
            Locale newLocale = localeStr.equals("uk") ? new Locale("uk", "UA") : localeStr.equals("en") ? new Locale("en", "US") : new Locale(localeStr, localeStr.toUpperCase());
            curr = Currency.getInstance(Arrays.asList(Locale.getISOCountries()).contains(newLocale.getCountry()) ? newLocale : Locale.US);
        } else {
            // A locale with a country maps straight to that country's currency: de_DE gives EUR.
            curr = Currency.getInstance(locale);
        }
        // Name holds the ISO 4217 code, such as "EUR".
        cv.put("Name", curr.getCurrencyCode());
        String full_name = curr.getDisplayName();
        // The display name comes in the default locale's language, and only its first character is
        // upper-cased: "euro" becomes "Euro".
        cv.put("FullName", full_name.substring(0, 1).toUpperCase() + full_name.substring(1));
        cv.put("ExchangeRate", "1");
        // Currency.toString returns the same ISO code, so Code holds the same text as Name despite
        // its INTEGER type; SQLite keeps non-numeric text as text.
        cv.put("Code", curr.toString());
        cv.put("Symbol", curr.getSymbol());
        // This is the only Currency row inserted, so it is both the primary currency and id 1, the
        // Currency_id used by the Accounts rows below.
        cv.put("PrimaryFlag", "1");
        cv.put("SortOrder", "0");
        db.insert("Currency", null, cv);

        // Set symbolAfter default
        try {
            // Writes to the private "mainPreferences" file with apply(), which saves
            // asynchronously. For any currency code other than the four listed, the key is left as
            // it was.
            SharedPreferences prefs = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
            if (curr.getCurrencyCode().equals("USD") || curr.getCurrencyCode().equals("GBP") || curr.getCurrencyCode().equals("AUD") || curr.getCurrencyCode().equals("CAD")) {
                prefs.edit().putBoolean("symbolAfter", false).apply();
            }
        } catch (Exception exc) {
            // A preferences failure is only logged, so seeding of the remaining tables continues.
            exc.printStackTrace();
        }

        cv.clear();

        cv.put("Name", context.getString(R.string.menu_halk_money));
        cv.put("Cash_Type", "1");
        // Person_id 2 is the second Persons row and Currency_id 1 is the currency inserted above.
        // The two Accounts rows differ only in Name, in Cash_Type (1 versus 0) and in SortOrder (2
        // versus 3).
        cv.put("Person_id", "2");
        cv.put("Currency_id", "1");
        cv.put("SortOrder", "2");
        db.insert("Accounts", null, cv);

        cv.clear();

        cv.put("Name", context.getString(R.string.menu_bank_money));
        cv.put("Cash_Type", "0");
        cv.put("Person_id", "2");
        cv.put("Currency_id", "1");
        cv.put("SortOrder", "3");
        db.insert("Accounts", null, cv);

        cv.clear();

        // Categories fall into two groups, Incomes 1 and Incomes 0. In each group the def_category
        // row gets SortOrder 100000, so it sorts after the rows numbered 1, 2, 3 and so on.
        // Main_id keeps its default 0 in every row.
        cv.put("Category", context.getString(R.string.def_category));
        cv.put("Incomes", "1");
        cv.put("Comm", context.getString(R.string.def_category1));
        cv.put("Icon_id", "210");
        cv.put("Color_id", "58");
        cv.put("SortOrder", "100000");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category));
        cv.put("Incomes", "0");
        cv.put("Comm", context.getString(R.string.def_category2));
        cv.put("Icon_id", "210");
        cv.put("Color_id", "10");
        cv.put("SortOrder", "100000");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category3));
        cv.put("Incomes", "1");
        cv.put("Comm", context.getString(R.string.def_category4));
        cv.put("Icon_id", "209");
        cv.put("Color_id", "39");
        cv.put("SortOrder", "1");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category5));
        cv.put("Incomes", "1");
        cv.put("Comm", context.getString(R.string.def_category6));
        cv.put("Icon_id", "204");
        cv.put("Color_id", "63");
        cv.put("SortOrder", "2");
        db.insert("Categories", null, cv);

        cv.clear();

        // def_category10 appears in both groups: here with Incomes 1 and Color_id 8, and again
        // below with Incomes 0 and Color_id 11.
        cv.put("Category", context.getString(R.string.def_category10));
        cv.put("Incomes", "1");
        cv.put("Comm", context.getString(R.string.def_category6));
        cv.put("Icon_id", "1600");
        cv.put("Color_id", "8");
        cv.put("SortOrder", "3");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category12));
        cv.put("Incomes", "0");
        cv.put("Comm", "");
        cv.put("Icon_id", "300");
        cv.put("Color_id", "71");
        cv.put("SortOrder", "1");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category13));
        cv.put("Incomes", "0");
        cv.put("Comm", "");
        cv.put("Icon_id", "800");
        cv.put("Color_id", "39");
        cv.put("SortOrder", "2");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category15));
        cv.put("Incomes", "0");
        cv.put("Comm", context.getString(R.string.def_category9));
        cv.put("Icon_id", "600");
        cv.put("Color_id", "97");
        cv.put("SortOrder", "3");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category7));
        cv.put("Incomes", "0");
        cv.put("Comm", "");
        cv.put("Icon_id", "400");
        cv.put("Color_id", "41");
        cv.put("SortOrder", "4");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category8));
        cv.put("Incomes", "0");
        cv.put("Comm", "");
        cv.put("Icon_id", "1100");
        cv.put("Color_id", "64");
        cv.put("SortOrder", "5");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category14));
        cv.put("Incomes", "0");
        cv.put("Comm", "");
        cv.put("Icon_id", "502");
        cv.put("Color_id", "2");
        cv.put("SortOrder", "6");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category10));
        cv.put("Incomes", "0");
        cv.put("Comm", "");
        cv.put("Icon_id", "1600");
        cv.put("Color_id", "11");
        cv.put("SortOrder", "7");
        db.insert("Categories", null, cv);

        cv.clear();

        cv.put("Category", context.getString(R.string.def_category11));
        cv.put("Incomes", "0");
        cv.put("Comm", "");
        cv.put("Icon_id", "1301");
        cv.put("Color_id", "47");
        cv.put("SortOrder", "8");
        db.insert("Categories", null, cv);

        cv.clear();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are cumulative and keyed only on oldVersion, and newVersion is never read. A
        // version 1 database runs all five blocks in order; one at version 4 runs only the <5 and
        // <6 blocks. A block must not redo an earlier block's work, because SQLite rejects ADD
        // COLUMN for an existing column and CREATE TABLE for an existing table.
        if (oldVersion < 2) {
            String DATABASE_ALTER_ACCOUNTS_1 = "ALTER TABLE " + "Accounts" + " ADD COLUMN " + "StartSum" + " REAL DEFAULT 0";
            db.execSQL(DATABASE_ALTER_ACCOUNTS_1);
        }

        if (oldVersion < 3) {
            // This is the same definition as in onCreate, so migrated and fresh databases share
            // this table's layout.
            String DATABASE_CREATE_MERGES = "CREATE TABLE Merges(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Type INTEGER DEFAULT 0, " +
                    "Name_from TEXT DEFAULT ''," +
                    "Description_from TEXT," +
                    "new_account_ID INTEGER DEFAULT 0, " +
                    "new_group_ID INTEGER DEFAULT 0, " +
                    "new_category_ID INTEGER DEFAULT 0 " + ")";

            db.execSQL(DATABASE_CREATE_MERGES);
        }

        if (oldVersion < 4) {
            // Planned is appended last, matching its last place among onCreate's Expenses columns.
            String DATABASE_ALTER_EXPENSES = "ALTER TABLE " + "Expenses" + " ADD COLUMN " + "Planned" + " INTEGER" + " DEFAULT 0";

            String DATABASE_CREATE_BUDGET = "CREATE TABLE Budget(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Period DATE, " +
                    "Periodically INTEGER DEFAULT 0, " +
                    "Category_id INTEGER DEFAULT 0, " +
                    "Currency_id INTEGER DEFAULT 0, " +
                    "Sum REAL DEFAULT 0 " + ")";

            db.execSQL(DATABASE_ALTER_EXPENSES);
            db.execSQL(DATABASE_CREATE_BUDGET);
        }

        if (oldVersion < 5) {
            // Appended after StartSum (from the <2 block) and before ShowOnMain (from the <6
            // block). This keeps these three Accounts columns in the order onCreate lists them.
            String DATABASE_ALTER_ACCOUNTS_1 = "ALTER TABLE " + "Accounts" + " ADD COLUMN " + "CardNumber" + " TEXT";
            db.execSQL(DATABASE_ALTER_ACCOUNTS_1);

            String DATABASE_CREATE_BANK_MESSAGES = "CREATE TABLE BankMessages(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "DateTime DATETIME, " +
                    "Body TEXT, " +
                    "Bank_id INTEGER DEFAULT 0, " +
                    "Processed INTEGER DEFAULT 0, " +
                    "Expense_id INTEGER DEFAULT 0, " +
                    "Sum REAL DEFAULT 0, " +
                    "CardNumber TEXT, " +
                    "Shop TEXT, " +
                    "OperationType INTEGER DEFAULT 0, " +
                    "Currency TEXT, " +
                    "is_dell INTEGER DEFAULT 0 " + ")";

            String DATABASE_CREATE_BANKS = "CREATE TABLE Banks(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "SortOrder INTEGER DEFAULT 10000, " +
                    "Name TEXT, " +
                    "Phone TEXT, " +
                    "IncWords TEXT, " +
                    "ExpWords TEXT, " +
                    "ExclWords TEXT, " +
                    "Example TEXT, " +
                    "Account_id INTEGER DEFAULT 0, " +
                    "CardNumber TEXT, " +
                    "TextSeparator TEXT, " +
                    "CardNumberPosition INTEGER DEFAULT -1, " +
                    "DatePosition INTEGER DEFAULT -1, " +
                    "TimePosition INTEGER DEFAULT -1, " +
                    "OperationPosition INTEGER DEFAULT -1, " +
                    "SumPosition INTEGER DEFAULT -1, " +
                    "ShopPosition INTEGER DEFAULT -1, " +
                    "CurrencyPosition INTEGER DEFAULT -1, " +
                    "BalancePosition INTEGER DEFAULT -1, " +
                    "Reserve TEXT )";

            db.execSQL(DATABASE_CREATE_BANK_MESSAGES);
            db.execSQL(DATABASE_CREATE_BANKS);
        }

        if (oldVersion < 6) {
            String DATABASE_ALTER_ACCOUNTS_SHOW = "ALTER TABLE " + "Accounts" + " ADD COLUMN " + "ShowOnMain" + " INTEGER DEFAULT 1";
            db.execSQL(DATABASE_ALTER_ACCOUNTS_SHOW);
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade. A file with
     * a higher stored version is therefore opened with its tables unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Copies the live database file byte for byte into the given stream and closes that stream.
     * Pass showSuccess == 1 to show the success toast; a failure always shows the error toast.
     */
    public void exportDatabase(OutputStream out, int showSuccess) {
        // getDatabasePath gives the absolute path SQLiteOpenHelper uses for DATABASE_NAME. The
        // copy reads that file directly, not through an open connection.
        String inFileName = context.getDatabasePath(DATABASE_NAME).toString();

        // The streams are also closed when the copy fails.
        try (out; FileInputStream fis = new FileInputStream(new File(inFileName))) {
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of file, which ends the loop. Each pass writes only the
            // length bytes actually read, so a short final chunk copies no stale buffer bytes.
            while ((length = fis.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            // Close the streams
            out.flush();
            out.close();
            fis.close();

            // Any value other than 1 makes a successful export silent.
            if ( showSuccess == 1 ) {
                Toast.makeText(context, R.string.export_suc, Toast.LENGTH_LONG).show();
            }
        } catch (Exception exc) {
            // Covers a missing database file as well as read or write errors. The exception is
            // only logged, and the method returns nothing for callers to check.
            Toast.makeText(context, R.string.export_error, Toast.LENGTH_SHORT).show();
            exc.printStackTrace();
        }
    }

    public void importDatabase(File inFile) {
        // Here the database file is the target. FileOutputStream truncates it and then receives
        // inFile's bytes, replacing the stored data as a whole.
        String outFileName = context.getDatabasePath(DATABASE_NAME).toString();

        // The streams are also closed when the copy fails.
        try (FileInputStream fis = new FileInputStream(inFile); OutputStream fos = new FileOutputStream(outFileName)) {

            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[8192];
            int length;
            // The same copy loop as exportDatabase, run in the other direction.
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            // Close the streams
            fos.flush();
            fos.close();
            fis.close();

            // The success toast comes only after the copy and the closes complete; a failure at
            // any earlier step shows import_error instead.
            Toast.makeText(context, context.getString(R.string.import_suc), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.import_error), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
