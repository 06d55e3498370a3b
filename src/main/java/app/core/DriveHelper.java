/*
 * Runs blocking Google Drive v3 calls off the caller's thread: each public method queues its
 * matching Sync method on one background thread and returns a Task that the Sync method completes.
 * With a single thread, requests run one at a time in the order they were submitted. IOExceptions
 * are printed and turned into empty or placeholder results instead of failing the Task, so callers
 * judge success from the returned FileEntry or list. A null folder id stands for the Drive root in
 * every folder-scoped call.
 */
package app.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import com.google.api.client.http.FileContent;

public class DriveHelper {
    private final Drive drive;
    /**
     * Shared by all five public methods, so a long upload delays any later list or find request.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Arguments reach createFolderSync in the opposite order, appFolder first.
     */
    public Task createFolder(String name, String appFolder){
        TaskCompletionSource resultSlot = new TaskCompletionSource();
        Runnable command = () -> createFolderSync(appFolder, name, resultSlot);
        executor.execute(command);
        return resultSlot.getTask();
    }
    public Task downloadFile(java.io.File localFile, String fileId){
        TaskCompletionSource resultSlot = new TaskCompletionSource();
        Runnable command = () -> downloadFileSync(localFile, fileId, resultSlot);
        executor.execute(command);
        return resultSlot.getTask();
    }
    public Task listFiles(String appFolder, String mime){
        TaskCompletionSource resultSlot = new TaskCompletionSource();
        Runnable command = () -> listFilesSync(appFolder, mime, resultSlot);
        executor.execute(command);
        return resultSlot.getTask();
    }
    public Task findFolder(String folderName){
        TaskCompletionSource resultSlot = new TaskCompletionSource();
        Runnable command = () -> findFolderSync(folderName, resultSlot);
        executor.execute(command);
        return resultSlot.getTask();
    }
    public Task uploadFile(java.io.File file, String mime, String appFolder, String name){
        TaskCompletionSource resultSlot = new TaskCompletionSource();
        Runnable command = () -> uploadFileSync(appFolder, mime, name, file, resultSlot);
        executor.execute(command);
        return resultSlot.getTask();
    }
    public DriveHelper(Drive mDrive) {
        drive = mDrive;
    }
    /**
     * Completes with a FileEntry carrying the new folder's id, or with an entry that has no id set
     * when the create call fails.
     */
    private void createFolderSync(String appFolder, String name, TaskCompletionSource resultSlot){
        FileEntry file = new FileEntry();
        // The literal "root" is Drive's alias for the top-level folder.
        List<String> parent = Collections.singletonList(appFolder == null ? "root" : appFolder);
        File fileMetadata = new File()
                .setParents(parent)
                .setMimeType("application/vnd.google-apps.folder")
                .setName(name);
        File createdFolder = null;
        try {
            createdFolder = drive.files().create(fileMetadata).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (createdFolder == null) {
                throw new IOException("Null result when requesting file creation.");
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        if (createdFolder != null)
            file.setId(createdFolder.getId());
        resultSlot.setResult(file);
    }
    /**
     * Completes with an empty FileEntry whether or not the download worked, so the Task only
     * signals that the attempt has finished; a partly written localFile may remain after a
     * failure.
     */
    private void downloadFileSync(java.io.File localFile, String fileId, TaskCompletionSource resultSlot){
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(localFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Without a stream the download below would throw past the slot and leave it unset.
            resultSlot.setResult(new FileEntry());
            return;
        }
        // try-with-resources closes the stream, even after a failed download, before the slot is
        // completed.
        try (FileOutputStream out = stream) {
            drive.files().get(fileId).executeMediaAndDownloadTo(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        resultSlot.setResult(new FileEntry());
    }
    private void listFilesSync(String appFolder, String mime, TaskCompletionSource resultSlot){
        List<FileEntry> fileList = new ArrayList<>();
        FileList result = null;
        String parent = appFolder == null ? "root" : appFolder;
        // Matches files of exactly this MIME type directly inside the parent, skipping trashed
        // ones; with mime text/csv and a null appFolder the query reads mimeType='text/csv' and
        // 'root' in parents and trashed = false.
        String mimeAndParents = "mimeType='" + mime + "'"
                + " and '" + parent + "' in parents and trashed = false";
        try {
            // Size, timestamps and starred are requested, but only id and name are copied into
            // each FileEntry.
            result = drive.files().list()
                    .setQ(mimeAndParents)
                    .setFields("files(id, name,size,createdTime,modifiedTime,starred)")
                    .setSpaces("drive")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed request leaves result null, so the Task gets an empty list rather than an
        // error.
        if (result != null) {
            for (int i = 0; i < result.getFiles().size(); i++) {
                FileEntry file = new FileEntry();
                file.setId(result.getFiles().get(i).getId());
                file.setName(result.getFiles().get(i).getName());
                fileList.add(file);
            }
        }
        resultSlot.setResult(fileList);
    }
    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again: a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
    /**
     * Searches the whole Drive by name, not within a parent, and keeps only the first match. When
     * nothing matches or the request fails, the entry holds the strings "Null" and "Empty", so
     * callers must test for the id string "Null" rather than null.
     */
    private void findFolderSync(String folderName, TaskCompletionSource resultSlot){
        FileList result = null;
        try {
            result = drive.files().list()
                    .setQ("mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQueryValue(folderName) + "' and trashed = false ")
                    .setSpaces("drive")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileEntry fileEntry = new FileEntry();
        fileEntry.setId("Null");
        fileEntry.setName("Empty");
        if (result != null && result.getFiles() != null && result.getFiles().size() > 0) {
            fileEntry.setId(result.getFiles().get(0).getId());
            fileEntry.setName(result.getFiles().get(0).getName());
        }
        resultSlot.setResult(fileEntry);
    }
    /**
     * Each call creates a new Drive file, so uploading the same name twice yields two files; mime
     * is used for both the metadata and the uploaded content. A failed upload completes with a
     * FileEntry with no id or name.
     */
    private void uploadFileSync(String parentId, String mime, String name, java.io.File localFile, TaskCompletionSource resultSlot){
        File file = null;
        List<String> parent = Collections.singletonList(parentId == null ? "root" : parentId);
        File fileMetadata = new File()
                .setParents(parent)
                .setMimeType(mime)
                .setName(name);
        FileContent mediaContent = new FileContent(mime, localFile);
        try {
            file = drive.files().create(fileMetadata, mediaContent)
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileEntry fileEntry = new FileEntry();
        if (file != null){
            fileEntry.setId(file.getId());
            fileEntry.setName(file.getName());
        }
        resultSlot.setResult(fileEntry);
    }
}
