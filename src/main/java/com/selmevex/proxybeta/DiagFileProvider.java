package com.selmevex.proxybeta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes files in the cache's diag-share directory as read-only content://…/share/&lt;name&gt; URIs.
 */
public final class DiagFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selmevex.proxybeta.diagfileprovider";

    /**
     * Only the file's name goes into the URI, so the file must sit directly inside
     * cacheDir/diag-share for resolve to find it. The name is percent-encoded so that spaces and
     * similar characters stay within one path segment.
     */
    public static Uri uriForFile(File file) {
        return Uri.parse("content://" + AUTHORITY + "/share/" + Uri.encode(file.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Maps a share URI back to an existing regular file. Every rejection throws
     * FileNotFoundException, so callers of the provider see a single failure type.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("no context");
        String path = uri == null ? null : uri.getPath();
        if (path == null || !path.startsWith("/share/")) throw new FileNotFoundException("bad uri");
        // getLastPathSegment returns the decoded segment, so an encoded slash or backslash appears
        // here as a literal character and is rejected by the check below.
        String name = uri.getLastPathSegment();
        if (name == null || name.length() == 0 || name.contains("..") || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0) {
            throw new FileNotFoundException("bad name");
        }
        File dir = new File(context.getCacheDir(), "diag-share");
        File file = new File(dir, name);
        try {
            // The canonical comparison catches a plain-looking name that is a symlink leading
            // outside diag-share.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("path escape");
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // Missing files and directories are both refused.
        if (!file.isFile()) throw new FileNotFoundException(file.getAbsolutePath());
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            // With no projection, the default is the display-name and size columns that receiving
            // apps read for an openable file.
            String[] cols = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(cols, 1);
            Object[] row = new Object[cols.length];
            // Requested columns that are not recognised get null, so the row width always matches
            // the column count.
            for (int i = 0; i < cols.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.length();
                else row[i] = null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception e) {
            // Any resolve failure produces a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            String name = resolve(uri).getName();
            // The extension is the text after the last dot, lowercased; for example, trace.TXT
            // looks up "txt".
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                String ext = name.substring(dot + 1).toLowerCase();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mime != null) return mime;
            }
        } catch (Exception ignored) {
        }
        // Fallback for names without a dot, for extensions MimeTypeMap does not know, and for URIs
        // that fail to resolve.
        return "text/plain";
    }

    /**
     * Writes are unsupported: insert returns null, and delete and update report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
