/*
 * Fetches an image token with GET from Image/ImageToken and parses the code, token, bucket and
 * base URL into its own result class.
 */
package com.solrorix.tupinche.common.invokeitems;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class GetImageToken extends HttpInvokeItem {
	public GetImageTokenResult getOutput() {
		return (GetImageTokenResult) getResultObject();
	}

	public GetImageToken() {
		String url = "Image/ImageToken";
		setMethod("GET");
		setRelativeUrl(url);
		JsonWriter jsonWriter = new JsonWriter();
		setRequestBody(jsonWriter.close());
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jsonObject = new JSONObject(body);
		GetImageTokenResult result = new GetImageTokenResult();
		// Code defaults to 0 when missing, and the string fields default to empty strings.
		result.code = jsonObject.optInt("Code", 0);
		result.qiniuToken = jsonObject.optString("QiniuToken");
		result.bucket =  jsonObject.optString("Bucket");
		result.qiniuBaseUrl =jsonObject.optString("QiniuBaseUrl");
		return result;
	}

	/**
	 * Inner class, created only inside deserializeResult.
	 */
	public class GetImageTokenResult{
		public int code;
		public String bucket;
		public String qiniuToken;
		public String qiniuBaseUrl;
	}

}
