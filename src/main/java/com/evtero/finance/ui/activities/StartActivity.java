/*
 * Launch router that starts the reminder service, then opens either the password screen or the
 * main screen and finishes itself. The password screen is chosen only when a stored hash exists
 * and the "app" preference is not 1; otherwise the main screen gets the "launch_SMS" flag from the
 * incoming extras.
 */
package com.evtero.finance.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evtero.finance.alarm.appService;
import com.evtero.finance.ui.activities.main.MainActivity;

import java.util.Objects;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Schedules the daily reminder; nothing else starts this service.
        startService(new Intent(this, appService.class));

        SharedPreferences preferences = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String shaHash = preferences.getString("SHA", "");
        int authRequired = preferences.getInt("app", 1);

        Intent intent;
        Objects.requireNonNull(shaHash);
        // The default of 1 for "app" means no password is asked unless that preference has been
        // set.
        if (!shaHash.equals("") && authRequired != 1) {
            intent = new Intent(this, PasswordActivity.class);
            intent.putExtra("new_flag", false);
        } else {
            intent = new Intent(this, MainActivity.class);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
                intent.putExtra("launch_SMS", bundle.getBoolean("launch_SMS", false));
        }
        startActivity(intent);
        finish();
    }
}
