/*
 * Exposes PDF files stored under cache/documents through content URIs, read-only. openFile refuses
 * any mode other than "r", and insert, update and delete throw. query reports one fixed display
 * name together with the real file size.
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

public class DocumentProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only lowercase hex digits and hyphens may precede .pdf, which keeps path separators and
        // extra dots out and the lookup inside the documents folder.
        if (name == null || !name.matches("[a-f0-9-]+\\.pdf")) throw new FileNotFoundException();
        File file = new File(getContext().getCacheDir(), "documents/" + name);
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Modes such as "rw" or "w" are rejected with FileNotFoundException, the one checked
        // exception openFile declares.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            // Every document gets the same display name, and only the size comes from the file. A
            // rejected or missing file leaves the cursor empty.
            cursor.addRow(new Object[]{"采购发票.pdf", file(uri).length()});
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
