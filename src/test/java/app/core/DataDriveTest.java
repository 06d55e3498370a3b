/*
 * Starts a local DriveServer for each test, points a real Drive client at its root URL, and wraps
 * that client in DriveHelper. DriveHelper's methods return Play services Tasks that finish on
 * another thread, so await() polls each one before reading its result. The first test creates a
 * folder, uploads files of two MIME types into it and one to the root, lists by folder and type,
 * finds the folder by name and downloads a file byte for byte. The second covers a folder that is
 * not there, a name with a quote and a backslash, and a download to a path that cannot be written.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import driveserver.DriveServer;

/** G3: DriveHelper's calls through the real Drive client, against the Drive stand-in on 127.0.0.1. */
public class DataDriveTest {

    private DriveServer server;
    private DriveHelper helper;

    @Before
    public void start() throws Exception {
        // A new server per test, so folders and files from one test never reach the next.
        server = DriveServer.start();
        // The null request initializer means the client adds no credentials to its requests.
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("Finance").build();
        helper = new DriveHelper(drive);
    }

    @After
    public void stop() {
        // Runs after each test even when it fails, so the server is always stopped.
        server.close();
    }

    /** The app's tasks complete on DriveHelper's worker thread. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Task task) throws InterruptedException {
        // Up to 1000 polls of 10 ms, about ten seconds, before the assert fails the test.
        for (int i = 0; i < 1000 && !task.isComplete(); i++) Thread.sleep(10);
        assertTrue("task completed", task.isComplete());
        // T is taken from the caller's assignment, so a result of another type fails there with a
        // ClassCastException.
        return (T) task.getResult();
    }

    @Test
    public void createFolderUploadListFindAndDownload() throws Exception {
        FileEntry folder = await(helper.createFolder("Finance backups", null));
        assertNotNull(folder.getId());
        File local = File.createTempFile("FinancesDb", ".bak");
        // ISO-8859-1 maps each char to one byte, so the embedded NUL and the text survive the
        // round trip exactly.
        Files.write(local.toPath(), "SQLite format 3\0 backup bytes".getBytes("ISO-8859-1"));
        FileEntry uploaded = await(helper.uploadFile(local, "application/x-sqlite3", folder.getId(), "FinancesDb-01-03-2025.bak"));
        assertEquals("FinancesDb-01-03-2025.bak", uploaded.getName());
        // A CSV file in the same folder and a backup at the root (null parent) are decoys: the
        // list below must filter by both parent and MIME type to return exactly one entry.
        await(helper.uploadFile(local, "text/csv", folder.getId(), "Export.csv"));
        await(helper.uploadFile(local, "application/x-sqlite3", null, "at the root.bak"));

        List<FileEntry> backups = await(helper.listFiles(folder.getId(), "application/x-sqlite3"));
        assertEquals(1, backups.size());
        assertEquals(uploaded.getId(), backups.get(0).getId());
        FileEntry found = await(helper.findFolder("Finance backups"));
        assertEquals(folder.getId(), found.getId());
        assertEquals("Finance backups", found.getName());

        File copy = File.createTempFile("restored", ".bak");
        await(helper.downloadFile(copy, uploaded.getId()));
        // Decoded with the same one-byte charset, so any changed, lost or extra byte makes the
        // strings differ.
        assertEquals("SQLite format 3\0 backup bytes", new String(Files.readAllBytes(copy.toPath()), "ISO-8859-1"));
        // Reads this process's open descriptors under /proc, which exists on Linux; none may still
        // point at the downloaded copy.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("the downloaded file is closed", copy.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void missingFolderAndUnwritableTargetAreAnsweredEmpty() throws Exception {
        // Only this differently named folder exists, and its quote and backslash must survive the
        // name query that findFolder makes.
        await(helper.createFolder("O'Brien's \\ files", null));
        FileEntry missing = await(helper.findFolder("Finance backups"));
        // A folder that is not found comes back as an entry with id "Null" and name "Empty", not
        // as null.
        assertEquals("Null", missing.getId());
        assertEquals("Empty", missing.getName());
        assertEquals("O'Brien's \\ files", ((FileEntry) await(helper.findFolder("O'Brien's \\ files"))).getName());
        // The parent directory does not exist, so the copy cannot be created; the task still
        // yields a FileEntry, whose id is null.
        FileEntry none = await(helper.downloadFile(new File("/no/such/folder/x.bak"), "file-1"));
        assertEquals(null, none.getId());
    }
}
