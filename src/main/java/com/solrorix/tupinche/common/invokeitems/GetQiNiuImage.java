/*
 * Issues a GET and parses the code, token and bucket from a JSON reply into a nested result class.
 */
package com.solrorix.tupinche.common.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class GetQiNiuImage extends HttpInvokeItem {
	public GetImageTokenResult getOutput() {
		return (GetImageTokenResult) getResultObject();
	}

	public GetQiNiuImage() {
		String url = "http://{0}.qiniudn.com";
		setMethod("GET");
		setRelativeUrl(url);
		JsonWriter jsonWriter = new JsonWriter();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jsonObject = new JSONObject(body);
		GetImageTokenResult result = new GetImageTokenResult();
		// Code defaults to 0 when missing, and no base URL is read from the reply.
		result.code = jsonObject.optInt("Code", 0);
		result.qiniuToken = jsonObject.optString("QiniuToken");
		result.bucket =  jsonObject.optString("Bucket");
		return result;
	}

	/**
	 * Separate from GetImageToken.GetImageTokenResult despite the shared name, and it has no base
	 * URL field, so the two are not interchangeable.
	 */
	public class GetImageTokenResult{
		public int code;
		public String bucket;
		public String qiniuToken;
	}

}
