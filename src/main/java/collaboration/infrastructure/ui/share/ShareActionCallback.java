package collaboration.infrastructure.ui.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import collaboration.infrastructure.ui.R;

import java.util.HashMap;

/**
 * Tells the user how a share ended. The screen that started the share may be gone by then, so the
 * message goes through the application context, on the main thread.
 */
public class ShareActionCallback implements PlatformActionListener {
    private final Context _context;
    private final String _appName;

    public ShareActionCallback(Context context, int notificationIconRes, String appName) {
        _context = context.getApplicationContext();
        _appName = appName;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        show(R.string.share_completed);
    }

    @Override
    public void onError(Platform platform, int action, Throwable error) {
        show(R.string.share_failed);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        show(R.string.share_canceled);
    }

    private void show(final int messageRes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, _appName + ": " + _context.getString(messageRes), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
