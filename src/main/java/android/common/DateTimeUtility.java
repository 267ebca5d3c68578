package android.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Text is read and written as wall-clock time in the default time zone; server
 * times are UTC wall-clock text, which convertUtcToLocal turns into local time.
 */
public class DateTimeUtility {
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and the ISO form "yyyy-MM-ddTHH:mm:ss[.fff][Z]" (the Z is not
     * applied: the caller converts). Null when the text is none of these.
     */
    public static Date covertStringToDate(String s) {
        if (s == null) {
            return null;
        }
        String text = s.trim().replace('T', ' ').replaceFirst("(\\.\\d+)?Z?$", "");
        return covertStringToDate(text, DEFAULT_PATTERN);
    }

    public static Date covertStringToDate(String s, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return s == null ? null : format.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDateTimeString(Date d) {
        return getDateTimeString(d, DEFAULT_PATTERN);
    }

    public static String getDateTimeString(Date d, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    public static Calendar convertDateToCalendar(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        return calendar;
    }

    /** Moves a UTC wall-clock time to the same instant's local wall-clock time. */
    public static Date convertUtcToLocal(Date d) {
        if (d == null) {
            return null;
        }
        return new Date(d.getTime() + TimeZone.getDefault().getOffset(d.getTime()));
    }

    /** Moves a local wall-clock time to the same instant's UTC wall-clock time. */
    public static Date convertLocalToUtc(Date d) {
        if (d == null) {
            return null;
        }
        return new Date(d.getTime() - TimeZone.getDefault().getOffset(d.getTime()));
    }

    /** a - b in milliseconds. */
    public static long getDateDiffInMilliSeconds(Date a, Date b) {
        return a.getTime() - b.getTime();
    }
}
