// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): a sharing and social sign-in service.
// A share is handed to Android as an ACTION_SEND intent (subject = title, text = text and url,
// stream = the image file); authorize signs in at once and keeps the platform valid (in the
// app's preferences, as ShareSDK keeps its tokens). The listener hears the end on the main thread.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

public class Platform {
    public static final int SHARE_TEXT = 1;
    private static final int ACTION_AUTHORIZING = 1;
    private static final int ACTION_SHARE = 9;
    private final Context context;
    private final String name;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    private SharedPreferences tokens() {
        return context.getSharedPreferences("ShareSDK", Context.MODE_PRIVATE);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isValid() {
        return tokens().getBoolean(name, false);
    }

    public void authorize() {
        tokens().edit().putBoolean(name, true).apply();
        answer(ACTION_AUTHORIZING, null);
    }

    public void share(ShareParams params) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(params.imagePath == null ? "text/plain" : "image/*");
        send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        send.putExtra(Intent.EXTRA_TEXT, params.url == null ? params.text : params.text + "\n" + params.url);
        if (params.imagePath != null) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.imagePath)));
        }
        if (!(context instanceof Activity)) {
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(send);
            answer(ACTION_SHARE, null);
        } catch (ActivityNotFoundException e) {
            answer(ACTION_SHARE, e);
        }
    }

    private void answer(final int action, final Throwable error) {
        final PlatformActionListener target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (error == null) {
                    target.onComplete(Platform.this, action, new HashMap<String, Object>());
                } else {
                    target.onError(Platform.this, action, error);
                }
            }
        });
    }

    /** What a share carries; each platform's ShareParams sets the fields it has. */
    public static class ShareParams {
        public String title;
        public String text;
        public String imagePath;
        public String url;
        public String comment;
        public int shareType;
    }
}
