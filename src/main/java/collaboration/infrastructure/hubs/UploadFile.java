/*
 * Uploads an image, audio or video byte array to a media hub. initialize stores one base URL per
 * media type. Each constructor call picks a base by type, appends an area segment and the
 * content's MD5, then starts an AsyncTask that posts the bytes as one multipart/form-data part.
 * Progress and outcome reach the caller only through OnUploadStatusListener, which is called on
 * the background thread.
 */
package collaboration.infrastructure.hubs;

import android.common.Guid;
import android.common.MD5;
import android.common.UrlUtility;
import android.common.exception.ApplicationException;
import android.common.log.Logger;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class UploadFile {
	
	/**
	 * These are shared by all uploads and stay null until initialize runs, so initialize must be
	 * called before any UploadFile is constructed.
	 */
	private static String _imageService;
	private static String _audioService;
	private static String _videoService;
	
	public static void initialize(String imageService, String audioService, String videoService){
		_imageService = imageService;
		_audioService = audioService;
		_videoService = videoService;
	}

	public static enum UploadFileType
	{
		IMAGE,
		AUDIO,
		VIDEO
	}
	
	public static enum UploadArea
	{
		DIRECTORY,
		TALK_TIME,
		TASK_FORCE,
		MOMENT_GARDEN,
		LIVE_VOTE
	}
	
	/**
	 * For example, IMAGE with TALK_TIME joins the image base, tt and Management/<md5>/Add through
	 * UrlUtility.combine, and the upload starts before the constructor returns.
	 */
	public UploadFile(UploadFileType type, UploadArea area, byte[] bytes, int durationInMilliseconds, OnUploadStatusListener listener){
		String url = "";
		switch(type){
		case IMAGE:
			url = _imageService;
			break;
		case AUDIO:
			url = _audioService;
			break;
		case VIDEO:
			url = _videoService;
			break;
			default:
				throw new ApplicationException("UploadFile", "No supported type " + type.toString());
		}
		
		switch(area){
		case DIRECTORY:
			url = UrlUtility.combine(url, "dir");
			break;
		case TALK_TIME:
			url = UrlUtility.combine(url, "tt");
			break;
		case TASK_FORCE:
			url = UrlUtility.combine(url, "tf");
			break;
		case MOMENT_GARDEN:
			url = UrlUtility.combine(url, "mg");
			break;
		case LIVE_VOTE:
			url = UrlUtility.combine(url, "lv");
			break;
			default:
				throw new ApplicationException("UploadFile", "No supported type " + area.toString());
		}
		
		// Identical bytes give the same MD5, so they target the same Add path and use the same
		// multipart filename.
		String fileMD5Id = MD5.calculateMD5(bytes);
		url = UrlUtility.combine(url, UrlUtility.format("Management/{0}/Add", fileMD5Id));

		// Only audio with a nonzero duration gets a query string; a duration of 3500 appends
		// ?durationInMilliseconds=3500.
		if(type == UploadFileType.AUDIO && durationInMilliseconds != 0)
			url += "?durationInMilliseconds=" + String.valueOf(durationInMilliseconds);
		
		new UploadTask(url, bytes, fileMD5Id, listener).execute();
		
	}
	
	private static void uploadRequest(String url, byte[] fileData, String fileMD5Id, OnUploadStatusListener listener){
		HttpURLConnection conn = null;
		try {
			// The same boundary string must appear in the Content-Type header and in both the
			// opening and closing delimiters.
			String boundaryString = "--------------------------" + UUID.randomUUID().toString();
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			// Chunked mode streams the body in 10 KB chunks instead of buffering it all to learn
			// its length.
			conn.setChunkedStreamingMode(10 * 1024);
			conn.setConnectTimeout(20 * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryString);
			
			OutputStream dos = conn.getOutputStream();
			
			// global request
			dos.write(("\r\n--"+boundaryString+"\r\n").getBytes());
			// The form field is uploadedFile and the filename is the MD5 id; the blank line after
			// the content type ends the part headers.
			dos.write(("Content-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + fileMD5Id + "\"").getBytes());
			dos.write("\r\n".getBytes());
			dos.write("Content-Type: application/octet-stream".getBytes());
			dos.write("\r\n".getBytes());
			dos.write("\r\n".getBytes());
			// file
			InputStream is = new ByteArrayInputStream(fileData);
			byte[] buffer = new byte[1024];
			int counter = 0;
			long total = 0;
			// Reports the cumulative percent before each 1 KB write, so 2500 bytes gives 40, 81,
			// then 100. An empty array skips the loop, so no progress call is made.
			while ((counter = is.read(buffer)) != -1) {
				total += counter;
				listener.uploadProgress((int)(total * 100 / fileData.length));
				dos.write(buffer, 0, counter);
			}
			is.close();
			
	        dos.write("\r\n".getBytes());
	        dos.write(("--"+boundaryString+"--\r\n").getBytes());
	        // flush the rest buffer
	        dos.flush();
	        
	        // examine the http result
	        int statusCode = conn.getResponseCode();
	        // Only status 200 counts as success; any other status reports false with Guid.empty.
	        if (statusCode == HttpURLConnection.HTTP_OK) {
	        	// return success
	            listener.uploadCompleted(true, Guid.parse(fileMD5Id));
	        } else {
	        	// return fail
	        	listener.uploadCompleted(false, Guid.empty);
	            Logger.error("HttpInvokeEngine", "Upload image failed. The http response status code is " + statusCode + ". The request url is "+url);
	        }
	        
			if (conn != null) {
	            conn.disconnect();
	        }
		} catch (Exception e) {
			// Any exception, from opening the URL to reading the status, is reported as a failed
			// upload with Guid.empty.
			listener.uploadCompleted(false, Guid.empty);
			Logger.error("UploadTaskLogAttachment", "Upload attachment failed", e);
		}
		
		if (conn != null) {
            conn.disconnect();
        }
	}
	
	class UploadTask extends AsyncTask<Void, Void, Void>{
		private String _url;
		private byte[] _bytes;
		private String _fileMD5Id;
		private OnUploadStatusListener _listener;
		
		public UploadTask(String url, byte[] bytes, String fileMD5Id, OnUploadStatusListener listener){
			_url = url;
			_bytes = bytes;
			_fileMD5Id = fileMD5Id;
			_listener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			uploadRequest(_url, _bytes, _fileMD5Id, _listener);
			return null;
		}
		
	}
	
}
