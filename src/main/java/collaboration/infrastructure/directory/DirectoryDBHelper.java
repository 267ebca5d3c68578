/*
 * Creates and versions the SQLite file behind DirectoryDB, named DirectoryDB under the storage's
 * internal Databases path.
 */
package collaboration.infrastructure.directory;

import android.common.Storage;
import android.common.StorageUtility;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DirectoryDBHelper extends SQLiteOpenHelper {

	public DirectoryDBHelper(Context context, Storage dbStorage) {
		super(context, StorageUtility.combinePath(dbStorage.getInternalPath("Databases"), DatabaseName), null, DatabaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Id is the primary key in every table, which lets the update-then-insert writes keep one
		// row per id.
		String command = "CREATE TABLE IF NOT EXISTS Users(Id TEXT, Json TEXT, UpdatedTime INTEGER, PRIMARY KEY (Id))";
		db.execSQL(command);
		command = "CREATE TABLE IF NOT EXISTS Organizations(Id TEXT, Json TEXT, UpdatedTime INTEGER, PRIMARY KEY (Id))";
		db.execSQL(command);
		command = "CREATE TABLE IF NOT EXISTS Groups(Id TEXT, Json TEXT, UpdatedTime INTEGER, PRIMARY KEY (Id))";
		db.execSQL(command);
		
		//frequent contacts
		command = "CREATE TABLE IF NOT EXISTS FrequentContacts(Id TEXT, Count INTEGER, UpdatedTime INTEGER,Col1 TEXT,Col2 TEXT, PRIMARY KEY (Id))";
		db.execSQL(command);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only FrequentContacts is created here, so a version-1 database gains that table while
		// its other tables and data stay as they were.
		if (oldVersion != newVersion) {
			String command = "CREATE TABLE IF NOT EXISTS FrequentContacts(Id TEXT, Count INTEGER, UpdatedTime INTEGER,Col1 TEXT,Col2 TEXT, PRIMARY KEY (Id))";
			db.execSQL(command);
		}
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	private static final String DatabaseName = "DirectoryDB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int DatabaseVersion = 2;
}
