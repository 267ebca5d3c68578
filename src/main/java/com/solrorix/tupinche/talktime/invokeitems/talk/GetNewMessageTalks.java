/*
 * Fetches the ids of a user's talks that have new messages, returned as a list of Guids by
 * getOutput.
 */
package com.solrorix.tupinche.talktime.invokeitems.talk;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetNewMessageTalks extends HttpInvokeItem
{
	public GetNewMessageTalks(Guid userId)
	{
		String patten = "Users/{0}/Talks/NewMessageTalks";
		setRelativeUrl(UrlUtility.format(patten, userId));
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Guid> getOutput()
	{
		return (ArrayList<Guid>)getResultObject();
	}
	
	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		ArrayList<Guid> talkIds = new ArrayList<Guid>();
		
		// The body must be a top-level JSON array of id strings; each element is parsed into a
		// Guid and kept in the array's order.
		JSONArray json = new JSONArray(resultText);
		for(int i=0; i < json.length(); i++)
		{
			talkIds.add(Guid.parse(json.optString(i)));
		}
		
		return talkIds;
	}
	
}
