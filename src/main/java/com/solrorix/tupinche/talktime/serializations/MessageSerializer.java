/*
 * Converts message entities to and from JSON. Writing goes through a streaming JsonWriter and
 * emits one object per message, holding only the fields switched on in a MessageFormat; the list
 * variant wraps those objects in an array. Reading builds entities from org.json objects, and the
 * list variant calls the single-object reader for each element. The message type travels as its
 * integer form both ways, and the created date is parsed and shifted from UTC to local time on
 * read.
 */
package com.solrorix.tupinche.talktime.serializations;

import android.common.DateTimeUtility;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.entity.MessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageSerializer {
    /**
     * Writes one complete object, so the writer must already be where a value is expected, such as
     * after name() or inside an array.
     */
    public static void SerializeMessage(JsonWriter jsonWriter, MessageEntity message, MessageFormat format) {
        jsonWriter.beginObject();
        if (format.Id)
            jsonWriter.name("Id").value(message.Id);
        if (format.TalkId)
            jsonWriter.name("TalkId").value(message.TalkId);
        if (format.CreatorUserId)
            jsonWriter.name("CreatorUserId").value(message.CreatorUserId);
        if (format.Type)
            jsonWriter.name("Type").value(message.Type.toInt());
        if (format.Text)
            jsonWriter.name("Text").value(message.Text);
        if (format.AttachmentsJson)
            jsonWriter.name("AttachmentsJson").value(message.AttachmentsJson);
        if (format.CreatedDate)
            jsonWriter.name("CreatedDate").value(message.CreatedDate);
        jsonWriter.endObject();
    }

    /**
     * Every element is written with the same format, so field selection cannot vary per message.
     */
    public static void SerializeMessages(JsonWriter jsonWriter, List<MessageEntity> messageList, MessageFormat format) {
        jsonWriter.beginArray();
        for (MessageEntity message : messageList)
            SerializeMessage(jsonWriter, message, format);
        jsonWriter.endArray();
    }

    public static MessageEntity DeserializeMessage(JSONObject jsonMessage) throws Exception {
        MessageEntity message = new MessageEntity();
        message.Id = JsonUtility.optGuid(jsonMessage, "Id");
        message.TalkId = JsonUtility.optGuid(jsonMessage, "TalkId");
        message.CreatorUserId = JsonUtility.optGuid(jsonMessage, "CreatorUserId");
        // optInt yields 0 when Type is missing or not numeric, and that 0 is what valueOf
        // receives.
        message.Type =MessageType.valueOf(jsonMessage.optInt("Type"));
        message.Text=jsonMessage.optString("Text");
        message.AttachmentsJson= jsonMessage.optString("AttachmentsJson");
        String createdDate=jsonMessage.optString("CreatedDate");
        // A missing or empty CreatedDate is not parsed and leaves the entity's own default in
        // place.
        if(!TextUtils.isEmpty(createdDate))
            message.CreatedDate= DateTimeUtility.convertUtcToLocal( DateTimeUtility.covertStringToDate(createdDate));
        return message;
    }

    public static ArrayList<MessageEntity> DeserializeMessages(JSONArray messages) throws Exception {
        // A null array gives an empty list instead of an exception.
        if(messages==null)
            return new ArrayList<MessageEntity>();
        ArrayList<MessageEntity> messageList = new ArrayList<>();
        // Entities are added in array order, so index i of the result matches element i of the
        // input.
        for (int i = 0; i < messages.length(); i++)
            messageList.add(DeserializeMessage( messages.optJSONObject(i)));
        return messageList;
    }


}
