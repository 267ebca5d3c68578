package android.common.cache;

/**
 * A store of text values by key.
 */
public abstract class BaseCache {
    /** Null when nothing is stored under the key. */
    public abstract String getString(String key);

    public abstract void addOrUpdate(String key, String value);
}
