/*
 * Reads an array of per-organization counts from the server into a list in the same order. optInt
 * makes a missing or non-numeric count 0.
 */
package collaboration.infrastructure.directory.models;

import android.common.Guid;
import android.common.json.JsonUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Counts of one sub-organization: its own sub-organizations and its users.
 */
public class DirectoryOrganizationsStatistics {
    public Guid organizationId;
    public int subOrganizationCount;
    public int userCount;

    public static ArrayList<DirectoryOrganizationsStatistics> deserialize(JSONArray jsonArray) {
        ArrayList<DirectoryOrganizationsStatistics> statistics = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            DirectoryOrganizationsStatistics item = new DirectoryOrganizationsStatistics();
            item.organizationId = JsonUtility.optGuid(json, "OrganizationId");
            // Keys are the field names in PascalCase.
            item.subOrganizationCount = json.optInt("SubOrganizationCount");
            item.userCount = json.optInt("UserCount");
            statistics.add(item);
        }
        return statistics;
    }
}
