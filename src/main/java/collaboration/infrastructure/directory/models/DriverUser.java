/*
 * Driver and vehicle record that is Serializable and converts to and from JSON with
 * Format-selected fields. The id travels under "UserId". Image ids are written as the text of a
 * separate JSON array writer. deserialize reads that text with optString and parses it again.
 * Grades are ints, while created and updated times are kept as raw strings.
 */
package collaboration.infrastructure.directory.models;

import android.common.ChinesePinyinUtility;
import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static pinyin utility shared by every instance and left out of Java serialization.
 */
public class DriverUser implements Serializable {
    private static ChinesePinyinUtility chinesePinyinUtility = new ChinesePinyinUtility();
    public static class Format {
        public boolean id = false;
        public boolean brandName = false;
        public boolean carModel = false;
        public boolean plateNumber = false;
        public boolean driveLicence = false;
        public boolean vehicleLicence = false;
        public boolean images = false;
        public boolean createdTime = false;
        public boolean updatedTime = false;
        public boolean averageDriverGrade = false;
        public boolean averageVehicleGrade = false;
    }

    public Guid id;
    public String brandName;
    public String carModel;
    public String plateNumber;
    public String driveLicence;
    public String vehicleLicence;
    /**
     * Starts as an empty list, so serialize can iterate it and deserialize can addAll without null
     * checks.
     */
    public List<Guid>images = new ArrayList<>();
    /**
     * Times are passed through as strings exactly as received and never parsed.
     */
    public String createdTime;
    public String updatedTime;
    public int averageDriverGrade;
    public int averageVehicleGrade;

    public static void serialize(JsonWriter writer, DriverUser user, Format userFormat) {
        writer.beginObject();
        if (userFormat.id) writer.name("UserId").value(user.id);
        if (userFormat.carModel) writer.name("CarModel").value(user.carModel);
        if (userFormat.brandName) writer.name("BrandName").value(user.brandName);
        if (userFormat.plateNumber) writer.name("PlateNumber").value(user.plateNumber);
        if (userFormat.driveLicence) writer.name("DriveLicence").value(user.driveLicence);
        if (userFormat.vehicleLicence) writer.name("VehicleLicence").value(user.vehicleLicence);
        // Image ids go into their own array writer, and the result of close() becomes the value of
        // "Images". The list is nested rather than written inline in this object.
        if(userFormat.images) {
            JsonWriter jwriter = new JsonWriter();
            jwriter.beginArray();
            for(Guid image:user.images){
                jwriter.value(image);
            }
            jwriter.endArray();
            writer.name("Images").value(jwriter.close());
        }
        if (userFormat.createdTime) writer.name("CreatedTime").value(user.createdTime);
        if (userFormat.updatedTime) writer.name("UpdatedTime").value(user.updatedTime);
        if (userFormat.averageDriverGrade) writer.name("AverageDriverGrade").value(user.averageDriverGrade);
        if (userFormat.averageVehicleGrade) writer.name("AverageVehicleGrade").value(user.averageVehicleGrade);
        writer.endObject();
    }

    public static void serialize(JsonWriter writer, List<DriverUser> users, Format userFormat) {
        writer.beginArray();
        for (DriverUser user : users) {
            serialize(writer, user, userFormat);
        }
        writer.endArray();
    }

    public static DriverUser deserialize(JSONObject json) {
        DriverUser user = new DriverUser();
        user.id = JsonUtility.optGuid(json, "UserId");
        user.brandName= json.optString("BrandName");
        user.carModel = json.optString("CarModel");
        user.plateNumber = json.optString("PlateNumber");
        user.driveLicence = json.optString("DriveLicence");
        user.vehicleLicence = json.optString("VehicleLicence");
        // optString also returns the text of a raw JSON array value, so both a string-wrapped and
        // an inline array get parsed below.
        String imageListString = json.optString("Images");
        ArrayList<Guid> imageList = new ArrayList<>();
        if (!TextUtils.isEmpty(imageListString)) {
            JSONArray array = JsonUtility.parseJsonArray(imageListString);
            for (int i = 0; i < array.length(); i++) {
                // Skips null, empty and whitespace-only entries; for example, three entries where
                // two are blank yield one Guid.
                if (array.optString(i) != null && array.optString(i).trim().length() > 0)
                    imageList.add(Guid.parse(array.optString(i)));
            }
        }
        // Appends onto the field's initial empty list; with no "Images" key the list stays empty.
        user.images.addAll(imageList);
        user.createdTime = json.optString("CreatedTime");
        user.updatedTime = json.optString("UpdatedTime");
        // Missing grade keys read as 0 through optInt.
        user.averageDriverGrade = json.optInt("AverageDriverGrade");
        user.averageVehicleGrade = json.optInt("AverageVehicleGrade");
        return user;
    }

    /**
     * Builds one driver per index, in array order.
     */
    public static List<DriverUser> deserialize(JSONArray jsonArray) {
        List<DriverUser> users = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            users.add(deserialize(json));
        }
        return users;
    }
    /**
     * Uppercased pinyin sort key for a name, computed the same way as in DirectoryUser.
     */
    public static String getIndexString(String name){
        return  chinesePinyinUtility.getSortKey(name).toUpperCase() ;
    }

}
