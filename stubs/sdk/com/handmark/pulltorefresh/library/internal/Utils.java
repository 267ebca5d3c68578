// Stand-in for PullToRefresh's Utils (com.handmark.pulltorefresh.library.internal), with the
// click debounce that the app's copy of the library added.
package com.handmark.pulltorefresh.library.internal;

import android.app.ActivityThread;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

public class Utils {
    private static final long INTERVAL_MS = 800;
    private static long lastClick;
    private static WeakReference<Object> lastApp = new WeakReference<Object>(null);

    /** True when the previous call in this running app was less than 0.8 s ago. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        Object app = ActivityThread.currentApplication();
        boolean fast = lastApp.get() == app && now - lastClick < INTERVAL_MS;
        lastClick = now;
        lastApp = new WeakReference<Object>(app);
        return fast;
    }
}
