/*
 * Carries a user's id, name, role, image id, gender, points and trip request status, built in bulk
 * from a JSON array by deserialize or one at a time from a Parcel. Role and status travel as
 * integer codes that the nested UserRole and TripRequestStatus enums translate in both directions.
 * Only the status is optional in the parceled form, which writeToParcel marks with a leading flag.
 */
package com.solrorix.tupinche.journey.datamodel;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Person implements Parcelable {
    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {

        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }

    };
    private int Point;
    private Guid Id;
    private String UserName;
    private UserRole Role;
    private Guid ImageId;
    private int Gender;
    /**
     * deserialize always sets this to a non-null value, while the Parcel path leaves it null when
     * the presence flag is 0.
     */
    private TripRequestStatus _TripRequestStatus;

 public int getPoint() {
        return Point;
    }

    public void setPoint(int point) {
        Point = point;
    }

    public Guid getId() {
        return Id;
    }

    public void setId(Guid id) {
        Id = id;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public UserRole getRole() {
        return Role;
    }

    public void setRole(UserRole role) {
        Role = role;
    }

    public Guid getImageId() {
        return ImageId;
    }

    public void setImageId(Guid imageId) {
        ImageId = imageId;
    }

    public int getGender() {
        return Gender;
    }

    public void setGender(int gender) {
        Gender = gender;
    }

    public TripRequestStatus getTripRequestStatus() {
        return _TripRequestStatus;
    }

    public void setTripRequestStatus(TripRequestStatus tripRequestStatus) {
        _TripRequestStatus = tripRequestStatus;
    }

    /**
     * A null array gives an empty list, and JSON null entries are skipped, so the result can be
     * shorter than the input: [obj, null, obj] yields two persons.
     */
    public static ArrayList<Person> deserialize(JSONArray jsonArray) {
        ArrayList<Person> list = new ArrayList<Person>();
        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                if(!jsonArray.isNull(i)) {
                    Person person = new Person();
                    JSONObject object = jsonArray.optJSONObject(i);
                    person.setId(JsonUtility.optGuid(object, "Id"));
                    person.setUserName(object.optString("UserName"));
                    // A missing Role reads as 0 through optInt and becomes UNKNOW, as does any
                    // code other than 1 or 2.
                    person.setRole(UserRole.valueOf(object.optInt("Role")));
                    person.setImageId(JsonUtility.optGuid(object, "ImageId"));
                    person.setGender(object.optInt("Gender"));
                    person.setPoint(object.optInt("Point"));
                    // A missing status likewise reads as 0 and becomes Default rather than null.
                    person.setTripRequestStatus(TripRequestStatus.valueOf(object.optInt("TripRequestStatus")));
                    list.add(person);
                }
            }
        }
        return list;
    }

    public Person() {};

    /**
     * Must read in the same order as writeToParcel: Id, UserName, Role, ImageId, Gender, Point,
     * TripRequestStatus (a presence flag, then its integer code when present).
     */
    public Person(Parcel source) {
        // readSerializable pairs with writeSerializable in writeToParcel, so Guid must remain
        // Serializable for both image and user ids.
        Id = (Guid)source.readSerializable();
        UserName = source.readString();
        Role = UserRole.valueOf(source.readInt());
        ImageId = (Guid)source.readSerializable();
        Gender = source.readInt();
        Point = source.readInt();
        // A zero flag leaves the status null and consumes no further int; a non-zero flag means
        // one more int holds the code.
        _TripRequestStatus = source.readInt() == 0 ? null : TripRequestStatus.valueOf(source.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(Id);
        dest.writeString(UserName);
        // Role goes out as its code, so UNKNOW writes 0 and reads back as UNKNOW.
        dest.writeInt(Role.value());
        dest.writeSerializable(ImageId);
        dest.writeInt(Gender);
        dest.writeInt(Point);
        // For example Rejected writes 1 then -2, while a null status writes only 0.
        dest.writeInt(_TripRequestStatus == null ? 0 : 1);
        if (_TripRequestStatus != null) {
            dest.writeInt(_TripRequestStatus.value());
        }
    }

    /**
     * Codes are UNKNOW 0, DRIVER 1 and PASSENGER 2; value and valueOf(int) invert each other for
     * these, and any other code becomes UNKNOW.
     */
    public static enum UserRole {
        UNKNOW,
        DRIVER,
        PASSENGER;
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
                case 1:
                    return DRIVER;
                case 2:
                    return PASSENGER;
                default:
                    return UNKNOW;
            }
        }
    }

    /**
     * Codes are Canceled -3, Rejected -2, Default 0, Applyed 1 and Accepted 2, with -1 unused;
     * they differ from ordinals (Canceled has ordinal 0 but code -3), so conversions must go
     * through value and valueOf(int), never ordinal.
     */
    public static enum TripRequestStatus {
        Canceled,
        Rejected,
        Default,
        Applyed,
        Accepted;

        public int value() {
            switch (this) {
                case Canceled:
                    return -3;
                case Rejected:
                    return -2;
                case Applyed:
                    return 1;
                case Accepted:
                    return 2;
                default:
                    return 0;
            }
        }

        /**
         * Unlisted codes such as -1 or 3 map to Default, so value then returns 0 rather than the
         * original code.
         */
        public static TripRequestStatus valueOf(int value) {
            switch(value) {
                case -3:
                    return Canceled;
                case -2:
                    return Rejected;
                case 1:
                    return Applyed;
                case 2:
                    return Accepted;
                case 0:
                default:
                    return Default;
            }
        }
    }

}
