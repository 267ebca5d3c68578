/*
 * POSTs to a user's CheckSignInValidation endpoint with the auto-sign-in flag and the device
 * display name. It parses the code, description and device display name from the reply.
 */
package com.solrorix.tupinche.common.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class CheckSignInValidation extends HttpInvokeItem {
	public Result getOutput() {
		return (Result) getResultObject();
	}

	public CheckSignInValidation(Guid userId, boolean isAutoSignIn, String deviceDisplayName) {
		String patten = "Users/{0}/CheckSignInValidation";
		String url = UrlUtility.format(patten, userId);
		setRelativeUrl(url);
		setMethod("POST");
		// Builds the body {"IsAutoSignIn": ..., "DeviceDisplayName": ...}, and the text returned
		// by close becomes the request body.
		JsonWriter json = new JsonWriter();
		json.beginObject();
		json.name("IsAutoSignIn").value(isAutoSignIn);
		json.name("DeviceDisplayName").value(deviceDisplayName);
		json.endObject();
		setRequestBody(json.close());
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jsonObject = new JSONObject(body);
		Result result = new Result();
		// Missing keys read as 0 or as an empty string.
		result.code = jsonObject.optInt("Code");
		result.deviceDisplayName = jsonObject.optString("DeviceDisplayName");
		result.description = jsonObject.optString("Description");
		return result;
	}

	/**
	 * Static, so it can be created without an enclosing CheckSignInValidation instance.
	 */
	public static class Result extends HttpInvokeItemStandardOutput {
		public String deviceDisplayName = "";
	}
}
