/*
 * Gates the app behind a four-character PIN, stored as a salted SHA-256 hex string under "SHA" in
 * "mainPreferences", and lets the user set or remove that PIN. Every keypad button feeds addDigit,
 * which fills the on-screen field and, at four characters, either checks the PIN or, in set-PIN
 * mode, opens a dialog whose own keypad collects a confirmation. enteredPassword carries the first
 * entry into that confirmation, and isChangingPassword decides whether the dialog saves a new hash
 * or clears the stored one. A biometric prompt offers a second unlock path, and each unlock path
 * routes on the same "Widget" and "income_Type" extras.
 */
package com.evtero.finance.ui.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.evtero.finance.widgets.expensesWidget;
import com.evtero.finance.widgets.revenuesWidget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.Executor;

import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;

import app.core.PriceUtils;

public class PasswordActivity extends AppCompatActivity {
    /**
     * Field filled by the activity's own keypad; its contents are checked or carried into
     * confirmation once four characters are held.
     */
    private EditText passwordField;
    /**
     * Field inside the confirmation dialog. It stays null until showPasswordDialog first runs, and
     * a fresh view replaces it each time the dialog is rebuilt.
     */
    private EditText confirmField;
    /**
     * Read from the "new_flag" extra in onCreate; true puts the screen in set-PIN mode, where a
     * full field opens confirmation instead of being checked.
     */
    private boolean isNewPassword;
    /**
     * First four characters typed on the activity keypad, kept so the confirmation step can
     * compare against them; cleared after a wrong or mismatched entry.
     */
    private String enteredPassword;
    private AlertDialog passwordDialog;
    /**
     * Wrong unlock entries in this activity instance, counted from 0 in onCreate.
     */
    private int failedAttempts;
    /**
     * Index from the "Theme" preference, default 1; 1 keeps the manifest theme, and 0 versus
     * non-zero also picks which icon gets tinted.
     */
    private int theme;
    /**
     * True only from choosing the remove item in the menu until the dialog is dismissed; it makes
     * the dialog check against the stored hash and clear it.
     */
    private boolean isChangingPassword;

    /**
     * Backspace for the activity keypad: drops the last character and does nothing on an empty
     * field.
     */
    private void deletePasswordDigit(View v) {
        String currentText = passwordField.getText().toString();
        if (currentText.length() != 0) {
            currentText = currentText.substring(0, currentText.length() - 1);
            passwordField.setText(currentText);
        }
    }

    /**
     * Handlers for the dialog keypad; each passes 2 so addDigit writes into confirmField. The
     * character comes from the pressed view's text, not from the method, so these handlers differ
     * only in which button they are wired to.
     */
    private void confirmDigit1(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit2(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit3(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit4(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit5(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit6(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit7(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit8(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit9(View v) {
        addDigit(v, 2);
    }

    private void confirmDigit0(View v) {
        addDigit(v, 2);
    }

    /**
     * Handlers for the activity keypad; each passes 1 so addDigit writes into passwordField and
     * then runs the unlock or set-PIN step.
     */
    private void passwordDigit1(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit0(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit2(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit3(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit4(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit5(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit6(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit7(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit8(View v) {
        addDigit(v, 1);
    }

    private void passwordDigit9(View v) {
        addDigit(v, 1);
    }

    /**
     * Appends the pressed TextView's text to the field chosen by viewType (1 activity, 2 dialog),
     * refusing input past four characters, then acts on whichever field is full. The length check
     * below runs even when nothing was appended, so in set-PIN mode a press while four characters
     * are held opens the confirmation dialog again.
     */
    private void addDigit(View view, int viewType) {
        String currentText;
        if (viewType == 1) {
            if (passwordField.getText().length() < 4) {
                currentText = passwordField.getText().toString();
                currentText = currentText + ((TextView) view).getText().toString();
                if (passwordField.getText().toString().equals("")) {
                    currentText = ((TextView) view).getText().toString();
                }
                passwordField.setText(currentText);
            }
        } else if (viewType == 2){
            if (confirmField.getText().length() < 4) {currentText = confirmField.getText().toString();
                currentText = currentText + ((TextView) view).getText().toString();
                if (confirmField.getText().toString().equals("")) {
                    currentText = ((TextView) view).getText().toString();
                }
                confirmField.setText(currentText);}
                }
        if (passwordField.getText().length() >= 4 && viewType == 1) {
            enteredPassword = passwordField.getText().toString();
            if (isNewPassword) {
                showPasswordDialog();
            } else {
                // The typed PIN is hashed exactly as at save time and compared as a string with
                // the stored value.
                SharedPreferences prefs = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
                String savedHash = prefs.getString("SHA", "");
                String enteredHash = hashPassword(enteredPassword);
                if (enteredHash.equals(savedHash)) {
                    // Routing: a launch with "Widget" true and an "income_Type" other than -1 goes
                    // to ExpensesActivity with both extras passed on; anything else goes to
                    // MainActivity. For example, Widget=true with income_Type=0 opens
                    // ExpensesActivity, while Widget=true with no income_Type falls back to
                    // MainActivity.
                    Bundle extras = getIntent().getExtras();
                    Objects.requireNonNull(extras);
                    boolean fromWidget = extras.getBoolean("Widget", false);
                    int incomeType = getIntent().getExtras().getInt("income_Type", -1);

                    Intent i;
                    if (fromWidget && incomeType != -1) {
                        i = new Intent(this, ExpensesActivity.class);
                        i.putExtra("Widget", true);
                        i.putExtra("income_Type", incomeType);
                    } else {
                        i = new Intent(this, MainActivity.class);
                    }
                    startActivity(i);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    PasswordActivity.this.finish();
                } else {
                    Toast.makeText(PasswordActivity.this, R.string.wrong_input_toast, Toast.LENGTH_LONG).show();
                    enteredPassword = "";
                    passwordField.setText("");
                    // The counter starts at 0 and the screen closes once it exceeds 3, so the
                    // fourth wrong PIN ends the activity without unlocking.
                    failedAttempts++;
                    if (failedAttempts > 3) {
                        PasswordActivity.this.finish();
                    }
                }
            }
        }
        // confirmField is null until the dialog has been shown once, so this guard keeps
        // activity-keypad presses from dereferencing it.
        if (confirmField != null) {
            if (confirmField.getText().length() >= 4  && viewType == 2) {
                String confirmedPassword = confirmField.getText().toString();
                // Set-PIN path: the confirmation must equal the first entry before anything is
                // stored. A mismatch clears both the first entry and the activity field, so the
                // user starts over from the activity keypad.
                if (!isChangingPassword) {
                    if (enteredPassword.equals(confirmedPassword)) {
                        Toast.makeText(PasswordActivity.this, R.string.password_saved_toast, Toast.LENGTH_LONG).show();
                        String hash = hashPassword(enteredPassword);
                        SharedPreferences prefs = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
                        // The hash goes to the editor before the widgets are told to refresh, and
                        // the dialog is closed before the activity finishes.
                        prefs.edit().putString("SHA", hash).apply();
                        updateWidgets();
                        passwordDialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.fadein_reverse, R.anim.fadeout_reverse);
                    } else {
                        Toast.makeText(PasswordActivity.this, R.string.password_mismatch_toast, Toast.LENGTH_LONG).show();
                        enteredPassword = "";
                        passwordField.setText("");
                    }
                } else {
                    // Removal path: the confirmation is hashed and compared with the stored hash.
                    // A match stores "" in its place, and onCreateOptionsMenu reads that value as
                    // no PIN, so the remove item no longer appears.
                    SharedPreferences prefs = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
                    String savedHash = prefs.getString("SHA", "");
                    String confirmedHash = hashPassword(confirmedPassword);
                    Objects.requireNonNull(savedHash);
                    if (savedHash.equals(confirmedHash)) {
                        Toast.makeText(PasswordActivity.this, R.string.password_deleted_toast, Toast.LENGTH_LONG).show();
                        prefs.edit().putString("SHA", "").apply();
                        updateWidgets();
                        passwordDialog.dismiss();
                        finish();
                        overridePendingTransition(R.anim.fadein_reverse, R.anim.fadeout_reverse);
                        // Returns because the dialog is already dismissed and the activity is
                        // finishing.
                        return;
                    } else Toast.makeText(PasswordActivity.this, R.string.wrong_input_toast, Toast.LENGTH_LONG).show();
                }
                // Any full confirmation that reaches this line closes the dialog. After a mismatch
                // or wrong PIN, a retry needs a newly built dialog.
                passwordDialog.dismiss();
            }
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE to each of the two widget providers in turn, carrying the IDs
     * of all their placed instances, so both get an update after the stored hash changes. With no
     * placed widgets the ID array is empty and the broadcast is still sent.
     */
    private void updateWidgets(){
        Intent intent = new Intent(this, expensesWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), expensesWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        intent = new Intent(this, revenuesWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), revenuesWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * Builds a new confirmation dialog on every call, wiring its keypad to the confirmDigit
     * handlers and its clear button to deleteConfirmDigit. The view IDs match the activity's, but
     * they are looked up in the inflated view, so they resolve to the dialog's own copies. The
     * title reads isChangingPassword, so callers must set that flag first.
     */
    private void showPasswordDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.currency_dialog, null);
        confirmField = v.findViewById(R.id.passwordField);
        ImageView clearButton = v.findViewById(R.id.passwordClearBtn);
        clearButton.setOnClickListener(this::deleteConfirmDigit);
        TextView btnX = v.findViewById(R.id.btnX);
        btnX.setOnClickListener(PasswordActivity.this::confirmDigit1);
        TextView btnY = v.findViewById(R.id.btnY);
        btnY.setOnClickListener(PasswordActivity.this::confirmDigit2);
        TextView btnZ = v.findViewById(R.id.btnZ);
        btnZ.setOnClickListener(PasswordActivity.this::confirmDigit3);
        TextView btnA = v.findViewById(R.id.btnA);
        btnA.setOnClickListener(PasswordActivity.this::confirmDigit4);
        TextView btnB = v.findViewById(R.id.btnB);
        btnB.setOnClickListener(PasswordActivity.this::confirmDigit5);
        TextView btnC = v.findViewById(R.id.btnC);
        btnC.setOnClickListener(PasswordActivity.this::confirmDigit6);
        TextView btnE = v.findViewById(R.id.btnE);
        btnE.setOnClickListener(PasswordActivity.this::confirmDigit7);
        TextView btnF = v.findViewById(R.id.btnF);
        btnF.setOnClickListener(PasswordActivity.this::confirmDigit8);
        TextView btnG = v.findViewById(R.id.btnG);
        btnG.setOnClickListener(PasswordActivity.this::confirmDigit9);
        TextView btnH = v.findViewById(R.id.btnH);
        btnH.setOnClickListener(PasswordActivity.this::confirmDigit0);

        Drawable fingerprintIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.fingerprint_icon);
        // The icon is tinted only for themes other than 0; Q and later go through the BlendMode
        // helpers, while older releases use the PorterDuff overload.
        if (theme != 0 && fingerprintIcon != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29Helper.prepare();
                fingerprintIcon.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white_light), BlendMode.SRC_IN));
            } else {
                fingerprintIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white_light), PorterDuff.Mode.SRC_IN);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setView(v)
                .setIcon(fingerprintIcon)
                .setCancelable(true);
        builder.setTitle(!isChangingPassword ? R.string.confirm_password_heading : R.string.confirm_password_delete_heading);
        passwordDialog = builder.create();
        // A cancelled or failed removal ends with the dialog, so the next PIN typed is a new one.
        passwordDialog.setOnDismissListener(dialog -> isChangingPassword = false);
        passwordDialog.show();
    }

    /**
     * Backspace for the dialog field, with the same empty-field rule as deletePasswordDigit.
     */
    private void deleteConfirmDigit(View v) {
        String currentText = confirmField.getText().toString();
        if (currentText.length() != 0) {
            currentText = currentText.substring(0, currentText.length() - 1);
            confirmField.setText(currentText);
        }
    }

    /**
     * Appends a fixed salt to the PIN, hashes the platform-default-charset bytes with SHA-256, and
     * returns lowercase hex. Saved and typed PINs both pass through here, so they compare equal
     * only while this encoding stays the same. If SHA-256 is unavailable, the stack trace is
     * printed and "" is returned.
     */
    public String hashPassword(String password) {
        final String salt = "ANDRO";
        String securePassword = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            String saltedPassword = password + salt;
            md.update(saltedPassword.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByte : bytes) {
                // Each byte is written without zero padding: 0x05 becomes "5" and 0xAB becomes
                // "ab", so the 32-byte digest yields between 32 and 64 characters.
                sb.append(Integer.toHexString(aByte & 0xFF));
            }
            securePassword = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return securePassword;
    }

    /**
     * Runs before onCreate, so it reads preferences through the incoming context. A non-empty
     * "language" value swaps in the context that PriceUtils.setAppLocale returns; an empty one
     * keeps the given context.
     */
    @Override
    protected void attachBaseContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String language = prefs.getString("language", "");
        Objects.requireNonNull(language);
        if (!language.equals("")) {
            context = PriceUtils.setAppLocale(context, language);
        }
        super.attachBaseContext(context);
    }

    /**
     * Click handler for the fingerprint image: shows a biometric prompt when a weak-class
     * biometric can be used, and otherwise toasts a message for three status codes, showing
     * nothing for other codes. On success it routes like a correct PIN, but it falls back to
     * MainActivity when there are no extras instead of throwing. Errors and the negative button
     * only call the default handling, so the keypad stays on screen.
     */
    public void fingerprintOnClick(View view) {
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull
                            BiometricPrompt.AuthenticationResult authenticationResult) {
                super.onAuthenticationSucceeded(authenticationResult);
                Bundle extras = getIntent().getExtras();
                Intent i = new Intent(PasswordActivity.this, MainActivity.class);
                if (extras != null && extras.getBoolean("Widget", false) && extras.getInt("income_Type", -1) != -1) {
                    i = new Intent(PasswordActivity.this, ExpensesActivity.class);
                    i.putExtra("Widget", true);
                    i.putExtra("income_Type", extras.getInt("income_Type", -1));
                }
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                PasswordActivity.this.finish();
            }
        });
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.fingerprint_prompt_title))
                .setNegativeButtonText(getString(R.string.negativeButtonFingerpring))
                .build();
                BiometricManager biometricManager = BiometricManager.from(getApplicationContext());
                int canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
                if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
                    biometricPrompt.authenticate(promptInfo);
                }
                else  {
                    switch (canAuthenticate) {
                        case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE :
                            Toast.makeText(this, R.string.BIOMETRIC_ERROR_NO_HARDWARE, Toast.LENGTH_LONG).show();
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED :
                            Toast.makeText(this, R.string.BIOMETRIC_ERROR_NONE_ENROLLED, Toast.LENGTH_LONG).show();
                            break;
                        case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE :
                            Toast.makeText(this, R.string.BIOMETRIC_ERROR_NO_HARDWARE_FINGERPRINT, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
    }

    /**
     * In set-PIN mode back closes the screen with the reverse fade; in unlock mode the default
     * back handling applies.
     */
    @Override
    public void onBackPressed() {
        if (isNewPassword) {
            finish();
            overridePendingTransition(R.anim.fadein_reverse, R.anim.fadeout_reverse);
        } else super.onBackPressed();
    }

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated layout uses
     * it. A stored value of 1 keeps the manifest theme, and any other value indexes
     * R.array.dialog_theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        failedAttempts = 0;
        SharedPreferences prefs = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        theme = prefs.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray typedArray = getResources().obtainTypedArray(R.array.dialog_theme);
            setTheme(typedArray.getResourceId(theme, 1));
            typedArray.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Extras are required: requireNonNull throws when the activity starts without any, and a
        // missing "new_flag" means unlock mode.
        Bundle b = getIntent().getExtras();
        Objects.requireNonNull(b);
        isNewPassword = b.getBoolean("new_flag", false);
        setSupportActionBar(toolbar);
        isChangingPassword = false;

        ImageView fingerprintImage = findViewById(R.id.fingerprintImage);
        fingerprintImage.setOnClickListener(
                this::fingerprintOnClick
        );

        // Set-PIN mode hides the fingerprint image, while unlock mode turns off the toolbar's up
        // arrow.
        if (isNewPassword) {
            toolbar.setTitle(getString(R.string.setPasswordTitle));
            fingerprintImage.setVisibility(View.GONE);
        } else {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Theme 0 tints the fingerprint image with the theme's crimson attribute, resolved at
        // runtime.
        if (theme == 0) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.crimson, tv, true);
            fingerprintImage.setColorFilter(tv.data);
        }

        passwordField = findViewById(R.id.passwordField);
        ImageView clearButton = findViewById(R.id.passwordClearBtn);
        clearButton.setOnClickListener(this::deletePasswordDigit);
        TextView btnX = findViewById(R.id.btnX);
        btnX.setOnClickListener(PasswordActivity.this::passwordDigit1);
        TextView btnY = findViewById(R.id.btnY);
        btnY.setOnClickListener(PasswordActivity.this::passwordDigit2);
        TextView btnZ = findViewById(R.id.btnZ);
        btnZ.setOnClickListener(PasswordActivity.this::passwordDigit3);
        TextView btnA = findViewById(R.id.btnA);
        btnA.setOnClickListener(PasswordActivity.this::passwordDigit4);
        TextView btnB = findViewById(R.id.btnB);
        btnB.setOnClickListener(PasswordActivity.this::passwordDigit5);
        TextView btnC = findViewById(R.id.btnC);
        btnC.setOnClickListener(PasswordActivity.this::passwordDigit6);
        TextView btnE = findViewById(R.id.btnE);
        btnE.setOnClickListener(PasswordActivity.this::passwordDigit7);
        TextView btnF = findViewById(R.id.btnF);
        btnF.setOnClickListener(PasswordActivity.this::passwordDigit8);
        TextView btnG = findViewById(R.id.btnG);
        btnG.setOnClickListener(PasswordActivity.this::passwordDigit9);
        TextView btnH = findViewById(R.id.btnH);
        btnH.setOnClickListener(PasswordActivity.this::passwordDigit0);

        // In unlock mode the biometric prompt opens at once when a weak-class biometric is usable,
        // with the same routing as a correct PIN. If none is usable, nothing is shown and the
        // keypad remains.
        if (!isNewPassword) {
            BiometricManager biometricManager = BiometricManager.from(getApplicationContext());
            if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                Executor executor = ContextCompat.getMainExecutor(this);
                BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        Bundle extras = getIntent().getExtras();
                        Objects.requireNonNull(extras);
                        boolean fromWidget = extras.getBoolean("Widget", false);
                        int incomeType = getIntent().getExtras().getInt("income_Type", -1);

                        Intent i;
                        if (fromWidget && incomeType != -1) {
                            i = new Intent(PasswordActivity.this, ExpensesActivity.class);
                            i.putExtra("Widget", true);
                            i.putExtra("income_Type", incomeType);
                        } else {
                            i = new Intent(PasswordActivity.this, MainActivity.class);
                        }
                        startActivity(i);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        PasswordActivity.this.finish();
                    }
                });

                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.fingerprint_prompt_title))
                        .setNegativeButtonText(getString(R.string.negativeButtonFingerpring))
                        .build();

                biometricPrompt.authenticate(promptInfo);
            }
        }
    }

    /**
     * Adds the remove item, kept in the overflow, only in set-PIN mode and only while a non-empty
     * hash is stored; in every other case the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String savedHash = prefs.getString("SHA", "");

        if (isNewPassword) {
            Objects.requireNonNull(savedHash);
            if (!savedHash.equals(""))
                menu.add(Menu.NONE, R.id.action_deletePassword, Menu.NONE, R.string.action_change)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return true;
    }

    /**
     * Up closes the screen only in set-PIN mode. The remove item sets isChangingPassword before
     * building the dialog, so both its title and its confirm step switch to removal. Returns true
     * for every item, including ones it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home && isNewPassword) {
            finish();
            overridePendingTransition(R.anim.fadein_reverse, R.anim.fadeout_reverse);
        }
        if (id == R.id.action_deletePassword) {
            this.isChangingPassword = true;
            showPasswordDialog();
        }
        return true;
    }
}
