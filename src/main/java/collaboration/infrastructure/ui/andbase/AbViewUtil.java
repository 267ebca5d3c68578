package collaboration.infrastructure.ui.andbase;

import android.os.SystemClock;

public class AbViewUtil {
    private static final long DOUBLE_CLICK_MILLIS = 500;
    private static long lastClickTime;

    /**
     * True when the previous call came less than half a second ago; every call records its time.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < DOUBLE_CLICK_MILLIS;
        lastClickTime = now;
        return fast;
    }
}
