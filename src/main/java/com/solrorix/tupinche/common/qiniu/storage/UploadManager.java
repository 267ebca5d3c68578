package com.solrorix.tupinche.common.qiniu.storage;

import android.os.Handler;
import android.os.Looper;

import collaboration.infrastructure.CollaborationHeart;

import com.solrorix.tupinche.common.qiniu.http.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Form upload to the storage's upload host (CollaborationHeart.uploadUrl): one multipart POST with
 * the fields token, key and file. The reply is {hash, key} or {error}; the handler hears it on the
 * main thread. The last argument of put stands for the SDK's upload options, which no caller sets.
 */
public final class UploadManager {

	public void put(byte[] data, String key, String token, UpCompletionHandler complete, Object options) {
		start(data, null, key, token, complete);
	}

	/** Uploads the file's bytes; a file that can't be read ends as a failed upload. */
	public void put(String filePath, String key, String token, UpCompletionHandler complete, Object options) {
		start(null, filePath, key, token, complete);
	}

	private static void start(final byte[] data, final String filePath, final String key, final String token,
			final UpCompletionHandler complete) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject[] response = new JSONObject[1];
				ResponseInfo result;
				try {
					result = post(data != null ? data : read(new FileInputStream(filePath)), key, token, response);
				} catch (IOException e) {
					result = new ResponseInfo(-1, null, e.toString());
				}
				final ResponseInfo info = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						complete.complete(key, info, response[0]);
					}
				});
			}
		}, "upload").start();
	}

	private static ResponseInfo post(byte[] data, String key, String token, JSONObject[] response) {
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection connection = null;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			field(body, boundary, "token", null, token.getBytes("UTF-8"));
			if (key != null) {
				field(body, boundary, "key", null, key.getBytes("UTF-8"));
			}
			field(body, boundary, "file", key == null ? "file" : key, data);
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));

			connection = (HttpURLConnection) new URL(CollaborationHeart.uploadUrl).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setFixedLengthStreamingMode(body.size());
			OutputStream out = connection.getOutputStream();
			body.writeTo(out);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = in == null ? "" : new String(read(in), "UTF-8");
			JSONObject json = text.length() == 0 ? new JSONObject() : new JSONObject(text);
			String error = json.has("error") ? json.optString("error") : null;
			if (status != 200 && error == null) {
				error = "HTTP " + status;
			}
			response[0] = json;
			return new ResponseInfo(status, connection.getHeaderField("X-Reqid"), error);
		} catch (Exception e) {
			return new ResponseInfo(-1, null, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void field(ByteArrayOutputStream body, String boundary, String name,
			String fileName, byte[] value) throws IOException {
		StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(name).append('"');
		if (fileName != null) {
			head.append("; filename=\"").append(fileName).append("\"\r\n")
					.append("Content-Type: application/octet-stream");
		}
		head.append("\r\n\r\n");
		body.write(head.toString().getBytes("UTF-8"));
		body.write(value);
		body.write("\r\n".getBytes("UTF-8"));
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
