/*
 * Builds a request that syncs a talk's messages since the last sync timestamp. The response is
 * parsed through the single-message deserializer, and there is no typed getOutput, so callers read
 * the raw result object.
 */
package com.solrorix.tupinche.talktime.invokeitems.message;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.talktime.serializations.MessageSerializer;

import org.json.JSONObject;

public class GetSyncTalkMessages extends HttpInvokeItem {

	public GetSyncTalkMessages(Guid userId, Guid talkId,String lastSyncMessagesTimestamp) {
		// GetSyncTalkMessages get url

		String patten = "Users/{0}/Talks/{1}/Messages/Sync?lastSyncMessagesTimestamp={2}";
		setRelativeUrl(UrlUtility.format(patten, userId,talkId,lastSyncMessagesTimestamp));
	}

	@Override
	protected Object deserializeResult(String resultText) throws Exception {
		JSONObject json = new JSONObject(resultText);
		// The body must be one JSON object; a body that is not one makes the parse throw.
		return MessageSerializer.DeserializeMessage(json);
	}
}
