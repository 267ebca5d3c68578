/*
 * Builds relative URLs: numbered placeholders are filled from arguments and path parts are joined
 * with one slash.
 */
package android.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtility {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    /**
     * Replaces each "{n}" with String.valueOf(args[n]), as is: no grouping, rounding or encoding.
     * Example: format("Users/{0}/Trips?page={1}", id, 2).
     */
    public static String format(String pattern, Object... args) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            // An index past the arguments keeps its placeholder as written: format("a/{0}/{2}",
            // "x") gives "a/x/{2}".
            String value = index < args.length ? String.valueOf(args[index]) : matcher.group();
            // quoteReplacement stops a "$" or "\" in the value from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Joins the two parts with exactly one "/". */
    public static String combine(String base, String relative) {
        // A null or empty part gives the other part as is.
        if (base == null || base.isEmpty()) {
            return relative;
        }
        if (relative == null || relative.isEmpty()) {
            return base;
        }
        boolean baseSlash = base.endsWith("/");
        boolean relativeSlash = relative.startsWith("/");
        if (baseSlash && relativeSlash) {
            return base + relative.substring(1);
        }
        // "a/" and "/b" give "a/b"; "a" and "b" also give "a/b".
        return baseSlash || relativeSlash ? base + relative : base + "/" + relative;
    }
}
