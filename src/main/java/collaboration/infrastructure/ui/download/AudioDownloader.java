/*
 * Fetches one audio attachment over HTTP into the shared attachment cache and reports the outcome
 * through a listener. run first checks whether the cached file exists. If it does not, run
 * performs a GET, streams the body to the cache path and calls complete or failed. All network and
 * file I/O blocks whichever thread calls run, and the listener callbacks arrive on that same
 * thread.
 */
package collaboration.infrastructure.ui.download;

import android.app.Activity;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.log.Logger;
import android.text.TextUtils;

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

public class AudioDownloader implements Runnable {
    private static final int DEFAULT_TIMEOUT = 20 * 1000;
    /**
     * The remote file name is rootUrl joined with the audio id and the suffix in type, e.g.
     * <id>_1_0.amr.
     */
    private String rootUrl;
    private Guid _audioId;

    //文件格式
    private String type ="_1_0.amr";
    private AudioDownloaderListener mListener = null;
    public AudioDownloader(Activity activity, Guid audioId, Guid appId, AudioDownloaderListener listener) {
        this._audioId = audioId;
        mListener = listener;
    }

    @Override
    public void run() {
        processCommand();
    }

    private void processCommand() {
        // The same MIME string is used for the existence check, the download target and the
        // cleanup, so all three resolve to one cache path.
        String filePath = AttachmentDirectory.getFilePath(_audioId, "audio/collaboration.amr");
        File file = new File(filePath);
        if (!file.exists()) {
            downloadByHttpGet();
        } else if (mListener != null) {
            mListener.complete();
        }
    }

    private void downloadByHttpGet() {
        String url = UrlUtility.combine(rootUrl, _audioId + type);
        // An empty combined URL is reported as a failure without any network call.
        if (TextUtils.isEmpty(url)) {
            if (mListener != null) {
                mListener.failed();
            }

            return;
        }

        HttpGet httpGet = new HttpGet(url);
        HttpParams params = httpGet.getParams();
        // Only the connection timeout (20 s) is set; no socket read timeout is configured here.
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);

        HttpClient httpClient = new DefaultHttpClient();
        InputStream input = null;
        OutputStream output = null;

        // Download data
        try {
            HttpResponse httpResp = httpClient.execute(httpGet);
            // Any status other than 200 is reported as a failure and writes no file.
            if (httpResp.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = httpResp.getEntity();

                entity.getContentLength();

                input = new BufferedInputStream(entity.getContent());

                String filePath = AttachmentDirectory.getFilePath(_audioId, "audio/collaboration.amr");
                output = new FileOutputStream(filePath);

                byte[] data = new byte[1024];
                int count = 0;
                long total = 0;
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                // The streams are nulled after closing so the catch and finally blocks do not
                // close them again.
                output = null;

                input.close();
                input = null;

                if (mListener != null) {
                    mListener.complete();
                }
            } else if (mListener != null) {
                mListener.failed();
            }
        } catch (IOException e) {
            if (mListener != null) {
                mListener.failed();
            }

            try {
                if (output != null)
                    output.close();

                if (input != null)
                    input.close();
            } catch (Exception ex) {
                Logger.error("WorkerThread", "Failed to close streams", ex);
            }

            // Deletes the partly written file so the next run's existence check does not treat it
            // as a finished download.
            new File(AttachmentDirectory.getFilePath(_audioId, "audio/collaboration.amr")).delete();

            Logger.error("WorkerThread", "Download io error", e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    Logger.error("WorkerThread", "Failed to close streams", ex);
                }
            }
            // Shuts down the client's connection manager on every path, success or failure.
            httpClient.getConnectionManager().shutdown();
        }
    }

    public interface AudioDownloaderListener {
        void complete();

        void failed();
    }
}
