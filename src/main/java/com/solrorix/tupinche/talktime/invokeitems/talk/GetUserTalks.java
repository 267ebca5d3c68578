/*
 * Fetches all talks of a user and turns the JSON array response into a list of talk entities,
 * which getOutput returns.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.talktime.entity.TalkEntity;
import com.solrorix.tupinche.talktime.serializations.TalkSerializer;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetUserTalks extends HttpInvokeItem
{
	public GetUserTalks(Guid userId)
	{
		String patten = "Users/{0}/Talks";
		setRelativeUrl(UrlUtility.format(patten, userId));		
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<TalkEntity> getOutput()
	{
		return (ArrayList<TalkEntity>)getResultObject();
	}
	
	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		ArrayList<TalkEntity> talkEntitys = new ArrayList<TalkEntity>();
		// The body must be a top-level JSON array; anything else makes the constructor throw.
		JSONArray talksJson = new JSONArray(resultText);
		if (talksJson !=null){
			// The value from TalkSerializer.deserialize is cast to ArrayList, so it must be an
			// ArrayList for the cast to succeed.
			talkEntitys = (ArrayList<TalkEntity>)TalkSerializer.deserialize(talksJson);
		}
		return talkEntitys;
	}
}
