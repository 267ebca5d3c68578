/*
 * Reads and writes rows of the Talk table and turns them into TalkEntity objects. Reads build each
 * entity from a cursor row. Once this class has closed the database, each talk's participants are
 * loaded through TalkParticipantDB, which opens and closes the database again under the same lock.
 * Pin, unread and last-message changes all pass through the private update, which never inserts.
 * Lists come back in ORDER.
 */
package com.solrorix.tupinche.talktime.database;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.Date;

/**
 * Static access to the Talk table. Each method holds TalkTimeDatabaseHelper.dbSync for its whole
 * database use, opens the database from the helper and closes it before returning.
 */
public class TalkDB {

	/**
	 * Pinned talks first, then the newest activity (last message, else creation) first.
	 */
	private static final String ORDER = DataBaseColumns.TALK_IS_TOP + " DESC, COALESCE("
			+ DataBaseColumns.TALK_LAST_MESSAGE_DATE + ", " + DataBaseColumns.TALK_CREATED_DATE + ") DESC";

	/**
	 * Updates the row by Id and inserts it when none matched. Unread count, pin and last message
	 * are kept on update and start at 0 on insert.
	 */
	public static void updateOrInsertTalk(Context context, TalkEntity talk) {
		// The lock covers both the update and the insert, so another writer that also locks dbSync
		// cannot add the same Id between the row-count check and the insert.
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			ContentValues values = new ContentValues();
			values.put(DataBaseColumns.TALK_ID, talk.Id.toString());
			values.put(DataBaseColumns.TALK_NAME, talk.Name);
			// A null type is stored as OneToOne.
			values.put(DataBaseColumns.TALK_TYPE, (talk.Type == null ? TalkType.OneToOne : talk.Type).toInt());
			values.put(DataBaseColumns.TALK_DRIVER_ID, talk.DriverId == null ? null : talk.DriverId.toString());
			values.put(DataBaseColumns.TALK_PASSENGER_ID, talk.PassengerId == null ? null : talk.PassengerId.toString());
			// The image comes from UserTalk. A null UserTalk or a null Image stores null.
			values.put(DataBaseColumns.TALK_IMAGE, talk.UserTalk == null || talk.UserTalk.Image == null ? null : talk.UserTalk.Image.toString());
			values.put(DataBaseColumns.TALK_CREATED_DATE, talk.CreatedDate == null ? null : DateTimeUtility.getDateTimeString(talk.CreatedDate));
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			// update returns the number of rows it changed, so 0 means no row has this Id yet.
			int updated = db.update(DataBaseColumns.TABLE_TALK, values, DataBaseColumns.TALK_ID + "=?", new String[] { talk.Id.toString() });
			if (updated <= 0) {
				// These columns are added only on insert, so an update never resets an existing
				// unread count, pin, composing flag or send status. The last-message columns are
				// not set, so a new row sorts by its created date through COALESCE.
				values.put(DataBaseColumns.TALK_UNREAD_COUNT, 0);
				values.put(DataBaseColumns.TALK_IS_COMPOSING, 0);
				values.put(DataBaseColumns.TALK_SEND_STATUS, 0);
				values.put(DataBaseColumns.TALK_IS_TOP, 0);
				db.insert(DataBaseColumns.TABLE_TALK, null, values);
			}
			db.close();
		}
	}

	/**
	 * Returns null when the talk is not stored. Participants come from TalkParticipantDB and are
	 * never null.
	 */
	public static TalkEntity getTalk(Context context, Guid talkId) {
		// query returns rows in ORDER, and this takes the first row that matches the Id.
		ArrayList<TalkEntity> talks = query(context, DataBaseColumns.TALK_ID + "=?", new String[] { talkId.toString() });
		return talks.isEmpty() ? null : talks.get(0);
	}

	public static ArrayList<TalkEntity> getTalks(Context context) {
		// With no selection, every talk is returned, pinned talks first.
		return query(context, null, null);
	}

	private static ArrayList<TalkEntity> query(Context context, String selection, String[] args) {
		ArrayList<TalkEntity> talks = new ArrayList<TalkEntity>();
		// The lock and the database cover only the cursor read. Participants are filled in after
		// the finally block, once this database has been closed.
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query(DataBaseColumns.TABLE_TALK, null, selection, args, null, null, ORDER);
				while (cur.moveToNext()) {
					TalkEntity talk = new TalkEntity();
					talk.Id = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_ID)));
					talk.Name = cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_NAME));
					talk.Type = TalkType.valueOf(cur.getInt(cur.getColumnIndex(DataBaseColumns.TALK_TYPE)));
					talk.DriverId = optGuid(cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_DRIVER_ID)));
					talk.PassengerId = optGuid(cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_PASSENGER_ID)));
					talk.UserTalk.Image = optGuid(cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_IMAGE)));
					talk.CreatedDate = DateTimeUtility.covertStringToDate(cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_CREATED_DATE)));
					talk.lastMessageDate = DateTimeUtility.covertStringToDate(cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_LAST_MESSAGE_DATE)));
					talk.unreadCount = cur.getInt(cur.getColumnIndex(DataBaseColumns.TALK_UNREAD_COUNT));
					// A talk counts as pinned only when the column holds exactly 1.
					talk.isTop = cur.getInt(cur.getColumnIndex(DataBaseColumns.TALK_IS_TOP)) == 1;
					// A missing or unparsable created date becomes the epoch (Date(0)), so
					// CreatedDate is never null. lastMessageDate can still be null.
					if (talk.CreatedDate == null) {
						talk.CreatedDate = new Date(0);
					}
					talks.add(talk);
				}
			} finally {
				// The finally block closes the cursor and the database even when a row fails to
				// parse, for example when Guid.parse meets bad text.
				if (cur != null) {
					cur.close();
				}
				db.close();
			}
		}
		for (TalkEntity talk : talks) {
			talk.Participants = TalkParticipantDB.getTalkParticipants(context, talk.Id);
		}
		return talks;
	}

	private static Guid optGuid(String text) {
		// Null and empty text both map to null. Any other text must parse as a Guid.
		return text == null || text.length() == 0 ? null : Guid.parse(text);
	}

	/**
	 * dateText is stored as given. ORDER compares it as text against created dates written by
	 * getDateTimeString, so it sorts correctly only in that same "yyyy-MM-dd HH:mm:ss" form.
	 * status must not be null.
	 */
	public static void updateTalkLastMessage(Context context, Guid talkId, String text, String dateText, MessageSendStatus status) {
		ContentValues values = new ContentValues();
		values.put(DataBaseColumns.TALK_LAST_MESSAGE_TEXT, text);
		values.put(DataBaseColumns.TALK_LAST_MESSAGE_DATE, dateText);
		values.put(DataBaseColumns.TALK_SEND_STATUS, status.toInt());
		update(context, talkId, values);
	}

	/**
	 * The unread count grows by count (the number of new messages saved); returns the stored
	 * count after the change, or 0 when the talk is not stored.
	 */
	public static int updateTalkUnreadCount(Context context, Guid talkId, int count) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			Cursor cur = null;
			try {
				// The increment happens inside SQL, and IFNULL treats a null count as 0. For
				// example, a stored 2 with count 3 becomes 5. When no talk has this Id, nothing
				// changes and the read-back finds no row, so the method returns 0.
				db.execSQL("UPDATE " + DataBaseColumns.TABLE_TALK + " SET " + DataBaseColumns.TALK_UNREAD_COUNT + "=IFNULL("
						+ DataBaseColumns.TALK_UNREAD_COUNT + ",0)+? WHERE " + DataBaseColumns.TALK_ID + "=?",
						new Object[] { count, talkId.toString() });
				cur = db.query(DataBaseColumns.TABLE_TALK, new String[] { DataBaseColumns.TALK_UNREAD_COUNT },
						DataBaseColumns.TALK_ID + "=?", new String[] { talkId.toString() }, null, null, null);
				// The value is read back under the same lock, so it is the count right after this
				// change.
				return cur.moveToFirst() ? cur.getInt(0) : 0;
			} finally {
				if (cur != null) {
					cur.close();
				}
				db.close();
			}
		}
	}

	/**
	 * Goes through update, so a talk that is not stored stays absent.
	 */
	public static void clearTalkUnreadCount(Context context, Guid talkId) {
		ContentValues values = new ContentValues();
		values.put(DataBaseColumns.TALK_UNREAD_COUNT, 0);
		update(context, talkId, values);
	}

	/**
	 * The sum of every talk's unread count.
	 */
	public static int getAllUnreadMessageNumber(Context context) {
		int sum = 0;
		// For example, counts 2 and 5 give 7. With no unread talks the list is empty and the sum
		// is 0.
		for (int count : getUnreadCounts(context)) {
			sum += count;
		}
		return sum;
	}

	/**
	 * The unread count of each talk that has unread messages.
	 */
	public static ArrayList<Integer> getUnreadCounts(Context context) {
		ArrayList<Integer> counts = new ArrayList<Integer>();
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				// Only rows with a count above 0 are returned. A NULL count fails the comparison
				// and is left out as well.
				cur = db.query(DataBaseColumns.TABLE_TALK, new String[] { DataBaseColumns.TALK_UNREAD_COUNT },
						DataBaseColumns.TALK_UNREAD_COUNT + ">0", null, null, null, null);
				while (cur.moveToNext()) {
					counts.add(cur.getInt(0));
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
				db.close();
			}
		}
		return counts;
	}

	public static boolean getIsTop(Context context, Guid talkId) {
		TalkEntity talk = getTalk(context, talkId);
		// Loads the whole talk, participants included, just to read the flag. A missing talk gives
		// false.
		return talk != null && talk.isTop;
	}

	/**
	 * Setting the flag to 1 moves the talk ahead of all unpinned talks in ORDER.
	 */
	public static void top(Context context, Guid talkId) {
		ContentValues values = new ContentValues();
		values.put(DataBaseColumns.TALK_IS_TOP, 1);
		update(context, talkId, values);
	}

	public static void cancelTop(Context context, Guid talkId) {
		ContentValues values = new ContentValues();
		values.put(DataBaseColumns.TALK_IS_TOP, 0);
		update(context, talkId, values);
	}

	/**
	 * Deletes the Talk row only; callers remove its messages and participants.
	 */
	public static void delete(Context context, Guid talkId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			db.delete(DataBaseColumns.TABLE_TALK, DataBaseColumns.TALK_ID + "=?", new String[] { talkId.toString() });
			db.close();
		}
	}

	/**
	 * The one-to-one talk whose driver or passenger is the target user, or null.
	 */
	public static Guid QueryMessageTalkId(Context context, Guid targetUserId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				// The type is compared as text against OneToOne's int value, and the user may
				// appear in either column. With no ORDER BY, when several talks match, which one
				// comes first is not defined.
				cur = db.query(DataBaseColumns.TABLE_TALK, new String[] { DataBaseColumns.TALK_ID },
						DataBaseColumns.TALK_TYPE + "=? AND (" + DataBaseColumns.TALK_DRIVER_ID + "=? OR " + DataBaseColumns.TALK_PASSENGER_ID + "=?)",
						new String[] { String.valueOf(TalkType.OneToOne.toInt()), targetUserId.toString(), targetUserId.toString() },
						null, null, null);
				return cur.moveToFirst() ? Guid.parse(cur.getString(0)) : null;
			} finally {
				if (cur != null) {
					cur.close();
				}
				db.close();
			}
		}
	}

	/**
	 * Changes only an existing row. A missing Id updates 0 rows and inserts nothing.
	 */
	private static void update(Context context, Guid talkId, ContentValues values) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			db.update(DataBaseColumns.TABLE_TALK, values, DataBaseColumns.TALK_ID + "=?", new String[] { talkId.toString() });
			db.close();
		}
	}
}
