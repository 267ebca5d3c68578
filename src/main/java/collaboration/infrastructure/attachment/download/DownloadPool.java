package collaboration.infrastructure.attachment.download;

import android.content.Context;

import collaboration.infrastructure.attachment.models.Attachment;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @description Download thread pool.
 */
public class DownloadPool {

    private ExecutorService _executor;
    private String _accessToken;

    /**
     * Construction method: DownloadPool
     *
     * @param poolSize Number of download threads
     */
    public DownloadPool(Context context, int poolSize) {
        _executor = Executors.newFixedThreadPool(poolSize);
        _accessToken = DirectoryConfiguration.getAccessToken(context);
    }

    /**
     * @description Add download task.
     * @param url Source address of the file
     * @param filePath Local path the file is saved to
     * @param attachment The attachment being downloaded
     */
    public void addTask(Attachment attachment, String url, String filePath) {
        Runnable task = new WorkerThread(url, filePath, attachment, _accessToken);
        _executor.execute(task);
    }

}
