/*
 * Builds JSON text with JsonWriter and reads it back through JsonUtility and org.json to show that
 * each value kind survives the round trip. The value kinds are a Guid, an escaped string, a
 * Double, a null Double, a long, a boolean, a Date, nested JSON text and arrays of objects. Calls
 * must nest properly, with name before value and each begin matched by its end, before close
 * returns the text.
 */
package android.common.json;

import android.common.DateTimeUtility;
import android.common.Guid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonWriterTest {
    @Test
    public void outputReadsBackThroughJsonUtility() {
        Guid id = Guid.newGuid();
        Double noLatitude = null;
        Date created = DateTimeUtility.covertStringToDate("2015-01-06 18:00:00");
        // The inner writer is closed into a string at 304 and written as an ordinary string value,
        // so it reads back at 319 as text that must be parsed again.
        JsonWriter inner = new JsonWriter();
        inner.beginArray();
        inner.value("a").value(2);
        inner.endArray();

        JsonWriter w = new JsonWriter();
        w.beginObject();
        w.name("Id").value(id);
        // Quotes, a newline and non-ASCII characters must be escaped so that the text reads back
        // unchanged.
        w.name("Text").value("他说 \"好\"\n");
        w.name("Longitude").value(Double.valueOf(121.4737021));
        // A null Double is written as a JSON null, not skipped, so the key exists and isNull is
        // true.
        w.name("Latitude").value(noLatitude);
        w.name("Size").value(12345678901L).name("Ok").value(true);
        // The date is written as UTC; at 318 it only equals the original after convertUtcToLocal,
        // so the writer converts from local time.
        w.name("CreatedDate").value(created);
        w.name("Images").value(inner.close());
        w.name("List").beginArray();
        w.beginObject().name("N").value(1).endObject();
        // An empty object is still an array element, which makes the list length 2.
        w.beginObject().endObject();
        w.endArray();
        w.endObject();

        JSONObject json = JsonUtility.parseJsonObject(w.close());
        assertEquals(id, JsonUtility.optGuid(json, "Id"));
        assertEquals("他说 \"好\"\n", json.optString("Text"));
        assertEquals(121.4737021, json.optDouble("Longitude"), 0);
        assertTrue(json.isNull("Latitude"));
        assertEquals(12345678901L, json.optLong("Size"));
        assertTrue(json.optBoolean("Ok"));
        assertEquals(created, DateTimeUtility.convertUtcToLocal(DateTimeUtility.covertStringToDate(json.optString("CreatedDate"))));
        JSONArray images = JsonUtility.parseJsonArray(json.optString("Images"));
        assertEquals("a", images.optString(0));
        assertEquals(1, json.optJSONArray("List").optJSONObject(0).optInt("N"));
        assertEquals(2, json.optJSONArray("List").length());
    }
}
