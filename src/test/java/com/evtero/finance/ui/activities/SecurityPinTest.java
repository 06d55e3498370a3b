/*
 * Robolectric tests drive PasswordActivity's keypad. They set a PIN that must be typed twice,
 * remove it after retyping it, unlock with wrong and right PINs, and unlock with the biometric
 * prompt through Robolectric's biometric shadows. The stored PIN is compared as hashPassword(pin)
 * under the "SHA" key of mainPreferences, and an empty string means no PIN. new_flag true opens
 * the screen for setting or removing a PIN; false opens it for unlocking. In unlock mode a right
 * PIN or a successful biometric check starts MainActivity and closes the screen.
 */
package com.evtero.finance.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** G4: set, remove and unlock with the PIN (PasswordActivity), and the biometric unlock. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPinTest {

    /**
     * Indexed by digit: KEYS[d] is the keypad button for digit d. For example, '3' - '0' = 3
     * selects R.id.btnY. The mapping lives only in this array's order.
     */
    private static final int[] KEYS = {R.id.btnH, R.id.btnX, R.id.btnY, R.id.btnZ, R.id.btnA, R.id.btnB,
            R.id.btnC, R.id.btnE, R.id.btnF, R.id.btnG};
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

    /**
     * new_flag chooses the mode: true to set or remove a PIN, false to unlock.
     */
    private PasswordActivity open(boolean newFlag) {
        return Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("new_flag", newFlag)).setup().get();
    }

    /** Types the digits on the screen's keypad, or on the confirm dialog's when it is given. */
    private void type(PasswordActivity activity, Dialog dialog, String pin) {
        // Each character is turned into an index by subtracting '0', so only the characters 0 to 9
        // are expected. Every key is clicked before a single idle, so the screen handles the whole
        // PIN at once.
        for (char digit : pin.toCharArray()) {
            View key = dialog == null ? activity.findViewById(KEYS[digit - '0']) : dialog.findViewById(KEYS[digit - '0']);
            key.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest toast's text as a String, compared with the screen's own string resources.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void setPinEnteredTwice() {
        PasswordActivity activity = open(true);
        // The first entry on the screen opens a confirm dialog with its own keypad. A different
        // second entry shows the mismatch toast and stores nothing.
        type(activity, null, "1234");
        type(activity, ShadowDialog.getLatestDialog(), "1243");
        assertEquals(activity.getString(R.string.password_mismatch_toast), toast());
        assertEquals("", prefs.getString("SHA", ""));
        // After a mismatch, the PIN is entered again on the screen and confirmed in a new dialog.
        type(activity, null, "1234");
        type(activity, ShadowDialog.getLatestDialog(), "1234");
        assertEquals(activity.getString(R.string.password_saved_toast), toast());
        assertEquals(activity.hashPassword("1234"), prefs.getString("SHA", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removePinAfterTypingIt() {
        PasswordActivity activity = open(true);
        prefs.edit().putString("SHA", activity.hashPassword("5678")).commit();
        // The hash is written after the screen is built, so the menu is rebuilt. The delete item
        // must then be clickable, and clickMenuItem must return true.
        activity.invalidateOptionsMenu();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_deletePassword));
        type(activity, ShadowDialog.getLatestDialog(), "5677");
        // A wrong PIN in the removal dialog keeps the stored hash.
        assertEquals(activity.getString(R.string.wrong_input_toast), toast());
        assertEquals(activity.hashPassword("5678"), prefs.getString("SHA", ""));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_deletePassword));
        type(activity, ShadowDialog.getLatestDialog(), "5678");
        assertEquals(activity.getString(R.string.password_deleted_toast), toast());
        assertEquals("", prefs.getString("SHA", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPinAfterACancelledRemoval() {
        PasswordActivity activity = open(true);
        prefs.edit().putString("SHA", activity.hashPassword("5678")).commit();
        activity.invalidateOptionsMenu();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_deletePassword));
        // Cancelling the removal leaves the screen ready to set a new PIN from its own keypad.
        ShadowDialog.getLatestDialog().cancel();
        type(activity, null, "1111");
        type(activity, ShadowDialog.getLatestDialog(), "1111");
        assertEquals(activity.getString(R.string.password_saved_toast), toast());
        assertEquals(activity.hashPassword("1111"), prefs.getString("SHA", ""));
    }

    @Test
    public void unlockRefusesWrongPinsAndClosesAfterTheFourth() {
        // An unattached PasswordActivity is used only to hash the PIN, because unlock mode needs a
        // stored hash before the screen opens.
        prefs.edit().putString("SHA", new PasswordActivity().hashPassword("2580")).commit();
        PasswordActivity activity = open(false);
        for (int i = 0; i < 3; i++) type(activity, null, "0000");
        assertEquals(activity.getString(R.string.wrong_input_toast), toast());
        // Three wrong PINs keep the screen open, and the right one still unlocks.
        assertFalse(activity.isFinishing());
        type(activity, null, "2580");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = open(false);
        // In a new screen, four wrong PINs in a row close it without starting MainActivity.
        for (int i = 0; i < 4; i++) type(activity, null, "1111");
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void biometricUnlock() throws InterruptedException {
        prefs.edit().putString("SHA", new PasswordActivity().hashPassword("2580")).commit();
        // No sensor: the fingerprint button says so.
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With authentication reported as unavailable, tapping the fingerprint image shows the
        // no-hardware toast.
        sensor.setCanAuthenticate(false);
        PasswordActivity activity = open(false);
        activity.findViewById(R.id.fingerprintImage).performClick();
        assertEquals(activity.getString(R.string.BIOMETRIC_ERROR_NO_HARDWARE_FINGERPRINT), toast());

        sensor.setCanAuthenticate(true);
        activity = open(false);
        // With authentication available, opening the screen brings up the biometric prompt once
        // the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent next = null;
        // A success reaches the screen asynchronously, so the loop idles and polls up to 200 times
        // at 10 ms, about two seconds, for MainActivity's intent.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
