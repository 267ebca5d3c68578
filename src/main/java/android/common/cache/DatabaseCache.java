/*
 * Stores key/value text in one SQLite table opened through SQLiteOpenHelper at an absolute path.
 */
package android.common.cache;

import android.common.Storage;
import android.common.StorageUtility;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A cache in the SQLite database "name" under the storage's "Databases" folder.
 */
public class DatabaseCache extends BaseCache {
    private final SQLiteOpenHelper _helper;

    public DatabaseCache(Context context, String name, Storage storage) {
        // getInternalPath makes the Databases folder, which must exist before SQLite can create
        // the file there.
        String path = StorageUtility.combinePath(storage.getInternalPath("Databases"), name);
        _helper = new SQLiteOpenHelper(context, path, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs on the first open of a new file, lazily, at the first get or add.
                db.execSQL("CREATE TABLE IF NOT EXISTS Cache(Key TEXT PRIMARY KEY, Value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public String getString(String key) {
        Cursor cursor = _helper.getReadableDatabase().rawQuery("SELECT Value FROM Cache WHERE Key = ?",
                new String[] { key });
        try {
            // A missing key gives null; so does a row stored with a null value.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void addOrUpdate(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("Key", key);
        values.put("Value", value);
        // Key is the primary key, so REPLACE swaps out an existing row for that key instead of
        // failing.
        _helper.getWritableDatabase().insertWithOnConflict("Cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
