package android.common;

import android.content.Context;

/**
 * Process-wide start: the app context, the app's name (the root folder of its Storage) and the
 * screen density.
 */
public class Heart {
    public static float density;

    static Context appContext;
    static String appName;

    public static void initialize(Context context, String name) {
        appContext = context;
        appName = name;
        density = context.getResources().getDisplayMetrics().density;
    }
}
