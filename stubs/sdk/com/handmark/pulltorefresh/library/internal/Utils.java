// Stand-in for PullToRefresh's Utils (com.handmark.pulltorefresh.library.internal), with the
// click debounce that the app's copy of the library added.
package com.handmark.pulltorefresh.library.internal;

import android.os.SystemClock;

public class Utils {
    private static final long INTERVAL_MS = 800;
    private static long lastClick;

    /** True when the previous call was less than 0.8 s ago; every call records its time. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClick != 0 && now - lastClick < INTERVAL_MS;
        lastClick = now;
        return fast;
    }
}
