/*
 * Stand-in for Android's media store (authority "media"), which Robolectric lacks: one in-memory
 * SQLite table of images. An insert fills _display_name and bucket_display_name from _data, as
 * the device does; query, update and delete take the selection and arguments given.
 * Register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, bucket_display_name TEXT, title TEXT, datetaken INTEGER,"
                + " mime_type TEXT, description TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Ignores the uri, so every uri reaches the one images table, unlike the device provider,
        // which picks its table from the uri.
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = values.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            row.put("_display_name", file.getName());
            row.put("bucket_display_name", file.getParentFile() == null ? null : file.getParentFile().getName());
        }
        long id = db.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device provider returns a MIME type for media uris.
        return null;
    }
}
