/*
 * Reads and writes rows of the Message table, turning MessageEntity objects into ContentValues and
 * cursor rows back into entities. Every method takes the shared TalkTimeDatabaseHelper.dbSync
 * lock, gets the database from the helper singleton and closes it before returning, so no handle
 * is kept between calls. Lookups match the message Id or the TalkId as the Guid's string form, and
 * lists come back ordered by OrderId descending. The read methods swallow exceptions and return
 * what they have so far: a partial or empty list, 0, false or null.
 */
package com.solrorix.tupinche.talktime.database;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageSendStatus;
import com.solrorix.tupinche.talktime.entity.MessageType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageDB {

	/**
	 * Returns 0 without writing if a row with this Id already exists; otherwise returns the result
	 * of SQLiteDatabase.insert, which is the new row id or -1 on failure. CreatedDate falls back
	 * to the current time when the entity has none, and either value is formatted as yyyy-MM-dd
	 * HH:mm:ss.
	 */
	public static long insertMessage(Context context, MessageEntity entity,
			MessageSendStatus sendStatus, boolean read) {
		if (isMessageExist(context, entity.Id)) {
			return 0;
		}
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			ContentValues values = new ContentValues();
			values.put(DataBaseColumns.MESSAGE_ID, entity.Id.toString());
			values.put(DataBaseColumns.MESSAGE_TALK_ID, entity.TalkId.toString());
			values.put(DataBaseColumns.MESSAGE_CREATOR_USER_ID, entity.CreatorUserId.toString());
			values.put(DataBaseColumns.MESSAGE_TYPE, entity.Type.toInt());
			values.put(DataBaseColumns.MESSAGE_TEXT, entity.Text);
			values.put(DataBaseColumns.MESSAGE_SEND_STATUS, sendStatus.toInt());
			values.put(DataBaseColumns.MESSAGE_READ, read ? 1 : 0);
			values.put(DataBaseColumns.MESSAGE_ATTACHMENT_JSON, entity.AttachmentsJson);
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat formatter = new SimpleDateFormat(
				    "yyyy-MM-dd HH:mm:ss"); 
			if (entity.CreatedDate == null) {
				values.put(DataBaseColumns.MESSAGE_CREATED_DATE, formatter.format(date));
			} else {
				values.put(DataBaseColumns.MESSAGE_CREATED_DATE, formatter.format(entity.CreatedDate));
			}
			
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			long ret = db.insert(DataBaseColumns.TABLE_MESSAGE, null, values);
			db.close();
			
			return ret;
		}
	}
	
	/**
	 * Matches on the old Id and writes the new Id together with the send status and read flag, so
	 * a stored message can be re-keyed to another Guid. Returns the number of rows changed, which
	 * is 0 if the old Id is not stored.
	 */
	public static int updateMessage(Context context, Guid oldMessageId, Guid messageId, MessageSendStatus sendStatus, boolean read) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			ContentValues values = new ContentValues();
			values.put(DataBaseColumns.MESSAGE_ID, messageId.toString());
			values.put(DataBaseColumns.MESSAGE_SEND_STATUS, sendStatus.toInt());
			values.put(DataBaseColumns.MESSAGE_READ, read ? 1 : 0);
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			int ret = db.update(DataBaseColumns.TABLE_MESSAGE,
								values,
								DataBaseColumns.MESSAGE_ID + "=?",
								new String[] { oldMessageId.toString() });
			
			db.close();
			return ret;
		}
	}
	

	/**
	 * Replaces only the attachment JSON of the row with the given Id and returns the changed-row
	 * count.
	 */
	public static int updateMessageAttachment(Context context, Guid oldMessageId, String attachment) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			ContentValues values = new ContentValues();
			values.put(DataBaseColumns.MESSAGE_ATTACHMENT_JSON, attachment);
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			int ret = db.update(DataBaseColumns.TABLE_MESSAGE,
								values,
								DataBaseColumns.MESSAGE_ID + "=?",
								new String[] { oldMessageId.toString() });
			
			db.close();
			return ret;
		}
	}
	
	/**
	 * Builds an entity from the first row of the talk in OrderId-descending order, which is the
	 * row with the largest OrderId. Returns null when the talk has no messages or any read fails;
	 * unlike getMessages, it does not fill entity.index.
	 */
	public static MessageEntity getTopMessage(Context context, Guid talkId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			MessageEntity entity = null;
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query(DataBaseColumns.TABLE_MESSAGE,
								null,
								DataBaseColumns.MESSAGE_TALK_ID + "=?",
								new String[] { talkId.toString() },
								null,
								null,
								DataBaseColumns.MESSAGE_ORDER_ID +" DESC");
				// if top message
				if (cur != null && cur.moveToFirst()) {
					entity = new MessageEntity(); 
					entity.Id = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_ID)));
					entity.CreatorUserId = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_CREATOR_USER_ID)));
					entity.AttachmentsJson = cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_ATTACHMENT_JSON));
					entity.Type = MessageType.valueOf(cur.getInt(cur.getColumnIndex(DataBaseColumns.MESSAGE_TYPE)));
					entity.TalkId = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_TALK_ID)));
					entity.CreatedDate = DateTimeUtility.covertStringToDate(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_CREATED_DATE)));
					entity.Text = cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_TEXT));
				}
			} catch (Exception e) {
				// Returning here still runs the finally block, so the cursor and the database are
				// closed.
				return null;
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
				db.close();
			}
			
			return entity;
		}
	}
	
	/**
	 * Loads every message of the talk, largest OrderId first; a parse failure part-way ends the
	 * loop and returns the entities read before it.
	 */
	public static ArrayList<MessageEntity> getMessages(Context context, Guid talkId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query(DataBaseColumns.TABLE_MESSAGE,
								null,
								DataBaseColumns.MESSAGE_TALK_ID + "=?",
								new String[] { talkId.toString() },
								null,
								null,
								DataBaseColumns.MESSAGE_ORDER_ID +" DESC");
				if (cur != null && cur.moveToFirst()) {
					do {
					MessageEntity entity = new MessageEntity(); 
					entity.index = cur.getLong(cur.getColumnIndex(DataBaseColumns.MESSAGE_ORDER_ID));
					entity.Id = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_ID)));
					entity.CreatorUserId = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_CREATOR_USER_ID)));
					entity.AttachmentsJson = cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_ATTACHMENT_JSON));
					entity.Type = MessageType.valueOf(cur.getInt(cur.getColumnIndex(DataBaseColumns.MESSAGE_TYPE)));
					entity.TalkId = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_TALK_ID)));
					entity.CreatedDate = DateTimeUtility.covertStringToDate(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_CREATED_DATE)));
					entity.Text = cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_TEXT));
					messages.add(entity);
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
				db.close();
			}
			
			return messages;
		}
	}
	
	/**
	 * Walks the same descending cursor but keeps only rows whose zero-based position is at most
	 * start + pageSize, and later rows are still iterated and skipped. Example: start 0 keeps
	 * positions 0 to 20, which is 21 rows, and start 20 keeps positions 0 to 40. For any start of
	 * 0 or more, the result begins at the row with the largest OrderId.
	 */
	public static ArrayList<MessageEntity> getMessages(Context context, Guid talkId, int start) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {

			int pageSize = 20;
			// Starts at -1 so that the first row, after index++, has position 0.
			int index = -1;
			ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query(DataBaseColumns.TABLE_MESSAGE,
								null,
								DataBaseColumns.MESSAGE_TALK_ID + "=?",
								new String[] { talkId.toString() },
								null,
								null,
								DataBaseColumns.MESSAGE_ORDER_ID +" DESC");
				if (cur != null && cur.moveToFirst()) {
					do {
						index++;
						if (index <= start + pageSize) {
							
							MessageEntity entity = new MessageEntity(); 
							entity.index = cur.getLong(cur.getColumnIndex(DataBaseColumns.MESSAGE_ORDER_ID));
							entity.Id = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_ID)));
							entity.CreatorUserId = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_CREATOR_USER_ID)));
							entity.AttachmentsJson = cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_ATTACHMENT_JSON));
							entity.Type = MessageType.valueOf(cur.getInt(cur.getColumnIndex(DataBaseColumns.MESSAGE_TYPE)));
							entity.TalkId = Guid.parse(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_TALK_ID)));
							entity.CreatedDate = DateTimeUtility.covertStringToDate(cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_CREATED_DATE)));
							entity.Text = cur.getString(cur.getColumnIndex(DataBaseColumns.MESSAGE_TEXT));
							messages.add(entity);
						}
					} while (cur.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
				db.close();
			}
			
			return messages;
		}
	}
	
	
	/**
	 * Returns the stored status for this message Id, or null when no row matches or the read
	 * fails.
	 */
	public static MessageSendStatus getMessageSendStatus(Context context, Guid messageId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			MessageSendStatus messageSendStatus = null;
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query(DataBaseColumns.TABLE_MESSAGE,
								null,
								DataBaseColumns.MESSAGE_ID + "=?",
								new String[] { messageId.toString() },
								null,
								null,
								null);
				if (cur != null && cur.moveToFirst()) {
					messageSendStatus = MessageSendStatus.valueOf(cur.getInt(cur.getColumnIndex(DataBaseColumns.MESSAGE_SEND_STATUS)));
				} else {
					// This early return still passes through finally, so the cursor and database
					// are closed.
					return messageSendStatus;
				}
			} catch (Exception e) {
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
				db.close();
			}
			
			return messageSendStatus;
		}
	}
	
	/**
	 * True when at least one row has this Id; insertMessage uses it to skip duplicates.
	 */
	public static boolean isMessageExist(Context context, Guid messageId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			boolean isExist = false;
			ArrayList<MessageEntity> messages = new ArrayList<MessageEntity>();
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.query(DataBaseColumns.TABLE_MESSAGE,
								null,
								DataBaseColumns.MESSAGE_ID + "=?",
								new String[] { messageId.toString() },
								null,
								null,
								DataBaseColumns.MESSAGE_ORDER_ID +" DESC");
				if (cur != null && cur.getCount() > 0) {
					isExist = true;
				}
			} catch (Exception e) {
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
				db.close();
			}
			
			return isExist;
		}
	}
	

	/**
	 * Counts the talk's rows whose Read column is 0 by the query's row count; stays 0 if the query
	 * fails.
	 */
	public static int getUnreadCount(Context context, Guid talkId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			int count = 0;
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getReadableDatabase();
			Cursor cur = null;
			try {
				if (db != null) {
					cur = db.query(DataBaseColumns.TABLE_MESSAGE, null,
							DataBaseColumns.MESSAGE_TALK_ID + "=? and "
									+ DataBaseColumns.MESSAGE_READ + "=?",
							new String[] { talkId.toString(),
									String.valueOf(0) },
							null, null, null);	
				}
				if (cur != null) {
					count = cur.getCount();
				}
			} catch (Exception e) {

			} finally {
				if (cur != null) {
					cur.close();
				}
				db.close();
			}

			return count;
		}
	}
	
    /**
     * Marks every message of the talk as read, whoever created it, and returns how many rows were
     * updated; afterwards getUnreadCount gives 0 for that talk.
     */
    public static int setRead(Context context, Guid talkId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			ContentValues values = new ContentValues();
			values.put(DataBaseColumns.MESSAGE_READ, 1);
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context)
					.getWritableDatabase();

			// update message table, change status to READ
			int result = db.update(DataBaseColumns.TABLE_MESSAGE, values,
					DataBaseColumns.MESSAGE_TALK_ID + "=?",
					new String[] { talkId.toString() });

			db.close();
			return result;
		}
	}

    /**
     * Changes only the talk's rows still in Sending to SendFailed and returns how many changed;
     * rows with any other status keep it.
     */
    public static int updateMessagesStatus(Context context, Guid talkId) {
   		synchronized (TalkTimeDatabaseHelper.dbSync) {
   			ContentValues values = new ContentValues();
   			values.put(DataBaseColumns.MESSAGE_SEND_STATUS, MessageSendStatus.SendFailed.toInt());
   			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
   			int ret = db.update(DataBaseColumns.TABLE_MESSAGE, values, DataBaseColumns.MESSAGE_TALK_ID + "=? AND " + DataBaseColumns.MESSAGE_SEND_STATUS + "=?" ,
   					new String[] { talkId.toString(), String.valueOf(MessageSendStatus.Sending.toInt()) });
   			db.close();
   			return ret;
   		}
   	}
    
    /**
     * Deletes every row of the Message table across all talks; other tables are untouched.
     */
    public static void clear(Context context) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context)
					.getWritableDatabase();
			db.delete(DataBaseColumns.TABLE_MESSAGE, null, null);
			db.close();
		}
	}
    
    /**
     * Deletes all messages belonging to one talk.
     */
    public static void deleteTalkMessage(Context context, Guid talkId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			db.delete(DataBaseColumns.TABLE_MESSAGE, 
					DataBaseColumns.MESSAGE_TALK_ID + "=?", new String[] { talkId.toString() });
			db.close();
		}
	}
    
    /**
     * Deletes the row with this message Id, if there is one.
     */
    public static void deleteMessage(Context context, Guid messageId) {
		synchronized (TalkTimeDatabaseHelper.dbSync) {
			SQLiteDatabase db = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
			db.delete(DataBaseColumns.TABLE_MESSAGE, 
					DataBaseColumns.MESSAGE_ID + "=?", new String[] { messageId.toString() });
			db.close();
		}
	}
}
