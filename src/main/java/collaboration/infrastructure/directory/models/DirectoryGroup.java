package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

/**
 * JSON model of a group of users. The wire keys are PascalCase versions of the field names.
 */
public class DirectoryGroup {
    public Guid id;
    public Guid corporationId;
    public String alias;
    public String name;
    public String description;

    public static void serialize(JsonWriter writer, DirectoryGroup group, Format format) {
        writer.beginObject();
        if (format.id) writer.name("Id").value(group.id);
        if (format.corporationId) writer.name("CorporationId").value(group.corporationId);
        if (format.alias) writer.name("Alias").value(group.alias);
        if (format.name) writer.name("Name").value(group.name);
        if (format.description) writer.name("Description").value(group.description);
        writer.endObject();
    }

    public static DirectoryGroup deserialize(JSONObject json) {
        DirectoryGroup group = new DirectoryGroup();
        group.id = JsonUtility.optGuid(json, "Id");
        group.corporationId = JsonUtility.optGuid(json, "CorporationId");
        group.alias = json.optString("Alias");
        group.name = json.optString("Name");
        group.description = json.optString("Description");
        return group;
    }

    /**
     * Static, so DirectoryDB can make one without a group. Every flag defaults to false.
     */
    public static class Format {
        public boolean id;
        public boolean corporationId;
        public boolean alias;
        public boolean name;
        public boolean description;
    }
}
