/*
 * Imports expense records from a semicolon-separated text file into the app's SQLite database. The
 * user picks a file through the system picker, and getPathFromUri turns the returned URI into a
 * filesystem path, often a copy in app storage, which is written into the path field. doImport
 * starts ImportTask, which reads that field, counts lines to size the progress bar, and then reads
 * the file again in the encoding chosen in the spinner. For each data line it resolves category,
 * group and account ids, first through the Merges table and then by name, creating missing rows
 * when the matching switch is on, and inserts an expense unless one with the same timestamp
 * exists. The task reads the activity's switches, encoding and progress bar directly, so onCreate
 * must have run and the spinner must have reported a selection before an import.
 */
package com.evtero.finance.ui.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;

import com.evtero.finance.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class ImportActivity extends AppCompatActivity {
    /**
     * ImportTask reads these switches each time it meets a missing name, so their state at that
     * moment decides whether a row is created.
     */
    SwitchCompat createPersonsSwitch;
    SwitchCompat createAccountsSwitch;
    SwitchCompat createCategoriesSwitch;
    SwitchCompat createCurrencySwitch;
    private Uri fileUri;
    /**
     * Holds "mainPreferences", read for the theme and used to remember the spinner position under
     * the key "exportEncoding".
     */
    private SharedPreferences prefs;
    /**
     * Looked up in doImport rather than onCreate, so it is null until the first import starts;
     * ImportTask's progress and result callbacks use it.
     */
    private ContentLoadingProgressBar progressBar;
    /**
     * Registered as a field initializer, so registration happens while the activity is
     * constructed, before it is started, as registerForActivityResult requires.
     */
    final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilePicked);
    /**
     * The charset name handed to InputStreamReader; it stays null until the spinner's listener
     * first fires.
     */
    private String encoding;


    /**
     * This turns a picked document URI into a filesystem path, because the import reads with File.
     * Only the external storage and downloads providers are handled; any other authority gives
     * null. The document id has the form "type:rest", or is a bare number from the downloads
     * provider.
     */
    private String getPathFromUri(Uri selectedUri) {
        if ("com.android.externalstorage.documents".equals(selectedUri.getAuthority())
                || "com.android.providers.downloads.documents".equals(selectedUri.getAuthority())) {
            final String docId = DocumentsContract.getDocumentId(selectedUri);
            // For "primary:Download/a.csv" this gives ["primary", "Download/a.csv"], and for a
            // bare downloads id such as "1234" a one-element array, which the length checks below
            // rely on.
            final String[] split = docId.split(":");
            final String type = split[0];

            // A "raw" id carries an absolute path after the colon, so
            // "raw:/storage/emulated/0/Download/a.csv" returns
            // "/storage/emulated/0/Download/a.csv" directly.
            if ("raw".equalsIgnoreCase(type)) {

                return split[1];
            } else if ("primary".equalsIgnoreCase(type) || split.length < 2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String rootPath = Environment.getExternalStorageDirectory().getPath();
                // On API 29 and later, scoped storage restricts direct paths on shared storage,
                // and a bare id names no path. The content is therefore copied into the app's own
                // BackUp directory, and that copy's path is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || split.length < 2){
                    try {
                        ParcelFileDescriptor parcelFileDescriptor =

                                getContentResolver().openFileDescriptor(selectedUri, "r",
                                        null);
                        Objects.requireNonNull(parcelFileDescriptor);

                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                        InputStream in = new FileInputStream(fileDescriptor);
                        String outPath = getExternalFilesDir(null) + "/" + "BackUp";
                        File outDirectory = new File(outPath);
                        outDirectory.mkdirs();

                        // The name is the last segment of the URI path, so
                        // "/document/primary:Download/a.csv" gives "a.csv" and a bare id gives the
                        // id itself.
                        String fileName = new File(selectedUri.getPath()).getName();
                        File outFile = new File(outDirectory, fileName);
                        // createNewFile does nothing when the file exists, and FileOutputStream
                        // then truncates it, so an earlier copy with the same name is overwritten.
                        outFile.createNewFile();
                        String toPath = outFile.getPath();
                        OutputStream out = new FileOutputStream(toPath);
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                        out.close();
                        in.close();
                        // ImportTask reads this copy, so changes to the source after picking are
                        // not seen until the file is picked again.
                        return outFile.getPath();
                        }catch (Exception e) {
                            // Any failure in the copy falls through to the path built from the id
                            // below.
                            e.printStackTrace();
                        }
                }
                // This is reached below API 29, or when the copy failed. It builds the path from
                // the storage root and the relative part of the id; a bare id gives null.
                return split.length < 2 ? null : rootPath + File.separator + split[1];
            }
            else {
                // Below API 29 a removable volume is mounted under /storage by its id.
                String rootPath = "/storage/" + type;
                // "1A2B-3C4D:Docs/a.csv" becomes "/storage/1A2B-3C4D/Docs/a.csv".
                return rootPath + File.separator + split[1];
            }
        }
        // A null result leaves the path field empty, and an import from an empty path fails when
        // the file is opened, which shows the failure toast.
        return null;
    }

    private void onFilePicked(ActivityResult result) {
       // A cancelled picker returns no data intent; the method returns, leaving any earlier path
       // in place.
       if(result.getData() == null){
            return;
        }
        fileUri = Objects.requireNonNull(result.getData().getData());
       String inputPath = getPathFromUri(Objects.requireNonNull(result.getData().getData()));
       // The field, not fileUri, is what the import reads, so a path the user edits by hand is
       // used as typed.
       TextInputEditText fileNameField = findViewById(R.id.importPath);
       fileNameField.setText(inputPath);
    }

    /**
     * Each label next to a switch calls one of these four methods, so tapping the text flips its
     * switch.
     */
    private void toggleCreatePersons(View v) {
        createPersonsSwitch.setChecked(!createPersonsSwitch.isChecked());
    }

    private void toggleCreateAccounts(View v) {
        createAccountsSwitch.setChecked(!createAccountsSwitch.isChecked());
    }

    private void toggleCreateCategories(View v) {
        createCategoriesSwitch.setChecked(!createCategoriesSwitch.isChecked());
    }

    private void toggleCreateCurrency(View v) {
        createCurrencySwitch.setChecked(!createCurrencySwitch.isChecked());
    }

    private void openFilePicker( View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        filePicker.launch(Intent.createChooser(intent, getString(R.string.chose_file)));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the prefs field is not yet set and the preferences are
        // read from base; an empty "language" keeps the system locale.
        SharedPreferences mPrefs = base.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String userLang = Objects.requireNonNull(mPrefs.getString("language", ""));
        if(!userLang.equals("")) {
            base = PriceUtils.setAppLocale(base, userLang);
        }
        super.attachBaseContext(base);
    }

    /**
     * Also bound to the import button in onCreate. AsyncTask.execute runs tasks one after another,
     * so a second tap queues another pass, in which the timestamp check skips rows already
     * imported.
     */
    public void doImport(View v){
        progressBar = findViewById(R.id.importProgress);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        new ImportTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Same exit as the toolbar's home item, with the backward animation.
        finish();
        overridePendingTransition(R.anim.animation_back_in, R.anim.animation_back_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = this.getSharedPreferences("mainPreferences", MODE_PRIVATE);

        int theme = prefs.getInt("Theme", 1);
        // Theme value 1 keeps the theme from the manifest; any other value indexes
        // themesNightMode. setTheme must precede super.onCreate and setContentView so the views
        // are inflated with it, and recycle returns the TypedArray.
        if (theme != 1) {
            TypedArray ta = getResources().obtainTypedArray(R.array.themesNightMode);
            setTheme(ta.getResourceId(theme, 1));
            ta.recycle();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.import_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.import_button);
        setSupportActionBar(toolbar);

        // These are display labels; onItemSelected maps the position to the charset name, where
        // "windows-1251" differs only in case, which Java charset lookup ignores.
        String[] encodings = new String[] {"UTF-8", "UTF-16", "Windows-1251"};

        Spinner encSpinner = findViewById(R.id.exportEncoding);
        //Создаем ArrayAdapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item_layout,
                android.R.id.text1,
                encodings);
        adapter.setDropDownViewResource(R.layout.spinner_item_layout);

        createPersonsSwitch = findViewById(R.id.createPersonSwitch);
        createAccountsSwitch = findViewById(R.id.createAccountSwitch);
        createCategoriesSwitch = findViewById(R.id.createCategoriesSwitch);
        createCurrencySwitch = findViewById(R.id.createCurrencySwitch);

        TextView createPersons = findViewById(R.id.createPersonText);
        TextView createAccounts = findViewById(R.id.createAccountText);
        TextView createCategories  = findViewById(R.id.createCategoriesText);
        TextView createCurrency  = findViewById(R.id.createCurrencyText);

        createPersons.setOnClickListener(this::toggleCreatePersons);
        createAccounts.setOnClickListener(this::toggleCreateAccounts);
        createCategories.setOnClickListener(this::toggleCreateCategories);
        createCurrency.setOnClickListener(this::toggleCreateCurrency);

        encSpinner.setAdapter(adapter);
        encSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { switch (position) {
                case 0:
                    encoding = "UTF-8";
                    break;
                case 1:
                    encoding = "UTF-16";
                    break;
                case 2:
                    encoding = "windows-1251";
                    break;
            }
                prefs.edit().putInt("exportEncoding", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {  }
        });

        // The listener is attached before this call, so restoring the saved position also fills
        // encoding once the spinner reports its selection.
        encSpinner.setSelection(prefs.getInt("exportEncoding", 0));

        ImageView openFilePicker = findViewById(R.id.openFilePicker);
        Button importButton = findViewById(R.id.import_button);
        importButton.setOnClickListener(this::doImport);
        openFilePicker.setOnClickListener(this::openFilePicker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.animation_back_in, R.anim.animation_back_out);
        }
        return true;
    }

    /**
     * The result type is the exception that stopped the import, or null on success. Being an inner
     * class, it reads the activity's views, switches and encoding, and its four overrides at the
     * end delegate to the named methods above them.
     */
    private class ImportTask extends AsyncTask<String, Integer, Exception> {
        protected Exception importRecords(String... params) {
            // The path is whatever the picker wrote into the field or the user typed there.
            TextInputEditText fileNameField = findViewById(R.id.importPath);
            Context context = getBaseContext();
            // The database is opened per import and closed on both the success and the failure
            // exit below.
            SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
            BufferedReader br = null;
            try {
                String path = Objects.requireNonNull(fileNameField.getText()).toString();
                File f = new File(path);
                FileReader fileReader = new FileReader(f);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                // Counting pass: skipping to the end makes getLineNumber count line terminators,
                // so a header plus three data lines, each ending in a newline, gives 4, which
                // becomes the progress maximum.
                LineNumberReader lnr = new LineNumberReader(bufferedReader);
                try {
                    lnr.skip(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int lines = lnr.getLineNumber();
                progressBar.setMax(lines);
                fileReader.close();

                // Second pass, reopening the file with the charset chosen in the spinner.
                FileInputStream fis = new FileInputStream(f);
                InputStreamReader isr = new InputStreamReader(fis, encoding);
                br = new BufferedReader(isr);
                // The header is only printed; fields are later taken by position, not by header
                // name.
                String titleLine = br.readLine();

                // title line
                if (titleLine != null) {
                    String[] lineSplit = titleLine.split(";");
                    for (String s : lineSplit) {
                        System.out.println(s);
                    }
                }

                String newLine = br.readLine();
                // Starts at 1 to count the header, and each data line adds one, so with the 4-line
                // example the bar ends at its maximum of 4.
                int importProgress = 1;
                publishProgress(importProgress);

                //data lines
                while (newLine != null) {
                    System.out.println(newLine);
                    // A field that starts with a quote, as the export writes a text holding ';'
                    // or '"', runs to its closing quote, and its doubled quotes become one. A quote
                    // elsewhere is kept, so files of earlier exports read as before.
                    List<String> fields = new ArrayList<>();
                    StringBuilder field = new StringBuilder();
                    boolean quoted = false;
                    // Example: the line x;"a;b";"say ""hi""" gives the fields x, a;b and say "hi",
                    // while ab"c keeps its quote because it is not at the start of a field.
                    for (int i = 0; i < newLine.length(); i++) {
                        char ch = newLine.charAt(i);
                        if (ch == '"' && quoted && i + 1 < newLine.length() && newLine.charAt(i + 1) == '"') {
                            field.append(ch);
                            i++;
                        } else if (ch == '"' && (quoted || field.length() == 0)) quoted = !quoted;
                        else if (ch == ';' && !quoted) {
                            fields.add(field.toString());
                            field.setLength(0);
                        } else field.append(ch);
                    }
                    // The field still being built is added after the loop, so a line ending in ';'
                    // yields a trailing empty field and an empty line yields one empty field, too
                    // few for the reads below.
                    fields.add(field.toString());
                    String[] lineSplit = fields.toArray(new String[0]);
                    // Fields are split on ';' outside quotes, and index 0 is never read. A line
                    // with fewer than 15 fields, or a non-numeric value at 7 or 10-14, throws. That
                    // ends the whole import at the outer catch. Rows inserted before it remain, since no
                    // transaction wraps the loop.
                    String date = lineSplit[1];
                    String time = lineSplit[2];
                    String account = lineSplit[3];
                    String person = lineSplit[4];
                    String group = lineSplit[5];
                    String category = lineSplit[6];
                    double sum = Double.parseDouble(lineSplit[7]);
                    String currency = lineSplit[8];
                    String comment = lineSplit[9];
                    int fileCategoryId = Integer.parseInt(lineSplit[10]);
                    int color = Integer.parseInt(lineSplit[11]);
                    int icon = Integer.parseInt(lineSplit[12]);
                    long timestamp = Long.parseLong(lineSplit[13]);
                    int planned = Integer.parseInt(lineSplit[14]);

                    // -1 marks an id not yet resolved; personID and currencyID only feed the
                    // creation of a new account.
                    long categoryID = -1;
                    long personID = -1;
                    long groupID = -1;
                    long accountID = -1;
                    long currencyID = -1;

                    //1 проверка на существование записи по timestamp
                    String sqlCommand = "SELECT _id FROM Expenses WHERE TimeStamp = " + timestamp;
                    Cursor cursor = db.rawQuery(sqlCommand, null);
                    if (!cursor.moveToFirst()) { // если записи с таким timestamp еще нет

                        // 3 обработка данных
                        //3.1 поиск id по категориям

                        sqlCommand = "SELECT new_category_id FROM Merges WHERE " +
                                "Name_from = ? AND Type = 1";
                        Cursor mergesCursor = db.rawQuery(sqlCommand, new String[]{category});
                        if (mergesCursor.moveToFirst()) {
                            categoryID = mergesCursor.getInt(mergesCursor.getColumnIndexOrThrow("new_category_ID"));
                        } else if (category.equals(getString(R.string.str37))) {
                            categoryID = fileCategoryId;
                        } else {
                            String isIncomesSelection = " AND Incomes = 1";
                            // The sign of the sum picks the kind: -250.0 or 0 searches categories
                            // with Incomes = 0, and 1200.0 those with Incomes = 1, so one name may
                            // exist as both kinds.
                            if (sum <= 0) isIncomesSelection = " AND Incomes = 0";
                            sqlCommand = "SELECT _id, Category FROM Categories WHERE Category = ?" + isIncomesSelection;

                            Cursor categoryCursor = db.rawQuery(sqlCommand, new String[]{category});
                            if (categoryCursor.moveToFirst()) {
                                categoryID = categoryCursor.getLong(categoryCursor.getColumnIndexOrThrow("_id"));
                            } else if (createCategoriesSwitch.isChecked()) {
                                // Creation uses the same sign rule as the lookup, so later lines
                                // with this name and sign find the new row; its color and icon
                                // come from fields 11 and 12.
                                int incomes = 0;
                                if (sum > 0) incomes = 1;
                                ContentValues cv = new ContentValues();
                                cv.put("Category", category);
                                cv.put("Comm", "");
                                cv.put("Incomes", incomes);
                                cv.put("Color_id", color);
                                cv.put("Icon_id", icon);
                                cv.put("SortOrder", 1000);
                                // SQLiteDatabase.insert returns -1 on failure, the same value as
                                // unresolved, so such a line is not inserted.
                                categoryID = db.insert("Categories", null, cv);
                            }
                            categoryCursor.close();
                        }
                        mergesCursor.close();

                        //3.2. поиск groupID
                        if (group.equals("null") || group.equals("")) {
                            groupID = 0;
                        } else {
                            sqlCommand = "SELECT new_group_id FROM Merges WHERE " +
                                    "Name_from = ? AND Type = 3";
                            mergesCursor = db.rawQuery(sqlCommand, new String[]{group});
                            if (mergesCursor.moveToFirst()) {
                                groupID = mergesCursor.getInt(mergesCursor.getColumnIndexOrThrow("new_group_ID"));
                            } else {
                                // Groups are looked up in and created in the Persons table, the
                                // same table as account owners.
                                sqlCommand = "SELECT _id, Name FROM Persons WHERE Name = ?";
                                Cursor groupCursor = db.rawQuery(sqlCommand, new String[]{group});
                                if (groupCursor.moveToFirst()) {
                                    groupID = groupCursor.getLong(groupCursor.getColumnIndexOrThrow("_id"));
                                } else if (createPersonsSwitch.isChecked()) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("Name", group);
                                    groupID = db.insert("Persons", null, cv);
                                }
                                groupCursor.close();
                            }
                            mergesCursor.close();
                        }

                        //3.3. Поиск счета
                        sqlCommand = "SELECT new_account_id FROM Merges WHERE " +
                                "Name_from = ? AND Description_from = ? AND Type = 2";
                        mergesCursor = db.rawQuery(sqlCommand, new String[]{account, person});
                        if (mergesCursor.moveToFirst()) {
                            accountID = mergesCursor.getInt(mergesCursor.getColumnIndexOrThrow("new_account_ID"));
                        } else {
                            //3.3.1. Поиск currencyID
                            sqlCommand = "SELECT _id, Name FROM Currency WHERE Name = ?";
                            Cursor currencyCursor = db.rawQuery(sqlCommand, new String[]{currency});
                            if (currencyCursor.moveToFirst()) {
                                currencyID = currencyCursor.getLong(currencyCursor.getColumnIndexOrThrow("_id"));
                            } else if (createCurrencySwitch.isChecked()){
                                ContentValues cv = new ContentValues();
                                cv.put("Name", currency);
                                cv.put("ExchangeRate", 1);
                                cv.put("PrimaryFlag", 0);
                                currencyID = db.insert("Currency", null, cv);
                            }
                            currencyCursor.close(); //Закрываем курсор запроса к Currency

                            //3.3.2. Поиск personID
                            sqlCommand = "SELECT _id, Name FROM Persons WHERE Name = ?";
                            Cursor personCursor = db.rawQuery(sqlCommand, new String[]{person});
                            if (personCursor.moveToFirst()) {
                                personID = personCursor.getLong(personCursor.getColumnIndexOrThrow("_id"));
                            } else if (createPersonsSwitch.isChecked()) {
                                ContentValues cv = new ContentValues();
                                cv.put("Name", person);
                                personID = db.insert("Persons", null, cv);
                            }
                            personCursor.close(); //Закрываем курсор запроса к Persons

                            //3.3.3. Поиск accountID
                            sqlCommand = "SELECT a._id, a.Name FROM Accounts as a " +
                                    " JOIN Persons as p on a.Person_id = p._id" +
                                    " WHERE a.Name = ? AND p.Name = ?";
                            Cursor accountCursor = db.rawQuery(sqlCommand, new String[]{account, person});
                            if (accountCursor.moveToFirst()) {
                                accountID = accountCursor.getInt(accountCursor.getColumnIndexOrThrow("_id"));
                            } else if (createAccountsSwitch.isChecked() && personID != -1){
                                ContentValues cv = new ContentValues();
                                cv.put("Name", account);
                                cv.put("Cash_Type", 0);
                                cv.put("Person_id", personID);
                                cv.put("Currency_id", currencyID);
                                cv.put("ShowOnMain", 0);
                                accountID = db.insert("Accounts", null, cv);
                            }
                            accountCursor.close(); //Закрываем курсор запроса к таблице Accounts
                        }
                        mergesCursor.close();
                    // The expense is written only when category, group and account all resolved; a
                    // line missing any of them is silently skipped and counted in the progress.
                    if (categoryID != -1 && groupID != -1 && accountID != -1) {
                            ContentValues cv = new ContentValues();
                            cv.put("Date", date);
                            cv.put("Time", time);
                            cv.put("Account_id", accountID);
                            // The expense's Person_id receives the group id; the owner from field
                            // 4 only decides the account.
                            cv.put("Person_id", groupID);
                            cv.put("Category_id", categoryID);
                            cv.put("Sum", sum);
                            cv.put("Comm", comment);
                            cv.put("TimeStamp", timestamp);
                            cv.put("Planned", planned);

                            // No transaction wraps the loop, so each insert is committed on its
                            // own.
                            db.insert("Expenses", null, cv);
                        }
                    }

                    // Closed on both paths, whether or not the line was a duplicate.
                    cursor.close();
                    newLine = br.readLine();
                    importProgress += 1;
                    publishProgress(importProgress);
                }
                br.close();
                } catch (Exception e) {
                    // Any exception, whether a missing file, a bad charset, too few fields or a
                    // non-numeric value, ends the import and is returned as the task result after
                    // the reader and database are closed.
                    e.printStackTrace();
                    try {
                        if (br != null) br.close();
                    } catch (IOException ignored) {
                    }
                    db.close();
                    return e;
                }
                db.close();
                return null;
        }

            // выполняется после завершения фоновой операции
        protected void showResult(Exception error) {
            super.onPreExecute();
            if (error != null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.str113),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.str112),
                        Toast.LENGTH_LONG).show();
            }
            // hide() hides the bar, and GONE then removes it from the layout until the next import
            // makes it visible again.
            progressBar.hide();
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);

            // RESULT_OK is set in both outcomes, and the "notify_update_data" local broadcast is
            // sent after a failure too, when rows inserted before it remain.
            setResult(Activity.RESULT_OK, getIntent());

            Intent intent = new Intent("notify_update_data");
            intent.putExtra("message", "Import completed");
            // рассылаем сообщение об обновлении данных
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        // выполняется в процессе фоновой операции
        protected void updateProgress(Integer... progress) {
            // Receives the count published after the header and after each data line.
            progressBar.setProgress(progress[0]);
            progressBar.show();
        }

        @Override
        protected Exception doInBackground(String... params) {
            // execute() is called with no arguments, so params is empty and importRecords does not
            // read it.
            return importRecords(params);
        }

        @Override
        protected void onPostExecute(Exception result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
    }
}
