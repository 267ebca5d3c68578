/*
 * User record that is Serializable and converts to and from JSON. A Format chooses which fields
 * are written. Parsing accepts a single object or an array. Gender and role are kept as ints, and
 * nested enums map those ints to named values both ways. A static pinyin utility turns names into
 * uppercase sort keys.
 */
package collaboration.infrastructure.directory.models;

import android.common.ChinesePinyinUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryUser implements Serializable {
    public Guid id;
    public String name;
    public int role;
    public Guid imageId;
    public int gender;
    public int point;
    /**
     * Static, so it is shared by all users and is not part of Java serialization.
     */
    private static ChinesePinyinUtility chinesePinyinUtility = new ChinesePinyinUtility();

    /**
     * All six flags start false; enableAllProjects turns every one of them on.
     */
    public static class Format {
        public boolean id = false;
        public boolean name = false;
        public boolean role = false;
        public boolean imageId = false;
        public boolean gender = false;
        public boolean point = false;

        public void enableAllProjects() {
            this.id = true;
            this.name = true;
            this.role = true;
            this.imageId = true;
            this.gender = true;
            this.point = true;
        }
    }

    public static void serialize(JsonWriter writer, DirectoryUser user, Format userFormat) {
        writer.beginObject();
        if (userFormat.id) writer.name("Id").value(user.id);
        // Name uses the key "UserName", which deserialize reads back.
        if (userFormat.name) writer.name("UserName").value(user.name);
        if (userFormat.role) writer.name("Role").value(user.role);
        if (userFormat.imageId) writer.name("ImageId").value(user.imageId);
        if (userFormat.gender) writer.name("Gender").value(user.gender);
        if (userFormat.point) writer.name("Point").value(user.point);
        writer.endObject();
    }

    public static void serialize(JsonWriter writer, List<DirectoryUser> users, Format userFormat) {
        writer.beginArray();
        for (DirectoryUser user : users) {
            serialize(writer, user, userFormat);
        }
        writer.endArray();
    }

    public static DirectoryUser deserialize(JSONObject json) {
        DirectoryUser user = new DirectoryUser();
        user.id = JsonUtility.optGuid(json, "Id");
        user.name = json.optString("UserName");
        // optInt gives 0 for a missing key, which maps to UNKNOW in both GenderType and UserRole.
        user.role = json.optInt("Role");
        user.imageId = JsonUtility.optGuid(json, "ImageId");
        user.gender = json.optInt("Gender");
        user.point = json.optInt("Point");
        return user;
    }

    /**
     * Builds one user per index, in array order.
     */
    public static List<DirectoryUser> deserialize(JSONArray jsonArray) {
        List<DirectoryUser> users = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            users.add(deserialize(json));
        }
        return users;
    }

    /**
     * value() and valueOf(int) are inverses for 0, 1 and 2. Any other int maps to UNKNOW, so
     * valueOf(7).value() is 0.
     */
    public enum GenderType {
        UNKNOW, MALE, FEMALE;

        public int value() {
            switch (this) {
                case MALE:
                    return 1;
                case FEMALE:
                    return 2;
                default:
                    return 0;
            }
        }

        /**
         * Overloads the compiler-generated valueOf(String) with an int lookup.
         */
        public static GenderType valueOf(int value) {
            switch (value) {
                case 0:
                    return UNKNOW;
                case 1:
                    return MALE;
                case 2:
                    return FEMALE;
                default:
                    return UNKNOW;
            }
        }
    }

    /**
     * Uppercases the utility's sort key so index keys compare the same whatever their original
     * letter case.
     */
    public static String getIndexString(String name){
        return  chinesePinyinUtility.getSortKey(name).toUpperCase() ;
    }

    /**
     * Same int mapping pattern as GenderType: DRIVER is 1, PASSENGER is 2, and anything else is
     * UNKNOW.
     */
    public enum UserRole {
        UNKNOW, DRIVER,PASSENGER;
        public int value() {
            switch (this) {
                case DRIVER:
                    return 1;
                case PASSENGER:
                    return 2;
                default:
                    return 0;
            }
        }
        public static UserRole valueOf(int value) {
            switch (value) {
                case 0:
                    return UNKNOW;
                case 1:
                    return DRIVER;
                case 2:
                    return PASSENGER;
                default:
                    return UNKNOW;
            }
        }
    }
}
