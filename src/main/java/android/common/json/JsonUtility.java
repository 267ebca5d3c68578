/*
 * Wraps org.json parsing so that a malformed string is logged along with its text and rethrown as
 * an unchecked ApplicationException, and maps blank id strings to Guid.empty instead of parsing
 * them.
 */
package android.common.json;

import android.common.Guid;
import android.common.exception.ApplicationException;
import android.common.log.Logger;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtility {

    public static JSONArray parseJsonArray(String jsonString) {
        try {
            return new JSONArray(jsonString);
        } catch (JSONException ex) {
            Logger.error("JsonUtility", "Failed to parse json array." + jsonString, ex);
            throw new ApplicationException("JsonUtility", "Failed to parse json array.", ex);
        }
    }

    /**
     * Null or empty input skips parsing and returns null, unlike parseJsonArray, which always
     * hands its input to the JSONArray constructor.
     */
    public static JSONObject parseJsonObject(String jsonString) {
        JSONObject result = null;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                result = new JSONObject(jsonString);
            } catch (JSONException ex) {
                Logger.error("JsonUtility", "Failed to parse json object." + jsonString, ex);
                throw new ApplicationException("JsonUtility", "Failed to parse json object.", ex);
            }
        }
        return result;
    }

    /**
     * optString yields an empty string for a missing key, so an absent key also gives Guid.empty.
     */
    public static Guid optGuid(JSONObject object, String key) {
        String guidString = object.optString(key);
        return TextUtils.isEmpty(guidString) ? Guid.empty : Guid.parse(guidString);
    }

    public static Guid optGuid(String guidString) {
        return TextUtils.isEmpty(guidString) ? Guid.empty : Guid.parse(guidString);
    }
}
