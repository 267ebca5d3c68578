/*
 * Sends bytes to the upload host on a new thread per call and reports back through the handler.
 * put reads the file into memory and writes a multipart body of token, key and file parts. It then
 * reads the JSON reply, taking it from the error stream for status 400 and up, and posts a
 * ResponseInfo and the parsed JSON to the main looper.
 */
package com.solrorix.tupinche.common.qiniu.storage;

import android.common.StorageUtility;
import android.common.StreamUtility;
import android.os.Handler;
import android.os.Looper;

import collaboration.infrastructure.CollaborationHeart;

import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Form upload to the image upload host (CollaborationHeart.uploadUrl): a multipart POST with the
 * fields token, key and file, answered with {hash, key} or {error}. The handler hears the result
 * on the main thread.
 */
public class UploadManager {

	public void put(String filePath, String key, String token, UpCompletionHandler handler, Object options) {
		put(StorageUtility.getFileBytes(filePath), key, token, handler, options);
	}

	public void put(final byte[] data, final String key, final String token, final UpCompletionHandler handler, Object options) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = -1;
				String error = null;
				JSONObject json = null;
				HttpURLConnection connection = null;
				try {
					String boundary = UUID.randomUUID().toString();
					connection = (HttpURLConnection) new URL(CollaborationHeart.uploadUrl).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					try (OutputStream out = connection.getOutputStream()) {
						// Part order matters to field(): only the token part, written first, has
						// no CRLF before its boundary line.
						out.write(field(boundary, "token", null)); out.write(token.getBytes(StandardCharsets.UTF_8));
						out.write(field(boundary, "key", null)); out.write(key.getBytes(StandardCharsets.UTF_8));
						out.write(field(boundary, "file", key)); out.write(data == null ? new byte[0] : data);
						out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
					}
					status = connection.getResponseCode();
					try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
						// An empty or missing body makes JSONObject throw; the catch then turns
						// the exception text into the error.
						json = new JSONObject(in == null ? "" : StreamUtility.readStream(in));
					}
					error = json.has("error") ? json.optString("error") : null;
				} catch (Exception e) {
					error = e.toString();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				// Any non-200 status carries an error: a 500 reply with no error text becomes
				// "HTTP 500", and if the connection failed before a status was read, status stays
				// -1 and the error is the exception text.
				final ResponseInfo info = new ResponseInfo(status, status == 200 ? error : (error == null ? "HTTP " + status : error));
				final JSONObject response = json;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.complete(key, info, response);
					}
				});
			}
		}).start();
	}

	/**
	 * Builds one part's header, and a fileName adds the filename and an octet-stream content type.
	 * For the key part it yields CRLF, --boundary, CRLF, Content-Disposition: form-data;
	 * name="key", then a blank line.
	 */
	private static byte[] field(String boundary, String name, String fileName) {
		String head = (name.equals("token") ? "" : "\r\n") + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n";
		return head.getBytes(StandardCharsets.UTF_8);
	}
}
