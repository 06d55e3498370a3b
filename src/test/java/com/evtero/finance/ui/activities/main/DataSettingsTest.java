/*
 * Checks that the stored language and theme reach whichever screen StartActivity opens first.
 * launch writes the language, theme and PIN hash with app 250, runs StartActivity, and builds the
 * activity its intent names. The tests then read the screen's locale, its price format and its
 * resolved card colour. The JVM default locale is saved when the test instance is made and put
 * back after each test.
 */
package com.evtero.finance.ui.activities.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.PasswordActivity;
import com.evtero.finance.ui.activities.StartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import app.core.PriceUtils;

/** G7: the language and theme preferences applied when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsTest {

    /**
     * Captured when the test instance is made, before any launch can change the default.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // A launch with "ru" may change the JVM default locale, so it is restored to keep other
        // tests' formatting unaffected.
        Locale.setDefault(systemLocale);
    }

    /** Starts the app as the launcher does and opens the screen StartActivity picks. */
    private Activity launch(String language, int theme, String pin) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("firstLaunch", false).putString("language", language).putInt("Theme", theme)
                .putString("SHA", pin).putInt("app", 250).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        // With app set to 250, a non-empty SHA leads to PasswordActivity and an empty one to
        // MainActivity. This matches the routing checked in StartActivityTest.
        Class<? extends Activity> screen = pin.isEmpty() ? MainActivity.class : PasswordActivity.class;
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int cardColor(Activity activity) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value.data holds the final colour value and not a
        // resource id.
        activity.getTheme().resolveAttribute(R.attr.cardColor, value, true);
        return value.data;
    }

    @Test
    public void languageAndDarkThemeOnEveryScreenOfTheStart() {
        Activity main = launch("ru", 0, "");
        assertEquals("ru", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // In Russian formatting the ruble sign comes first, the groups are split by a non-breaking
        // space and the decimal separator is a comma: 1234.5 becomes 1 234,50.
        assertEquals("\u20bd 1\u00a0234,50", PriceUtils.formatPrice(1234.5, "\u20bd", main));
        assertEquals(0xFF455A64, cardColor(main));

        // The stored SHA is produced by hashPassword on a fresh PasswordActivity, so StartActivity
        // treats it as a set PIN.
        Activity password = launch("ru", 0, new PasswordActivity().hashPassword("1234"));
        assertEquals("ru", password.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(0xFF455A64, cardColor(password));
    }

    @Test
    public void emptyLanguageKeepsTheSystemLocaleAndThemeOneIsLight() {
        Activity main = launch("", 1, "");
        assertEquals(systemLocale.getLanguage(), main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Theme 1 resolves cardColor to opaque white, while theme 0 gives the darker 0xFF455A64.
        assertEquals(0xFFFFFFFF, cardColor(main));
    }
}
