package com.solrorix.tupinche.common.qiniu.http;

/**
 * The outcome of one upload: the HTTP status and the upload host's error text.
 */
public class ResponseInfo {
	public final int statusCode;
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	/**
	 * True on HTTP 200 with no error.
	 */
	public boolean isOK() {
		return statusCode == 200 && error == null;
	}
}
