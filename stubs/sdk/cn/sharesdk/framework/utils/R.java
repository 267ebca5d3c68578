// Stand-in for ShareSDK's utility class R (cn.sharesdk.framework.utils): where ShareSDK keeps its
// cache files, in the app's cache folder.
package cn.sharesdk.framework.utils;

import android.content.Context;

import java.io.File;

public class R {
    /** The folder exists on return, and its path ends with a separator. */
    public static String getCachePath(Context context, String category) {
        File dir = new File(context.getCacheDir(), category == null ? "ShareSDK" : "ShareSDK/" + category);
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }
}
