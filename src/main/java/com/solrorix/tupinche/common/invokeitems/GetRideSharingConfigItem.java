/*
 * Describes a GET request to Config/RideSharing and parses its JSON body into a Result; getOutput
 * returns that Result once the request has run.
 */
package com.solrorix.tupinche.common.invokeitems;

import android.common.http.HttpInvokeItem;

import org.json.JSONObject;

/**
 * Reads the app's configuration (suggested version and upgrade URL) from the domain root.
 */
public class GetRideSharingConfigItem extends HttpInvokeItem {
	public Result getOutput() {
		return (Result) getResultObject();
	}

	public GetRideSharingConfigItem() {
		setMethod("GET");
		setRelativeUrl("Config/RideSharing");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jsonObject = new JSONObject(body);
		Result result = new Result();
		// A missing key becomes an empty string rather than null.
		result.suggestedVersion = jsonObject.optString("SuggestedVersion");
		result.upgradeUrl = jsonObject.optString("UpgradeUrl");
		return result;
	}

	public class Result {
		public String suggestedVersion;
		public String upgradeUrl;
	}
}
