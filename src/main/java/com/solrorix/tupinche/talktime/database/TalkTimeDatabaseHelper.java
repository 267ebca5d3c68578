/*
 * Opens a SQLite file named talktime.db under the current user's internal Databases directory,
 * creating the directory, the file and its four tables (UserTalk, Message, Talk, TalkParticipant)
 * on first use. One helper is shared through getInstance, and the connection lives in a static
 * field that each getter call replaces and that close and resetHelper release. The constructor has
 * to run before either getter, because it sets the file path the getters build on.
 */
package com.solrorix.tupinche.talktime.database;

import android.common.Guid;
import android.common.Storage;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.File;

public class TalkTimeDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Volatile so that the double-checked read in getInstance sees a fully built helper created on
     * another thread.
     */
    private static volatile TalkTimeDatabaseHelper helper = null;
    /**
     * Shared by every caller; each getter call overwrites it with a new connection.
     */
    private static SQLiteDatabase database;
    private static String DATABASE_FILE_PATH;
    private static final String CREATE_USER_TALK = "CREATE TABLE UserTalk(UserId TEXT ,TalkId TEXT ,NeedNotification INTEGER ,Top INTEGER , Image TEXT, TimeStamp TEXT, "
            + " PRIMARY KEY (TalkId, UserId));";

    /**
     * OrderId is the INTEGER PRIMARY KEY, so SQLite assigns it from the rowid when an insert
     * leaves it out; Id is not unique in this schema.
     */
    private static final String CREATE_MESSAGE = "CREATE TABLE Message(Id TEXT,TalkId TEXT ,CreatorUserId TEXT ,Type INTEGER "
            + ",Text TEXT ,AttachmentsJson TEXT ,CreatedDate DATE, SendStatus INTEGER, Read INTEGER, OrderId INTEGER PRIMARY KEY );";

    private static final String CREATE_TALK = "CREATE TABLE Talk(Id TEXT PRIMARY KEY,Name TEXT ,Type INTEGER ,DriverId TEXT ,PassengerId TEXT ,Image TEXT "
            + ",CreatedDate TEXT, UnReadCount INTEGER, LastMessageText TEXT, LastMessageDate TEXT, IsComposing INTEGER, SendStatus INTEGER, IsTop INTEGER);";

    private static final String CREATE_TALK_PARTICIPANT = "CREATE TABLE TalkParticipant(TalkId TEXT ,UserId TEXT ,Role INTEGER , "
            + "PRIMARY KEY (TalkId, UserId));";

    public TalkTimeDatabaseHelper(Context context) {
        super(context, "talktime.db", null, 2);
        // The file is opened by path rather than through SQLiteOpenHelper, so the tables come from
        // createTables, which runs only when the file did not exist yet.
        try {
            DATABASE_FILE_PATH = Storage.getCurrentUserStorage()
                    .getInternalPath("Databases");
            userId = DirectoryConfiguration.getUserId(context);
            File userDbpath = new File(DATABASE_FILE_PATH);
            if (!userDbpath.exists()) {
                userDbpath.mkdirs();
            }
            String dataBaseFile = DATABASE_FILE_PATH + File.separator
                    + "talktime.db";
            File db = new File(dataBaseFile);
            if (db.exists()) {
                database = SQLiteDatabase.openDatabase(dataBaseFile, null,
                        SQLiteDatabase.OPEN_READWRITE);
            } else {
                database = SQLiteDatabase.openDatabase(dataBaseFile, null,
                        SQLiteDatabase.CREATE_IF_NECESSARY);
                createTables();
            }
        } catch (SQLiteException e) {

        } finally {
            // The connection opened here is closed before the constructor returns; later work
            // reopens the file through the getters.
            if (database != null)
                database.close();
        }
    }

    public static TalkTimeDatabaseHelper getInstance(Context context) {
        if (helper == null) {
            // Locks on dbSync, the same object UserTalkDB holds while writing, and passes the
            // application context so the singleton holds no shorter-lived context.
            synchronized (dbSync) {
                if (helper == null) {
                    helper = new TalkTimeDatabaseHelper(
                            context.getApplicationContext());
                }
            }
        }
        return helper;
    }

    /**
     * Set from DirectoryConfiguration each time a helper is constructed and holds Guid.empty until
     * then.
     */
    public static Guid userId = Guid.empty;

    private void createTables() {
        database.execSQL(CREATE_USER_TALK);
        database.execSQL(CREATE_MESSAGE);
        database.execSQL(CREATE_TALK);
        database.execSQL(CREATE_TALK_PARTICIPANT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_TALK);
        db.execSQL(CREATE_MESSAGE);
        db.execSQL(CREATE_TALK);
        db.execSQL(CREATE_TALK_PARTICIPANT);
    }

    /**
     * Releases the shared connection and drops the singleton, so the next getInstance runs the
     * constructor again and recomputes the path and userId.
     */
    public static void resetHelper(Context context) {
        if (database != null) {
            database.close();
            database = null;
        }
        helper = null;
    }

    @Override
    public synchronized void close() {
        // Releases the connection opened by the getters first, then lets SQLiteOpenHelper close
        // whatever it opened itself.
        if (database != null) {
            database.close();
            database = null;
        }
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all four tables and recreates them, so every stored row is lost on a version
        // change.
        db.execSQL("DROP TABLE IF EXISTS UserTalk");
        db.execSQL("DROP TABLE IF EXISTS Message");
        db.execSQL("DROP TABLE IF EXISTS Talk");
        db.execSQL("DROP TABLE IF EXISTS TalkParticipant");
        onCreate(db);
    }

    public SQLiteDatabase getReadableDatabase() {
        // Opens a new read-only connection on each call; DATABASE_FILE_PATH must already have been
        // set by the constructor.
        database = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH
                        + File.separator + "talktime.db", null,
                SQLiteDatabase.OPEN_READONLY);
        return database;
    }

    public SQLiteDatabase getWritableDatabase() {
        // Opens a new read-write connection on each call, which the caller is expected to close.
        database = SQLiteDatabase.openDatabase(DATABASE_FILE_PATH
                + File.separator + "talktime.db", null, SQLiteDatabase.OPEN_READWRITE);
        return database;
    }

    /**
     * Lock object used both by getInstance and by UserTalkDB writes.
     */
    public static Object dbSync = new Object();
}
