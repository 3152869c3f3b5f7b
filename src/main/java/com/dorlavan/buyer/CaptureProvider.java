/*
 * Exposes captured .jpg and .mp4 files stored under cache/captures through content URIs. file()
 * checks the last path segment before openFile or query use it. insert, update and delete all
 * throw UnsupportedOperationException.
 */
package com.dorlavan.buyer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CaptureProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only lowercase hex digits and hyphens may come before the extension, so neither "/" nor
        // "." can appear and the lookup stays inside the captures folder. For example,
        // "3f2a-9c.jpg" passes and "A1.jpg" does not.
        if (name == null || !name.matches("[a-f0-9-]+\\.(jpg|mp4)")) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "captures/" + name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The type is chosen from the extension alone, without checking that the file exists.
        return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // An unknown or missing file gives an empty cursor rather than an error.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = file(uri);
            cursor.addRow(new Object[]{file.getName(), file.length()});
        } catch (FileNotFoundException ignore) {}
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
