package com.evtero.finance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Test support: the system's external-storage documents provider, as the document pickers hand its
 * files back, over a folder of plain files. Document id "primary:path" names root/path.
 */
public class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static File root;

    /** Registers the provider over a fresh folder. */
    public static File install() {
        root = new File(System.getProperty("java.io.tmpdir"), "documents-" + System.nanoTime());
        new File(root, "Download").mkdirs();
        Robolectric.setupContentProvider(DocumentsStandIn.class, AUTHORITY);
        return root;
    }

    /** The picker's answer for the document at path (relative to the storage root). */
    public static Uri uri(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    /**
     * The picker's answer for a new document at path: what the app writes to it lands in the file
     * (through Robolectric's stream registry: closing a provider's write descriptor needs a JDK
     * module opening that the test run does not have).
     */
    public static Uri create(String path) {
        Uri uri = uri(path);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file(uri));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    public static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        return new File(root, id.substring(id.indexOf(':') + 1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
