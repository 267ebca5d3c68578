// Part of the server stand-in for the app's backend: one HTTP request as the handlers see it, and their reply.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;

final class Req {
    final String method;
    /** The path without the leading "api/", percent-decoded, slashes collapsed. */
    final String path;
    final byte[] body;
    /** The AccessToken header, "" when absent or empty. */
    final String token;
    final String contentType;
    private final Map<String, String> query = new HashMap<>();
    /** The values that the route's "{}" segments matched. */
    List<String> args;
    /** The signed-in user of the token, or null. */
    UUID user;

    Req(HttpExchange ex) throws IOException {
        this(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("AccessToken"),
                ex.getRequestHeaders().getFirst("Content-Type"));
    }

    Req(String method, String rawPath, String rawQuery, byte[] body, String token, String contentType) {
        this.method = method.toUpperCase();
        String p = decode(rawPath, false).replaceAll("/{2,}", "/").replaceAll("^/|/$", "");
        if (p.equalsIgnoreCase("api") || p.regionMatches(true, 0, "api/", 0, 4))
            p = p.substring(Math.min(4, p.length()));
        path = p;
        if (rawQuery != null)
            for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                String key = decode(eq < 0 ? kv : kv.substring(0, eq), true).toLowerCase();
                query.put(key, eq < 0 ? "" : decode(kv.substring(eq + 1), true));
            }
        this.body = body;
        this.token = token == null || token.trim().equals("null") ? "" : token.trim();
        this.contentType = contentType == null ? "" : contentType;
    }

    /** Percent-decoding to UTF-8; in a query "+" is a space too. */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace)
                out.write(' ');
            else
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    String arg(int i) {
        return args.get(i);
    }

    UUID id(int i) {
        return J.uuid(args.get(i));
    }

    /** A query value by name in any case, "" when absent. */
    String q(String name) {
        return query.getOrDefault(name.toLowerCase(), "");
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8).trim();
    }

    /** The body as a JSON object whatever the Content-Type; empty for an empty body. */
    JSONObject json() throws JSONException {
        String s = text();
        return s.isEmpty() ? new JSONObject() : (JSONObject) parse(s);
    }

    JSONArray jsonArray() throws JSONException {
        String s = text();
        return s.isEmpty() ? new JSONArray() : (JSONArray) parse(s);
    }

    /** Parses JSON; a bare NaN or Infinity (an unset coordinate) reads as null, which org.json refuses otherwise. */
    private static Object parse(String s) throws JSONException {
        try {
            return new JSONTokener(s).nextValue();
        } catch (JSONException e) {
            return new JSONTokener(s.replaceAll("([:\\[,]\\s*)-?(?:NaN|Infinity)(?=\\s*[,}\\]])", "$1null")).nextValue();
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String filename = "", type = "";
        byte[] data;
    }

    /** The parts of a multipart/form-data body by name. */
    Map<String, Part> parts() {
        Map<String, Part> parts = new LinkedHashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0)
            return parts;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = find(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int headEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = find(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            part.data = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = "";
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    part.filename = param(line, "filename");
                } else if (lower.startsWith("content-type:"))
                    part.type = line.substring(13).trim();
            }
            parts.put(name, part);
            at = next + 2;
        }
        return parts;
    }

    private static String param(String line, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"?([^\";]*)\"?").matcher(line);
        return m.find() ? m.group(1) : "";
    }

    private static int find(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** What a handler answers: JSON by default, or bytes of a type, with a status and headers. */
    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        final Map<String, String> headers = new HashMap<>();

        static Reply json(int status, Object json) {
            Reply r = new Reply();
            r.status = status;
            r.bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(int status, byte[] bytes, String type) {
            Reply r = new Reply();
            r.status = status;
            r.bytes = bytes;
            r.type = type;
            return r;
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
