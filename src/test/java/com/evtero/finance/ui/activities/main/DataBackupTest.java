/*
 * Tests backup and restore of the database, both started from MainActivity's drawer, with picked
 * documents served by DocumentsStandIn. start installs DocumentsStandIn, turns off firstLaunch so
 * no first-run dialog appears, and builds MainActivity. drawer calls onNavigationItemSelected
 * directly. pick answers the most recently started picker with RESULT_OK and a document URI, then
 * runs the main looper. The row counts before and after a restore show whether the database file
 * was actually replaced.
 */
package com.evtero.finance.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import com.evtero.finance.DocumentsStandIn;
import com.evtero.finance.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** G1: back up the database from the drawer into a picked document, and restore it from there. */
@RunWith(RobolectricTestRunner.class)
public class DataBackupTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // DocumentsStandIn is installed before the activity is built, so the document URIs the app
        // opens resolve to its files.
        DocumentsStandIn.install();
        // With firstLaunch left true, MainActivity would open its first-run currency dialog, and
        // that dialog would get in the way of these tests.
        RuntimeEnvironment.getApplication().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("firstLaunch", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drawer(int item) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(item));
    }

    private void addExpense(String comment) {
        MainActivity.database.execSQL("INSERT INTO Expenses (Date, Time, Account_id, Person_id, Category_id, Sum, Comm)"
                + " VALUES ('2025-03-01', '10:00', 1, 1, 6, -12.5, ?)", new Object[]{comment});
    }

    private long expenses() {
        return DatabaseUtils.queryNumEntries(MainActivity.database, "Expenses");
    }

    /** The drawer's restore: the system answers the storage request as API 33+ does, with a denial. */
    private void restore() {
        drawer(R.id.nav_restore);
        // Request code 5 marks the storage permission request. The pending started activity is
        // taken off the queue, so the next peek sees only what comes after the answer.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity();
        // A denial is answered, and the tests below still expect the file chooser to open
        // afterwards.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    /** Picks the document in the picker the app opened last. */
    private void pick(Uri document) {
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The result is delivered for the exact intent the app started, so it reaches the handler
        // registered for that launch.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupToPickedDocumentThenRestore() throws Exception {
        addExpense("bread");
        drawer(R.id.nav_backup_on_Sd);
        Intent save = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        String name = save.getStringExtra(Intent.EXTRA_TITLE);
        // The suggested file name must match FinancesDb- followed by two digits, two digits and
        // four digits, an underscore, three two-digit groups and .bak. The name itself is passed
        // as the failure message.
        assertTrue(name, name.matches("FinancesDb-\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.bak"));
        Uri backup = DocumentsStandIn.create("Download/" + name);
        pick(backup);
        assertEquals(activity.getString(R.string.export_suc), ShadowToast.getTextOfLatestToast());
        // The bytes are decoded as ISO-8859-1 so that each byte becomes one character. The
        // standard SQLite file header at the start proves a real database was written.
        assertTrue(new String(Files.readAllBytes(DocumentsStandIn.file(backup).toPath()), "ISO-8859-1")
                .startsWith("SQLite format 3"));

        addExpense("after the backup");
        // Two expenses exist before the restore. Seeing only one afterwards, and it is "bread",
        // proves the backup copy replaced the database.
        assertEquals(2, expenses());
        restore();
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_GET_CONTENT intent, which is read back from EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        pick(backup);
        assertEquals(activity.getString(R.string.import_suc), ShadowToast.getTextOfLatestToast());
        activity = controller.get();
        assertEquals(1, expenses());
        assertEquals("bread", DatabaseUtils.stringForQuery(MainActivity.database, "SELECT Comm FROM Expenses", null));
    }

    @Test
    public void restoreRefusesAFileThatIsNotABackup() throws Exception {
        addExpense("bread");
        // The file is written straight under the DocumentsStandIn root. Its contents are plain
        // text, not an SQLite database.
        File notes = new File(DocumentsStandIn.root, "Download/notes.txt");
        Files.write(notes.toPath(), "not a database".getBytes());
        restore();
        pick(DocumentsStandIn.uri("Download/notes.txt"));
        assertEquals(activity.getString(R.string.wrong_backup_format), ShadowToast.getTextOfLatestToast());
        // The count is still 1, so the rejected file left the current data untouched.
        assertEquals(1, expenses());
    }
}
