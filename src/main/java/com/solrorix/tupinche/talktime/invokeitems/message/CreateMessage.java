/*
 * Builds a POST request that creates a message in a talk and reads back the server's reply. The
 * constructor puts the talk id into the relative URL and serializes the message entity as the JSON
 * body. deserializeResult turns the response into a Result with the code, description, new message
 * id and creation time, and getOutput returns it.
 */
package com.solrorix.tupinche.talktime.invokeitems.message;

import android.common.DateTimeUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.serializations.MessageFormat;
import com.solrorix.tupinche.talktime.serializations.MessageSerializer;

import java.util.Date;

import org.json.JSONObject;

public class CreateMessage extends HttpInvokeItem
{
	
	public Result getOutput()
	{
		return (Result)getResultObject();
	}
	
	public CreateMessage(Guid talkId,
			MessageEntity message)
	{
		//CreateMessage post url
		
		String patten = "Talks/{0}/Messages/Create";
		String url = UrlUtility.format(patten, talkId);
		this.setRelativeUrl(url);
		this.setMethod("POST");
		JsonWriter json = new JsonWriter();
		MessageSerializer.SerializeMessage(json, message, new MessageFormat());
		
		// The text from closing the writer becomes the request body, so the serializer must finish
		// writing before this call.
		this.setRequestBody(json.close());
	}

	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		JSONObject json = new JSONObject(resultText);
		
		Result result = new Result();
		
		result.code = json.optLong("Code");
		result.description = json.optString("Description");
		result.messageId = JsonUtility.optGuid(json, "MessageId");
		// The CreatedDate string is parsed to a Date and then moved from UTC to local time, so
		// createdTime is in the device's time zone.
		result.createdTime = DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(json.optString("CreatedDate")));
		
		return result;
	}
	
	public class Result extends HttpInvokeItemStandardOutput
	{
		public Guid messageId;
		
		public Date createdTime;
	}
}
