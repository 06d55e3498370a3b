/*
 * Assigns a shop name to a stored bank message in the BankMessages table, or renames or clears an
 * existing shop. The message comes either from the sms_ID extra, which also loads its current Shop
 * and Body and hides the picker, or from a dialog listing messages whose is_dell is 0. Neither
 * text field accepts typing. The shop name is taken from text the user selects in the body and
 * picks from a custom action menu, and matchesSmsText can refuse it. Saving and deleting both
 * finish with RESULT_OK and a do_update extra of 1.
 */
package com.evtero.finance.sms;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import app.chart.expenses.Api29Helper;
import app.chart.expenses.ColorFilterFactory;

import app.core.PriceUtils;
import app.core.FinancesDbHelper;

public class AddShopActivity extends AppCompatActivity {
    /**
     * Id of the BankMessages row being edited, where 0 means none yet. It is set from the sms_ID
     * extra in onCreate or from the picker's row id, and read by saveShop and onCreateOptionsMenu.
     */
    private long smsId;
    /**
     * Holds the Shop of the row loaded from the sms_ID extra. It stays empty when the message was
     * chosen in the picker, even if that message already has a shop. A non-empty value makes
     * saving rename that shop on every message, and it is the value that delete clears.
     */
    private String originalShop = "";
    private TextInputEditText shopInput;
    private TextInputEditText bodyInput;
    private SQLiteDatabase database;
    /**
     * The stored Theme preference. 0 gives the buttons the colorAccentDark tint and the picker
     * icon an orange tint, while any other value gives red icons.
     */
    private int theme;

    private void saveShop() {
        //here is code for save Shop
        ContentValues updateValues = new ContentValues();
        String updateSelection;
        // With a loaded non-empty shop, every message whose Shop equals it is renamed, so changing
        // Cafe to Cafe Bar changes all Cafe messages. Otherwise only the row with id smsId
        // changes. When smsId is 0 nothing is written, yet the result still reports do_update.
        if (!originalShop.equals("") && smsId != 0) {
            // The input is trimmed, so spaces picked up by the selection are not stored.
            updateValues.put("Shop", shopInput.getText().toString().trim());
            updateSelection = "Shop= ?";
            database.update("BankMessages",
                    updateValues,
                    updateSelection,
                    new String[]{originalShop});
        } else if (smsId != 0) {
            updateValues.put("Shop", shopInput.getText().toString().trim());
            updateSelection = BaseColumns._ID + "=" + smsId;
            database.update("BankMessages",
                    updateValues,
                    updateSelection,
                    null);

        }


        // The caller gets do_update 1 so it can refresh its data.
        Intent data = new Intent();
        data.putExtra("do_update", 1);
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.activity_slide_prev_in, R.anim.activity_slide_prev_out);
    }

    /**
     * Returns true when the key is part of any card number, income, expense or exclusion word of a
     * bank linked to some message. It also returns true when the trimmed key is shorter than three
     * characters and at least one linked message exists. With no linked rows it returns false for
     * any key.
     */
    private boolean matchesSmsText(String key) {
        boolean matches = false;
        // The join yields one row per message, so a bank's lists are checked once for each of its
        // messages. IFNULL turns missing columns into empty strings so getString and split never
        // see null.
        Cursor cursor = database.rawQuery("SELECT IFNULL(b.CardNumber, '') as CardNumber," +
                " IFNULL(b.IncWords, '') as IncWords," +
                " IFNULL(b.ExpWords, '') as ExpWords," +
                " IFNULL(b.ExclWords, '') as ExclWords" +
                " FROM BankMessages as bm" +
                " JOIN Banks as b on bm.Bank_id = b._id", null);
        if (cursor.moveToFirst()) {
            // Each list is comma separated, and each word is trimmed and lowercased before the
            // contains test.
            String[] incWords = cursor.getString(cursor.getColumnIndexOrThrow("IncWords")).split(",");
            String[] expWords = cursor.getString(cursor.getColumnIndexOrThrow("ExpWords")).split(",");
            String[] exclWords = cursor.getString(cursor.getColumnIndexOrThrow("ExclWords")).split(",");
            String[] cardNumber = cursor.getString(cursor.getColumnIndexOrThrow("CardNumber")).split(",");
            //проверяем слова для подсчета
            matches = key.trim().length() < 3;
            for (String word : incWords) {
                // The test asks whether the word contains the key, not the reverse. With IncWords
                // Payment,Refund and key pay, payment contains pay, so matches becomes true.
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
            for (String word : expWords) {
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
            //проверяем слова для исключения
            for (String word : exclWords) {
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
            for (String word : cardNumber) {
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
        }
        // Continues from the second row with the same checks as the first.
        while (cursor.moveToNext()) {
            String[] incWords = cursor.getString(cursor.getColumnIndexOrThrow("IncWords")).split(",");
            String[] expWords = cursor.getString(cursor.getColumnIndexOrThrow("ExpWords")).split(",");
            String[] exclWords = cursor.getString(cursor.getColumnIndexOrThrow("ExclWords")).split(",");
            String[] cardNumber = cursor.getString(cursor.getColumnIndexOrThrow("CardNumber")).split(",");
            //проверяем слова для подсчета
            if (key.trim().length() < 3) {
                matches = true;
            }
            for (String word : incWords) {
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
            for (String word : expWords) {
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
            //проверяем слова для исключения
            for (String word : exclWords) {
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
            for (String word : cardNumber) {
                if (word.toLowerCase().trim().contains(key.toLowerCase().trim())) {
                    matches = true;
                    break;
                }
            }
        }
        cursor.close();
        return matches;
    }

    private void showSmsPicker() {
        final Drawable drawableMessageBox = ContextCompat.getDrawable(getApplicationContext(), R.drawable.message_box);
        // A non-zero theme tints the dialog icon red and theme 0 tints it orange. Before Android Q
        // the PorterDuff overload of setColorFilter is used, and from Q on a BlendMode filter.
        if (theme != 0) {
            if (drawableMessageBox != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    drawableMessageBox.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red_500), PorterDuff.Mode.SRC_IN);
                } else {
                    Api29Helper.prepare();
                    drawableMessageBox.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red_500), BlendMode.SRC_IN));
                }
            }
        } else {
            if (drawableMessageBox != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    drawableMessageBox.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.orange_500), PorterDuff.Mode.SRC_IN);
                } else {
                    Api29Helper.prepare();
                    drawableMessageBox.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.orange_500), BlendMode.SRC_IN));
                }
            }
        }

        View modalView = View.inflate(this, R.layout.spinner_item, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(R.string.pick_sms)
                .setView(modalView)
                .setIcon(drawableMessageBox)
                .setCancelable(true);
        AlertDialog dialog = builder.create();

        ListView smsList = modalView.findViewById(R.id.sms_list);
        // SimpleCursorAdapter needs the _id column, and IFNULL makes Shop an empty string rather
        // than null when no shop is set.
        Cursor cursor = database.rawQuery("SELECT _id, Body, IFNULL(Shop, '') as Shop FROM BankMessages WHERE is_dell = 0", null);
        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor, new String[]{"Body"}, new int[]{android.R.id.text1}, 0);
        smsList.setAdapter(listAdapter);
        // The cursor is closed when the dialog goes away.
        dialog.setOnDismissListener(d -> listAdapter.changeCursor(null));
        smsList.setOnItemClickListener((parent, view, position, id) -> {
            TextView nameText = (TextView) view.findViewById(android.R.id.text1);
            bodyInput.setText(nameText.getText().toString());

            // The list shows only Body, so the tapped row's Shop is read by moving the adapter's
            // cursor to the clicked position.
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) parent.getAdapter();
            Cursor c = adapter.getCursor();
            c.moveToPosition(position);
            String shop = c.getString(c.getColumnIndexOrThrow("Shop"));

            shopInput.setText(shop);

            // For a cursor adapter, id is the row's _id, so smsId now names the picked message.
            // originalShop is left empty, so saving updates only this row.
            smsId = id;
            // cancel also dismisses the dialog, which fires the dismiss listener above.
            dialog.cancel();
        });
        dialog.show();
    }

    /**
     * Serves both text selection and plain cursor insertion in the body field, so assign_to_shop
     * is offered even when nothing is selected.
     */
    final ActionMode.Callback selectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = getMenuInflater();
            // The app's items are added to a menu that already holds the system's text actions.
            menuInflater.inflate(R.menu.menu_selection_sms, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int menuItemId = item.getItemId();
            if (menuItemId == R.id.assign_to_shop) {
                //get selected text
                int min = bodyInput.getSelectionStart();
                int max = bodyInput.getSelectionEnd();
                Editable editable = bodyInput.getText();
                assert editable != null;
                // With no selection, start equals end and the key is empty. matchesSmsText rejects
                // that, so the shop field stays unchanged. A selection dragged backwards has its
                // start after its end.
                String key = editable.toString().substring(Math.min(min, max), Math.max(min, max));
                if (!matchesSmsText(key)) {
                    // An accepted key becomes the shop name, and the body's selection collapses to
                    // the start.
                    shopInput.setText(key);
                    bodyInput.setSelection(0);
                } else {
                    Toast.makeText(AddShopActivity.this, R.string.sms_text_matches, Toast.LENGTH_SHORT).show();
                }
            }
            // true reports every clicked item as handled.
            return true;
        }

        // Menu items are kept sorted by order, so removing from the front drops every item below
        // 1000 and keeps the rest. The loop needs one item of order 1000 or above to stop on.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // drop the leading items whose order is below 1000
            while (menu.getItem(0).getOrder() < 1000) {
                menu.removeItem(menu.getItem(0).getItemId());
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };
    private void onSmsPickerClicked(View buttonView) {
        showSmsPicker();
    }

    private void onSaveClicked(View buttonView) {
        // Hiding the keyboard is best effort: any exception is printed and the save still goes
        // ahead.
        try {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(shopInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        saveShop();
    }

    /**
     * Clears Shop on every message equal to originalShop, so deleting Cafe empties it on all Cafe
     * messages, not only the loaded one.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int i) {
        //set shop for all matching messages to ""
        ContentValues updateValues = new ContentValues();
        String updateSelection;
        updateValues.put("Shop", "");
        updateSelection = "Shop= ?";
        database.update("BankMessages",
                updateValues,
                updateSelection,
                new String[]{originalShop});
        Toast.makeText(getApplicationContext(), R.string.shop_deleted, Toast.LENGTH_SHORT).show();
        Intent data = new Intent();
        data.putExtra("do_update", 1);
        setResult(RESULT_OK, data);
        dialog.cancel();
        finish();
        // Leaves with the forward slide animation, while the other exits in this file use the
        // previous slide.
        overridePendingTransition(R.anim.activity_slide_forward_in, R.anim.activity_slide_forward_out);
    }

    /**
     * The negative button needs no action because the dialog closes on its own.
     */
    private static void onDeleteCancelled(DialogInterface dialog, int i) {
    }

    //--------- lifecycle ---------

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, so the stored language applies to every resource. An empty
        // value keeps the given context.
        SharedPreferences sPref = newBase.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        String newLocaleCode = sPref.getString("language", "");

        super.attachBaseContext(
                newLocaleCode.equals("") ? newBase : PriceUtils.setAppLocale(newBase, newLocaleCode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = getSharedPreferences("mainPreferences", MODE_PRIVATE); //for read current theme
        // Kept in a field for the tint choices in onCreate, showSmsPicker and the delete dialog.
        // Values other than 1, the default, index all_themes and are applied before
        // super.onCreate.
        theme = sharedPreferences.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.all_themes);
            int selectedTheme = themes.getResourceId(theme, 1);
            setTheme(selectedTheme);
            themes.recycle();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shop);

        FinancesDbHelper financesDbHelper = new FinancesDbHelper(this);
        database = financesDbHelper.getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        shopInput = findViewById(R.id.edit_1);
        bodyInput = findViewById(R.id.edit_2);
        ImageView smsPickerButton = findViewById(R.id.select_sms);
        if (theme == 0) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccentDark, tv, true);
            smsPickerButton.setColorFilter(tv.data);
        }
        smsPickerButton.setOnClickListener((buttonView) -> {
            onSmsPickerClicked(buttonView);
        });

        // Without key listeners neither field can be typed into, so the shop text comes only from
        // the selection menu, the picker or the loaded row.
        bodyInput.setKeyListener(null);
        shopInput.setKeyListener(null);
        bodyInput.setCustomSelectionActionModeCallback(selectionCallback);
        bodyInput.setCustomInsertionActionModeCallback(selectionCallback);

        Bundle extras = getIntent().getExtras();
        assert extras != null;
        // A missing sms_ID reads as 0, which is add mode with the picker shown.
        smsId = extras.getLong("sms_ID", 0);
        if (smsId != 0) {
            // smsId is a long, so concatenating it into the SQL yields a plain number.
            String sqlQuery = "SELECT _id, IFNULL(Shop, '') as Shop, Body FROM BankMessages WHERE _id = " + smsId;
            Cursor cursor = database.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                originalShop = cursor.getString(cursor.getColumnIndexOrThrow("Shop"));
                shopInput.setText(originalShop);
                bodyInput.setText(cursor.getString(cursor.getColumnIndexOrThrow("Body")));
            }
            cursor.close();
            // When the caller supplies a message, the picker is hidden so that message cannot be
            // swapped.
            smsPickerButton.setVisibility(View.GONE);
        }

        FloatingActionButton addShopFab = findViewById(R.id.save_fab);
        if (theme == 0) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccentDark, tv, true);
            addShopFab.setBackgroundTintList(ColorStateList.valueOf(tv.data));
        }
        addShopFab.setOnClickListener((buttonView) -> {
            onSaveClicked(buttonView);
        });

        PriceUtils.hideFabUntilDrawnFast(addShopFab);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // The add menu is used when no message came with the intent, and the edit menu otherwise.
        if (smsId == 0) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_add_shop, menu);
        } else {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_edit_shop, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The same data intent, with do_update 1, is sent back even when leaving through home with
        // RESULT_CANCELED.
        Intent data = new Intent();
        data.putExtra("do_update", 1);

        try {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(shopInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (itemId == android.R.id.home) {
            setResult(RESULT_CANCELED, data);
            finish();
            overridePendingTransition(R.anim.activity_slide_prev_in, R.anim.activity_slide_prev_out);
        } else if (itemId == R.id.delete_shop) {
            Drawable deleteIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_delete_forever);
            // Only a non-zero theme tints the delete icon red, so theme 0 shows it untinted.
            if (theme != 0) {
                if (deleteIcon != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Api29Helper.prepare();
                        deleteIcon.setColorFilter(ColorFilterFactory.createColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red_500), BlendMode.SRC_IN));
                    } else {
                        deleteIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.red_500), PorterDuff.Mode.SRC_IN);
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
            builder.setTitle(R.string.delete_shop)
                    .setMessage(R.string.delete_shop_confirmation)
                    .setIcon(deleteIcon)
                    .setCancelable(true)
                    .setPositiveButton(R.string.action_delete, (dialog, i) -> {
                        AddShopActivity.this.onDeleteConfirmed(dialog, i);
                    });
            builder.setNegativeButton(R.string.action_cancel, AddShopActivity::onDeleteCancelled);
            AlertDialog alert = builder.create();
            alert.show();

        }
        // Every item is reported as consumed, whether or not it was handled.
        return true;
    }
}
