/*
 * Stores each string value as UTF-8 in its own file under a folder of the given storage, the file
 * named by the MD5 of the key, so getString and addOrUpdate find the same file through getPath.
 * getString returns null when no bytes come back, and addOrUpdate logs a failed save instead of
 * throwing it.
 */
package android.common.cache;

import android.common.MD5;
import android.common.Storage;
import android.common.StorageUtility;
import android.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A cache of one file per key (named by the key's MD5) in a folder of the storage.
 */
public class FileCache extends BaseCache {
    private final String _directory;

    public FileCache(Storage storage, String dirName) {
        _directory = storage.getInternalPath(dirName);
    }

    @Override
    public String getString(String key) {
        byte[] bytes = StorageUtility.getFileBytes(getPath(key));
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void addOrUpdate(String key, String value) {
        try {
            StorageUtility.saveFile(getPath(key), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.error("FileCache", "Failed to save " + key, e);
        }
    }

    private String getPath(String key) {
        return StorageUtility.combinePath(_directory, MD5.calculateMD5(key));
    }
}
