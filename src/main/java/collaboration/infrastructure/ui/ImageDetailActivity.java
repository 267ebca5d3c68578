/*
 * Full-screen viewer for one image, shown either from a URL through the shared image loader or
 * from a local file path, chosen by the intent's useImageLoader flag. In path mode a missing file
 * is first fetched by AsyncDownloadTask, which copies the HTTP response body to that path and
 * reports through AsyncDownloadTaskListner; the listener then displays the file or closes the
 * screen after a message. A single tap on the image closes the viewer, and the download button
 * saves the image to external storage. onDestroy releases the views and swaps in an empty layout
 * before the process exits.
 */
package collaboration.infrastructure.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import collaboration.infrastructure.ui.images.BOImageLoader;
import collaboration.infrastructure.ui.util.ImageUtils;
import collaboration.infrastructure.utilities.DirectoryConfiguration;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * 图片浏览页面Activity.
 */
public class ImageDetailActivity extends Activity implements View.OnClickListener
{
    
    private boolean _useImageLoader;
    
    private LinearLayout viewGroup;
    
    private ProgressBar progressBar;
    
    private ImageViewTouch gestureImageView;
    
    private View gestureGroup;
    
    private int width, height;
    
    private String _imageUrl;
    
    private String _imagePath;
    
    /** (non-Javadoc).
     * 
     * @param savedInstanceState
     * @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_image_detail);
        
        // 图片显示空间
        gestureImageView = (ImageViewTouch) findViewById(R.id.image);
        // Fits the image to the view only when it is larger than the view.
        gestureImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        
        // 用户可以通过点击图片任何部位回退
        gestureImageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener()
        {
            
            @Override
            public void onSingleTapConfirmed()
            {
                ImageDetailActivity.this.finish();
            }
        });
        
        gestureGroup = findViewById(R.id.gesture_group);
        // 图片下载按钮
        findViewById(R.id.gesture_image_down).setOnClickListener(this);
        
        viewGroup = (LinearLayout) findViewById(R.id.full_image_view);
        progressBar = (ProgressBar) findViewById(R.id.full_image_view_loading);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size in pixels is the bound passed to the loader when DisplayLocalImage decodes a
        // local file.
        width = dm.widthPixels;
        height = dm.heightPixels;
        
        Intent intent = getIntent();
        _useImageLoader = intent.getBooleanExtra("useImageLoader", false);
        if (_useImageLoader)
        {
            _imageUrl = intent.getStringExtra("imageUrl");
            setImageUrl(_imageUrl);
        }
        else
        {
            // imageUrl is read in both modes because the save button and AsyncDownloadTask use it
            // even when the image is shown from a path.
            _imageUrl = intent.getStringExtra("imageUrl");
            _imagePath = intent.getStringExtra("imagePath");
            setImagePath(_imagePath);
        }
    }
    
    /** (non-Javadoc).
     * 
     * @see android.app.Activity#onResume() */
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /** (non-Javadoc).
     * 
     * @see android.app.Activity#onPause() */
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onDestroy()
    {
        // The download listener and DisplayLocalImage check these for null, so a task that
        // finishes after destruction does not touch released views.
        viewGroup = null;
        progressBar = null;
        gestureImageView = null;
        gestureGroup = null;
        
        // Swapping in an empty layout detaches the image views from the window before the activity
        // is torn down.
        setContentView(R.layout.view_null);
        
        super.onDestroy();
        
        // Ends the viewer's own process (":image" in the manifest), not the app's.
        System.exit(0);
    }
    
    /** Sets the image path.
     * 
     * @param imagePath */
    private void setImagePath(String imagePath)
    {
        // A null or empty path shows nothing and starts no download.
        if (TextUtils.isEmpty(imagePath))
            return;
        /** 加载本地图片 */
        File file = new File(imagePath);
        if (file.exists())
        {
            /** file exists */
            DisplayLocalImage(imagePath);
        }
        else
        {
            /** file has not existed, thus download the complete image from the server */
            progressBar.setVisibility(View.VISIBLE);
            // The task copies _imageUrl and _imagePath from this activity in its constructor, so
            // both must already be set here.
            AsyncDownloadTask task = new AsyncDownloadTask(this, DirectoryConfiguration.getAccessToken(ImageDetailActivity.this), new AsyncDownloadTaskListner()
            {
                @Override
                public void completed()
                {
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    
                    // Uses the field rather than the parameter; onCreate sets both from the same
                    // extra, so they match.
                    DisplayLocalImage(_imagePath);
                }
                
                @Override
                public void failed()
                {
                    // On failure the message is shown and the screen closes two seconds later,
                    // leaving time to read it.
                    Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                    
                    // Created in onPostExecute, which runs on the main thread, so the delayed
                    // finish is posted to the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            ImageDetailActivity.this.finish();
                        }
                    }, 2000);
                }
            });
            
            task.execute();
        }
    }
    
    /**
     * Shows the gesture controls and decodes the file bounded by the screen size; either view may
     * already be null after onDestroy.
     */
    private void DisplayLocalImage(String imagePath)
    {
        if (gestureGroup != null)
        {
            gestureGroup.setVisibility(View.VISIBLE);
        }
        if (gestureImageView != null)
        {
            BOImageLoader.getInstance().DisplayLocalLargeFile(imagePath, gestureImageView, width, height);
        }
    }
    
    /**
     * URL mode hands fetching to the loader, so the progress bar is not used on this path.
     */
    private void setImageUrl(String imageUrl)
    {
        gestureGroup.setVisibility(View.VISIBLE);
        BOImageLoader.getInstance().DisplayLargeImage(imageUrl, gestureImageView);
    }
    
    /** (non-Javadoc).
     * 
     * @param v
     * @see android.view.View.OnClickListener#onClick(android.view.View) */
    @Override
    public void onClick(View v)
    {
        final int viewId = v.getId();
        
        // 下载图片
        if (viewId == R.id.gesture_image_down)
        {
            // Disabled before the save and never re-enabled in this class, so each opening of the
            // screen allows one save attempt.
            v.setEnabled(false);
            
            try
            {
                // 返回当前Android外部存储设备的状态
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    // 将图片存储导SDcard
                    ImageUtils.downImageToLocation(this, _imageUrl, gestureImageView);
                }
                else
                {
                    Toast.makeText(this, R.string.no_external_storage, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e)
            {
                // Any exception thrown by the save is reported with the no_app_for_this_file
                // message.
                Toast.makeText(this, R.string.no_app_for_this_file, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Downloads the full image to the local path in the background.
     */
    public class AsyncDownloadTask extends AsyncTask<Object, Integer, Void>
    {
        /** The activity. */
        private ImageDetailActivity _activity;
        
        /** The image url. */
        private String _imageUrl;
        
        /** The local image path. */
        private String _imagePath;
        
        /** The access token. */
        private String _accessToken;
        
        /** Whether the download succeeded. */
        private boolean _success;
        
        /** The listner. */
        AsyncDownloadTaskListner _listner;
        
        /** Instantiates a new async download task.
         *
         * @param activity the activity
         * @param accessToken the access token
         * @param listner the listner */
        public AsyncDownloadTask(ImageDetailActivity activity, String accessToken, AsyncDownloadTaskListner listner)
        {
            // URL and path are copied from the activity at construction, so later changes to the
            // activity's fields do not reach a running task.
            this._activity = activity;
            this._imageUrl = activity._imageUrl;
            this._imagePath = activity._imagePath;
            this._accessToken = accessToken;
            this._listner = listner;
            // Only downloadByHttpGet sets this to true, after a full copy; onPostExecute reads it
            // on the main thread to choose completed or failed.
            this._success = false;
        }
        
        /** {@inheritDoc}. */
        @Override
        protected Void doInBackground(Object... params)
        {
            try
            {
                // IOException is only logged; a failed download simply leaves _success false.
                downloadByHttpGet(_imageUrl, _imagePath, _accessToken);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            return null;
        }
        
        /** {@inheritDoc}. */
        @Override
        protected void onPostExecute(Void result)
        {
            // An empty URL, a non-200 status and any exception during the copy all arrive here
            // with _success false and lead to failed().
            if (_success == true)
            {
                if (_listner != null)
                {
                    _listner.completed();
                }
            }
            else
            {
                
                if (_listner != null)
                {
                    _listner.failed();
                }
            }
        }
        
        /** Closes the stream, ignoring any error on close. */
        private void closeQuietly(Closeable c)
        {
            if (c != null)
            {
                try
                {
                    c.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        /** Download by http get.
         * 
         * @param path
         * @param localPath
         * @param accessToken */
        private void downloadByHttpGet(String path, String localPath, String accessToken) throws IOException
        {
            // An empty URL returns before any request, leaving _success false so the listener
            // hears failed().
            if (TextUtils.isEmpty(path))
            {
                return;
            }
            
            HttpClient httpClient = null;
            InputStream input = null;
            OutputStream output = null;
            try
            {
                HttpGet httpGet = new HttpGet(path);
                // The token travels in an AccessToken request header.
                httpGet.addHeader("AccessToken", accessToken);
                
                // 20000 ms bounds only establishing the connection; no read timeout is set here.
                int timeoutConnection = 20000;
                HttpConnectionParams.setConnectionTimeout(httpGet.getParams(), timeoutConnection);
                
                httpClient = new DefaultHttpClient();
                HttpResponse httpResp = httpClient.execute(httpGet);
                
                // Only status 200 writes the file; any other status leaves no file and no success.
                if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                    HttpEntity entity = httpResp.getEntity();
                    
                    input = new BufferedInputStream(entity.getContent());
                    output = new FileOutputStream(localPath);
                    
                    // Copies in 1 KB chunks; count is how many bytes the last read filled, for
                    // example 300 for a final partial chunk, so only those bytes are written.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1)
                    {
                        output.write(data, 0, count);
                    }
                    
                    output.flush();
                    output.close();
                    
                    input.close();
                    
                    // Set only after the whole body has been written and both streams closed.
                    _success = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closing here covers the exception path, where the explicit closes above were
                // skipped.
                closeQuietly(output);
                closeQuietly(input);
                // A file that was opened but not fully written is deleted, so a later setImagePath
                // does not find a partial image and treat it as present.
                if (!_success && output != null)
                {
                    new File(localPath).delete();
                }
                if (httpClient != null)
                {
                    // Shutting down the connection manager releases the connection created for
                    // this single request.
                    httpClient.getConnectionManager().shutdown();
                }
                
            }
        }
    }
    
    /**
     * Receives the result of an AsyncDownloadTask.
     */
    public interface AsyncDownloadTaskListner
    {
        /** Completed. */
        void completed();
        
        /** Failed. */
        void failed();
    }
}
