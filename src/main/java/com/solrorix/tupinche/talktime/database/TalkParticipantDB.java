/*
 * Stores who takes part in each talk: bulk insert-or-replace, delete by talk, and read by talk.
 * Each method locks TalkTimeDatabaseHelper.dbSync and closes the database before returning, as
 * TalkDB does. A write that breaks a uniqueness constraint replaces the conflicting row instead of
 * failing.
 */
package com.solrorix.tupinche.talktime.database;

import android.common.Guid;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantRole;

import java.util.ArrayList;

/**
 * Static access to the TalkParticipant table, keyed by TalkId and UserId.
 */
public class TalkParticipantDB {

	/**
	 * Removes every participant row of the talk. TalkDB.delete does not touch these rows, so
	 * deleting a talk fully takes both calls.
	 */
	public static void delete(Context context, Guid talkId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			db.delete(DataBaseColumns.TABLE_TALK_PARTICIPANT, DataBaseColumns.TALK_PARTICIPANT_TALK_ID + "=?", new String[] { talkId.toString() });
			db.close();
		}
	}

	/**
	 * Inserts or replaces each participant; a null list changes nothing.
	 */
	public static void insertOrUpdateTalkParticipants(Context context, ArrayList<TalkParticipantEntity> participants) {
		if (participants == null) {
			return;
		}
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			// All participants are written while holding the lock once, but each insert stands
			// alone, so rows written before a failure stay stored.
			for (TalkParticipantEntity participant : participants) {
				ContentValues values = new ContentValues();
				// TalkId and UserId must not be null, since both are turned into text here.
				values.put(DataBaseColumns.TALK_PARTICIPANT_TALK_ID, participant.TalkId.toString());
				values.put(DataBaseColumns.TALK_PARTICIPANT_USER_ID, participant.UserId.toString());
				// A null role is stored as Attendee.
				values.put(DataBaseColumns.TALK_PARTICIPANT_ROLE, (participant.Role == null ? TalkParticipantRole.Attendee : participant.Role).toInt());
				db.insertWithOnConflict(DataBaseColumns.TABLE_TALK_PARTICIPANT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.close();
		}
	}

	/**
	 * The talk's participants in the order they were stored; empty when there are none.
	 */
	public static ArrayList<TalkParticipantEntity> getTalkParticipants(Context context, Guid talkId) {
		ArrayList<TalkParticipantEntity> participants = new ArrayList<TalkParticipantEntity>();
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query(DataBaseColumns.TABLE_TALK_PARTICIPANT, null, DataBaseColumns.TALK_PARTICIPANT_TALK_ID + "=?",
						new String[] { talkId.toString() }, null, null, "rowid");
				while (cur.moveToNext()) {
					TalkParticipantEntity participant = new TalkParticipantEntity();
					// TalkId is taken from the argument instead of being read from the row.
					participant.TalkId = talkId;
					participant.UserId = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.TALK_PARTICIPANT_USER_ID)));
					participant.Role = TalkParticipantRole.valueOf(cur.getInt(cur.getColumnIndex(DataBaseColumns.TALK_PARTICIPANT_ROLE)));
					participants.add(participant);
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
				db.close();
			}
		}
		return participants;
	}
}
