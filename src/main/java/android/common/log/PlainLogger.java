/*
 * instance hands out one shared logger per file path. write, synchronized per instance, opens the
 * file in append mode for each entry and closes it again, writing local time to the millisecond,
 * level, tag and message, then the stack trace when there is one.
 */
package android.common.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Appends one timestamped line per entry to a text file; one instance per file.
 */
public class PlainLogger extends Logger {
    private static final HashMap<String, PlainLogger> _instances = new HashMap<String, PlainLogger>();
    private final String _filePath;

    private PlainLogger(String filePath) {
        _filePath = filePath;
    }

    public static synchronized PlainLogger instance(String filePath) {
        PlainLogger logger = _instances.get(filePath);
        if (logger == null) {
            logger = new PlainLogger(filePath);
            _instances.put(filePath, logger);
        }
        return logger;
    }

    @Override
    protected synchronized void write(int level, String tag, String message, Throwable t) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Any level other than ERROR or WARNING is written as INFO.
        String levelText = level == ERROR ? "ERROR" : level == WARNING ? "WARNING" : "INFO";
        String line = time + " " + levelText + " " + tag + ": " + message
                + (t == null ? "" : "\n" + Log.getStackTraceString(t)) + "\n";
        try (FileWriter writer = new FileWriter(_filePath, true)) {
            writer.write(line);
        } catch (IOException e) {
            // When the file cannot be written, the entry goes to android.util.Log instead, without
            // its stack trace.
            Log.println(level, tag, message);
        }
    }
}
