/*
 * Downloads a JSON rate table over HTTPS, keeps its Valute object in memory and converts between
 * currency codes through it, with RUB as the base fixed at 1.0. convert needs an earlier
 * successful updateRates, since only a parsed update sets the table it reads. updateRates reports
 * its outcome as a localized string rather than a flag, and counts attempts in the mainPreferences
 * counter.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtero.finance.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyRates {
    /**
     * Maps each currency code to an object holding Value and Nominal; null until updateRates
     * parses a response, then replaced on each successful update.
     */
    private JSONObject rates;
    /**
     * Rejoins the lines with '\n' and closes the stream, also when a read fails.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
        } finally {
            in.close();
        }
        return total.toString();
    }
    public String updateRates(Context context){
        URL url = null;
        try {
            // The system property "finance.ratesUrl" points it at another server (stubs/ratesserver).
            url = new URL(System.getProperty("finance.ratesUrl", "https://www.cbr-xml-daily.ru/daily_json.js"));
        } catch (MalformedURLException malformedURLException) {
            malformedURLException.printStackTrace();
            return context.getString(R.string.update_error);
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
            // The attempt counter is raised and written with commit() before connecting, so it is
            // already stored if the request or parsing fails; only a fully parsed response resets
            // it to 0 below.
            int currentAttempt = preferences.getInt("CurrencyUpdateAttempt", 0);
            currentAttempt++;
            preferences.edit().putInt("CurrencyUpdateAttempt", currentAttempt).commit();
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.connect();
            InputStream inputStream;
            // A non-200 body is still read and parsed; unless it is JSON with a Valute field, the
            // call returns conversion_error. A non-200 reply without a body returns update_error.
            if(conn.getResponseCode() != HttpsURLConnection.HTTP_OK)
                inputStream = conn.getErrorStream();
            else
                inputStream = conn.getInputStream();
            if (inputStream == null)
                return context.getString(R.string.update_error);
            String json = readStream(inputStream);
            JSONObject response;
            try {
                response = new JSONObject(json);
                // getString on a nested object yields its JSON text, which is parsed again into
                // the table; a non-JSON body or a reply without Valute lands in the catch and
                // leaves the previous table in place.
                rates = new JSONObject(response.getString("Valute"));
            } catch (JSONException e) {
                e.printStackTrace();
                return context.getString(R.string.conversion_error);
            }
            preferences.edit().putInt("CurrencyUpdateAttempt", 0).apply();
        } catch (IOException e) {
            e.printStackTrace();
            return context.getString(R.string.update_error);
        }
        return context.getString(R.string.dialog_ok);
    }
    public double convert(String from, String to){
        try {
            double fromValue = 1.0;
            double toValue = 1.0;
            if (!from.equals("RUB")) {
                JSONObject fromJSON = new JSONObject(rates.getString(from));
                // Value is the price of Nominal units, so dividing gives the price of one unit:
                // Value 30 with Nominal 10 gives 3.0.
                fromValue = fromJSON.getDouble("Value") / fromJSON.getDouble("Nominal");
            }
            if (!to.equals("RUB")) {
                JSONObject toJSON = new JSONObject(rates.getString(to));
                toValue = toJSON.getDouble("Value") / toJSON.getDouble("Nominal");
            }
            int precision = 4;
            // The result is the price of one 'to' unit in 'from' units, rounded up at the fourth
            // decimal: from a unit at 90 to one at 100 gives 1.11111, times 10000 is 11111.1, ceil
            // gives 11112, so 1.1112.
            return Math.ceil((toValue / fromValue) * Math.pow(10, precision)) / Math.pow(10, precision);
        } catch (JSONException e) {
            e.printStackTrace();
            // An unknown code or an entry lacking Value or Nominal yields 0 instead of an
            // exception.
            return  0;
        }
    }
}
