/*
 * Content provider standing in for the media store in tests that insert a sound. Inserted values
 * live in a static list that onCreate empties, and each row's id is its 1-based position in that
 * list.
 */
package com.fendanor.ghostsoundsoffline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, as far as adding a sound to it goes: it keeps what is inserted and
 * tells the type of each row.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Static so tests can read the rows without holding the provider instance.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // The first insert gets id 1 and the second id 2; getType subtracts 1 to index the list.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        // An id that insert never returned falls outside the list and throws.
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The remaining operations change nothing: delete and update report 0 rows, and query
        // returns null.
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
