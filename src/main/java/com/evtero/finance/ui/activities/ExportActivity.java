/*
 * Exports the finance records in a chosen date range to a semicolon-separated CSV file, then
 * offers the file to other apps through a share chooser. The export button runs doExport, which
 * builds the SQL from the date range and three switches, opens a database and cursor into the c
 * and db fields, and leaves the cursor on the first row. Below Android Q the file is written to
 * external storage after a runtime permission check. From Q on, a system document picker is
 * launched and onFileChosen receives the target. Both paths end in writeCsvAndShare, which streams
 * the rows in the encoding picked on the spinner and, once a stream is open, closes the cursor and
 * database.
 */
package com.evtero.finance.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evtero.finance.R;
import com.google.android.material.textfield.TextInputEditText;

import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ExportActivity extends AppCompatActivity {
    /**
     * Holds the mainPreferences store, through which the theme, the date preset index and the
     * export encoding index are read and written.
     */
    private SharedPreferences prefs;
    private TextView startDateView, endDateView;
    private DatePeriod dateRangeHelper;
    /**
     * Opened by doExport and left on its first row. The file may be written only after the picker
     * or permission callback returns, so the cursor and database stay in fields until
     * writeCsvAndShare closes them.
     */
    private Cursor c;
    private SQLiteDatabase db;
    /**
     * Charset name used for every byte written to the CSV. Only the encoding spinner's listener
     * sets it.
     */
    private String encoding;

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * activity result API requires. Results go to onFileChosen.
     */
    ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFileChosen
    );

    @Override
    protected void attachBaseContext(Context base) {
        // An empty language preference keeps the system locale. Otherwise the base context is
        // replaced by one localized through PriceUtils before it is attached, so every resource
        // string uses that language, including the CSV header.
        String language = base.getSharedPreferences("mainPreferences", MODE_PRIVATE).getString("language", "");
        Objects.requireNonNull(language);
        base = language.equals("") ? base : PriceUtils.setAppLocale(base, language);
        super.attachBaseContext(base);
    }

    private void onFileChosen(ActivityResult result) {
        // A cancelled picker returns another result code, and then nothing is written.
        if (result.getResultCode() == RESULT_OK) {
            try {
                Intent resultData = result.getData();
                Uri uri = null;
                if (resultData != null) {
                    uri = resultData.getData();
                }
                if (uri != null) {
                    // openOutputStream may return null, and writeCsvAndShare reports that case
                    // itself.
                    OutputStream os = getContentResolver().openOutputStream(uri);
                    writeCsvAndShare(os, uri);
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.common_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void createDocument(String fileName) {
        // ACTION_CREATE_DOCUMENT lets the user pick where a CSV is created, with fileName proposed
        // as its title. The chosen URI comes back through createDocumentLauncher.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        createDocumentLauncher.launch(intent);
    }

    private void saveToExternalFile(String fileName) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when both
        // are granted. One denied permission gives -1 and two give -2.
        int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is what onRequestPermissionsResult checks before restarting the
            // export once access is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            return;
        }
        // Without mounted storage the method returns silently.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        // Up to Android P the file goes under the shared storage root, in a folder named by
        // main_folder and then Export. On later versions it goes to an Export folder in the app's
        // own external files directory.
        int api = Build.VERSION.SDK_INT;
        File rootPath;
        if (api <= Build.VERSION_CODES.P)
            rootPath = Environment.getExternalStorageDirectory();
        else
            rootPath = getExternalFilesDir(null);
        File dir;
        if (api <= Build.VERSION_CODES.P)
            dir = new File(rootPath, getString(R.string.main_folder) + File.separator + "Export" + File.separator);
        else
            dir = new File(rootPath, "Export" + File.separator);
        // mkdirs creates any missing parent folders and returns false without error when the
        // folder already exists.
        dir.mkdirs();
        File file = new File(dir, fileName);
        file.delete();
        try {
            OutputStream os;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                os = Files.newOutputStream(file.toPath());
            } else {
                os = new FileOutputStream(file);
            }
            // The file is shared as a FileProvider content URI, and this authority string must
            // match the provider declared for the app.
            Uri uri = FileProvider.getUriForFile(this, "com.evtero.finance.provider", file);
            writeCsvAndShare(os, uri);
        } catch (IOException e) {
            Toast.makeText(this, R.string.common_error, Toast.LENGTH_SHORT).show();
        }
    }

    // A text holding the separator or a quote is written quoted, with its quotes doubled, so the
    // columns stay in place.
    private static String csvField(String value) {
        return value != null && (value.contains(";") || value.contains("\"")) ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

    /**
     * Precondition: c is already on its first row, which doExport ensures with moveToFirst. That
     * is why the first record is written before the loop, and moveToNext then walks the rest. The
     * stream is closed here on both success and failure.
     */
    private void writeCsvAndShare(OutputStream os, Uri uri) {
        if (os == null) {
            Toast.makeText(this, R.string.common_error, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String csvHeader = "ID;" + getString(R.string.data) + ";" + getString(R.string.time) + ";" +
                    getString(R.string.account) + ";" + getString(R.string.accountUser) + ";" + getString(R.string.group) + ";" +
                    getString(R.string.category) + ";" + getString(R.string.sum) + ";" + getString(R.string.currency) + ";" +
                    getString(R.string.comment) + ";" + getString(R.string.icon) + ";" + getString(R.string.color) + ";" +
                    getString(R.string.dateFormat) + ";" + getString(R.string.timeStamp) + ";" + getString(R.string.planned) + "\n";
            os.write(csvHeader.getBytes(encoding));
            // Rows whose Category_ID is below 3, the set the incomes switch selects in doExport,
            // are written with an empty group column.
            int cat_id = c.getInt(c.getColumnIndexOrThrow("Category_id"));
            String group = c.getString(5);
            if (cat_id < 3) {
                group = "";
            }
            // Column 13 is exp.TimeStamp. When it holds text in yyyy-MM-dd HH:mm:ss form, it is
            // replaced by its epoch milliseconds in the device time zone. Otherwise the value read
            // by getLong is kept.
            String source_date = c.getString(13);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long date_timestamp = c.getLong(c.getColumnIndexOrThrow("TimeStamp"));
            try {
                Date date = dateFormat.parse(source_date);
                if (date != null) {
                    date_timestamp = date.getTime();
                }
            } catch (Exception ignored) {
            }
            // Line breaks inside the comment become spaces and the ends are trimmed, so one record
            // never spans two CSV lines. The separator is used as a regular expression, which
            // works for plain newline characters.
            String userComment = c.getString(9);
            String lineSeparator = System.getProperty("line.separator");
            if (lineSeparator != null) {
                userComment = userComment.replaceAll(lineSeparator, " ").trim();
            }
            // Fields follow the SELECT order: id, date, time, account, holder, group, category,
            // sum, currency and comment, then Category_ID, Color_id, Icon_id, timestamp and
            // planned. Only the name and comment columns pass through csvField.
            String rowDataString = c.getString(0) + ";" + c.getString(1) + ";" + c.getString(2) + ";" +
                    csvField(c.getString(3)) + ";" + csvField(c.getString(4)) + ";" + csvField(group) + ";" +
                    csvField(c.getString(6)) + ";" + c.getString(7) + ";" + csvField(c.getString(8)) + ";" +
                    csvField(userComment) + ";" + c.getString(10) + ";" + c.getString(11) + ";" +
                    c.getString(12) + ";" + date_timestamp + ";" + c.getString(14) + "\n";
            os.write(rowDataString.getBytes(encoding));
            // These are the same steps as for the first row, so any change to the row format must
            // be made in both places.
            while (c.moveToNext()) {
                cat_id = c.getInt(c.getColumnIndexOrThrow("Category_id"));
                group = c.getString(5);
                if (cat_id < 3) {
                    group = "";
                }
                source_date = c.getString(13);
                date_timestamp = c.getLong(c.getColumnIndexOrThrow("TimeStamp"));
                try {
                    Date date = dateFormat.parse(source_date);
                    if (date != null) {
                        date_timestamp = date.getTime();
                    }
                } catch (Exception ignored) {
                }
                userComment = c.getString(9);
                lineSeparator = System.getProperty("line.separator");
                if (lineSeparator != null) {
                    userComment = userComment.replaceAll(lineSeparator, " ").trim();
                }
                rowDataString = c.getString(0) + ";" + c.getString(1) + ";" + c.getString(2) + ";" +
                        csvField(c.getString(3)) + ";" + csvField(c.getString(4)) + ";" + csvField(group) + ";" +
                        csvField(c.getString(6)) + ";" + c.getString(7) + ";" + csvField(c.getString(8)) + ";" +
                        csvField(userComment) + ";" + c.getString(10) + ";" + c.getString(11) + ";" +
                        c.getString(12) + ";" + date_timestamp + ";" + c.getString(14) + "\n";
                os.write(rowDataString.getBytes(encoding));
            }
            // The success toast appears only after the stream closes without error.
            os.close();
            Toast.makeText(this, getString(R.string.export_ok), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // On any failure the partial output is closed, the cursor and database are released,
            // and no share chooser is shown.
            Toast.makeText(this, getString(R.string.common_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            try {
                os.close();
            } catch (IOException ignored) {
            }
            c.close();
            db.close();
            return;
        }
        try {
            // Export via intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The read grant lets the app chosen in the chooser open the content URI, whether it
            // came from the picker or from FileProvider.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("text/csv");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.export_subj)));
        } catch (Exception e) {
        }
        // The cursor and database are closed only now, after both the write and the share attempt.
        c.close();
        db.close();
    }

    /**
     * The view argument is never read, so onRequestPermissionsResult can call this with null.
     */
    public void doExport(View view) {
        String additionalSQL = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date dateStart = dateRangeHelper.getDateStart();
        Date dateEnd = dateRangeHelper.getDateEnd();
        // BETWEEN compares the stored dates as text against yyyy-MM-dd strings and includes both
        // ends of the range.
        String customDates = "(exp.Date BETWEEN '" + df.format(dateStart) + "' AND '" + df.format(dateEnd) + "') ";
        final SwitchCompat sw_outcomes = findViewById(R.id.sw_outcomes);
        final SwitchCompat sw_users = findViewById(R.id.sw_persons);
        final SwitchCompat sw_incomes = findViewById(R.id.sw_incomes);
        // With all three switches on, no extra filter is added. Each of the seven other
        // combinations matches exactly one branch and sets one condition. For example, outcomes
        // alone gives Category_ID > 2 AND Person_ID > 0, and incomes alone gives Category_ID < 3.
        if (!(sw_outcomes.isChecked() && sw_users.isChecked() && sw_incomes.isChecked())) {
            if (sw_incomes.isChecked() && sw_outcomes.isChecked() && !sw_users.isChecked()) {
                additionalSQL = " AND exp.Person_ID > 0";
            }
            if (sw_incomes.isChecked() && !sw_outcomes.isChecked() && sw_users.isChecked()) {
                additionalSQL = " AND exp.Person_ID = 0";
            }
            if (sw_incomes.isChecked() && !sw_outcomes.isChecked() && !sw_users.isChecked()) {
                additionalSQL = " AND exp.Category_ID < 3";
            }
            if (!sw_incomes.isChecked() && sw_outcomes.isChecked() && sw_users.isChecked()) {
                additionalSQL = " AND exp.Category_ID > 2";
            }
            if (!sw_incomes.isChecked() && sw_outcomes.isChecked() && !sw_users.isChecked()) {
                additionalSQL = " AND exp.Category_ID > 2 AND exp.Person_ID > 0";
            }
            if (!sw_incomes.isChecked() && !sw_outcomes.isChecked() && sw_users.isChecked()) {
                additionalSQL = " AND exp.Category_ID > 2 AND exp.Person_ID = 0";
            }
            if (!sw_incomes.isChecked() && !sw_outcomes.isChecked() && !sw_users.isChecked()) {
                // An SQL comparison with null is never true, so no row matches and the no-data
                // message appears.
                additionalSQL = " AND exp.Category_ID = null";
            }
        }
        FinancesDbHelper dbHelper = new FinancesDbHelper(this);
        // This column order fixes the numeric indexes that writeCsvAndShare reads, so adding or
        // moving a column means updating them. The LEFT JOIN keeps rows whose Person_id has no
        // match in Persons and leaves Spend_Group null for them.
        final String EXPORTSQL = "SELECT exp._id, exp.Date, exp.Time, a.Name as Account_Name, p.Name as Account_Holder, ps.Name as Spend_Group," +
                " cat.Category, exp.Sum, c.Name as Currency, exp.Comm, exp.Category_ID, cat.Color_id, cat.Icon_id, exp.TimeStamp, exp.Planned" +
                " FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id JOIN Currency as c on a.Currency_id=c._id JOIN Persons as p on a.Person_id = p._id" +
                " JOIN Categories as cat on exp.Category_id = cat._id LEFT JOIN Persons as ps on exp.Person_id = ps._id WHERE exp.Is_dell = 0 AND " +
                customDates + additionalSQL;

        // An earlier export left without writing (no rows, a cancelled picker, a pending
        // permission) still holds its cursor and database.
        if (c != null) c.close();
        if (db != null) db.close();
        db = dbHelper.getWritableDatabase();
        c = db.rawQuery(EXPORTSQL, null);
        String fileName;

        // Besides testing for data, moveToFirst leaves the cursor on the first row, which
        // writeCsvAndShare relies on.
        if (c.moveToFirst()) {
            final TextInputEditText nameBox = findViewById(R.id.et_name);
            Editable name = nameBox.getText();
            fileName = name + ".csv";
            // Below Android Q the file is written directly after a permission check. From Q on,
            // the storage access framework picker is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                saveToExternalFile(fileName);
            } else {
                createDocument(fileName);
            }
        } else {
            // With no rows, nothing else will close the cursor and database, so they are released
            // here.
            Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_LONG).show();
            c.close();
            db.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every menu item is reported as handled, not only the home button.
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        // The transition override takes effect because it follows finish directly.
        overridePendingTransition(R.anim.activity_left_to_right, R.anim.activity_left_to_right2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dateRangeHelper = new DatePeriod();
        prefs = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        // Theme index 1 keeps the manifest theme. Any other index is resolved through the themes
        // array and has to be applied before super.onCreate to affect the inflated views.
        int theme = prefs.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray themeArray = getResources().obtainTypedArray(R.array.themes);
            setTheme(themeArray.getResourceId(theme, 1));
            themeArray.recycle();
        }
        // Passing null means no saved view state is restored after the activity is recreated.
        super.onCreate(null);
        setContentView(R.layout.activity_export);
        Toolbar tl = findViewById(R.id.toolb_set);
        tl.setTitle(R.string.export_txt);
        startDateView = findViewById(R.id.txt_btn_start_date);
        endDateView = findViewById(R.id.txt_btn_end_date);
        startDateView.setOnClickListener(this::selectDateClick);
        endDateView.setOnClickListener(this::selectDateClick);
        Button clear = findViewById(R.id.btn_clear);
        // Clear only empties the file name field.
        clear.setOnClickListener(v -> ((TextInputEditText) findViewById(R.id.et_name)).setText(""));
        Button export = findViewById(R.id.btn_export);
        export.setOnClickListener(this::doExport);
        setSupportActionBar(tl);
        final int dateDiapason = prefs.getInt("dateDiapason", 3);
        // The stored preset index, 3 by default, is passed to dateRangeHelper with both date
        // views. It is the same call selectDateClick makes when a preset is chosen.
        dateRangeHelper.setPreviousPresetRange(dateDiapason, startDateView, endDateView, prefs);

        final String[] encodings = {"UTF-8", "UTF-16", "Windows-1251"};
        final Spinner spEnc = findViewById(R.id.spr_enc);
        ArrayAdapter encAdapter = new ArrayAdapter<String>(this, R.layout.item_dropdowntxt, android.R.id.text1, encodings);
        encAdapter.setDropDownViewResource(R.layout.item_dropdowntxt);
        spEnc.setAdapter(encAdapter);
        spEnc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions match the order of the encodings array. The choice is stored
                // as an index, not as a charset name.
                switch (i) {
                    case 2: /*Windows-1251*/
                        encoding = "windows-1251";
                        break;
                    case 1: /*UTF-16*/
                        encoding = "UTF-16";
                        break;
                    case 0: /*UTF-8*/
                        encoding = "UTF-8";
                        break;
                }
                prefs.edit().putInt("exportEncoding", i).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Restores the saved index, and the listener then maps it to encoding.
        spEnc.setSelection(prefs.getInt("exportEncoding", 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0], the write permission, is checked before the export is rerun, and
        // exceptions from that rerun are dropped.
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    doExport(null);
                } catch (Exception ignored) {
                }
            } else {
                Toast.makeText(this, getString(R.string.storage_perm_required), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Date from = dateRangeHelper.getDateStart();
        Date to = dateRangeHelper.getDateEnd();
        // Runs on every resume, so the name field is reset from the current range and any typed
        // name is replaced.
        updateFileName(from, to);
    }

    private void updateFileName(Date from, Date to) {
        String dateFormat = "ddMMyyyy";
        // getBestDateTimePattern orders day, month and year and adds separators for the default
        // locale. A locale that uses slashes would put path separators into the name, which is why
        // they become dashes.
        dateFormat = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), dateFormat);
        SimpleDateFormat mDateFormat = new SimpleDateFormat(dateFormat);
        String fileName = "Export-" + mDateFormat.format(from) + "-" + mDateFormat.format(to);
        fileName = fileName.replace("/", "-");
        final TextInputEditText nameBox = findViewById(R.id.et_name);
        nameBox.setText(fileName);
    }

    public void selectDateClick(View view) {
        final AlertDialog.Builder dateBuilder;
        int dateDiapason = prefs.getInt("dateDiapason", 3);
        String dateRanges[] = getResources().getStringArray(R.array.dates_diap_text);
        dateBuilder = new AlertDialog.Builder(this, R.style.Finance_Dialog_DateSelect);
        // The stored preset is shown checked. Positions below 11 are presets applied at once, and
        // 11 opens the custom period dialog. Any higher position does nothing and leaves the
        // dialog open.
        dateBuilder.setSingleChoiceItems(dateRanges, dateDiapason, (dialog, which) -> {
            if (which < 11) {
                prefs.edit().putInt("dateDiapason", which).apply();
                dateRangeHelper.setPreviousPresetRange(which, this.startDateView, this.endDateView, prefs);
                Date from = dateRangeHelper.getDateStart();
                Date to = dateRangeHelper.getDateEnd();
                updateFileName(from, to);
                dialog.dismiss();
            } else if (which == 11) {
                dialog.dismiss();
                @SuppressLint("InflateParams") View periodView = View.inflate(ExportActivity.this, R.layout.dialog_custom_period, null);
                dateRangeHelper.showRangeDialog(ExportActivity.this, prefs, periodView, ExportActivity.this.getIntent(), -1, -1);
            }
        });
        dateBuilder.setCancelable(true);
        // The empty listener still lets Cancel close the dialog, because AlertDialog buttons
        // dismiss it by default.
        dateBuilder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
        });
        final AlertDialog datesDialog = dateBuilder.create();
        datesDialog.show();
    }
}
