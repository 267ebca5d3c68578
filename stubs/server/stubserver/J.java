// Part of the server stand-in for the app's backend: small helpers for JSON, ids, dates and images.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

final class J {
    static final UUID EMPTY = new UUID(0, 0);
    static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern TIME = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?");

    private J() {
    }

    /** An object from key, value pairs; a null or NaN value leaves its key out (the app reads JSON null as "null"). */
    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        if (value instanceof UUID)
            value = value.toString();
        try {
            if (value != null && !(value instanceof Double && ((Double) value).isNaN()))
                o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject code(int code, String description) {
        return o("Code", code, "Description", description);
    }

    /** A GUID in the dashed or the 32-hex form, in any case; null when the text is none. */
    static UUID uuid(String s) {
        if (s == null)
            return null;
        s = s.trim().replace("{", "").replace("}", "");
        if (s.matches("[0-9a-fA-F]{32}"))
            s = s.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
        if (!s.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))
            return null;
        return UUID.fromString(s);
    }

    static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    /** Local time as the app reads it: "yyyy-MM-dd HH:mm:ss". */
    static String local(LocalDateTime t) {
        return TEXT.format(t);
    }

    /** UTC time in the same form, for messages and talks (the app converts them to local time). */
    static String utc(Instant t) {
        return TEXT.format(t.atZone(ZoneOffset.UTC));
    }

    /** "yyyy-M-d[ H:mm[:ss]]", padded or not; null when it is none. */
    static LocalDateTime time(String s) {
        Matcher m = TIME.matcher(s == null ? "" : s.trim());
        if (!m.lookingAt())
            return null;
        try {
            return LocalDateTime.of(n(m, 1), n(m, 2), n(m, 3), n(m, 4), n(m, 5), n(m, 6));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int n(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    static int i(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** A number from a query value; NaN for "null", "NaN" or nothing. */
    static double d(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Great-circle distance in km. */
    static double km(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** A plain PNG of one colour, for seeded pictures and test avatars. */
    static byte[] png(int rgb, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
