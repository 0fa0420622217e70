/*
 * Stand-in, host side: the documents provider behind the system picker, which Robolectric has
 * not. A picked file reaches the app as content://com.welsaro.stub.picked/<path>, the kind of URI
 * a real picker hands out; the app reads its name and size here and opens it to read or to write
 * through the streams open() registers (Robolectric's file descriptors need java.io opened to it).
 */
package com.welsaro.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class PickedFiles extends ContentProvider {
    public static final String AUTHORITY = "com.welsaro.stub.picked";

    public static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getAbsolutePath()).build();
    }

    private static File file(Uri uri) { return new File(uri.getLastPathSegment()); }

    /** The file's URI, readable and writable (from the start, truncated) through the resolver. */
    public static Uri open(ContentResolver resolver, File file) {
        Uri uri = uri(file);
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        shadowOf(resolver).registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        return uri;
    }

    @Override public boolean onCreate() { return true; }

    /** The name and, once the file exists, the size; other columns are null. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        File file = file(uri);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                : columns[i].equals(OpenableColumns.SIZE) && file.exists() ? (Object) file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
