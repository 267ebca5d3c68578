/*
 * Fetches the new messages of a user in a talk. Only the NewMessages array and an optional
 * Timestamp are read into the Result; the reply's code and description are not kept.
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

public class GetNewMessages extends HttpInvokeItem {
	public Result getOutput() {
		return (Result) getResultObject();
	}

	public GetNewMessages(Guid userId, Guid talkId) {
		// GetNewMessages get url

		String patten = "Users/{0}/Talks/{1}/NewMessages";
		setRelativeUrl(UrlUtility.format(patten, userId, talkId));
	}

	@Override
	protected Object deserializeResult(String resultText) throws Exception {
		JSONObject json = new JSONObject(resultText);
		// optJSONArray yields null when NewMessages is absent or not an array; that null is passed
		// to DeserializeMessages unchanged.
		JSONArray message = json.optJSONArray("NewMessages");
		Result result = new Result();
		result.messages = MessageSerializer.DeserializeMessages(message);
		// Without a Timestamp key the field stays null.
		if (json.has("Timestamp")) {
			result.timestamp = json.optString("Timestamp");
		}
		return result;
	}

	public class Result {
		public String timestamp;
		public ArrayList<MessageEntity> messages;
	}
}
