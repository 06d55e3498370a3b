/*
 * Small activity behind the widget's calculator button that shows one dialog and ends with it. At
 * license level 200 or above it shows the full CalculatorDialog; below that it shows a
 * non-cancelable demo notice whose OK button dismisses the dialog and finishes. Pressing back or
 * pausing the activity also finishes it.
 */
package com.evtero.finance.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evtero.finance.R;

import app.core.CalculatorDialog;

/**
 * Небольшая активность, чтобы вызвать диалоговое окно с калькулятором
 */

public class CalculatorActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onDestroy can dismiss whichever of the two dialogs was shown.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        // Theme 0 selects the light dialog style; any other value keeps the manifest theme.
        if (prefs.getInt("Theme", 1) == 0) {
            this.setTheme(R.style.LightDialog);
        }
        int appMode = prefs.getInt("app", 1);
        if (appMode >= 200) {
            dialog = new CalculatorDialog(this, this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(CalculatorActivity.this, R.style.MyAlertDialogStyle);
            builder.setTitle(R.string.settings_page_demo)
                    .setMessage(R.string.description_calculator_demo)
                    .setIcon(R.drawable.ic_calculate)
                    .setCancelable(false)
                    .setPositiveButton(R.string.help_ok_answer, (dialog, which) -> finishOnDismiss(dialog, which));
            dialog = builder.create();
        }

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        // Finishing on pause means the calculator never stays in the back stack once another
        // screen covers it.
        finish();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The dialog still showing when the screen is left goes with it.
        dialog.dismiss();
        super.onDestroy();
    }

    // Обработчик нажатия кнопки ОК
    private void finishOnDismiss(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }


}
