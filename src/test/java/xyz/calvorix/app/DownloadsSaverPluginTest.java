/*
 * Tests the DownloadsSaver plugin's saveToDownloads call, which copies a file from the app cache
 * into the public Downloads collection. save fills the shared byte array from a fixed seed, writes
 * it to a.tmp in the cache, then calls the plugin, and the tests compare the copy against the same
 * bytes. By default the shadow ContentResolver records MediaStore inserts, updates and deletes,
 * and a stream registered for the expected entry URI captures the written data. At API 28 the file
 * lands directly in the public Downloads directory. Rejections are checked by the error message in
 * the answer.
 */
package xyz.calvorix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.provider.MediaStore.MediaColumns.*;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;

public class DownloadsSaverPluginTest extends BridgeTest {

    /**
     * 150,000 = 2 × 65,536 + 18,928, so a copy with that buffer needs two full reads and one
     * partial read, which a single-read copy would get wrong.
     */
    private final byte[] bytes = new byte[150_000]; // more than the 64 KiB copy buffer

    private JSONObject save(String options) throws Exception {
        // Random(1) is reseeded on every call, so each save writes the same bytes, and the field
        // keeps them for the array comparisons.
        new Random(1).nextBytes(bytes);
        Files.write(new File(activity.getCacheDir(), "a.tmp").toPath(), bytes);
        return call("DownloadsSaver", "saveToDownloads", options);
    }

    @Test
    public void savesTheCachedFileThroughMediaStore() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Registered under the URI that the first shadow insert into Downloads returns, so the
        // plugin's output stream for that entry writes into written.
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/1"), written);

        JSONObject answer = save("{cacheFileName: 'a.tmp', downloadFileName: 'a.pdf', mimeType: 'application/pdf'}");

        assertEquals("a.pdf", answer.getJSONObject("data").getString("fileName"));
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("a.pdf", values.getAsString(DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MIME_TYPE));
        assertEquals("Download", values.getAsString(RELATIVE_PATH));
        // IS_PENDING is 1 at insert, which hides the entry while the copy runs; the single update
        // afterwards sets it to 0 to publish the entry.
        assertEquals(1, (int) values.getAsInteger(IS_PENDING));
        assertArrayEquals(bytes, written.toByteArray());
        assertEquals(1, resolver.getUpdateStatements().size());
        values = resolver.getUpdateStatements().get(0).getContentValues();
        // Exactly one value is in the update, so nothing else about the entry changes after the
        // copy.
        assertEquals(1, values.size());
        assertEquals(0, (int) values.getAsInteger(IS_PENDING));
    }

    @Test
    public void deletesTheMediaStoreEntryWhenTheCopyFails() throws Exception {
        Uri entry = Uri.parse("content://media/external/downloads/1");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Every write throws, so the copy fails on its first byte, after the entry has already
        // been inserted.
        resolver.registerOutputStream(entry, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });

        // The error message carries the IOException's own text after the plugin's prefix.
        assertRejected("Failed to save file to Downloads: No space left on device", "{cacheFileName: 'a.tmp', downloadFileName: 'a.pdf'}");
        // The inserted entry is deleted, so no pending item is left behind.
        assertEquals(1, resolver.getDeleteStatements().size());
        assertEquals(entry, resolver.getDeleteStatements().get(0).getUri());
    }

    @Test
    @Config(sdk = 28)
    public void belowApi29WritesToThePublicDownloadsFolder() throws Exception {
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf");
        assertEquals("a.pdf", save("{cacheFileName: 'a.tmp', downloadFileName: 'a.pdf'}").getJSONObject("data").getString("fileName"));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        // A name with a path step such as ../x is refused here too, wrapped in the same prefix as
        // copy errors.
        assertRejected("Failed to save file to Downloads: Invalid downloadFileName: ../x", "{cacheFileName: 'a.tmp', downloadFileName: '../x'}");
    }

    @Test
    public void rejectsMissingNamesAndFilesOutsideTheCache() throws Exception {
        // Either missing name gives the same message, ../x is refused as a cache name, and b.tmp
        // is well formed but absent because save only wrote a.tmp.
        assertRejected("cacheFileName and downloadFileName are required", "{cacheFileName: 'a.tmp'}");
        assertRejected("cacheFileName and downloadFileName are required", "{downloadFileName: 'a.pdf'}");
        assertRejected("Invalid cacheFileName: ../x", "{cacheFileName: '../x', downloadFileName: 'x'}");
        assertRejected("Source file does not exist in cache: b.tmp", "{cacheFileName: 'b.tmp', downloadFileName: 'x'}");
    }

    private void assertRejected(String message, String options) throws Exception {
        // save writes a.tmp every time, so only the options decide which check fails.
        assertEquals(message, save(options).getJSONObject("error").getString("message"));
    }
}
