package com.solrorix.tupinche.common.qiniu.storage;

import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;

import org.json.JSONObject;

/**
 * Hears how an upload ended, on the main thread.
 */
public interface UpCompletionHandler {
	void complete(String key, ResponseInfo info, JSONObject response);
}
