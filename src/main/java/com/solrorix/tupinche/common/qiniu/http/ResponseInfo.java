package com.solrorix.tupinche.common.qiniu.http;

/**
 * The outcome of one upload: the HTTP status, the upload host's request id and its error text.
 */
public class ResponseInfo {
	public final int statusCode;
	public final String reqId;
	public final String error;

	public ResponseInfo(int statusCode, String reqId, String error) {
		this.statusCode = statusCode;
		this.reqId = reqId;
		this.error = error;
	}

	/**
	 * True on HTTP 200 with no error.
	 */
	public boolean isOK() {
		return statusCode == 200 && error == null;
	}
}
