package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Static helpers for price text, discount badges, button entry and locale switching.
 */
public abstract class PriceUtils {
    /**
     * Maps Arabic-Indic and Persian digits to ASCII one for one, so the length never changes.
     * Every other char passes through unchanged. A null string throws.
     */
    public static String toAsciiDigits(String s) {
        char[] out = new char[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Arabic-Indic 0660-0669 -> ASCII
            if (c >= 0x0660 && c <= 0x0669) c = (char) (c - 0x0660 + '0');
            // Eastern Arabic (Persian) 06F0-06F9 -> ASCII
            else if (c >= 0x06F0 && c <= 0x06F9) c = (char) (c - 0x06F0 + '0');
            out[i] = c;
        }
        return new String(out);
    }

    // Discount of the given price against a fixed reference price per currency
    public static String discountPercent(String currency, long oldMicros) {
        double price = oldMicros / 1_000_000.0;
        int pct;
        // Divisors must match the struck-through amounts in strikePrice. Example: EUR at 4_000_000
        // micros gives 100 - 40 = 60, shown as "60". A price above the reference gives a negative
        // value, which roundToFive leaves as it is.
        switch (currency) {
            case "EUR":
                pct = (int) Math.round(100.0 - (price / 10) * 100.0);
                break;
            case "USD":
                pct = (int) Math.round(100.0 - (price / 20) * 100.0);
                break;
            case "AUD":
                pct = (int) Math.round(100.0 - (price / 17) * 100.0);
                break;
            case "RUB":
                pct = (int) Math.round(100.0 - (price / 500) * 100.0);
                break;
            // Unknown currencies get no badge text.
            default:
                return "";
        }
        return roundToFive(pct);
    }

    /**
     * Returns HTML with <s> strike-through, so the caller must render it as HTML. The amounts must
     * stay in step with the divisors in discountPercent.
     */
    public static String strikePrice(String currency) {
        switch (currency) {
            case "EUR":
                return "<s>10,00 \u20ac</s>";
            case "USD":
                return "<s>$20,00</s>";
            case "AUD":
                return "<s>$17,00</s>";
            case "RUB":
                return "<s>500,00 \u20bd</s>";
            default:
                return "";
        }
    }

    // Rounds values from 5 to 74 down to a multiple of five; others stay as they are
    public static String roundToFive(int pct) {
        // Examples: 3 stays "3", 12 becomes "10", 74 becomes "70", 80 stays "80".
        String result = Integer.toString(pct);
        if (pct >= 5 && pct < 10) result = "5";
        else if (pct >= 10 && pct < 15) result = "10";
        else if (pct >= 15 && pct < 20) result = "15";
        else if (pct >= 20 && pct < 25) result = "20";
        else if (pct >= 25 && pct < 30) result = "25";
        else if (pct >= 30 && pct < 35) result = "30";
        else if (pct >= 35 && pct < 40) result = "35";
        else if (pct >= 40 && pct < 45) result = "40";
        else if (pct >= 45 && pct < 50) result = "45";
        else if (pct >= 50 && pct < 55) result = "50";
        else if (pct >= 55 && pct < 60) result = "55";
        else if (pct >= 60 && pct < 65) result = "60";
        else if (pct >= 65 && pct < 70) result = "65";
        else if (pct >= 70 && pct < 75) result = "70";
        return result;
    }

    public static String formatPrice(double price, String symbol, Context context) {
        NumberFormat numberFormat;
        // A non-empty "numberFormat" preference replaces the default pattern; an invalid pattern
        // there makes DecimalFormat throw IllegalArgumentException. The symbol goes after the
        // number unless "symbolAfter" is false.
        SharedPreferences sharedPreferences = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        boolean symbolAfter = sharedPreferences.getBoolean("symbolAfter", true);
        if (!Objects.requireNonNull(sharedPreferences.getString("numberFormat", "")).equals("")) {
            numberFormat = new DecimalFormat(sharedPreferences.getString("numberFormat", ""));
        } else {
            // Separators come from the default locale, which setAppLocale changes. Example: 1234.5
            // with "€" and the symbol after gives "1,234.50 €" under an English locale.
            numberFormat = new DecimalFormat("#,###,###,##0.00");
        }
        String priceF;
        if (symbolAfter) priceF = numberFormat.format(price) + " " + symbol;
        else priceF = symbol + " " + numberFormat.format(price);
        return priceF;
    }

    public static void hideFabUntilDrawn(FloatingActionButton fab) {
        // Start hidden and scaled down, then act on the button shortly after the first draw
        fab.setVisibility(View.INVISIBLE);
        fab.setScaleX(0f);
        fab.setScaleY(0f);
        fab.setAlpha(0f);

        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes it fire only once, and returning true lets
                // that frame draw.
                fab.getViewTreeObserver().removeOnPreDrawListener(this);
                fab.postDelayed(fab::hide, 300);
                return true;
            }
        });
    }

    public static void hideFabUntilDrawnFast(FloatingActionButton fab) {
        // Start hidden and scaled down, then act on the button shortly after the first draw
        fab.setVisibility(View.INVISIBLE);
        fab.setScaleX(0f);
        fab.setScaleY(0f);
        fab.setAlpha(0f);

        fab.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                fab.getViewTreeObserver().removeOnPreDrawListener(this);
                // Same steps as hideFabUntilDrawn, but with a 200 ms delay and fab::show instead of
                // 300 ms and fab::hide.
                fab.postDelayed(fab::show, 200);
                return true;
            }
        });
    }

    /**
     * Callers must use the returned context to get resources in the new language.
     */
    public static Context setAppLocale(Context context, String language) {
        // Create a new Locale object with the desired language
        Locale locale = new Locale(language);
        // setDefault changes the locale for the whole process, including the number formats used
        // by formatPrice.
        Locale.setDefault(locale);

        // Update the configuration object with the new locale
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);

        // Return a new Context object with the updated locale
        return context.createConfigurationContext(config);
    }
}
