/*
 * Round-trips entries through ExportActivity and ImportActivity, using documents managed by
 * DocumentsStandIn. seed installs DocumentsStandIn and opens the app database through
 * FinancesDbHelper. addEntry writes rows, and rows reads them back in TimeStamp order as
 * comparable strings. export drives the save dialog and returns the written document, and
 * importFile feeds a document to the import screen's picker and waits for its toast. The first
 * test checks the exported lines in three encodings and that importing restores the same entries,
 * with no duplicates on a second import. The second test imports a hand-written file through
 * Merges rules, and checks the export screen's empty and clear cases.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evtero.finance.DocumentsStandIn;
import com.evtero.finance.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.FinancesDbHelper;

/** G2: CSV export (ExportActivity) and import (ImportActivity). */
@RunWith(RobolectricTestRunner.class)
public class DataCsvTest {

    /**
     * Indexed by the same position passed to the encoding spinners, so ENCODINGS[i] is the charset
     * used to decode what spinner position i wrote.
     */
    private static final String[] ENCODINGS = {"UTF-8", "UTF-16", "windows-1251"};
    /**
     * Ordered by TimeStamp rather than _id, so re-imported rows compare equal to the originals
     * even though they get new ids.
     */
    private static final String ROWS = "SELECT Date, Time, Account_id, Person_id, Category_id, Sum, Comm, TimeStamp, Planned"
            + " FROM Expenses ORDER BY TimeStamp";
    /**
     * Computed once per test instance. It is used both as each entry's Date and in the expected
     * CSV line.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private SQLiteDatabase db;

    @Before
    public void seed() {
        // Installed before the database and any activity are created, so every document Uri used
        // below resolves to a local file.
        DocumentsStandIn.install();
        db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Every entry gets today's date and 09:15. Only the ids, sum, comment, timestamp and planned
     * flag vary.
     */
    private void addEntry(int account, int person, int category, double sum, String comment, long timeStamp, int planned) {
        ContentValues row = new ContentValues();
        row.put("Date", today);
        row.put("Time", "09:15");
        row.put("Account_id", account);
        row.put("Person_id", person);
        row.put("Category_id", category);
        row.put("Sum", sum);
        row.put("Comm", comment);
        row.put("TimeStamp", timeStamp);
        row.put("Planned", planned);
        db.insert("Expenses", null, row);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(ROWS, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Each column is read as a string and followed by '|', so a row of nine columns
                // ends with a trailing separator, as the expected values show.
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(cursor.getString(i)).append('|');
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after setSelection, so a selection callback posted to the main looper has run before
     * the next step.
     */
    private static void choose(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** Exports with the given encoding into a document picked in the save dialog; returns it. */
    private Uri export(int encoding) {
        // Export is a two-step flow. Clicking btn_export asks for ACTION_CREATE_DOCUMENT, and the
        // file is written only after the picked document comes back as the result.
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        choose(export, R.id.spr_enc, encoding);
        export.findViewById(R.id.btn_export).performClick();
        Intent save = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The suggested EXTRA_TITLE becomes the file name under Download/, and the returned Uri is
        // the one the activity writes to.
        Uri document = DocumentsStandIn.create("Download/" + save.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(export).receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        assertEquals(export.getString(R.string.export_ok), ShadowToast.getTextOfLatestToast());
        // The next started activity is a chooser. Its EXTRA_INTENT is the ACTION_SEND share, whose
        // stream must be the document just written.
        Intent share = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(document, share.getParcelableExtra(Intent.EXTRA_STREAM));
        return document;
    }

    /** Picks the document in ImportActivity's file picker and imports it; returns the screen. */
    private ImportActivity importFile(Uri document, int encoding, boolean createCategories) throws InterruptedException {
        // Both import spinners and export spinners take the same encoding index, so a file
        // exported at position i is read back at position i.
        ImportActivity screen = Robolectric.buildActivity(ImportActivity.class).setup().get();
        choose(screen, R.id.exportEncoding, encoding);
        screen.findViewById(R.id.openFilePicker).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // Clicked only when asked. Both tests pass false.
        if (createCategories) screen.findViewById(R.id.createCategoriesText).performClick();
        // Toasts are reset before the click, so the loop below waits for a toast from this import,
        // not an earlier one.
        ShadowToast.reset();
        screen.findViewById(R.id.import_button).performClick();
        // Polls for at most 500 rounds of 10 ms, sleeping and idling the main looper each round,
        // until a toast appears. If none appears, it returns after about five seconds and the
        // caller's toast assertion fails.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return screen;
    }

    @Test
    public void exportedFileImportsAsTheSameEntriesInEachEncoding() throws Exception {
        // The non-Latin comment exercises each encoding. The comment with a semicolon and quotes
        // exercises CSV quoting.
        addEntry(1, 1, 6, -12.5, "хлеб и молоко", 1700000000000L, 0);
        addEntry(2, 0, 3, 250.0, "salary", 1700000001000L, 1);
        addEntry(1, 1, 6, -3.0, "tea; \"green\"", 1700000002000L, 0);
        List<String> entries = rows();
        for (int encoding = 0; encoding < 3; encoding++) {
            Uri document = export(encoding);
            String csv = new String(Files.readAllBytes(DocumentsStandIn.file(document).toPath()), ENCODINGS[encoding]);
            // Drops any byte-order mark left after decoding. Splitting on newlines then yields a
            // header plus one line per entry, four in all.
            String[] lines = csv.replace("\uFEFF", "").split("\n");
            assertEquals(4, lines.length);
            assertTrue(lines[0], lines[0].startsWith("ID;Date;"));
            // Compares everything after the ID column, so the check does not depend on the id.
            // Account 1, person 1 and category 6 appear resolved to their names.
            assertEquals(";" + today + ";09:15;Bank card;Me;Family;Groceries;-12.5;USD;хлеб и молоко;6;71;300;1700000000000;0",
                    lines[1].substring(lines[1].indexOf(';')));
            // A field holding the separator or a quote is wrapped in quotes, with each inner quote
            // doubled.
            assertTrue(lines[3], lines[3].contains(";\"tea; \"\"green\"\"\";6;"));

            // Emptying Expenses first means the rows compared below can only come from the import.
            db.delete("Expenses", null, null);
            ImportActivity screen = importFile(document, encoding, false);
            assertEquals(screen.getString(R.string.str112), ShadowToast.getTextOfLatestToast());
            assertEquals(entries, rows());
            // Importing the same file again leaves the rows unchanged, so entries already present
            // are skipped.
            importFile(document, encoding, false);
            assertEquals("a second import skips the entries it finds", entries, rows());
        }
    }

    @Test
    public void importResolvesThroughMergesSkipsUnknownsAndStopsAtABadLine() throws Exception {
        // Three Merges rules: type 1 maps the category name to 7, type 3 maps the group name to 2,
        // and type 2 maps the account name and description to account 2.
        db.execSQL("INSERT INTO Merges (Type, Name_from, new_category_ID) VALUES (1, 'Old food', 7)");
        db.execSQL("INSERT INTO Merges (Type, Name_from, new_group_ID) VALUES (3, 'Old family', 2)");
        db.execSQL("INSERT INTO Merges (Type, Name_from, Description_from, new_account_ID) VALUES (2, 'Old card', 'Old me', 2)");
        Uri document = DocumentsStandIn.uri("Download/entries.csv");
        // The first data line resolves only through the Merges rules. The second names an unknown
        // category. The third has too few fields. The fourth is valid but follows the bad line.
        // Only the first line's row survives, and the toast differs from the full-success one.
        Files.write(DocumentsStandIn.file(document).toPath(), ("ID;Date;Time\n"
                + "1;2025-03-01;10:00;Old card;Old me;Old family;Old food;-20.0;USD;12\" pizza;7;39;800;1740000000000;0\n"
                + "2;2025-03-01;11:00;Cash;Me;;No such category;-5.0;USD;gum;9;1;1;1740000001000;0\n"
                + "3;2025-03-01;12:00;not enough fields\n"
                + "4;2025-03-01;13:00;Cash;Me;;Groceries;-7.0;USD;tea;6;71;300;1740000002000;0\n").getBytes("UTF-8"));
        ImportActivity screen = importFile(document, 0, false);
        assertEquals(screen.getString(R.string.str113), ShadowToast.getTextOfLatestToast());
        // The unquoted 12" comment keeps its lone quote as written.
        assertEquals(List.of("2025-03-01|10:00|2|2|7|-20|12\" pizza|1740000000000|0|"), rows());
        // The downloads provider names a document by a bare number.
        Robolectric.setupContentProvider(DocumentsStandIn.class, "com.android.providers.downloads.documents");
        Files.copy(DocumentsStandIn.file(document).toPath(), new File(DocumentsStandIn.root, "1234").toPath());
        db.delete("Expenses", null, null);
        // The same content reached through the numeric downloads document yields the same single
        // row.
        importFile(DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "1234"), 0, false);
        assertEquals(List.of("2025-03-01|10:00|2|2|7|-20|12\" pizza|1740000000000|0|"), rows());

        // Export with every switch off finds nothing.
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // With incomes, outcomes and persons all switched off, clicking export shows no_data
        // instead of starting the save dialog.
        for (int sw : new int[]{R.id.sw_incomes, R.id.sw_outcomes, R.id.sw_persons}) {
            ((SwitchCompat) export.findViewById(sw)).setChecked(false);
        }
        export.findViewById(R.id.btn_export).performClick();
        assertEquals(export.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        // Clear empties the file name and exports nothing.
        ShadowToast.reset();
        export.findViewById(R.id.btn_clear).performClick();
        assertEquals("", ((TextView) export.findViewById(R.id.et_name)).getText().toString());
        // Clear only empties the name field. No export runs, so no toast is shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
