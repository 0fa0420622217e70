/*
 * Stand-in, host side: the system's document provider behind a picker's answer. A picked file is a
 * content:// address that gives its name and size, its type by extension, and the file's bytes to
 * read or write, as a document picker's result does.
 */
package com.welsaro.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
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
import java.net.URLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

public final class PickedFiles extends ContentProvider {
    private static final String AUTHORITY = "com.welsaro.stub.device.picked";

    /** The address the picker answers with for file; reading and writing it reach the file. */
    public static Uri uri(File file) {
        if (!registered()) Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException error) { throw new UncheckedIOException(error); }
        });
        return uri;
    }

    private static boolean registered() {
        return RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(AUTHORITY) != null;
    }

    private static File file(Uri uri) { return new File(uri.getPath()); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++)
            row[index] = columns[index].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                : columns[index].equals(OpenableColumns.SIZE) && file.exists() ? file.length() : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(file(uri).getName()); }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
