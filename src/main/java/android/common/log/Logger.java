/*
 * Every level method funnels into log, which hands the entry to the backend set by SetLogger or,
 * with none, prints it to android.util.Log with the stack trace appended. The level constants are
 * android.util.Log priorities, so they pass straight to Log.println and subclasses can compare
 * against them.
 */
package android.common.log;

import android.util.Log;

/**
 * Static logging facade. Until SetLogger is called, lines go to android.util.Log.
 */
public abstract class Logger {
    protected static final int INFO = Log.INFO;
    protected static final int WARNING = Log.WARN;
    protected static final int ERROR = Log.ERROR;

    private static Logger _backend;

    public static void SetLogger(Logger backend) {
        _backend = backend;
    }

    public static void error(String tag, String message) {
        log(ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        log(ERROR, tag, message, t);
    }

    public static void warning(String tag, String message) {
        log(WARNING, tag, message, null);
    }

    public static void warning(String tag, String message, Throwable t) {
        log(WARNING, tag, message, t);
    }

    public static void info(String tag, String message) {
        log(INFO, tag, message, null);
    }

    private static void log(int level, String tag, String message, Throwable t) {
        // Read once into a local so a concurrent SetLogger cannot swap the backend between the
        // null check and the call.
        Logger backend = _backend;
        if (backend != null) {
            backend.write(level, tag, message, t);
        } else {
            Log.println(level, tag, t == null ? message : message + "\n" + Log.getStackTraceString(t));
        }
    }

    protected abstract void write(int level, String tag, String message, Throwable t);
}
