/*
 * Sends GET and POST requests relative to a root URL through Apache's DefaultHttpClient. Non-empty
 * response bodies are kept in a string cache under the item's cache key. Results are delivered
 * either synchronously or from AsyncTasks. invokeInternal builds and runs one request and returns
 * its body; invoke and GetHttpRequest wrap it with cache writes and item.deserializeResult, while
 * GetCacheTask only reads the cache. invokeAsync chains these tasks by invoke type, so a cached
 * callback can be followed by a network one, and uses the BaseCache passed in, falling back to
 * HttpCacheDb. uploadFile stands apart and posts one multipart file through HttpURLConnection.
 */
package android.common.http;

import android.common.AuthorizationFailedListener;
import android.common.PageNotFoundListener;
import android.common.ParallelAsyncTask;
import android.common.StreamUtility;
import android.common.UrlUtility;
import android.common.cache.BaseCache;
import android.common.exception.ApplicationException;
import android.common.log.Logger;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpEngine {
	public static final String HTTPMETHOD_POST = "POST";
	public static final String HTTPMETHOD_GET = "GET";

	/**
	 * Holds response bodies. When it is null, every cache read and write in this class goes to
	 * HttpCacheDb instead.
	 */
	private BaseCache _cache;
	private String _rootUrl;
	/**
	 * Sent either as the AccessToken header or inside a Bearer Authorization header, depending on
	 * the item's O365 flag. setAccessToken changes it for every later request.
	 */
	private String _accessToken;
	/**
	 * Called from invokeInternal on a 401 with this engine and the invoke context. The body stays
	 * empty, so the caller sees a failure.
	 */
	private AuthorizationFailedListener _authorizationFailedListener;
	/**
	 * When set, a 404 calls it and then clears the context's callback, so a GetHttpRequest task
	 * running that context delivers no callback at all.
	 */
	public PageNotFoundListener pageNotFound;

	/**
	 * Both timeouts are in milliseconds and are applied to every client that createHttpClient
	 * builds. uploadFile uses only the connection timeout.
	 */
	private int _timeout_connection = 5000;// 连接超时
	private int _timeout_so = 10000;// 等待数据超时
	/**
	 * Extra headers added to every request invokeInternal sends, after the engine's own headers.
	 * Null means no extras.
	 */
	private HashMap<String, String> _headers = null;

	public HttpEngine(String rootUrl, String accessToken,
			AuthorizationFailedListener authorizeFailedListener) {
		_rootUrl = rootUrl;
		_accessToken = accessToken;
		_authorizationFailedListener = authorizeFailedListener;
	}

	/**
	 * Same as the first constructor, but response bodies are cached in the given cache rather than
	 * in HttpCacheDb.
	 */
	public HttpEngine(String rootUrl, String accessToken,
			AuthorizationFailedListener authorizeFailedListener, BaseCache cache) {
		_rootUrl = rootUrl;
		_accessToken = accessToken;
		_authorizationFailedListener = authorizeFailedListener;
		_cache = cache;
	}

	/**
	 * The map is stored by reference, so later changes to it show up in later requests.
	 */
	public void setHeaders(HashMap<String, String> headers) {
		_headers = headers;
	}

	public void setAccessToken(String token) {
		_accessToken = token;
	}

	public String getAccessToken() {
		return _accessToken;
	}

	/**
	 * Returns the response body only on status 200 and returns an empty string otherwise. An
	 * exception thrown inside the try is logged and recorded on the item as status 501. A method
	 * other than GET or POST throws before the try, so that exception reaches the caller.
	 */
	private String invokeInternal(HttpInvokeContext context)
			throws ClientProtocolException, IOException, ApplicationException {
		HttpInvokeItem item = context.item;
		String body = "";
		// A date in a query ("yyyy-MM-dd HH:mm:ss") is sent with its space encoded.
		String url = UrlUtility.combine(_rootUrl, item.getRelativeUrl()).replace(" ", "%20");
		// The lowercased copy is used only for the scheme tests; the URL that is sent keeps its
		// case.
		String urlString = url.toLowerCase();
		boolean is_Https = (urlString.startsWith("https://") || item.isHttps()) ? true
				: false;
		if (urlString.indexOf("://") < 0) {
			url = (is_Https ? "https://" : "http://") + url;
		}
		final String method = item.getMethod();

		HttpUriRequest request;
		// Only POST carries a body, encoded as UTF-8.
		if (method.equals(HTTPMETHOD_POST)) {
			HttpPost postRequest = new HttpPost(url);
			StringEntity s = new StringEntity(item.getRequestBody(), "UTF-8");
			postRequest.setEntity(s);
			request = postRequest;
		} else if (method.equals(HTTPMETHOD_GET)) {
			request = new HttpGet(url);
		} else {
			throw new RuntimeException(
					"HttpInvokeEngine does not support method " + method);
		}
		// Ordinary requests send the token only when the item needs it, and they ask for gzip,
		// which is decoded below. O365 requests always send the Bearer token and ask for JSON.
		if(!item.getIsO365()){
			if (item.isNeedToken()) {
				request.setHeader("AccessToken", _accessToken);
			}
			// 支持gzip压缩
			request.addHeader("Accept-Encoding", "gzip");
		}else{
			request.setHeader("Authorization","Bearer "+ _accessToken);
			request.addHeader("accept", "application/json");
		}

		if (_headers != null) {
			// addHeader is used, so a key that matches a header set above adds a second header
			// rather than replacing it.
			for (String key : _headers.keySet()) {
				request.addHeader(key, _headers.get(key));
			}
		}
		Logger.info("Network", "Http request " + method + " " + url);

		DefaultHttpClient client = null;
		try {
			// A new client is built for every request, and its connection manager is shut down in
			// the finally block even when execute throws.
			client = createHttpClient(is_Https, item);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// The status is stored before the branches run, so callbacks can read it. For example,
			// GetHttpRequest.onPostExecute skips the failure callback on a 401.
			item.setStatusCode(statusCode);
			if (statusCode == 200) { // OK
				if (item.getMethod().equals(HTTPMETHOD_POST)
						|| item.getMethod().equals(HTTPMETHOD_GET)) {
					InputStream instream = response.getEntity().getContent();
					Header contentEncoding = response
							.getFirstHeader("Content-Encoding");
					// The stream is unwrapped only when the server says the content is gzip;
					// otherwise it is read as it is.
					if (contentEncoding != null
							&& contentEncoding.getValue().equalsIgnoreCase(
									"gzip")) {
						instream = new GZIPInputStream(instream);
					}
					body = StreamUtility.readStream(instream);

					instream.close();
				} else {
					Logger.error("HttpInvokeEngine", "No method type support");
				}
			} else if (statusCode == 401) {
				Logger.warning("HttpInvokeEngine", "AuthorizationFailed");
				// The listener receives the engine and the context, so it can act on the failed
				// request.
				_authorizationFailedListener.onAuthorizationFailed(this,
						context);
			} else if (statusCode == 404) {
				Logger.error("HttpInvokeEnigne url = ", item.getRelativeUrl());
				Logger.error("HttpInvokeEngine", "Page not found");
				// Without a listener, a 404 only logs and returns an empty body.
				if (pageNotFound != null) {
					pageNotFound.onPageNotFound();
					context.callback = null;
				}
			} else if (statusCode != 201) {
				String errorInfo;
				// The request body is included in the POST log message, and the URL is included in
				// both messages.
				if (item.getMethod().equals(HTTPMETHOD_POST)) {
					errorInfo = "Http response status code : "
							+ String.valueOf(statusCode) + " Url : " + url
							+ " Method : post. Content "
							+ item.getRequestBody();
				} else {
					errorInfo = "Http response status code :"
							+ String.valueOf(statusCode) + " Url : " + url
							+ " Method : get.";
				}
				Logger.error("HttpInvokeEngine", errorInfo);

				throw new ApplicationException(errorInfo);
			}
		} catch (Exception ex) {
			item.setStatusCode(501);
			Logger.error("HttpInvokeEngine", ex.toString());
		} finally {
			if (client != null) {
				// Releases the connection. The body has already been read into a string by this
				// point.
				client.getConnectionManager().shutdown();
			}
		}
		return body;
	}

	/**
	 * Builds a fresh client with both timeouts. For HTTPS it uses a registry that has only https
	 * on port 443 and a single-connection manager.
	 */
	private final DefaultHttpClient createHttpClient(boolean is_Https,
			HttpInvokeItem invokeItem) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();

		HttpConnectionParams.setSoTimeout(params, _timeout_so);
		HttpConnectionParams.setConnectionTimeout(params, _timeout_connection);
		if (is_Https) {
			HostnameVerifier hv = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier((X509HostnameVerifier) hv);
			registry.register(new Scheme("https", socketFactory, 443));
			SingleClientConnManager mgr = new SingleClientConnManager(params,
					registry);
			client = new DefaultHttpClient(mgr, params);
			// This setter is static on HttpsURLConnection, so it changes the default verifier for
			// every later HttpsURLConnection in the process, including the one in uploadFile.
			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		} else {
			client = new DefaultHttpClient(params);
		}
		return client;
	}

	/**
	 * Reads the cache only and never touches the network. It returns the filled-in item on a hit,
	 * or null when the item cannot be cached or nothing is stored. An error thrown by
	 * deserializeResult reaches the caller.
	 */
	public HttpInvokeItem invokeCacheSynchronous(HttpInvokeItem item)
			throws Exception {
		if (item.canBeCached()) {
			String cacheKey = item.getCacheKey();
			String body;
			if (_cache != null) {
				body = _cache.getString(cacheKey);
			} else {
				body = HttpCacheDb.query(cacheKey);
			}
			if (TextUtils.isEmpty(body) == false) {
				item.setResponseBody(body);
				item.deserializeResult();
				return item;
			}
		}
		return null;
	}

	/**
	 * Synchronous version of invoke types 1 and 3. Any other type returns the item unchanged. The
	 * same item is always returned, and exceptions are logged rather than thrown, so callers check
	 * the status code or the result object. The context has a null callback, so a 404 clearing it
	 * has no effect here.
	 */
	public HttpInvokeItem invoke(HttpInvokeItem item, int invokeType) {
		HttpInvokeContext context = new HttpInvokeContext(item, invokeType,
				true, null);

		try {
			String cacheKey = item.getCacheKey();

			switch (invokeType) {
			case 3: {
				String body = invokeInternal(context);
				// An empty body leaves both the cache and the item untouched.
				if (TextUtils.isEmpty(body) == false) {
					if (_cache != null) {
						_cache.addOrUpdate(cacheKey, body);
					} else {
						HttpCacheDb.insertOrUpdate(cacheKey, body);
					}

					item.setResponseBody(body);
					item.deserializeResult();
				}
				break;
			}
			// This path reads the cache without checking canBeCached. An item using another method
			// then fails in invokeInternal, which throws for methods other than GET and POST.
			case 1: {
				String body;
				if (_cache != null) {
					body = _cache.getString(cacheKey);
				} else {
					body = HttpCacheDb.query(cacheKey);
				}
				if (TextUtils.isEmpty(body) == false) {
					item.setResponseBody(body);
					item.deserializeResult();
					return item;
				}

				body = invokeInternal(context);

				if (TextUtils.isEmpty(body) == false) {
					if (_cache != null) {
						_cache.addOrUpdate(cacheKey, body);
					} else {
						HttpCacheDb.insertOrUpdate(cacheKey, body);
					}

					item.setResponseBody(body);
					item.deserializeResult();
				}
				break;
			}
			}
		} catch (Exception e) {
			Logger.warning("GetHttpRequest",
					"failed : " + item.getRelativeUrl(), e);
		}

		return item;
	}

	/**
	 * Starts the tasks and returns at once. The callback runs on the UI thread when the flag is
	 * set and on a background thread otherwise. The cache step and the network step share one
	 * context.
	 */
	public void invokeAsync(HttpInvokeItem item, int invokeType,
			boolean isCallbackOnUIThread, HttpEngineCallback callback) {
		HttpInvokeContext context = new HttpInvokeContext(item, invokeType,
				isCallbackOnUIThread, callback);

        switch (invokeType) {
		// Invoke types: 0 reads the cache and then always refreshes from the network. 1 goes to
		// the network only on a cache miss. 2 reads the cache only. 3 goes to the network only. 4
		// is like 0, but an unchanged network result produces no second callback. For 0, 1 and 4,
		// an item that cannot be cached goes straight to the network.
		case 0: {
			// Cached result first, then always refresh from the network
			if (item.canBeCached())
				ParallelAsyncTask.executeAsyncTask(new GetCacheTask(item,
						new HttpEngineCallback() {
							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean isCache) {
								// The network task starts only after the cached result has been
								// delivered, so the callback with isCache true always comes first.
								callback.handleSuccess(item, isCache);
								ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(
										context, callback,
										isCallbackOnUIThread, false));
							}

							@Override
							public void handleFailure(HttpInvokeItem item,
									boolean isCache) {
								// A cache miss is still reported as a failure with isCache true
								// before the refresh, so callers must not treat that failure as
								// final.
								callback.handleFailure(item, isCache);
								ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(
										context, callback,
										isCallbackOnUIThread, false));
							}
						}, _cache, isCallbackOnUIThread));
			else
				ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(context,
						callback, isCallbackOnUIThread, false));
		}
			break;
		case 3:
			ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(context,
					callback, isCallbackOnUIThread, false));
			break;
		case 1: {
			if (item.canBeCached())
				ParallelAsyncTask.executeAsyncTask(new GetCacheTask(item,
						new HttpEngineCallback() {
							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean isCache) {
								// A cache hit ends type 1, and no request is sent.
								callback.handleSuccess(item, isCache);
							}

							@Override
							public void handleFailure(HttpInvokeItem item,
									boolean isCache) {
								callback.handleFailure(item, isCache);
								ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(
										context, callback,
										isCallbackOnUIThread, false));
							}
						}, _cache, isCallbackOnUIThread));
			else
				ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(context,
						callback, isCallbackOnUIThread, false));
		}
			break;
		// The caller's callback is passed straight to the task. For an item that cannot be cached,
		// no callback ever runs.
		case 2: {
			if (item.canBeCached())
				ParallelAsyncTask.executeAsyncTask(new GetCacheTask(item,
						callback, _cache, isCallbackOnUIThread));
			else{
				Logger.error("HttpInvokeEngine",
						"The invoke requires the cached result. but the invoke item cannot be cached."+item.getRelativeUrl());
			}
		}
			break;
		case 4: {
			if (item.canBeCached())
				ParallelAsyncTask.executeAsyncTask(new GetCacheTask(item,
						new HttpEngineCallback() {
							@Override
							public void handleSuccess(HttpInvokeItem item,
									boolean isCache) {
								callback.handleSuccess(item, isCache);
								// compareResult is true, so a network body equal to the response
								// body just filled from the cache produces no second callback.
								ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(
										context, callback,
										isCallbackOnUIThread, true));
							}

							@Override
							public void handleFailure(HttpInvokeItem item,
									boolean isCache) {
								callback.handleFailure(item, isCache);
								ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(
										context, callback,
										isCallbackOnUIThread, true));
							}
						}, _cache, isCallbackOnUIThread));
			else
				ParallelAsyncTask.executeAsyncTask(new GetHttpRequest(context,
						callback, isCallbackOnUIThread, true));
		}
			break;
		// An unknown type only logs, so the caller never gets a callback.
		default:
			Logger.error("Start get requset", "Http invoke type error");
			break;
		}
	}

	/**
	 * Runs invokeInternal in the background, then caches and deserializes a non-empty body. It
	 * reports success or failure with isCache false, either directly on the worker thread or from
	 * onPostExecute.
	 */
	private class GetHttpRequest extends AsyncTask<Void, Void, Void> {
		private HttpInvokeContext _context = null;
		private HttpInvokeItem _item = null;
		private HttpEngineCallback _callback = null;
		private boolean _succeeded = false;
		private boolean _isCallbackOnUIThread = false;
		/**
		 * When true, a body equal to the item's current response body skips the cache write, the
		 * deserialization and the callback.
		 */
		private boolean _compareResult = false;
		private boolean _callbackOnce = false;

		public GetHttpRequest(HttpInvokeContext context,
				HttpEngineCallback callback, boolean isCallbackOnUIThread,
				boolean compareResult) {
			_context = context;
			_item = context.item;
			_callback = callback;
			_isCallbackOnUIThread = isCallbackOnUIThread;
			_compareResult = compareResult;
		}

		@Override
		protected Void doInBackground(Void... params) {
			_succeeded = false;
			try {
				String body = invokeInternal(_context);
				// Read again after the request, so any change the request made to
				// context.callback, such as the 404 branch clearing it, takes effect here.
				_callback = _context.callback;

				if (android.text.TextUtils.isEmpty(body) == false) {
					// For example, with type 4, a cached body and a network body that are the same
					// string set _callbackOnce, and neither callback path runs.
					if (_compareResult && body.equals(_item.getResponseBody())) {
						_callbackOnce = true;
					} else {
						String cacheKey = _item.getCacheKey();
						if (_cache != null) {
							_cache.addOrUpdate(cacheKey, body);
						} else {
							HttpCacheDb.insertOrUpdate(cacheKey, body);
						}

						_item.setResponseBody(body);
						_item.deserializeResult();
					}

					// Success means a non-empty body, including one that was unchanged.
					_succeeded = true;
				}
			} catch (Exception e) {
				Logger.warning("GetHttpRequest",
						"failed : " + _item.getRelativeUrl(), e);
			}

			// Only one of this path and onPostExecute delivers the result, depending on the thread
			// flag.
			if (_isCallbackOnUIThread == false && _callback != null
					&& _callbackOnce == false) {
				if (_succeeded) {
					_callback.handleSuccess(_item, false);
				} else {
					_callback.handleFailure(_item, false);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (_isCallbackOnUIThread && _callback != null
					&& _callbackOnce == false) {
				if (_succeeded) {
					_callback.handleSuccess(_item, false);
				} else {
					// On the UI-thread path a 401 produces no failure callback, because the
					// authorization-failed listener has already been called.
					if(_item.getStatusCode()!=401)
					_callback.handleFailure(_item, false);
				}
			}
		}
	}

	/**
	 * Looks up the item's cache key in the given cache, or in HttpCacheDb when the cache is null,
	 * and reports with isCache true.
	 */
	private static class GetCacheTask extends AsyncTask<Void, Void, Void> {
		private HttpInvokeItem _item = null;
		private HttpEngineCallback _callback = null;
		private BaseCache _cache = null;
		private boolean _succeeded = false;
		private boolean _isCallbackOnUIThread = false;

		public GetCacheTask(HttpInvokeItem item, HttpEngineCallback callback,
				BaseCache cache, boolean isCallbackOnUIThread) {
			_item = item;
			_callback = callback;
			_cache = cache;
			_isCallbackOnUIThread = isCallbackOnUIThread;
		}

		@Override
		protected Void doInBackground(Void... params) {
			_succeeded = false;
			try {
				String cacheKey = _item.getCacheKey();
				String body;
				if (_cache != null) {
					body = _cache.getString(cacheKey);
				} else {
					body = HttpCacheDb.query(cacheKey);
				}
				// A missing or empty body reports failure. If deserializeResult throws, failure is
				// reported too, even though the response body has already been set.
				if (TextUtils.isEmpty(body) == false) {
					_item.setResponseBody(body);
					_item.deserializeResult();
					_succeeded = true;
				}
			} catch (Exception e) {
				Logger.error("GetCacheTask", "failed : "
						+ _item.getRelativeUrl(), e);
			}

			if (_isCallbackOnUIThread == false && _callback != null) {
				if (_succeeded) {
					_callback.handleSuccess(_item, true);
				} else {
					_callback.handleFailure(_item, true);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (_isCallbackOnUIThread && _callback != null) {
				if (_succeeded) {
					_callback.handleSuccess(_item, true);
				} else {
					_callback.handleFailure(_item, true);
				}
			}
		}
	}

	/**
	 * Sends a single multipart/form-data POST on the calling thread to the full URL given, not one
	 * built on the root URL, with no token header. It returns the response body on 200 and an
	 * empty string otherwise. I/O errors reach the caller after the streams are closed.
	 */
	public String uploadFile(String url, String photoName, byte[] imageByte,
			AuthorizationFailedListener authorizationFailed) throws Exception{

		String end = "\r\n";
		String twoHyphens = "--";
		// A random UUID is used as the boundary, so it is very unlikely to appear in the file
		// bytes.
		String boundary = UUID.randomUUID().toString();

		String body = "";
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(_timeout_connection);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false); // Don't use a cached copy.
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data;"
				+ "boundary=" + boundary);

		DataOutputStream dos = null;
		InputStream is = null;
		try {
		dos = new DataOutputStream(conn.getOutputStream());
		dos.writeBytes(twoHyphens + boundary + end);
		// Only the last path segment is sent as the file name. For example, "dir/a.jpg" gives
		// "a.jpg", and a name with no slash is kept whole because lastIndexOf returns -1.
		dos.writeBytes("Content-Disposition: form-data; name=\"file\";"
				+ " filename=\""
				+ photoName.substring(photoName.lastIndexOf("/") + 1) + "\""
				+ end);
		// The blank line ends the part headers; the part has no Content-Type of its own.
		dos.writeBytes(end);

		ByteArrayInputStream fileInputStream = new ByteArrayInputStream(
				imageByte);
		// Copies the bytes into the request in chunks of 1024.
		byte[] buffer = new byte[1024];
		int length = -1;
		while ((length = fileInputStream.read(buffer)) != -1) {
			dos.write(buffer, 0, length);
		}
		fileInputStream.close();
		dos.writeBytes(end);

		// The closing delimiter is "--" + boundary + "--" followed by CRLF.
		StringBuilder sbEnd = new StringBuilder();
		sbEnd.append(twoHyphens);
		sbEnd.append(boundary);
		sbEnd.append(twoHyphens);
		sbEnd.append(end);
		dos.writeBytes(sbEnd.toString());
		dos.flush();

		// Waits for the server's status after the request body has been written.
		int httpStatusCode = conn.getResponseCode();
		if (httpStatusCode == 200) {
			is = conn.getInputStream();
			body = StreamUtility.readStream(is);
		} else if (httpStatusCode == 401) {
			// The listener receives a null context here, and the body stays empty.
			authorizationFailed.onAuthorizationFailed(this, null);
		} else {
			Logger.error("HttpInvokeEngine",
					"Upload image failed. The http response status code is "
							+ httpStatusCode + ". The request url is " + url);
		}
		} finally {
			if (dos != null) {
				dos.close();
			}
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
		return body;
	}
}
