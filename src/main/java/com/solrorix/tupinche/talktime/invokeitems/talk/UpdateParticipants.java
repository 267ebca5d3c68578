/*
 * Builds a POST request that replaces the participant list of a talk. The constructor puts the
 * talk id into the URL and serializes the participants as the body. deserializeResult reads the
 * code, description and talk image id into a Result, which getOutput returns.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.talktime.entity.TalkParticipantEntity;
import com.solrorix.tupinche.talktime.serializations.TalkParticipantFormat;
import com.solrorix.tupinche.talktime.serializations.TalkParticipantSerializer;

import java.util.List;

import org.json.JSONObject;

public class UpdateParticipants extends HttpInvokeItem
{

	public Result getOutput()
	{
		return (Result)getResultObject();
	}
	
	public UpdateParticipants(Guid talkId, List<TalkParticipantEntity> participants)
	{
		String patten = "Talks/{0}/Participants/Update";
		setRelativeUrl(UrlUtility.format(patten, talkId));
		this.setMethod("POST");
		JsonWriter json = new JsonWriter();
		// The participants are written with a fresh TalkParticipantFormat, and the text from
		// closing the writer becomes the body.
		TalkParticipantSerializer.SerializeTalkParticipants(json, participants, new TalkParticipantFormat());
		
		this.setRequestBody(json.close());
	}
	
	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		JSONObject json = new JSONObject(resultText);
		
		Result result = new Result();
		
		result.code = json.optLong("Code");
		result.description = json.optString("Description");
		// The response key is TalkImageId but the field is imageId; a missing or unparseable value
		// is handled by JsonUtility.optGuid.
		result.imageId = JsonUtility.optGuid(json, "TalkImageId");
		
		return result;
	}

	
	public class Result extends HttpInvokeItemStandardOutput
	{
		public Guid imageId;		
	}
}
