package com.android.externalstorage;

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

/**
 * Stand-in for the system's storage provider, which Robolectric does not have: serves folders on
 * disk as document trees under the authority of the tree URIs that the system picker hands back.
 * A document's id is its absolute path. It extends ContentProvider, not DocumentsProvider, since
 * Robolectric's ContentResolver calls the five-argument query, which DocumentsProvider refuses.
 */
public class DocumentTreeProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The tree URI that the picker hands back for dir. */
    public static Uri treeUri(File dir) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** One row for a document, or a row a child for its children URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File doc = new File(DocumentsContract.getDocumentId(uri));
        File[] rows = "children".equals(uri.getLastPathSegment()) ? doc.listFiles()
                : doc.exists() ? new File[]{doc} : null;
        MatrixCursor cursor = new MatrixCursor(projection);
        if (rows == null) return cursor;
        for (File f : rows) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                if (column.equals(Document.COLUMN_DOCUMENT_ID)) row.add(f.getAbsolutePath());
                else if (column.equals(Document.COLUMN_DISPLAY_NAME)) row.add(f.getName());
                else if (column.equals(Document.COLUMN_MIME_TYPE)) {
                    row.add(f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
                } else row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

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
