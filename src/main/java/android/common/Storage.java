package android.common;

import java.io.File;

/**
 * Folders of the app (named by Heart's app name) and of each user (a sub-folder named by the user
 * id), each with an internal root in the app's files and an external one for files other apps open.
 */
public class Storage {
    private static Storage _currentUserStorage;

    private final String _internalRoot;
    private final String _externalRoot;

    private Storage(String internalRoot, String externalRoot) {
        _internalRoot = internalRoot;
        _externalRoot = externalRoot;
    }

    public static Storage getAppStorage() {
        File external = Heart.appContext.getExternalFilesDir(null);
        String internalRoot = StorageUtility.combinePath(Heart.appContext.getFilesDir().getPath(), Heart.appName);
        return new Storage(internalRoot,
                external == null ? internalRoot : StorageUtility.combinePath(external.getPath(), Heart.appName));
    }

    public static Storage createUserStorage(Guid userId) {
        Storage app = getAppStorage();
        return new Storage(StorageUtility.combinePath(app._internalRoot, userId.toString()),
                StorageUtility.combinePath(app._externalRoot, userId.toString()));
    }

    public static void setCurrentUserStorage(Storage storage) {
        _currentUserStorage = storage;
    }

    public static Storage getCurrentUserStorage() {
        return _currentUserStorage;
    }

    /** The internal folder of that name, made when missing. */
    public String getInternalPath(String subDir) {
        String path = buildInternalPath(subDir);
        new File(path).mkdirs();
        return path;
    }

    /** The internal folder of that name; the caller makes it. */
    public String buildInternalPath(String subDir) {
        return StorageUtility.combinePath(_internalRoot, subDir);
    }

    public String getInteranlTempPath() {
        return buildInternalPath("Temp");
    }

    public String getExternalTempPath() {
        return StorageUtility.combinePath(_externalRoot, "Temp");
    }
}
