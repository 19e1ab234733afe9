/*
 * Saves a file from the app cache to public Downloads by first checking the two names from the web
 * call and keeping the source confined to the cache directory. It then picks one of two writers by
 * API level; both use copy for the byte transfer. Any IOException from either writer becomes a
 * rejection that carries its message. On success the call resolves with downloadFileName as it was
 * passed in, not with a name read back from storage.
 */
package xyz.calvorix.app;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies a downloaded file from the app's cache directory into the device's
 * public Downloads folder.
 *
 * On Android 10 (API 29) and above this goes through MediaStore. Older
 * Android versions write directly to the public Downloads directory and
 * then ask the media scanner to index the new file.
 */
@CapacitorPlugin(name = "DownloadsSaver")
public class DownloadsSaverPlugin extends Plugin {

    @PluginMethod
    public void saveToDownloads(PluginCall call) {
        String cacheFileName = call.getString("cacheFileName");
        String downloadFileName = call.getString("downloadFileName");
        String mimeType = call.getString("mimeType", "application/octet-stream");

        // getString without a default returns null for an absent key, so both names are mandatory.
        if (cacheFileName == null || downloadFileName == null) {
            call.reject("cacheFileName and downloadFileName are required");
            return;
        }

        File cacheDir = getContext().getCacheDir();
        File sourceFile = new File(cacheDir, cacheFileName);
        // Rejects names that resolve outside the cache, such as "../databases/a.db", before any
        // file access.
        if (!isInsideDirectory(cacheDir, sourceFile)) {
            call.reject("Invalid cacheFileName: " + cacheFileName);
            return;
        }
        if (!sourceFile.exists()) {
            call.reject("Source file does not exist in cache: " + cacheFileName);
            return;
        }

        try {
            // Q is API 29, the first level with MediaStore.Downloads and RELATIVE_PATH.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveViaMediaStore(sourceFile, downloadFileName, mimeType);
            } else {
                saveViaLegacyPublicDirectory(sourceFile, downloadFileName);
            }
            JSObject result = new JSObject();
            result.put("fileName", downloadFileName);
            call.resolve(result);
        } catch (IOException e) {
            call.reject("Failed to save file to Downloads: " + e.getMessage(), e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void saveViaMediaStore(File sourceFile, String fileName, String mimeType) throws IOException {
        Context context = getContext();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // Marks the entry pending so it stays hidden from other apps until the copy finishes and
        // the flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        Uri itemUri = context.getContentResolver().insert(collection, values);
        if (itemUri == null) {
            throw new IOException("MediaStore refused to create a new Downloads entry");
        }

        // Try-with-resources closes both streams before the catch block runs, so the entry is
        // deleted only after its stream is closed.
        try (FileInputStream in = new FileInputStream(sourceFile);
             OutputStream out = context.getContentResolver().openOutputStream(itemUri)) {
            if (out == null) {
                throw new IOException("Could not open an output stream for the new Downloads entry");
            }
            copy(in, out);
        } catch (IOException e) {
            // A failed copy would otherwise leave a hidden partial entry that keeps the name reserved.
            context.getContentResolver().delete(itemUri, null, null);
            throw e;
        }

        // Cleared so that the update changes only IS_PENDING and does not write the name, type and
        // path again.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(itemUri, values, null, null);
    }

    @SuppressWarnings("deprecation")
    private void saveViaLegacyPublicDirectory(File sourceFile, String fileName) throws IOException {
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Throws only when the directory is missing and cannot be created.
        if (!publicDir.exists() && !publicDir.mkdirs()) {
            throw new IOException("Could not create the public Downloads directory");
        }
        File destFile = new File(publicDir, fileName);
        // A fileName containing "../" would escape Downloads, so it is refused before anything is
        // written.
        if (!isInsideDirectory(publicDir, destFile)) {
            throw new IOException("Invalid downloadFileName: " + fileName);
        }
        // FileOutputStream truncates any existing file of the same name, so a repeated save
        // overwrites it.
        try (FileInputStream in = new FileInputStream(sourceFile);
             OutputStream out = new FileOutputStream(destFile)) {
            copy(in, out);
        }
        // Tells the media scanner this file now exists so file managers
        // can list it.
        MediaScannerConnection.scanFile(
            getContext(),
            new String[] { destFile.getAbsolutePath() },
            null,
            null
        );
    }

    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            // Canonical paths resolve ".." segments and symlinks, so the comparison is made on
            // real locations.
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops sibling prefixes from matching: with base
            // /data/x/cache, the file /data/x/cache2/f fails. The directory itself also does not
            // count as being inside it.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    private static void copy(FileInputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1; an empty source produces an empty
        // destination.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
