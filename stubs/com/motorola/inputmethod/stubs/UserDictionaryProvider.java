/*
 * Keeps the words in an SQLite database opened with no file name, which Android holds only in
 * memory, so they are lost when the process ends, unlike Android's user dictionary, which stores
 * them on disk.
 */
package com.motorola.inputmethod.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the user dictionary provider (authority motosmarthandwriting_user_dictionary) and
 * for Android's own user dictionary (authority user_dictionary): an in-memory SQLite table words
 * (_id, word, frequency, locale) answering query, insert, update and delete on /words and
 * /words/#.
 */
public class UserDictionaryProvider extends ContentProvider {

    private static final String TABLE = "words";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " word TEXT, frequency INTEGER, locale TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] where = where(uri, selection, selectionArgs);
        return mHelper.getReadableDatabase().query(TABLE, projection, where[0],
                Arrays.copyOfRange(where, 1, where.length), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(TABLE, null,
                values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = where(uri, selection, selectionArgs);
        return mHelper.getWritableDatabase().update(TABLE, values, where[0],
                Arrays.copyOfRange(where, 1, where.length));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = where(uri, selection, selectionArgs);
        return mHelper.getWritableDatabase().delete(TABLE, where[0],
                Arrays.copyOfRange(where, 1, where.length));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas Android's user dictionary reports a MIME type for /words and
        // /words/#.
        return null;
    }

    /**
     * Returns the selection, narrowed to the row of a /words/# URI, followed by its arguments.
     */
    private static String[] where(Uri uri, String selection, String[] selectionArgs) {
        List<String> where = new ArrayList<String>();
        where.add(selection);
        if (selectionArgs != null) {
            where.addAll(Arrays.asList(selectionArgs));
        }
        if (uri.getPathSegments().size() > 1) {
            where.set(0, selection == null ? "_id=?" : "(" + selection + ") AND _id=?");
            where.add(uri.getLastPathSegment());
        }
        return where.toArray(new String[0]);
    }
}
