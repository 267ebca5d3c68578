/*
 * Moves directory organizations between JSONObject and JsonWriter form. serialize writes an object
 * holding only the keys whose Format flag is set, so a new Format gives "{}"; deserialize reads
 * every key and, through optString, turns a missing text key into an empty string. The array
 * overload keeps the server's order.
 */
package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * JSON model of an organization (a department) of the directory. The wire keys are PascalCase
 * versions of the field names.
 */
public class DirectoryOrganization {
    public Guid id;
    public Guid corporationId;
    public Guid parentId;
    public String name;
    public String fixedPhone;
    public String email;
    public String address;

    public static void serialize(JsonWriter writer, DirectoryOrganization organization, Format format) {
        // The writer must be where a value may start, such as after name() or inside an array.
        writer.beginObject();
        // Null fields are written as JSON null by JsonWriter.
        if (format.id) writer.name("Id").value(organization.id);
        if (format.corporationId) writer.name("CorporationId").value(organization.corporationId);
        if (format.parentId) writer.name("ParentId").value(organization.parentId);
        if (format.name) writer.name("Name").value(organization.name);
        if (format.fixedPhone) writer.name("FixedPhone").value(organization.fixedPhone);
        if (format.email) writer.name("Email").value(organization.email);
        if (format.address) writer.name("Address").value(organization.address);
        writer.endObject();
    }

    public static DirectoryOrganization deserialize(JSONObject json) {
        DirectoryOrganization organization = new DirectoryOrganization();
        organization.id = JsonUtility.optGuid(json, "Id");
        organization.corporationId = JsonUtility.optGuid(json, "CorporationId");
        organization.parentId = JsonUtility.optGuid(json, "ParentId");
        organization.name = json.optString("Name");
        organization.fixedPhone = json.optString("FixedPhone");
        organization.email = json.optString("Email");
        organization.address = json.optString("Address");
        return organization;
    }

    /**
     * An empty array gives an empty list.
     */
    public static ArrayList<DirectoryOrganization> deserialize(JSONArray jsonArray) {
        ArrayList<DirectoryOrganization> organizations = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            organizations.add(deserialize(jsonArray.optJSONObject(i)));
        }
        return organizations;
    }

    /**
     * Static, so DirectoryDB can make one without an organization. Every flag defaults to false.
     */
    public static class Format {
        public boolean id;
        public boolean corporationId;
        public boolean parentId;
        public boolean name;
        public boolean fixedPhone;
        public boolean email;
        public boolean address;
    }
}
