/*
 * Drives the inline editor on a bare Robolectric activity and prints each entry that
 * ShadowNorveRia recorded, then serves a diagnostics file through DiagFileProvider and prints what
 * the activity's ContentResolver reads back. The editor steps run in order: show, an
 * input-connection commit, a delete key press, then the OK click.
 */
package com.selmevex.proxybeta;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.norveria.ShadowNorveRia;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does what the native client does, on a plain activity, and prints what its native side received;
 * then shares a diagnostics file and prints what a ContentResolver reads back. Run it with
 * mvn test -Dtest=NativeClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class NativeClientExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // received is static and never reset between runs, so clear it before the editor sends
        // anything.
        ShadowNorveRia.received.clear();

        InlineTextEditor.show(activity, "hola", 0);
        EditText edit = activity.findViewById(0x00FF0101);
        // show puts the cursor at the end of the text, so the commit appends and the field reads
        // "hola mundo!".
        edit.onCreateInputConnection(new EditorInfo()).commitText(" mundo!", 1);
        // A down and up pair counts as one press: in the tests it removes one character before the
        // cursor, and the up event deletes nothing more.
        InlineTextEditor.onActivityKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        InlineTextEditor.onActivityKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        activity.findViewById(0x00FF0102).performClick();
        for (Object got : ShadowNorveRia.received) {
            // The shadow records open and close notices as Booleans and committed text as Strings,
            // so the type alone tells the two calls apart.
            System.out.println(got instanceof Boolean ? "setTextEditorOpen(" + got + ")" : "commitText(\"" + got + "\")");
        }

        // The provider serves only files directly inside cacheDir/diag-share, so the file must be
        // written there before uriForFile is called.
        File dir = new File(activity.getCacheDir(), "diag-share");
        dir.mkdirs();
        File file = new File(dir, "session log.txt");
        Files.write(file.toPath(), "editor closed\n".getBytes(StandardCharsets.UTF_8));
        Uri uri = DiagFileProvider.uriForFile(file);
        ContentResolver resolver = activity.getContentResolver();
        // The space in the file name appears percent-encoded in the printed URI.
        System.out.println(uri);
        try (InputStream in = resolver.openInputStream(uri)) {
            System.out.print("text: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            // Per the provider tests, a .txt name maps to text/plain.
            System.out.println("name: " + cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                + ", size: " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                + ", type: " + resolver.getType(uri));
        }
    }
}
