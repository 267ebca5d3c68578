/*
 * Looks up the talk of a given type between a creator and an attendee, with all three values in
 * the URL path. The response object is parsed into a talk entity, which getOutput returns.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.entity.TalkType;
import com.solrorix.tupinche.talktime.serializations.TalkSerializer;

import org.json.JSONObject;

public class QueryTalk extends HttpInvokeItem
{
	public TalkEntity getOutput()
	{
		return (TalkEntity)getResultObject();
	}
	
	public QueryTalk(Guid creatorId, Guid attendeeId, TalkType talkType)
	{
		String patten = "Talks/{0}/{1}/{2}/Query";
		// The talk type goes into the path as its toInt value, so slot {2} holds a number, not the
		// enum name.
		setRelativeUrl(UrlUtility.format(patten, creatorId, attendeeId, talkType.toInt()));
	}
	
	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		JSONObject json = new JSONObject(resultText);
		return TalkSerializer.DeserializeTalk(json);
	}
}
