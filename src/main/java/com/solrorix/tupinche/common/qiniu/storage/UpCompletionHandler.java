package com.solrorix.tupinche.common.qiniu.storage;

import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
	/**
	 * Called on the main thread; response is the upload host's JSON reply, or null.
	 */
	void complete(String key, ResponseInfo info, JSONObject response);
}
