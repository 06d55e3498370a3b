/*
 * Checks that starting the main screen with automatic currency updates switched on fetches rates
 * from a local HTTPS server and writes them into the Currency table. The switch is turned on
 * through CurrenciesActivity, the app is pointed at the server through a system property and the
 * default socket factory, and the test then polls the database until the stored rate changes.
 * Preferences show when the update ran and that its attempt counter was reset.
 */
package com.evtero.finance.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.CurrenciesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import javax.net.ssl.HttpsURLConnection;

import app.core.FinancesDbHelper;
import ratesserver.RatesServer;

/** D2: the automatic exchange-rate update when the main screen starts. */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS (HttpsURLConnection, the stand-in's HttpsServer) fails under Robolectric's Conscrypt provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RefDataAutoRatesTest {

    @Test
    public void startWithAutoUpdateOnWritesTheRates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("firstLaunch", false).commit();
        // Switched on in the currency list; no update has run in the last 12 hours.
        CurrenciesActivity currencies = Robolectric.buildActivity(CurrenciesActivity.class).setup().get();
        // Clicking the switch in the currency list is what stores CurrencyAutoUpdate as true.
        currencies.findViewById(R.id.currency_switch).performClick();
        assertTrue(prefs.getBoolean("CurrencyAutoUpdate", false));
        SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
        // Seeds a EUR row at 1.5, the value the polling loop waits to see replaced.
        db.execSQL("INSERT INTO Currency (Name, FullName, Symbol, ExchangeRate) VALUES ('EUR', 'Euro', '€', 1.5)");
        // The server quotes USD at 80 and EUR at 100, and the expected result 1.25 is 100 / 80.
        RatesServer server = new RatesServer().rate("USD", 80, 1).rate("EUR", 100, 1);
        System.setProperty("finance.ratesUrl", server.url());
        // Lets HttpsURLConnection accept the local server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
        try {
            long before = System.currentTimeMillis();
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            String rate = "1.5";
            // The update waits 2 s on its own thread before fetching.
            for (int i = 0; i < 200 && rate.equals("1.5"); i++) {
                Thread.sleep(50);
                // Concatenating with '' returns the rate as SQLite's text form, so it compares as
                // a plain string with "1.25".
                try (Cursor c = db.rawQuery("SELECT ExchangeRate || '' FROM Currency WHERE _id = 2", null)) {
                    c.moveToFirst();
                    rate = c.getString(0);
                }
            }
            assertEquals("1.25", rate);
            assertTrue(prefs.getLong("dateCurrencyUpdate", 0) >= before);
            // A successful update leaves the attempt counter at 0.
            assertEquals(0, prefs.getInt("CurrencyUpdateAttempt", -1));
        } finally {
            // Stopping the server and clearing the property in finally keeps both from reaching
            // later tests even when an assertion fails.
            server.stop();
            System.clearProperty("finance.ratesUrl");
        }
    }
}
