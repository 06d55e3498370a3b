/*
 * Checks where StartActivity sends the user, given the "SHA" and "app" values stored in
 * mainPreferences. The launch helper writes both values, starts StartActivity with an ACTION_MAIN
 * intent that carries launch_SMS, and asserts that it finishes and starts appService. It then
 * returns the next activity intent, and each test checks which screen that intent names and which
 * extras it carries.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evtero.finance.alarm.appService;
import com.evtero.finance.ui.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S2: the launcher opens the PIN screen or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Uses commit rather than apply so that both values are written before StartActivity reads
     * them during setup.
     */
    private Intent launch(String sha, int app) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mainPreferences", Context.MODE_PRIVATE)
                .edit().putString("SHA", sha).putInt("app", app).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("launch_SMS", true)).setup().get();
        assertTrue(start.isFinishing());
        // All three launches in this class pass this check, so appService is started whether or
        // not a PIN screen follows.
        assertEquals(appService.class.getName(), shadowOf(start).getNextStartedService().getComponent().getClassName());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void withoutPinOpensMainAndForwardsLaunchSms() {
        Intent next = launch("", 250);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("launch_SMS", false));
    }

    @Test
    public void pinIsAskedOnlyWhenAppIsNotOne() {
        // A non-empty SHA with app 250 leads to PasswordActivity with new_flag false. The same SHA
        // with app 1 skips the PIN and opens MainActivity directly.
        Intent next = launch("5f4dcc3b", 250);
        assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("new_flag", true));
        assertEquals(MainActivity.class.getName(), launch("5f4dcc3b", 1).getComponent().getClassName());
    }
}
