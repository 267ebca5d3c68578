/*
 * Asks how many history messages a user has in a talk relative to a timestamp. The reply's count
 * and the server's timestamp are returned in a map under the keys "count" and "timestamp", which
 * getOutput casts back.
 */
package com.solrorix.tupinche.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetMessageHistoryCount extends HttpInvokeItem
{

	@SuppressWarnings("unchecked")
	public Map<String, Object> getOutput()
	{
		return (Map<String, Object>)getResultObject();
	}
	
	public GetMessageHistoryCount(Guid userId,Guid talkId, String timestamp)
	{
		//GetMessageHistoryCount get url
		
		String patten = "Users/{0}/Talks/{1}/Messages/Count?timestamp={2}";
		setRelativeUrl(UrlUtility.format(patten,userId, talkId, timestamp));
	}

	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		// Returns both the count and the timestamp from the response
		Map<String, Object> rs = new HashMap<String, Object>();
		JSONObject json = null;
		// An empty or null body gives an empty map with neither key, so callers must check for the
		// keys before reading them.
		if (!TextUtils.isEmpty(resultText)){
			json = new JSONObject(resultText);
			// A missing Count is stored as -1 and a missing Timestamp as "", so a present key does
			// not prove the server sent it.
			rs.put("count", json.optInt("Count", -1));
			rs.put("timestamp", json.optString("Timestamp",""));
		}
		return rs;
	}
}
