/*
 * Keeps failed-unlock records in the violation table of violation.db, one row per event with an
 * auto-increment _id, time, package name and photo path. insert and query each open their own
 * helper on the application context, run one statement and close it in finally, so no connection
 * stays open between calls. query rebuilds a ViolationRecord from the row whose _id matches the id
 * that insert returned.
 */
package com.bratebex.applock.lock.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratebex.applock.lock.core.bean.ViolationRecord;

/**
 * The recorded failed unlocks, in SQLite.
 */
public class ViolationStore extends SQLiteOpenHelper {

    private static final String TABLE = "violation";

    private ViolationStore(Context context) {
        // The application context keeps the helper from holding on to an activity; version 1 is
        // the schema that onCreate builds.
        super(context.getApplicationContext(), "violation.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " time INTEGER, package_name TEXT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** @return the new row's id, -1 on failure. */
    public static long insert(Context context, long time, String packageName, String path) {
        ViolationStore store = new ViolationStore(context);
        try {
            ContentValues values = new ContentValues();
            values.put("time", time);
            values.put("package_name", packageName);
            values.put("path", path);
            return store.getWritableDatabase().insert(TABLE, null, values);
        } finally {
            store.close();
        }
    }

    /** @return the record with that id, or null. */
    public static ViolationRecord query(Context context, long id) {
        ViolationStore store = new ViolationStore(context);
        try (Cursor cursor = store.getReadableDatabase().query(TABLE,
                new String[]{"_id", "time", "package_name", "path"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            // moveToFirst is false when no row has that id, as for the -1 a failed insert returns,
            // since AUTOINCREMENT ids start at 1.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ViolationRecord record = new ViolationRecord();
            record.id = cursor.getLong(0);
            record.time = cursor.getLong(1);
            record.packageName = cursor.getString(2);
            record.path = cursor.getString(3);
            return record;
        } finally {
            store.close();
        }
    }
}
