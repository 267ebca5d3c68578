package collaboration.infrastructure.ui.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The image loading set-up that BOImageLoader works with: a memory cache, a folder of downloaded
 * files and the threads that load. init() makes them at start; a loader used before that makes
 * them from the first view's context.
 */
public class ImageLoader {
    private static File cacheDirectory;
    private static LruCache<String, Bitmap> memoryCache;
    private static ExecutorService executor;

    public static synchronized void init(Context context) {
        if (cacheDirectory == null) {
            cacheDirectory = new File(context.getApplicationContext().getCacheDir(), "images");
            cacheDirectory.mkdirs();
        }
        if (memoryCache == null) {
            int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            memoryCache = new LruCache<String, Bitmap>(maxKilobytes) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024 + 1;
                }
            };
        }
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
    }

    static File cacheDirectory() {
        return cacheDirectory;
    }

    static LruCache<String, Bitmap> memoryCache() {
        return memoryCache;
    }

    static synchronized ExecutorService executor() {
        return executor;
    }

    /**
     * Drops the loads not yet started and stops the running ones.
     */
    static synchronized void cancelAll() {
        if (executor != null) {
            executor.shutdownNow();
            executor = Executors.newFixedThreadPool(4);
        }
    }
}
