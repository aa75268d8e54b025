/*
 * Checks DiagFileProvider through the application's ContentResolver. The first test covers a file
 * inside cacheDir/diag-share: uriForFile turns it into a content URI, and the provider serves its
 * bytes, name, size and MIME type. The second test builds URIs by hand for names that must not
 * resolve to a shared file. For each, the open must throw FileNotFoundException, the query must
 * return null and getType must still answer text/plain. A file that does exist is also shown to
 * refuse insert, delete and update.
 */
package com.selmevex.proxybeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the manifest declares it, reached through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DiagFileProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * This is the directory the provider serves; every file meant to be shared is written here.
     */
    private final File share = new File(context.getCacheDir(), "diag-share");

    /**
     * Creates the parent directories, then writes the text as UTF-8, replacing any earlier
     * content, and returns the file.
     */
    private File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void sharesAFileInDiagShare() throws Exception {
        Uri uri = DiagFileProvider.uriForFile(write(share, "trace 1.JSON", "{\"ok\":1}"));
        // The space becomes %20 inside the single path segment after /share/, and the name keeps
        // its upper-case extension.
        assertEquals("content://com.selmevex.proxybeta.diagfileprovider/share/trace%201.JSON", uri.toString());

        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals("{\"ok\":1}".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("trace 1.JSON", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 8 is the UTF-8 byte length of {"ok":1}, which is eight ASCII characters.
            assertEquals(8, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The upper-case .JSON extension still maps to application/json.
        assertEquals("application/json", resolver.getType(uri));
        assertEquals("text/plain", resolver.getType(DiagFileProvider.uriForFile(write(share, "run.log", "x"))));
    }

    @Test
    public void refusesWhatIsNotASharedFile() throws Exception {
        // diag-share-old begins with the same characters as diag-share but is a sibling directory;
        // link.txt below points into it.
        File secret = write(new File(context.getCacheDir(), "diag-share-old"), "secret.txt", "secret");
        write(new File(share, "sub"), "b.txt", "b");
        // up.txt sits one level above the shared directory and is the target of the ..%2Fup.txt
        // name.
        write(context.getCacheDir(), "up.txt", "up");
        Files.createSymbolicLink(new File(share, "link.txt").toPath(), secret.toPath());
        String base = "content://" + DiagFileProvider.AUTHORITY + "/share/";
        // Each name is tried in turn: a file that doesn't exist, a directory, an encoded parent
        // step, a file nested one level down and a symlink leading out of the share. %2F keeps a
        // slash inside one path segment, so the decoded name carries a separator.
        for (String name : new String[] {"missing.txt", "sub", "..%2Fup.txt", "sub%2Fb.txt", "link.txt"}) {
            Uri uri = Uri.parse(base + name);
            // Reaching the body means the stream opened, which fails the test; the expected
            // FileNotFoundException is swallowed.
            try (InputStream in = resolver.openInputStream(uri)) {
                fail(name + " opened");
            } catch (FileNotFoundException expected) {
            }
            // Refused names give a null cursor rather than an empty one, while getType still
            // answers text/plain.
            assertNull(name, resolver.query(uri, null, null, null, null));
            assertEquals(name, "text/plain", resolver.getType(uri));
        }
        Uri shared = DiagFileProvider.uriForFile(write(share, "kept.txt", "kept"));
        // The file exists and is shared, yet every write call through the resolver is refused.
        assertNull(resolver.insert(shared, new ContentValues()));
        assertEquals(0, resolver.delete(shared, null, null));
        assertEquals(0, resolver.update(shared, new ContentValues(), null, null));
    }
}
