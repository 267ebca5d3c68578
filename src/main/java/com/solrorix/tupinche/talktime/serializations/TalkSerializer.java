/*
 * Converts talk entities to JSON and back. SerializeTalk writes the scalar fields selected by a
 * TalkFormat and then writes a Participants array through TalkParticipantSerializer, using the
 * nested participant format. DeserializeTalk reads the talk first and passes its Id down to the
 * participant and user-talk readers, which link the children to the talk. deserialize walks an
 * array and skips any element whose parsing throws.
 */
package com.solrorix.tupinche.talktime.serializations;

import android.common.DateTimeUtility;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkSerializer {
    public static void SerializeTalk(JsonWriter jsonWriter, TalkEntity talk, TalkFormat format) {
        jsonWriter.beginObject();
        if (format.Id)
            jsonWriter.name("Id").value(talk.Id);
        if(format.Name)
            jsonWriter.name("Name").value(talk.Name);
        if (format.Type)
            jsonWriter.name("Type").value(talk.Type.toInt());
        if (format.CreatedDate)
            jsonWriter.name("CreatedDate").value(talk.CreatedDate);

        // The key is written unconditionally, and SerializeTalkParticipants then supplies only the
        // array value for it.
        jsonWriter.name("Participants");
        TalkParticipantSerializer.SerializeTalkParticipants(jsonWriter, talk.Participants, format.TalkParticipantFormat);
        jsonWriter.endObject();
    }


    public static void SerializeTalks(JsonWriter jsonWriter, List<TalkEntity> talks, TalkFormat format) {
        jsonWriter.beginArray();
        for (TalkEntity talk : talks)
            SerializeTalk(jsonWriter, talk, format);
        jsonWriter.endArray();
    }



    public static TalkEntity DeserializeTalk(JSONObject jsonTalk) throws Exception {
        TalkEntity talk = new TalkEntity();
        // Id is read before the nested sections because both child readers below receive it.
        talk.Id = JsonUtility.optGuid(jsonTalk, "Id");

        talk.DriverId= JsonUtility.optGuid(jsonTalk, "DriverId");
        talk.PassengerId = JsonUtility.optGuid(jsonTalk, "PassengerId");
        talk.Name=jsonTalk.optString("Name");

        talk.Type=TalkType.valueOf(jsonTalk.optInt("Type"));
        // The date is parsed without an emptiness check, so anything thrown for a missing or
        // malformed CreatedDate leaves this method, and deserialize then drops the talk.
        talk.CreatedDate=DateTimeUtility.convertUtcToLocal( DateTimeUtility.covertStringToDate(jsonTalk.optString("CreatedDate")));
        // When the key is absent, Participants keeps its default; when it is present, a fresh list
        // is built and each entry gets talk.Id.
        if(jsonTalk.has("Participants")) {
            talk.Participants = new ArrayList<>();
            JSONArray talkParticipants = jsonTalk.optJSONArray("Participants");
            for (int i = 0; i < talkParticipants.length(); i++)
                talk.Participants.add(TalkParticipantSerializer.DeserializeTalkParticipant( talkParticipants.optJSONObject(i), talk.Id));
        }
        if (jsonTalk.has("UserTalk")) {
            // DeserializeUserTalk uses this Id over the nested TalkId unless it is null or empty.
            talk.UserTalk = UserTalkSerializer.DeserializeUserTalk(jsonTalk.optJSONObject("UserTalk"), talk.Id);
        }
        return talk;
    }

    /**
     * Failures are printed and the element is skipped, so a five-element array with one unparsable
     * talk yields a four-element list.
     */
    static public List<TalkEntity> deserialize(JSONArray talks) {
        List<TalkEntity> answer = new ArrayList<>();
        for (int i = 0; i < talks.length(); i++) {
            try {
                answer.add(DeserializeTalk(talks.optJSONObject(i)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return answer;
    }
}
