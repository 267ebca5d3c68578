/*
 * Fetches one talk by its id and parses the JSON response object into a talk entity, which
 * getOutput returns.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.serializations.TalkSerializer;

import org.json.JSONObject;

public class GetTalk extends HttpInvokeItem
{
	public TalkEntity getOutput()
	{
		return (TalkEntity)getResultObject();
	}
	
	public GetTalk(Guid talkId)
	{
		String patten = "Talks/{0}";
		setRelativeUrl(UrlUtility.format(patten, talkId));		
	}
	
	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		JSONObject json = new JSONObject(resultText);
		
		// The whole body must be one JSON object; anything else makes the parse throw before
		// TalkSerializer is reached.
		return TalkSerializer.DeserializeTalk(json);
	}
}
