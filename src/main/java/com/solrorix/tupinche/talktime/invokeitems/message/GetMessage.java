/*
 * Builds a request for one message of a talk, with the talk id and message id filled into the URL
 * path. The response is parsed as a single message object.
 */
package com.solrorix.tupinche.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.talktime.serializations.MessageSerializer;

import org.json.JSONObject;

public class GetMessage extends HttpInvokeItem
{
	public GetMessage(Guid talkId, Guid messageId)
	{
		//GetMessage get url
		
		String patten = "Talks/{0}/Messages/{1}";
		setRelativeUrl(UrlUtility.format(patten, talkId, messageId));
	}

	@Override
	protected Object deserializeResult(String resultText) throws Exception
	{
		JSONObject json = new JSONObject(resultText);

		// The whole response body must be one JSON object; a body that is not one makes the
		// JSONObject constructor throw.
		return MessageSerializer.DeserializeMessage(json);
	}
}
