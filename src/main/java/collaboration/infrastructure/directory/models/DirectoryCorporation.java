/*
 * Corporation record with JSON conversion. serialize writes only the fields whose flag is set in a
 * Format, under PascalCase keys. deserialize reads the same keys with opt lookups, so a missing
 * key gives a default instead of throwing.
 */
package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.util.List;

import org.json.JSONObject;

public class DirectoryCorporation {
    public Guid id;
    public String name;
    public String officeTel;
    public String email;
    public String address;
    public String fax;
    public String posters;

    public static void serialize(JsonWriter writer, DirectoryCorporation corporation, Format corporationFormat) {
        writer.beginObject();
        if (corporationFormat.id) writer.name("Id").value(corporation.id);
        if (corporationFormat.name) writer.name("Name").value(corporation.name);
        if (corporationFormat.officeTel) writer.name("OfficeTel").value(corporation.officeTel);
        if (corporationFormat.email) writer.name("Email").value(corporation.email);
        if (corporationFormat.address) writer.name("Address").value(corporation.address);
        if (corporationFormat.fax) writer.name("Fax").value(corporation.fax);
        if (corporationFormat.posters) writer.name("Posters").value(corporation.posters);
        writer.endObject();
    }

    /**
     * Writes one JSON array in list order, applying the same Format to every element.
     */
    public static void serialize(JsonWriter writer, List<DirectoryCorporation> corporations, Format corporationFormat) {
        writer.beginArray();
        for (DirectoryCorporation corporation : corporations) {
            serialize(writer, corporation, corporationFormat);
        }
        writer.endArray();
    }

    /**
     * Every key is read regardless of any Format. Missing string keys become empty strings through
     * org.json optString.
     */
    public static DirectoryCorporation deserialize(JSONObject jsonObject) {
        DirectoryCorporation corporation = new DirectoryCorporation();
        corporation.id = JsonUtility.optGuid(jsonObject, "Id");
        corporation.name = jsonObject.optString("Name");
        corporation.officeTel = jsonObject.optString("OfficeTel");
        corporation.email = jsonObject.optString("Email");
        corporation.address = jsonObject.optString("Address");
        corporation.fax = jsonObject.optString("Fax");
        corporation.posters = jsonObject.optString("Posters");
        return corporation;
    }

    /**
     * Inner, non-static class, so a Format can only be created through an enclosing
     * DirectoryCorporation instance. Its flags start false, so a fresh Format writes an empty
     * object.
     */
    public class Format {
        public boolean id;
        public boolean name;
        public boolean officeTel;
        public boolean email;
        public boolean address;
        public boolean fax;
        public boolean posters;
    }
}
