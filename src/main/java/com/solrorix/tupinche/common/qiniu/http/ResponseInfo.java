package com.solrorix.tupinche.common.qiniu.http;

/**
 * How one upload went: the HTTP status (-1 when the server was not reached), the server's request
 * id and its error text, if any.
 */
public final class ResponseInfo {
	public final int statusCode;
	public final String reqId;
	public final String error;

	public ResponseInfo(int statusCode, String reqId, String error) {
		this.statusCode = statusCode;
		this.reqId = reqId;
		this.error = error;
	}

	public boolean isOK() {
		return statusCode == 200 && error == null;
	}

	@Override
	public String toString() {
		return "{statusCode:" + statusCode + ", reqId:" + reqId + ", error:" + error + "}";
	}
}
