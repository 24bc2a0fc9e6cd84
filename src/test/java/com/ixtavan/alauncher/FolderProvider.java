/*
 * A document provider of another app, the host's part: it serves the files of one directory as
 * the document tree "folder", answering the child-documents query and opening each file. A file
 * ending in .txt is text; every other file is listed as an image of its extension. Files are listed
 * in reverse name order, since a provider may list them in any order.
 */
package com.ixtavan.alauncher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;

public class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "com.ixtavan.alauncher.test.folder";
    static final Uri TREE = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "folder");
    static File directory;

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = directory.listFiles();
        Arrays.sort(files, Collections.reverseOrder());
        for (File file : files) {
            String name = file.getName();
            String mime = name.endsWith(".txt") ? "text/plain"
                    : "image/" + name.substring(name.lastIndexOf('.') + 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, name);
            row.add(Document.COLUMN_MIME_TYPE, mime);
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(directory, DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
