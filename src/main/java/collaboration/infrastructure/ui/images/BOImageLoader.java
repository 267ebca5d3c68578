/*
 * Loads images into ImageViews off the main thread. display() first looks in the memory cache
 * under a key made from the source and the target size, and on a miss it shows a placeholder. It
 * then queues work on ImageLoader's thread pool, which downloads into the file cache or reads a
 * local file, decodes with power-of-two subsampling, caches the bitmap and posts it back to the
 * main thread. A weak map from each view to the key it last asked for decides whether a finished
 * load is still applied.
 */
package collaboration.infrastructure.ui.images;

import android.common.MD5;
import android.common.StorageUtility;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import collaboration.infrastructure.ui.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from URLs and files in ImageViews, loading in the background. Downloads are kept
 * in a file cache and decoded bitmaps in a memory cache. A view that was given another image
 * meanwhile (a recycled list row) does not get the older one.
 */
public class BOImageLoader {
    /**
     * The pixel bound for thumbnails, used as both the width and the height limit.
     */
    private static final int THUMBNAIL_SIZE = 300;
    private static BOImageLoader instance;

    /**
     * Weak keys let a view that is otherwise unreferenced drop out of the map without an explicit
     * remove.
     */
    private final Map<ImageView, String> targets = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily on first use; the method is synchronized so that concurrent first calls share
     * one loader.
     */
    public static synchronized BOImageLoader getInstance() {
        if (instance == null) {
            instance = new BOImageLoader();
        }
        return instance;
    }

    /**
     * An avatar or thumbnail, decoded at a small size.
     */
    public void DisplayImage(String url, ImageView imageView) {
        display(url, true, imageView, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /**
     * A full image, decoded no larger than the screen.
     */
    public void DisplayLargeImage(String url, ImageView imageView) {
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        display(url, true, imageView, metrics.widthPixels, metrics.heightPixels);
    }

    public void DisplayLocalLargeFile(String path, ImageView imageView, int maxWidth, int maxHeight) {
        display(path, false, imageView, maxWidth, maxHeight);
    }

    /**
     * Cancels the loads still pending, e.g. when the image pager closes.
     */
    public void stop() {
        targets.clear();
        ImageLoader.cancelAll();
    }

    private void display(final String source, final boolean remote, final ImageView imageView, final int maxWidth, final int maxHeight) {
        // After its first call, init only checks what already exists, so calling it here just
        // makes sure the caches and the pool exist.
        ImageLoader.init(imageView.getContext());
        if (TextUtils.isEmpty(source)) {
            // Removing the entry makes a load still running for this view skip it when done, so
            // the placeholder stays.
            targets.remove(imageView);
            imageView.setImageResource(R.drawable.image_placeholder);
            return;
        }
        // The size is part of the key, so the same URL shown as a thumbnail and as a full image is
        // cached as two bitmaps, for example "a.jpg#300x300".
        final String key = source + "#" + maxWidth + "x" + maxHeight;
        // The key is recorded before the cache check, so a load started earlier for another key no
        // longer matches this view.
        targets.put(imageView, key);
        Bitmap cached = ImageLoader.memoryCache().get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder covers whatever image a recycled view still shows until the load
        // finishes.
        imageView.setImageResource(R.drawable.image_placeholder);
        ImageLoader.executor().execute(new Runnable() {
            @Override
            public void run() {
                File file = remote ? download(source) : new File(source);
                final Bitmap bitmap = file == null ? null : decode(file, maxWidth, maxHeight);
                if (bitmap == null) {
                    // When the download or the decode fails, nothing is posted and the placeholder
                    // stays.
                    return;
                }
                ImageLoader.memoryCache().put(key, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is applied only if the view still wants this key; a view
                        // reused for another image, or cleared by stop(), keeps its current image.
                        if (key.equals(targets.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * The cached copy of a URL, fetched first when it is not cached; null when it can't be had.
     */
    private File download(String url) {
        // The cache file is named by the MD5 of the URL, so the same URL always maps to the same
        // file.
        File file = new File(ImageLoader.cacheDirectory(), MD5.calculateMD5(url));
        if (file.exists()) {
            return file;
        }
        // The download goes to a temporary name that includes the thread id and gets the final
        // name only after a full copy, so two threads fetching the same URL do not write the same
        // file.
        File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StorageUtility.copyFile(connection.getInputStream(), part);
            // A failed rename returns null, just as a failed download does.
            return part.renameTo(file) ? file : null;
        } catch (IOException e) {
            part.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bitmap decode(File file, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // The bounds-only pass reads the size without allocating pixels; a size that is not
        // positive means the file did not decode as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while one more halving would keep either side at or above its bound.
        // For example, 1200x800 with a 300x300 bound: 600x400 and 300x200 still reach 300, 150x100
        // does not, so a sample of 4 gives 300x200. A bound of zero decodes at full size.
        while (maxWidth > 0 && maxHeight > 0 && (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight)) {
            sample *= 2;
        }
        // New options turn inJustDecodeBounds off, so this pass decodes the actual pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
