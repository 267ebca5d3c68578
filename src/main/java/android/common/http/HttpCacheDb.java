package android.common.http;

import android.common.Storage;
import android.common.cache.DatabaseCache;
import android.content.Context;

/**
 * The response cache of the engines built without a cache of their own: a DatabaseCache in the app
 * storage.
 */
public class HttpCacheDb {
    private static DatabaseCache _cache;

    /** Needs Heart.initialize first. */
    public static void init(Context context) {
        _cache = new DatabaseCache(context, "HttpCache", Storage.getAppStorage());
    }

    /** Null until init has run, or when nothing is stored under the key. */
    public static String query(String key) {
        return _cache == null ? null : _cache.getString(key);
    }

    public static void insertOrUpdate(String key, String body) {
        if (_cache != null) {
            _cache.addOrUpdate(key, body);
        }
    }
}
