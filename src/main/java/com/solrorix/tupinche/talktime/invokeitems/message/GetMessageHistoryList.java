/*
 * Fetches one page of a user's message history in a talk. start and count set the page window, and
 * the timestamp goes as a query value. The response's Messages array is turned into a list of
 * message entities, which getOutput returns.
 */
package com.solrorix.tupinche.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.talktime.entity.MessageEntity;
import com.solrorix.tupinche.talktime.serializations.MessageSerializer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessageHistoryList extends HttpInvokeItem
{
	@SuppressWarnings("unchecked")
	public ArrayList<MessageEntity> getOutput()
	{
		return (ArrayList<MessageEntity>)getResultObject();
	}
	
	
	public GetMessageHistoryList(Guid userId, Guid talkId,int start,int count, String timestamp)
	{
		//GetMessageHistoryList get url
				
		String patten = "Users/{0}/Talks/{1}/Messages?start={2}&count={3}&timestamp={4}";
		// For example, start 20 and count 10 fill slots {2} and {3}, giving "start=20&count=10" in
		// the query.
		setRelativeUrl(UrlUtility.format(patten,userId, talkId,start,count,timestamp));
	}

	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		JSONObject json = new JSONObject(resultText);

		// Messages is read as text and parsed again as an array; if the key is absent, optString
		// yields "" and the JSONArray constructor throws.
		String messageStr= json.optString("Messages");
		JSONArray arrays=new JSONArray(messageStr);
		return MessageSerializer.DeserializeMessages(arrays);
	}
}
