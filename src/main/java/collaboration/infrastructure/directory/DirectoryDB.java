/*
 * Caches directory users, organizations and groups as JSON text keyed by their Guid string, each
 * with a write time in seconds, and tracks frequent contacts by a use count and a time. Getters
 * read one row and rebuild the model, turning stored seconds back into milliseconds. Setters
 * serialize with a static Format and then update the row, inserting it when no row matched.
 * Frequent contacts are ranked by Count, then UpdatedTime, both descending, and
 * updateFrequentContacts scales every count by 0.95 so that older use weighs less over repeated
 * calls.
 */
package collaboration.infrastructure.directory;

import android.common.Guid;
import android.common.Storage;
import android.common.exception.ApplicationException;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import collaboration.infrastructure.directory.models.DirectoryGroup;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * SQLite cache of users, organizations, groups and frequent contacts, each stored by Guid string.
 * Every method opens and closes the database inside the _sync lock.
 */
class DirectoryDB {
	/**
	 * Result of getUser: the requested id, the user rebuilt from the stored JSON, and the time
	 * setUser last wrote the row; GroupRow and OrganizationRow have the same shape for their
	 * getters.
	 */
	static class UserRow {
		public Guid id;
		public DirectoryUser user;
		public Date updatedTime;
	}

	static class GroupRow {
		public Guid id;
		public DirectoryGroup group;
		public Date updatedTime;
	}

	static class OrganizationRow {
		public Guid id;
		public DirectoryOrganization organization;
		public Date updatedTime;
	}

	/**
	 * The helper only opens the database file when a getter or setter first asks for it.
	 */
	public DirectoryDB(Context context, Storage dbStorage) {
		_helper = new DirectoryDBHelper(context, dbStorage);
	}

	/**
	 * Returns null when no row has this id, and also when the query fails before a row is built,
	 * because every exception is swallowed.
	 */
	public UserRow getUser(Guid userId) {
		synchronized (_sync) {
			UserRow userRow = null;
			SQLiteDatabase database = _helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT Json,UpdatedTime FROM Users WHERE Id=?", new String[] { userId.toString() });
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						userRow = new UserRow();
						userRow.id = userId;
						JSONObject userO = JsonUtility.parseJsonObject(cursor.getString(0));
						userRow.user = DirectoryUser.deserialize(userO);
						// The id is set from the lookup key, so the result carries it whatever the
						// stored JSON holds.
						userRow.user.id = userId;
						// Converts the stored seconds back to milliseconds: 1,700,000,000 becomes
						// 1,700,000,000,000.
						long updateTime = cursor.getLong(1) * 1000;
						userRow.updatedTime = new Date();
						userRow.updatedTime.setTime(updateTime);
					}
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null)
					cursor.close();
				// The database is closed after each call; the next call reopens it through the
				// helper.
				database.close();
			}
			return userRow;
		}
	}

	/**
	 * Writes with update-then-insert, so calling it twice for one id leaves a single row holding
	 * the newer JSON and time.
	 */
	public void setUser(DirectoryUser user) {
		synchronized (_sync) {
			String id = user.id.toString();
			JsonWriter jsonWriter = new JsonWriter();
			DirectoryUser.serialize(jsonWriter, user, _userFormat);
			String json = jsonWriter.close();
			// Stores whole seconds, dropping milliseconds: 1,700,000,000,999 ms is saved as
			// 1700000000, and getUser later reads back 1,700,000,000,000.
			String updatedTime = String.valueOf(new Date().getTime() / 1000);
			ContentValues values = new ContentValues();
			values.put("Id", id);
			values.put("Json", json);
			values.put("UpdatedTime", updatedTime);
			SQLiteDatabase db = _helper.getWritableDatabase();
			try {
				long count = db.update("Users", values, "Id=?", new String[] { id });
				// Insert runs only when the update touched no row; an insert result below zero
				// raises ApplicationException, and the finally block still closes the database.
				if (count <= 0 && db.insert("Users", null, values) < 0) {
					throw new ApplicationException("Failed to setUser");
				}
			} finally {
				db.close();
			}
		}
	}

	public OrganizationRow getOrganization(Guid organizationId) {
		synchronized (_sync) {
			OrganizationRow organizationRow = null;
			SQLiteDatabase database = _helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT Json,UpdatedTime FROM Organizations WHERE Id=?", new String[] { organizationId.toString() });
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						organizationRow = new OrganizationRow();
						organizationRow.id = organizationId;
						JSONObject organizationO = JsonUtility.parseJsonObject(cursor.getString(0));
						organizationRow.organization = DirectoryOrganization.deserialize(organizationO);
						// As in getUser, the lookup key overrides any id in the JSON.
						organizationRow.organization.id = organizationId;
						long updateTime = cursor.getLong(1) * 1000;
						organizationRow.updatedTime = new Date();
						organizationRow.updatedTime.setTime(updateTime);
					}
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null)
					cursor.close();
				database.close();
			}
			return organizationRow;
		}
	}

	public void setOrganization(DirectoryOrganization organization) {
		synchronized (_sync) {
			String id = organization.id.toString();
			JsonWriter jsonWriter = new JsonWriter();
			// _organizationFormat decides which organization fields are written; it is set up once
			// in the static block below.
			DirectoryOrganization.serialize(jsonWriter, organization, _organizationFormat);
			String json = jsonWriter.close();
			String updatedTime = String.valueOf(new Date().getTime() / 1000);
			ContentValues values = new ContentValues();
			values.put("Id", id);
			values.put("Json", json);
			values.put("UpdatedTime", updatedTime);

			SQLiteDatabase db = _helper.getWritableDatabase();
			try {
				long count = db.update("Organizations", values, "Id=?", new String[] { id });
				if (count <= 0 && db.insert("Organizations", null, values) < 0) {
					throw new ApplicationException("Failed to setOrganization");
				}
			} finally {
				db.close();
			}
		}
	}

	public GroupRow getGroup(Guid groupId) {
		synchronized (_sync) {
			GroupRow groupRow = null;
			SQLiteDatabase database = _helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT Json,UpdatedTime FROM Groups WHERE Id=?", new String[] { groupId.toString() });
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						groupRow = new GroupRow();
						groupRow.id = groupId;
						JSONObject groupO = JsonUtility.parseJsonObject(cursor.getString(0));
						groupRow.group = DirectoryGroup.deserialize(groupO);
						groupRow.group.id = groupId;
						long updateTime = cursor.getLong(1) * 1000;
						groupRow.updatedTime = new Date();
						groupRow.updatedTime.setTime(updateTime);
					}
				}

			} catch (Exception e) {

			} finally {
				if (cursor != null)
					cursor.close();
				database.close();
			}
			return groupRow;
		}
	}

	public void setGroup(DirectoryGroup group) {
		synchronized (_sync) {
			String id = group.id.toString();
			JsonWriter jsonWriter = new JsonWriter();
			// Uses _groupFormat, whose flags are set in the static block below.
			DirectoryGroup.serialize(jsonWriter, group, _groupFormat);
			String json = jsonWriter.close();
			String updatedTime = String.valueOf(new Date().getTime() / 1000);
			ContentValues values = new ContentValues();
			values.put("Id", id);
			values.put("Json", json);
			values.put("UpdatedTime", updatedTime);

			SQLiteDatabase db = _helper.getWritableDatabase();
			try {
				long count = db.update("Groups", values, "Id=?", new String[] { id });
				if (count <= 0 && db.insert("Groups", null, values) < 0) {
					throw new ApplicationException("Failed to setGroup");
				}
			} finally {
				db.close();
			}
		}
	}

	// frequent contacts
	public ArrayList<FrequentUser> getFrequentContactss() {
		// Returns at most 20 contacts, filling only id, count and updatedTime; equal counts are
		// ordered with the most recent first, and an empty table or a failed query gives an empty
		// list.
		synchronized (_sync) {
			int recentCount = 0;
			int recentNumber = 20;
			ArrayList<FrequentUser> members = new ArrayList<FrequentUser>();
			SQLiteDatabase db = _helper.getReadableDatabase();
			String orderBy = "Count DESC,UpdatedTime DESC";
			Cursor cursor = null;
			try {
				cursor = db.query("FrequentContacts", null, null, null, null, null, orderBy);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						// Rows past the twentieth are still walked by the loop but are not added.
						if (recentCount < recentNumber) {
							FrequentUser recentMemeber = new FrequentUser();
							recentMemeber.count = cursor.getInt(cursor.getColumnIndex("Count"));
							// Columns are located by name because the query selects every column
							// of the table.
							recentMemeber.updatedTime = cursor.getLong(cursor.getColumnIndex("UpdatedTime")) * 1000;
							recentMemeber.id = Guid.parse(cursor.getString(cursor.getColumnIndex("Id")));
							members.add(recentMemeber);
							recentCount++;
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {

			} finally {
				if (cursor != null) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
				db.close();
			}
			return members;
		}
	}

	/**
	 * Returns null when the id is absent or the query throws.
	 */
	public FrequentUser getFrequentContacts(Guid id) {
		synchronized (_sync) {
			FrequentUser user = null;
			SQLiteDatabase database = _helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = database.rawQuery("SELECT Count,UpdatedTime FROM FrequentContacts WHERE Id=?", new String[] { id.toString() });
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						user = new FrequentUser();
						user.count = cursor.getInt(0);
						user.updatedTime =  cursor.getLong(1) * 1000;
						user.id = id;
					}
				}

			} catch (Exception e) {

			} finally {
				if (cursor != null)
					cursor.close();
				database.close();
			}
			return user;
		}
	}

	public void setFrequentContacts(FrequentUser frequentContacts) {
		synchronized (_sync) {
			String id = frequentContacts.id.toString();
			ContentValues values = new ContentValues();
			values.put("Id", id);
			values.put("Count", frequentContacts.count);
			// updatedTime is stored as given with no division, while both getters multiply the
			// stored value by 1000, so the value read back is 1000 times what was passed here.
			values.put("UpdatedTime", frequentContacts.updatedTime);

			SQLiteDatabase db = _helper.getWritableDatabase();
			try {
				long count = db.update("FrequentContacts", values, "Id=?", new String[] { id });
				if (count <= 0 && db.insert("FrequentContacts", null, values) < 0) {
					throw new ApplicationException("Failed to setUser");
				}
			} finally {
				db.close();
			}
		}
	}
	
	//update frequent contacts
	public void updateFrequentContacts() {
		// Scales every count once per call: a count of 20 becomes 19 after one call; errors are
		// swallowed.
		synchronized (_sync) {
		SQLiteDatabase database = _helper.getWritableDatabase();
		try {
			database.execSQL("UPDATE FrequentContacts Set Count = Count * 0.95");
		} catch (Exception e) {
		} finally {
			database.close();
		}
		}
	}
	
	//delete frequent contact
	public int deteleFrequentContacts(Guid id) {
		// Returns the number of rows deleted, 0 when no row has this id.
		synchronized (_sync) {
			SQLiteDatabase db = _helper.getWritableDatabase();
			int count = db.delete("FrequentContacts", "Id=?", new String[] { id.toString() });
			db.close();
			return count;
		}
	}

	/**
	 * The formats are static and shared by all instances; static initializers run in textual
	 * order, so each Format exists before the block that sets its flags.
	 */
	private static DirectoryUser.Format _userFormat = new DirectoryUser.Format();

	static {
		_userFormat.enableAllProjects();
	}
	private static DirectoryOrganization.Format _organizationFormat = new DirectoryOrganization.Format();
	private static DirectoryGroup.Format _groupFormat;
	static {
		// These flags are what setOrganization passes to serialize.
		_organizationFormat.id = true;
		_organizationFormat.corporationId = true;
		_organizationFormat.parentId = true;
		_organizationFormat.fixedPhone = true;
		_organizationFormat.email = true;
		_organizationFormat.address = true;
		_organizationFormat.name = true;

		// These flags are what setGroup passes to serialize.
		_groupFormat = new DirectoryGroup.Format();
		_groupFormat.id = true;
		_groupFormat.corporationId = true;
		_groupFormat.alias = true;
		_groupFormat.name = true;
		_groupFormat.description = true;

	}
	private DirectoryDBHelper _helper;

	/**
	 * Lock per instance: it orders calls on one DirectoryDB, not calls across separate instances
	 * sharing the same file.
	 */
	private final Object _sync = new Object();
}
