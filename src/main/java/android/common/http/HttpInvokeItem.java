/*
 * Holds one request for HttpEngine: its method, relative URL and body, plus flags for the token,
 * HTTPS and O365. After execution it also holds the raw response, the status code and a
 * deserialized result. The engine reads the request fields, writes the status and body, then calls
 * deserializeResult, which delegates to an overridable deserializeResult(String) that builds the
 * result object.
 */
package android.common.http;

import android.common.MD5;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class HttpInvokeItem {
	/**
	 * The default result: the JSON Code and Description, or 0 and an empty string when they are
	 * absent.
	 */
	public static class HttpInvokeItemStandardOutput {
		public long code = 0;
		public String description = "";
	}

	private String _relativeUrl = "";
	private String _method = "GET";
	private String _requestBody = "";
	private String _responseBody = "";
	private boolean _isNeedToken = true;
	private int _timeout = 20000;
	private Object _resultObject = null;
	private boolean _isHttps = false;

	private boolean _accessTokenExpireCallback = true;

	/**
	 * Stays -1 until a request finishes; HttpEngine then stores the HTTP status, or 501 after an
	 * exception.
	 */
	private int statusCode = -1;
	private int failedCount=0;

	private boolean isO365;

	/**
	 * Only GET and POST can be cached, which are also the only methods HttpEngine sends. Async
	 * type 2 does nothing for other methods; types 0, 1 and 4 go straight to the network.
	 */
	public boolean canBeCached() {
		return _method.equals("GET") || _method.equals("POST");
	}

	/**
	 * A GET is keyed by its relative URL as it stands. Other methods use the MD5 of the method,
	 * the URL, a space and the body, so a POST to "a/b" with body "x" hashes "POSTa/b x". Two
	 * POSTs that differ only in their body therefore get separate entries.
	 */
	public String getCacheKey() {
		String key = "";
		if (_method.equals("GET")) {
			key = _relativeUrl;
		} else if (_method.equals("POST")) {
			key = MD5.calculateMD5(_method + _relativeUrl + " " + _requestBody);
		} else{
			key = MD5.calculateMD5(_method + _relativeUrl + " " + _requestBody);
		}

		return key;
	}

	public boolean isNeedToken() {
		return _isNeedToken;
	}

	public void setNeedToken(boolean b) {
		_isNeedToken = b;
	}

	public final String getMethod() {
		return _method;
	}

	public final void setMethod(String method) {
		_method = method;
	}

	public final String getRelativeUrl() {
		return this._relativeUrl;
	}

	public final void setRelativeUrl(String url) {
		this._relativeUrl = url;
	}

	public final String getRequestBody() {
		return _requestBody;
	}

	public final void setRequestBody(String value) {
		_requestBody = value;
	}

	public final int getTimeout() {
		return _timeout;
	}

	public final void setTimeout(int timeout) {
		_timeout = timeout;
	}

	public final void setResponseBody(String value) {
		_responseBody = value;
	}

	public final String getResponseBody() {
		return _responseBody;
	}

	final void setResultObject(Object value) {
		_resultObject = value;
	}

	public final Object getResultObject () {
		return _resultObject;
	}

	public boolean isAccessTokenExpireCallback() {
		return _accessTokenExpireCallback;
	}

	public void setAccessTokenExpireCallback(boolean callback) {
		_accessTokenExpireCallback = callback;
	}


	/**
	 * Turns the current response body into the result object; HttpEngine calls it right after
	 * setResponseBody.
	 */
	final void deserializeResult() throws Exception {
		String body = getResponseBody();
		Object result = deserializeResult(body);
		setResultObject(result);
	}

	protected Object deserializeResult(String body) throws Exception {
		JSONObject jsonObject = JsonUtility.parseJsonObject(body);
		// When parsing yields null, an empty object is used, so the result is code 0 with an empty
		// description.
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		HttpInvokeItemStandardOutput output = new HttpInvokeItemStandardOutput();
		output.code = jsonObject.optInt("Code");
		output.description = jsonObject.optString("Description");

		return output;
	}

	public boolean isHttps() {
		return _isHttps;
	}

	public void setHttps(boolean isHttps) {
		_isHttps = isHttps;
	}

	public int getStatusCode(){
		return statusCode;
	}

	public void setStatusCode(int statusCode){
		this.statusCode = statusCode;
	}
	public void setIsO365(boolean isO365){this.isO365 = isO365;}
	public boolean getIsO365(){return isO365;}

	public int getFailedCount() {
		return failedCount;
	}

	/**
	 * Adds one on each call rather than taking a value.
	 */
	public void setFailedCount() {
		this.failedCount++;
	}
}
