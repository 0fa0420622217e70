/*
 * Stand-in, host side: the document provider behind the system file picker. A picked file on the
 * host is handed to the app as content://com.welsaro.stub.device.picked/<path>, which it reads
 * and writes like any document, with its display name and size. A file copied in another app goes
 * on the clipboard the same way.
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

public final class PickedFiles extends ContentProvider {
    private static final String AUTHORITY = "com.welsaro.stub.device.picked";

    /** The picker's answer for the file; registers the provider on first use. */
    public static Uri uri(File file) {
        Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return type != null ? type : "application/octet-stream";
    }

    /** The name and, once the file exists, the size, in the columns asked for. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = new File(uri.getPath());
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++)
            row[index] = columns[index].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                : columns[index].equals(OpenableColumns.SIZE) && file.isFile() ? (Object) file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
