/*
 * Robolectric tests drive the currency list and the currency editor against the app's SQLite
 * database and a local rates server, then check the stored Currency rows, toasts, dialogs and a
 * preference. Before each test a RatesServer is started with three fixed rates. The test then
 * points the finance.ratesUrl system property at it and makes its socket factory the JVM-wide
 * default for HttpsURLConnection. After each test both are undone. Helpers open the editor, pick a
 * code in its spinner, read one value from a SQL query, and poll until a worker thread's toast
 * reaches the main looper. The tests assume the database starts with exactly one currency, _id 1,
 * which the seeded accounts use.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.evtero.finance.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import app.core.CurrencyRates;
import app.core.FinancesDbHelper;
import ratesserver.RatesServer;

/** D2: the currency list, add, edit, delete, the primary currency and the rate update by hand. */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS (HttpsURLConnection, the stand-in's HttpsServer) fails under Robolectric's Conscrypt provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RefDataCurrenciesTest {

    /**
     * The Robolectric application and a writable handle from FinancesDbHelper, used to seed rows
     * and to read back what the screens wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
    private RatesServer server;

    @Before
    public void startRatesServer() throws Exception {
        // Roubles per unit: USD 90, EUR 100, JPY 60 per 100.
        server = new RatesServer().rate("USD", 90, 1).rate("EUR", 100, 1).rate("JPY", 60, 100);
        // System properties are JVM-wide, so this is cleared in stopRatesServer to keep the
        // address out of later tests.
        System.setProperty("finance.ratesUrl", server.url());
        // The default factory is static, so every HttpsURLConnection opened from here on,
        // including the ones the update makes, connects through the server's factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
    }

    @After
    public void stopRatesServer() {
        // Stopping the server here also makes the JVM-wide socket factory useless to later tests
        // until the next startRatesServer replaces it.
        server.stop();
        System.clearProperty("finance.ratesUrl");
    }

    /**
     * Runs every task already due on the main looper without moving the clock, so posted UI work
     * finishes before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns column 0 of the first row as a string, or null when the query yields no row. For
     * example, "SELECT count(*) FROM Currency" gives "1" on the seeded database. The cursor is
     * closed by try-with-resources.
     */
    private String text(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * setup() takes the editor through create, start and resume; the idle afterwards runs work
     * those steps posted before a test touches the views.
     */
    private static AddCurrencyActivity openEditor(Intent intent) {
        AddCurrencyActivity editor = Robolectric.buildActivity(AddCurrencyActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * Selects the spinner row whose text starts with the code and " - ", so "EUR" matches "EUR -
     * ..." but not another code that begins with the same letters. If nothing matches, the
     * selection is left as it was.
     */
    private static void pick(AddCurrencyActivity editor, String code) {
        Spinner codes = editor.findViewById(R.id.currency_list);
        for (int i = 0; i < codes.getCount(); i++) {
            if (codes.getItemAtPosition(i).toString().startsWith(code + " - ")) codes.setSelection(i);
        }
        idle();
    }

    /** The worker thread posts its result to the main looper. */
    private static void awaitToast() throws InterruptedException {
        // The reset keeps a toast from earlier in the test from ending the wait. The loop polls up
        // to 200 times at 50 ms, about ten seconds, and returns quietly on timeout, leaving the
        // caller's assertion to fail.
        ShadowToast.reset();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void addEditAndUpdateRatesByHand() throws Exception {
        CurrenciesActivity list = Robolectric.buildActivity(CurrenciesActivity.class).setup().get();
        // Moves the main looper's clock two seconds ahead and runs what falls due before the first
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Add EUR; an empty rate is saved as 1.
        list.findViewById(R.id.fab_add_currency).performClick();
        // A new currency is requested with currency_ID 0. The same intent is reused below to add
        // JPY.
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(0L, add.getLongExtra("currency_ID", -1));
        AddCurrencyActivity editor = openEditor(add);
        pick(editor, "EUR");
        // Choosing a code fills the symbol field, here with the euro sign.
        assertEquals("€", ((EditText) editor.findViewById(R.id.et_symbol)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_exchange_rate)).setText("");
        editor.findViewById(R.id.fabDone).performClick();
        // EUR becomes _id 2, after the seeded currency. It is not primary, and its empty rate
        // field is stored as 1.0.
        assertEquals("EUR|Euro|€|1.0|0", text("SELECT Name || '|' || FullName || '|' || Symbol || '|' || ExchangeRate || '|' || PrimaryFlag FROM Currency WHERE _id = 2"));
        // And JPY at a hand-set rate.
        editor = openEditor(add);
        pick(editor, "JPY");
        ((EditText) editor.findViewById(R.id.et_exchange_rate)).setText("0.5");
        editor.findViewById(R.id.fabDone).performClick();

        // Update by hand: rates against the primary USD, rounded up at four decimals.
        list = Robolectric.buildActivity(CurrenciesActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.update_currencies);
        awaitToast();
        assertEquals(list.getString(R.string.error_exchange_rates), ShadowToast.getTextOfLatestToast());
        // The expected rates come from the server's rouble rates against the primary currency, USD
        // at 90, rounded up at four decimals. USD is 1.0. EUR is 100 / 90 = 1.11111..., which
        // gives 1.1112. JPY is 60 / 100 = 0.6 per yen, and 0.6 / 90 = 0.006666..., which gives
        // 0.0067. The 0.5 typed by hand for JPY is replaced.
        assertEquals("1.0|1.1112|0.0067", text("SELECT group_concat(ExchangeRate, '|') FROM Currency"));
        // After a successful update the attempt counter reads 0; aFailedUpdateWritesNoRate expects
        // 1 after a failed one.
        assertEquals(0, context.getSharedPreferences("mainPreferences", 0).getInt("CurrencyUpdateAttempt", -1));
        ListView rows = list.findViewById(R.id.currencies_list);
        assertEquals(3, rows.getCount());

        // Edit: a tap on EUR opens it; making it primary clears USD and fixes its rate at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Row position 1 is EUR, which the started intent carries as currency_ID 2.
        shadowOf(rows).performItemClick(1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(2L, edit.getLongExtra("currency_ID", 0));
        editor = openEditor(edit);
        ((SwitchCompat) editor.findViewById(R.id.sw_primary)).performClick();
        editor.findViewById(R.id.fabDone).performClick();
        // In row order, USD loses the flag but keeps 1.0, EUR is primary at 1.0, and JPY keeps
        // 0.0067. Saving a new primary therefore does not recompute the other rates.
        assertEquals("0:1.0|1:1.0|0:0.0067", text("SELECT group_concat(PrimaryFlag || ':' || ExchangeRate, '|') FROM Currency"));
    }

    @Test
    public void aFailedUpdateWritesNoRate() throws Exception {
        // EUR is inserted as _id 2 at rate 1.5 so that an unchanged rate can be seen after the
        // failed update.
        db.execSQL("INSERT INTO Currency (Name, FullName, Symbol, ExchangeRate) VALUES ('EUR', 'Euro', '€', 1.5)");
        // With the server stopped, the update's request cannot connect.
        server.stop();
        CurrenciesActivity list = Robolectric.buildActivity(CurrenciesActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.update_currencies);
        awaitToast();
        assertEquals(list.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
        assertEquals("1.5", text("SELECT ExchangeRate FROM Currency WHERE _id = 2"));
        // A failed update leaves the counter at 1, where a successful one leaves 0.
        assertEquals(1, context.getSharedPreferences("mainPreferences", 0).getInt("CurrencyUpdateAttempt", 0));
    }

    @Test
    public void aRefusalWithoutABodyIsAFailedUpdate() {
        server.status(503);
        // updateRates is called directly on the test thread, with no screen. Its return value is
        // the message a screen would show, here the general update error for a 503 reply with no
        // body.
        assertEquals(context.getString(R.string.update_error), new CurrencyRates().updateRates(context));
    }

    @Test
    public void aNewCurrencyBecomesPrimaryWhenNoneIs() {
        // Every currency loses the primary flag first, so the editor's save finds no primary.
        db.execSQL("UPDATE Currency SET PrimaryFlag = 0");
        AddCurrencyActivity editor = openEditor(new Intent().putExtra("currency_ID", 0L));
        pick(editor, "EUR");
        editor.findViewById(R.id.fabDone).performClick();
        // Only the new EUR row, _id 2, carries the flag after the save.
        assertEquals("2", text("SELECT group_concat(_id) FROM Currency WHERE PrimaryFlag = 1"));
    }

    @Test
    public void deleteIsRefusedWhileAnAccountUsesIt() {
        // The seeded accounts use currency 1.
        AddCurrencyActivity editor = openEditor(new Intent().putExtra("currency_ID", 1L));
        // Deleting currency 1, which accounts use, shows a dialog instead. The row stays, and the
        // editor stays open.
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("1", text("SELECT count(*) FROM Currency"));
        assertFalse(editor.isFinishing());

        db.execSQL("INSERT INTO Currency (Name, FullName, Symbol, ExchangeRate) VALUES ('EUR', 'Euro', '€', 1.5)");
        // After the reset the latest dialog is null, so the final assertion fails only if deleting
        // EUR opens a new dialog.
        ShadowDialog.reset();
        editor = openEditor(new Intent().putExtra("currency_ID", 2L));
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        assertNull(text("SELECT _id FROM Currency WHERE _id = 2"));
        // An unused currency is deleted at once, and the editor closes.
        assertTrue(editor.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
