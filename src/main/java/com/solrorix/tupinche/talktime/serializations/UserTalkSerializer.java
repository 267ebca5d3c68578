/*
 * Writes user-talk records through a JsonWriter as single objects or arrays, with fields chosen by
 * a UserTalkFormat, and reads one record back from an org.json object. The reader also fills Image
 * and Timestamp, which the writer does not emit, and converts the timestamp from UTC to local
 * time.
 */
package com.solrorix.tupinche.talktime.serializations;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.talktime.entity.UserTalkEntity;

import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

public class UserTalkSerializer {

    public static void SerializerUserTalk(JsonWriter jsonWriter, UserTalkEntity ut, UserTalkFormat format) {
        jsonWriter.beginObject();
        if (format.TalkId)
            jsonWriter.name("TalkId").value(ut.TalkId);
        if (format.UserId)
            jsonWriter.name("UserId").value(ut.UserId);
        if (format.NeedNotification)
            jsonWriter.name("NeedNotification").value(ut.NeedNotification);
        jsonWriter.endObject();
    }

    public static void SerializerUserTalks(JsonWriter jsonWriter, List<UserTalkEntity> uts, UserTalkFormat format) {
        jsonWriter.beginArray();
        for (UserTalkEntity ut : uts)
            SerializerUserTalk(jsonWriter, ut, format);
        jsonWriter.endArray();
    }

    public static UserTalkEntity DeserializeUserTalk(JSONObject jsonUT, Guid talkId) throws ParseException {
        UserTalkEntity ut = new UserTalkEntity();
        // A talk id from the caller takes precedence; the TalkId in the JSON is read only when the
        // argument is null or empty.
        if (Guid.isNullOrEmpty(talkId))
            ut.TalkId = JsonUtility.optGuid(jsonUT, "TalkId");
        else
            ut.TalkId = talkId;
        ut.UserId= JsonUtility.optGuid(jsonUT, "UserId");
        // optBoolean gives false when NeedNotification is missing or not a boolean.
        ut.NeedNotification= jsonUT.optBoolean("NeedNotification");

        ut.Image = JsonUtility.optGuid(jsonUT, "Image");
        // Unlike the message reader's CreatedDate, Timestamp is parsed with no emptiness check
        // first.
        ut.Timestamp=DateTimeUtility.convertUtcToLocal( DateTimeUtility.covertStringToDate(jsonUT.optString("Timestamp")));

        return ut;
    }
}
