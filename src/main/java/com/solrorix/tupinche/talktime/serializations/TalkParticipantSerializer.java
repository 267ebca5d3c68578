/*
 * Writes talk participants as JSON objects through a JsonWriter, one at a time or as an array, and
 * reads one back from an org.json object. The role travels as its integer value. Reading takes the
 * talk id from the caller instead of the JSON, because TalkSerializer supplies the enclosing
 * talk's id for each element of its Participants array.
 */
package com.solrorix.tupinche.talktime.serializations;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.entity.TalkParticipantRole;

import java.util.List;

import org.json.JSONObject;

public class TalkParticipantSerializer {
    /**
     * Emits a whole object, so the caller positions the writer first; TalkSerializer writes the
     * "Participants" key before calling the array variant.
     */
    public static void SerializeTalkParticipant(JsonWriter jsonWriter, TalkParticipantEntity talp, TalkParticipantFormat format) {
        jsonWriter.beginObject();
        if (format.TalkId)
            jsonWriter.name("TalkId").value(talp.TalkId);
        if (format.UserId)
            jsonWriter.name("UserId").value(talp.UserId);
        if (format.Role)
            jsonWriter.name("Role").value(talp.Role.toInt());
        jsonWriter.endObject();
    }

    public static void SerializeTalkParticipants(JsonWriter jsonWriter, List<TalkParticipantEntity> talpList, TalkParticipantFormat format) {
        jsonWriter.beginArray();
        for (TalkParticipantEntity talp : talpList)
            SerializeTalkParticipant(jsonWriter, talp, format);
        jsonWriter.endArray();
    }

    public static TalkParticipantEntity DeserializeTalkParticipant(JSONObject jsonTalp , Guid talkId) {
        TalkParticipantEntity talp = new TalkParticipantEntity();
        // The id comes from the argument, so every participant read from one talk carries that
        // talk's Id.
        talp.TalkId = talkId;
        talp.UserId = JsonUtility.optGuid(jsonTalp, "UserId");
        // optInt gives 0 for an absent or non-numeric Role, so valueOf(0) is used in that case.
        talp.Role = TalkParticipantRole.valueOf(jsonTalp.optInt("Role"));
        return talp;
    }


}
