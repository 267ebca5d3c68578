/*
 * Holds the app's shared state in static fields: server addresses, HTTP engines, caches, storage,
 * configuration, and the ids and token of the signed-in user. initialize builds the app-wide
 * objects first, then the directory engine, then the per-user objects. Each object is created only
 * while its field is null, so repeated calls reuse it. The reset methods null fields so the next
 * initialize or initializeUser rebuilds them. Per-user objects are also rebuilt when the stored
 * user id changes.
 */
package collaboration.infrastructure;

import android.common.AppConstants;
import android.common.AuthorizationFailedListener;
import android.common.Guid;
import android.common.Storage;
import android.common.UrlUtility;
import android.common.cache.DatabaseCache;
import android.common.cache.FileCache;
import android.common.configuration.Configuration;
import android.common.configuration.ConfigurationLifeCycle;
import android.common.configuration.ConfigurationScope;
import android.common.http.HttpEngine;
import android.content.Context;
import android.net.Uri;

import collaboration.infrastructure.directory.DirectoryRepository;
import collaboration.infrastructure.services.ImageHubService;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

public class CollaborationHeart {
    //region Variables
    public static final long OneDayMills = 5 * 60 * 1000;

    // The JVM system property tupinche.server (a host root such as "http://127.0.0.1:8081/"), read
    // here only, points every server address of the app at that server; unset, the addresses below stay.
    private static final String server = System.getProperty("tupinche.server", "");
    /**
     * Only this address gets "api/" appended to the server root through UrlUtility.combine; the
     * other two use the root unchanged.
     */
    public static String globalUrl = server.isEmpty() ? "http://203.0.113.10:8081/api/" : UrlUtility.combine(server, "api/");
    public static String domainUrl = server.isEmpty() ? "http://www.carpool.example/" : server;
    public static String uploadUrl = server.isEmpty() ? "http://upload.qiniu.com/" : server;
    public static Context appContext;
    public static HttpEngine global;
    /**
     * Carries the directory access token read when the engine is built. resetDirectoryObjects
     * clears it so the next initialize picks up the current token.
     */
    public static HttpEngine directory;
    public static HttpEngine registerGlobal;
    public static Configuration appConfiguration;
    public static DatabaseCache appDatabaseCache;
    public static DatabaseCache userDatabaseCache;
    public static FileCache userImageFileCache;
    public static FileCache userAudioFileCache;
    public static DirectoryRepository directoryRepository;
    public static ImageHubService directoryImageHub;
    public static Guid appId = AppConstants.APP_ID;
    public static Guid appClientId = Guid.parse("00000000-0000-0000-0000-000000000001");
    public static Guid corporationId = Guid.empty;
    /**
     * Starts as Guid.empty and is replaced by initializeUserInternal once a non-empty id is
     * configured.
     */
    public static Guid userId = Guid.empty;
    public static Storage appStorage;
    public static Storage corporationStorage;
    public static Storage userStorage;
    public static Configuration userConfiguration;
    /**
     * Refreshed from the user configuration on every initializeUserInternal call that finds a
     * user, even when the user objects are reused.
     */
    public static String accessToken = "";

    public static AuthorizationFailedListener authorizationFailedListener;

    //endregion

    public static void preInitialize(Context context){
        appContext = context;
    }

    public static void initialize(Context context) {
        initializeAppObjects(context);

        initializeDirectoryInternal(context);

        // Must run after the directory engine is set up, because DirectoryRepository is built with
        // the directory engine and would otherwise receive null.
        initializeUserInternal(context);
    }

    //region Init App Objects
    private static void initializeAppObjects(Context context) {
        if (global == null) {
            global = new HttpEngine(globalUrl, "", null);
        }

        // Unlike the other app objects, storage is fetched again on every call instead of only
        // once.
        appStorage = Storage.getAppStorage();

        if (appConfiguration == null) {
            appConfiguration = Configuration.createConfiguration(context, ConfigurationLifeCycle.APP, appId, ConfigurationScope.GLOBAL, Guid.empty);
        }

        if (appDatabaseCache == null) {
            appDatabaseCache = new DatabaseCache(context, "AppCache", appStorage);
        }
    }
    //endregion

    //region Init Directory
    private static void initializeDirectoryInternal(Context context) {
        if (directory == null) {
            directory = new HttpEngine(globalUrl, DirectoryConfiguration.getAccessToken(context), null);
        }
    }

    /**
     * Rebuilds only the directory engine, if it was cleared, and the per-user objects. App-wide
     * objects are left as they are.
     */
    public static void initializeUser(Context context, Guid userId) {
        initializeDirectoryInternal(context);

        initializeUserInternal(context);
    }
    //endregion

    //region Init User
    private static void initializeUserInternal(Context context) {

        // This local shadows the static field, hence the CollaborationHeart.userId qualification
        // below.
        Guid userId = DirectoryConfiguration.getUserId(context);

        // With a null or empty id nothing changes, and any earlier user's objects and accessToken
        // stay in place.
        if (!Guid.isNullOrEmpty(userId)) {
            // A different id clears the user objects so the null checks below recreate them for
            // the new user. The same id keeps them.
            if (CollaborationHeart.userId != null && !CollaborationHeart.userId.equals(userId)) {
                resetUserObjects();
            }

            CollaborationHeart.userId = userId;

            if (userStorage == null) {
                userStorage = Storage.createUserStorage(CollaborationHeart.userId);
                // The current user storage is registered only when new storage is created here.
                Storage.setCurrentUserStorage(userStorage);
            }

            if (userConfiguration == null) {
                userConfiguration = Configuration.createConfiguration(context, ConfigurationLifeCycle.APP, appId, ConfigurationScope.USER, CollaborationHeart.userId);
            }

            if (userDatabaseCache == null) {
                userDatabaseCache = new DatabaseCache(context, "UserCache", userStorage);
            }

            if (userImageFileCache == null) {
                userImageFileCache = new FileCache(userStorage, "Images");
            }

            if (userAudioFileCache == null) {
                userAudioFileCache = new FileCache(userStorage, "Audios");
            }

            if (directoryRepository == null) {
                directoryRepository = new DirectoryRepository(context, userStorage, directory);
            }

            accessToken = userConfiguration.getString("AccessToken");
        }
    }
    //endregion

    //region Reset
    public static void resetCollaborationHeart(Context context) {
        // The app-wide objects, userId and accessToken are not cleared here.
        resetUserObjects();
        resetDirectoryObjects();
    }

    public static void resetUserObjects() {
        userStorage = null;
        userConfiguration = null;
        userDatabaseCache = null;
        userImageFileCache = null;
        userAudioFileCache = null;
        directoryRepository = null;
    }

    public static void resetDirectoryObjects() {
        directory = null;
        // Cleared together with the engine because the repository holds a reference to the old
        // engine.
        directoryRepository = null;
    }

    public static void resetImageHubObjects() {
        directoryImageHub = null;
    }
    //endregion

    //region WebService
    public static HttpEngine getRegisterGlobal() {
        if (registerGlobal == null) {
            // Passes a null access token, unlike the directory engine, which is created with the
            // stored token.
            registerGlobal = new HttpEngine(globalUrl, null, null);
        }
        return registerGlobal;
    }

    public static String addJoinCorporation(String stEmail) {
        return globalUrl + "/UI/CreateOrJoinCorporation?accountType=1&accountName=" + Uri.encode(stEmail);
    }
    //endregion

    public static Context getAppContext() {
        return appContext;
    }
}
