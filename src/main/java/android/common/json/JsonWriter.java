/*
 * Appends JSON tokens to one StringBuilder and decides commas with a single flag. open adds a
 * comma first when the last token ended a value, end and raw set the flag, and open clears it.
 * name goes through open and leaves the flag clear, so the value after it gets no comma. Calls
 * must come in valid JSON order, since nothing checks nesting.
 */
package android.common.json;

import android.common.DateTimeUtility;
import android.common.Guid;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Builds JSON text in memory: beginObject(), name("X").value(v) ..., endObject(), then close()
 * returns the text. Null values are written as null.
 */
public class JsonWriter {
    private final StringBuilder _json = new StringBuilder();
    /**
     * True right after a value or a closing bracket. Trace: beginObject gives "{",
     * name("A").value(1) gives "\"A\":1", name("B") then starts with a comma, and endObject adds
     * "}".
     */
    private boolean _needComma = false;

    public JsonWriter beginObject() {
        return open("{");
    }

    public JsonWriter endObject() {
        return end("}");
    }

    public JsonWriter beginArray() {
        return open("[");
    }

    public JsonWriter endArray() {
        return end("]");
    }

    public JsonWriter name(String name) {
        open(JSONObject.quote(name));
        _json.append(':');
        return this;
    }

    public JsonWriter value(String s) {
        return raw(s == null ? null : JSONObject.quote(s));
    }

    public JsonWriter value(Guid g) {
        return value(g == null ? null : g.toString());
    }

    public JsonWriter value(Number n) {
        try {
            return raw(n == null ? null : JSONObject.numberToString(n));
        } catch (JSONException e) {
            // numberToString throws a checked JSONException when it rejects the number; it leaves
            // here as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public JsonWriter value(int i) {
        return raw(String.valueOf(i));
    }

    public JsonWriter value(long l) {
        return raw(String.valueOf(l));
    }

    public JsonWriter value(float f) {
        return value(Float.valueOf(f));
    }

    public JsonWriter value(double d) {
        return value(Double.valueOf(d));
    }

    public JsonWriter value(boolean b) {
        return raw(String.valueOf(b));
    }

    /** Written as UTC "yyyy-MM-dd HH:mm:ss", the server's form, which convertUtcToLocal reads back. */
    public JsonWriter value(Date d) {
        return value(d == null ? null : DateTimeUtility.getDateTimeString(DateTimeUtility.convertLocalToUtc(d)));
    }

    /** The JSON text written so far. */
    public String close() {
        return _json.toString();
    }

    private JsonWriter open(String text) {
        if (_needComma) {
            _json.append(',');
        }
        _json.append(text);
        _needComma = false;
        return this;
    }

    private JsonWriter end(String text) {
        _json.append(text);
        _needComma = true;
        return this;
    }

    private JsonWriter raw(String text) {
        open(text == null ? "null" : text);
        _needComma = true;
        return this;
    }
}
