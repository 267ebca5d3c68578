/*
 * Writes one user's settings for a talk into the UserTalk table, updating an existing row or
 * inserting a new one while holding the helper's dbSync lock.
 */
package com.solrorix.tupinche.talktime.database;

import android.common.DateTimeUtility;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solrorix.tupinche.talktime.entity.UserTalkEntity;

import java.util.Date;

public class UserTalkDB {


    public static void updateOrInsertTalk(Context context, UserTalkEntity entity) {
        synchronized (TalkTimeDatabaseHelper.dbSync) {
            ContentValues values = new ContentValues();
            values.put("TalkId", entity.TalkId.toString());
            values.put("UserId", entity.UserId.toString());
            // TalkId, UserId and Image must all be non-null, since toString is called on each of
            // them.
            values.put("Image", entity.Image.toString());
            values.put("NeedNotification", entity.NeedNotification ? 1 : 0);
            // A null Timestamp is stored as the current time.
            String timeStamp = DateTimeUtility.getDateTimeString(new Date(System.currentTimeMillis()));
            if (entity.Timestamp != null) {
                timeStamp = DateTimeUtility.getDateTimeString(entity.Timestamp);
            }
            values.put("TimeStamp", timeStamp);
            SQLiteDatabase database = TalkTimeDatabaseHelper.getInstance(context).getWritableDatabase();
            // Matches on TalkId alone, so every UserTalk row of that talk is rewritten; when none
            // matched, update returns 0 and the row is inserted instead.
            int success = database.update("UserTalk", values, "TalkId=?", new String[]{entity.TalkId.toString()});
            if (success <= 0) {
                database.insert("UserTalk", null, values);
            }
            database.close();
        }
    }
}
