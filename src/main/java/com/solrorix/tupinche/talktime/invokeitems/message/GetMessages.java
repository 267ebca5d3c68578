/*
 * Fetches a user's messages in a talk. It returns a Result with the response code, description and
 * parsed message list, plus the server's timestamp when the reply has one.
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

public class GetMessages extends HttpInvokeItem {
	public Result getOutput() {
		return (Result) getResultObject();
	}

	public GetMessages(Guid userId, Guid talkId) {
		// GetMessages get url

		String patten = "Users/{0}/Talks/{1}/Messages?timestamp=";
		// The pattern has no {2} slot, so only the user and talk ids are filled and the timestamp
		// parameter is sent without a value.
		setRelativeUrl(UrlUtility.format(patten, userId, talkId));
	}

	@Override
	protected Object deserializeResult(String resultText) throws Exception {
		JSONObject json = new JSONObject(resultText);
		// optJSONArray yields null when Messages is absent or is not an array, and that value goes
		// straight to DeserializeMessages.
		JSONArray message = json.optJSONArray("Messages");
		Result result = new Result();
		result.code = json.optInt("Code");
		result.description = json.optString("Description");
		result.messages = MessageSerializer.DeserializeMessages(message);
		// timestamp stays null unless the response has the key, so callers can tell a missing
		// timestamp from an empty one.
		if (json.has("Timestamp")) {
			result.timestamp = json.optString("Timestamp");
		}
		return result;
	}

	public class Result {
		public int code;
		public String description;
		public String timestamp;
		public ArrayList<MessageEntity> messages;
	}
}
