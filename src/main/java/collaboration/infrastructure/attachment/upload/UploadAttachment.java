/*
 * Uploads one attachment, from a byte array or a file, as a single-part multipart/form-data POST
 * on an AsyncTask, and reports progress and the outcome to an AttachmentStatusListener. Each
 * constructor first checks the attachment's declared size. Over the limit, it shows a toast and
 * calls completed with false at once; otherwise it starts FileUploadTask with the access token.
 * The task streams the body in 1024-byte reads and, on a 200 reply, stores the returned
 * AttachmentId on the attachment. Then onPostExecute calls completed with the result.
 */
package collaboration.infrastructure.attachment.upload;

import android.common.StreamUtility;
import android.common.json.JsonUtility;
import android.common.log.Logger;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import collaboration.infrastructure.attachment.callback.AttachmentStatusListener;
import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadAttachment {

	private AttachmentStatusListener _attachmentStatusListener;
	/**
	 * The limit is 10 * 1024 * 1024 = 10,485,760 bytes, compared with attachment.size rather than
	 * with the bytes actually sent; a size of exactly 10,485,760 still uploads because the test is
	 * strictly greater.
	 */
	private final static int MAX_ATTACHMENT_SIZE = 10 * 1024 * 1024;

	public UploadAttachment(String url, byte[] content, Attachment attachment, Context context, AttachmentStatusListener listener) {
		_attachmentStatusListener = listener;
		if (attachment.size > MAX_ATTACHMENT_SIZE) {
			Toast.makeText(context, "Too large attachment", Toast.LENGTH_SHORT).show();
			_attachmentStatusListener.completed(attachment, false);
		} else {
			// The access token is read here on the calling thread and sent later as the
			// AccessToken request header.
			new FileUploadTask(url, attachment, content, DirectoryConfiguration.getAccessToken(context)).execute();
		}
	}

	public UploadAttachment(String url, File file, Attachment attachment, Context context, AttachmentStatusListener listener) {
		_attachmentStatusListener = listener;
		if (attachment.size > MAX_ATTACHMENT_SIZE) {
			Toast.makeText(context, "Too large attachment", Toast.LENGTH_SHORT).show();
			_attachmentStatusListener.completed(attachment, false);
		} else {
			new FileUploadTask(url, attachment, file, DirectoryConfiguration.getAccessToken(context)).execute();
		}
	}

	/**
	 * Does the network work in doInBackground and reports the outcome in onPostExecute, which
	 * AsyncTask runs on the main thread; _isSucceeded carries the result from one to the other.
	 */
	private class FileUploadTask extends AsyncTask<Object, Integer, Void> {
		private String _accessToken;
		private String _url;
		private Attachment _attachment;
		private byte[] _data;
		private File _file;
		private boolean _isSucceeded;

		public FileUploadTask(String url, Attachment attachment, byte[] data, String accessToken) {
			_url = url;
			_attachment = attachment;
			_data = data;
			_accessToken = accessToken;
			_isSucceeded = false;
		}

		public FileUploadTask(String url, Attachment attachment, File file, String accessToken) {
			_url = url;
			_attachment = attachment;
			_accessToken = accessToken;
			_file = file;
			_isSucceeded = false;
		}

		@Override
		protected Void doInBackground(Object... params) {
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				// A random UUID suffix makes it unlikely that the delimiter occurs inside the
				// uploaded bytes.
				String boundaryString = "--------------------------" + UUID.randomUUID().toString();
				URL uri = new URL(_url);
				conn = (HttpURLConnection) uri.openConnection();
				// Chunked streaming sends the body as it is written instead of buffering it whole
				// to compute a Content-Length.
				conn.setChunkedStreamingMode(10240);
				conn.setConnectTimeout(20000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				// The header names the boundary bare; the body lines below prefix it with two
				// dashes, and the closing delimiter also ends with two dashes.
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryString);
				conn.setRequestProperty("AccessToken", _accessToken);

				OutputStream dos = conn.getOutputStream();
				dos.write(("\r\n--" + boundaryString + "\r\n").getBytes());
				dos.write(("Content-Disposition: form-data; name=\"attachmentFile\"; filename=\"" + _attachment.name + "\"").getBytes()); 
				dos.write("\r\n".getBytes());
				dos.write("Content-Type: application/octet-stream".getBytes());
				dos.write("\r\n".getBytes());
				// This empty line ends the part headers, so the attachment bytes follow directly.
				dos.write("\r\n".getBytes());

				// The byte-array constructor leaves _file null and the File constructor leaves
				// _data null, so the source read here matches the constructor that was used.
				if (_data != null) {
					is = new ByteArrayInputStream(_data);
				} else if (_file != null) {
					is = new FileInputStream(_file);
				}
				byte[] bytes = new byte[1024];
				int len = 0;
				long sum = 0;
				while ((len = is.read(bytes)) != -1) {
					sum += len;
					dos.write(bytes, 0, len);
					// The percentage is integer-divided from the running total: with a size of
					// 5000, after 2048 bytes it reports 204800 / 5000 = 40.
					_attachmentStatusListener.onPublishProgress((int) (sum * 100 / _attachment.size), _attachment);
				}
				is.close();

				dos.write("\r\n".getBytes());
				dos.write(("--" + boundaryString + "--\r\n").getBytes());
				dos.flush();

				// Reading the response code completes the request; only 200 counts as success.
				int status = conn.getResponseCode();// 200是成功
				if (status == HttpURLConnection.HTTP_OK) {
					String jsonStr = StreamUtility.readStream(conn.getInputStream());
					JSONObject json = new JSONObject(jsonStr);
					// _isSucceeded is set only after the id is parsed, so a reply that is not
					// valid JSON leaves it false.
					_attachment.id = JsonUtility.optGuid(json, "AttachmentId");
					_isSucceeded = true;
				} else {
					Logger.error("HttpInvokeEngine", "Upload image failed. The http response status code is " + status
							+ ". The request url is " + _url);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				Logger.error("UploadTaskLogAttachment", "Upload attachment failed", e);
			} finally {
				// Covers paths where an exception skipped the close above; closing these streams a
				// second time has no effect.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			_attachmentStatusListener.completed(_attachment, _isSucceeded);
		}

	}
}
