/*
 * Downloads one attachment to a local path with an HTTP GET that carries an AccessToken header.
 * Along the way it updates the attachment's status fields and reports progress and completion to
 * its listener. run fetches only when the target file is missing or empty, and an existing
 * non-empty file counts as already downloaded. The status starts as EXCEPTION, becomes HTTPERROR
 * on a non-200 reply, and becomes HTTPSUCCESS only after the whole body is written. Once a request
 * has been attempted, the finally block shuts down the client and calls completed.
 */
package collaboration.infrastructure.attachment.download;

import android.common.log.Logger;
import android.text.TextUtils;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.attachment.models.AttachmentStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WorkerThread implements Runnable {

    /**
     * Used as the connection timeout in milliseconds, which is 20 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 20000;

    private String _url;
    private String _savedFilePath;
    private Attachment _attachment;
    private String _accessToken;
    /**
     * Stays false unless the whole body is written and closed. It is passed to the listener's
     * completed call.
     */
    private boolean _isSucceeded;

    public WorkerThread(String url, String savedFilePath, Attachment attachment, String accessToken) {
        this._url = url;
        this._savedFilePath = savedFilePath;
        this._attachment = attachment;
        this._accessToken = accessToken;
    }

    @Override
    public void run() {
        // With an empty path nothing happens, and no status change or callback occurs.
        if (!TextUtils.isEmpty(_savedFilePath)) {
            File file = new File(_savedFilePath);
            if (!file.exists()) {
                downloadByHttpGet();
            } else {
                if (file.length() == 0) {
                    // An empty file is removed so it is fetched again rather than treated as
                    // complete.
                    file.delete();
                    // Only Get Method
                    downloadByHttpGet();
                }
            }
        }
    }

    /**
     * @description Download with system's Get method
     */
    private void downloadByHttpGet() {
        // An empty URL returns before the status is touched or the listener is called.
        if (!TextUtils.isEmpty(_url)) {
            // First, set the status as EXCEPTION
            _attachment.attachmentStatus = AttachmentStatus.EXCEPTION;
            HttpGet request = new HttpGet(_url);
            request.addHeader("AccessToken", _accessToken);
            HttpParams httpParameters = request.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT);

            HttpClient httpClient = new DefaultHttpClient();
            InputStream in = null;
            OutputStream out = null;
            try {
                HttpResponse response = httpClient.execute(request);
                // Returning here still runs the finally block, so the listener gets completed with
                // false.
                if (response.getStatusLine().getStatusCode() != 200) {
                    _attachment.attachmentStatus = AttachmentStatus.HTTPERROR;
                    return;
                }
                HttpEntity entity = response.getEntity();
                // When the length is unknown this is negative, and progress is then never
                // reported.
                long fileLength = entity.getContentLength();
                in = new BufferedInputStream(entity.getContent());

                out = new FileOutputStream(_savedFilePath);
                byte[] buffer = new byte[1024];
                int readBytes;
                long totalBytes = 0;
                while ((readBytes = in.read(buffer)) != -1) {
                    totalBytes += readBytes;
                    // The DOWNLOADING status is set only when a listener exists.
                    if (_attachment.listener != null) {
                        // Report the download progress
                        _attachment.status = DownloadStatus.DOWNLOADING;
                        if (fileLength > 0) {
                            // Multiplying in long first avoids int overflow and early truncation.
                            // For example, 512000 of 1024000 bytes gives 100*512000/1024000 = 50.
                            _attachment.listener.onPublishProgress((int) (100L * totalBytes / fileLength), _attachment);
                        }
                    }
                    out.write(buffer, 0, readBytes);
                }
                out.flush();
                out.close();
                // Nulling the stream keeps the catch block from closing it a second time.
                out = null;
                in.close();
                in = null;
                _attachment.attachmentStatus = AttachmentStatus.HTTPSUCCESS;

                _isSucceeded = true;
                _attachment.status = DownloadStatus.DOWNLOADED;
            } catch (IOException e) {
                // Release resources
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }

                } catch (Exception ex) {
                    Logger.error("WorkerThread", "Failed to close streams", ex);
                }
                // The partial file is deleted so a later run does not see a non-empty file and
                // skip the download. The status stays EXCEPTION.
                new File(_savedFilePath).delete();

                Logger.error("WorkerThread", "Download io error", e);
            } finally {
                // Runs on every path after the request, releasing the client's connections.
                httpClient.getConnectionManager().shutdown();
                if (_attachment.listener != null) {
                    // Receives false after an HTTP error or an I/O failure.
                    _attachment.listener.completed(_attachment, _isSucceeded);
                }
            }
        }
    }

}
