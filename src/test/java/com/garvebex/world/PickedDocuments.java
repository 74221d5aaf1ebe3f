/*
 * Serves the files of a static folder by name through a content provider, so picker results in
 * tests resolve to real content. uri builds content URIs under the authority, while query, getType
 * and openFile each map a URI's last path segment to a name in folder. insert, delete and update
 * change nothing.
 */
package com.garvebex.world;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/** The device's documents provider for the pickers: serves the files of one folder by name. */
public class PickedDocuments extends ContentProvider {
    static final String AUTHORITY = "com.example.documents";
    /**
     * Assigned by tests before the provider is registered. While it is null, names resolve as
     * relative paths, because File treats a null parent that way.
     */
    static File folder;

    static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private static File file(Uri uri) {
        return new File(folder, uri.getLastPathSegment());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // Returns a single row with the display name and the byte length; File.length gives 0 for
        // a file that does not exist.
        cursor.addRow(new Object[] { file(uri).getName(), file(uri).length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Takes the text after the last dot, so cat.png gives png and then image/png; a name
        // without a dot passes the whole name to the lookup.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
