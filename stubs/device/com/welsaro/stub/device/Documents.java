/*
 * Stand-in, host side: the system's document picker. A file the user picks (or copies in another
 * app) reaches the app as a content:// URI of this provider, as Android's documents UI hands it
 * out: a query answers its display name and size, its type comes from the name, and it opens for
 * reading, or for writing when the app saves into it. Screen hands files out through uri().
 */
package com.welsaro.stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

public final class Documents extends ContentProvider {
    static final String AUTHORITY = "com.welsaro.stub.documents";

    /** The file's document URI; the provider is installed on the phone when it is not yet. */
    public static Uri uri(File file) {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    private static File file(Uri uri) { return new File(uri.getPath()); }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(file(uri).getName());
        return type != null ? type : "application/octet-stream";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++)
            row[index] = columns[index].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                : columns[index].equals(OpenableColumns.SIZE) && file.isFile() ? file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
