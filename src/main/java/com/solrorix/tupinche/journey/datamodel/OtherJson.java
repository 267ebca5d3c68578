/*
 * Holds the start and end city and province of a trip plus a distance, filled either from a JSON
 * object by deserialize or from a Parcel. writeToParcel and the Parcel constructor must keep one
 * field order (endCity, startCity, distance, startProvince, endProvince) because Parcel reads are
 * positional, and CREATOR lets Android rebuild instances through that constructor.
 */
package com.solrorix.tupinche.journey.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class OtherJson implements Parcelable {
    public static final Parcelable.Creator<OtherJson> CREATOR = new Parcelable.Creator<OtherJson>() {

        @Override
        public OtherJson createFromParcel(Parcel source) {
            return new OtherJson(source);
        }

        @Override
        public OtherJson[] newArray(int size) {
            return new OtherJson[size];
        }

    };
    private String endCity;
    private String startCity;
    /**
     * Holds -1 when the JSON had no "distance" key, so callers can tell an absent distance from a
     * real 0.
     */
    private int distance;
    private String startProvince;
    private String endProvince;


    public OtherJson(){} 


    public String getEndCity() {
		return endCity;
	}


	public void setEndCity(String endCity) {
		this.endCity = endCity;
	}


	public String getStartCity() {
		return startCity;
	}


	public void setStartCity(String startCity) {
		this.startCity = startCity;
	}


	public int getDistance() {
		return distance;
	}


	public void setDistance(int distance) {
		this.distance = distance;
	}


	public String getEndProvince() {
		return endProvince;
	}


	public void setEndProvince(String endProvince) {
		this.endProvince = endProvince;
	}


	public String getStartProvince() {
		return startProvince;
	}


	public void setStartProvince(String startProvince) {
		this.startProvince = startProvince;
	}


	public static OtherJson deserialize(JSONObject object) {
    	OtherJson otherJson = new OtherJson();
        // Checking has first is what separates a missing key from a zero: optInt alone returns 0
        // for both, so {"distance":0} gives 0 while {} gives -1.
        if (object.has("distance")) {
            otherJson.setDistance(object.optInt("distance"));
        }else
        {
            otherJson.setDistance(-1);
        }
        // optString yields an empty string rather than null for a missing key, so these four
        // fields come out non-null after deserialize.
        otherJson.setEndCity(object.optString("endCity"));
        otherJson.setStartCity(object.optString("startCity"));
        otherJson.setStartProvince(object.optString("startProvince"));
        otherJson.setEndProvince(object.optString("endProvince"));
        return otherJson;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Each read here must mirror the write at the same position in writeToParcel; swapping two
     * string reads would silently exchange those fields.
     */
    public OtherJson(Parcel source) {
    	endCity = source.readString();
    	startCity = source.readString();
    	distance = source.readInt();
    	startProvince = source.readString();
    	endProvince = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(endCity);
    	dest.writeString(startCity);
    	dest.writeInt(distance);
    	dest.writeString(startProvince);
    	dest.writeString(endProvince);
    }
}
