/*
 * Holds one trip record, built from a server JSON object by deserialize or rebuilt from a Parcel
 * when passed between Android components. deserialize reads most fields through org.json opt*
 * lookups, so missing keys give empty strings, zero ints or NaN doubles instead of exceptions. It
 * also turns numeric codes into the nested TripStatus and TripRequestStatus enums. writeToParcel
 * and the Parcel constructor carry only a subset of the fields, and they must write and read them
 * in the same order. StartTime, UpdatedTime and StartTimes are set only through their setters.
 */
package com.solrorix.tupinche.journey.datamodel;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Trip implements Parcelable {

	private Guid Id;
	private Date StartTime;
	private int Cost;
	private String StartPlace;
	private String EndPlace;
	private int Negotiable;
	private Guid CreatorUserId;
	private int NoSmoke;
	private int NoPet;
	private int NoSnack;
	private int NoLoudly;
	private int WithWifi;
	private int WithUsb;
	private int WithMusic;
	/**
	 * deserialize maps a missing or unknown code to Empty; writeToParcel calls value() on it, so
	 * it must be non-null before parceling.
	 */
	private TripStatus Status;
	private Date CreatedTime;
	private Date UpdatedTime;
	private String StartTimeText;
	/**
	 * These coordinates are boxed Doubles. optDouble stores NaN for absent keys, and writeToParcel
	 * unboxes all four, so each must be non-null when parceled.
	 */
	private Double StartLongitude;
	private Double StartLatitude;
	private Double EndLongitude;
	private Double EndLatitude;
	private String OverLimitDays;
	private int Grade;
	private String DismissComment;
	private ArrayList<Person> TripRequesters;
	private ArrayList<Person> TripTalkers;
	/**
	 * Stays null unless the JSON has a TripRequestStatus key. Inside Trip this type name resolves
	 * to the nested enum, not the top-level TripRequestStatus class.
	 */
	private TripRequestStatus requestStatus;
	private Guid DisplayUserImageId;
	private ArrayList<String> StartTimes;
	private int RequestUserCount;
	private int IsOneCity;


	public int getIsOneCity() {
		return IsOneCity;
	}

	public void setIsOneCity(int isOneCity) {
		IsOneCity = isOneCity;
	}

	public OtherJson getOtherJson() {
		return otherJson;
	}

	public void setOtherJson(OtherJson otherJson) {
		this.otherJson = otherJson;
	}

	/**
	 * Set only when the OtherJson string parses to a JSON object; otherwise it stays null, and the
	 * parcel methods carry that null through.
	 */
	private OtherJson otherJson;

	public Guid getId() {
		return Id;
	}

	public void setId(Guid id) {
		Id = id;
	}

	public Date getStartTime() {
		return StartTime;
	}

	public void setStartTime(Date startTime) {
		StartTime = startTime;
	}

	public int getCost() {
		return Cost;
	}

	public void setCost(int cost) {
		Cost = cost;
	}

	public String getStartPlace() {
		return StartPlace;
	}

	public void setStartPlace(String startPlace) {
		StartPlace = startPlace;
	}

	public String getEndPlace() {
		return EndPlace;
	}

	public void setEndPlace(String endPlace) {
		EndPlace = endPlace;
	}

	public int getNegotiable() {
		return Negotiable;
	}

	public void setNegotiable(int negotiable) {
		Negotiable = negotiable;
	}

	public Guid getCreatorUserId() {
		return CreatorUserId;
	}

	public void setCreatorUserId(Guid creatorUserId) {
		CreatorUserId = creatorUserId;
	}

	public int getNoSmoke() {
		return NoSmoke;
	}

	public void setNoSmoke(int noSmoke) {
		NoSmoke = noSmoke;
	}

	public int getNoPet() {
		return NoPet;
	}

	public void setNoPet(int noPet) {
		NoPet = noPet;
	}

	public int getNoSnack() {
		return NoSnack;
	}

	public void setNoSnack(int noSnack) {
		NoSnack = noSnack;
	}

	public int getNoLoudly() {
		return NoLoudly;
	}

	public void setNoLoudly(int noLoudly) {
		NoLoudly = noLoudly;
	}

	public int getWithWifi() {
		return WithWifi;
	}

	public void setWithWifi(int withWifi) {
		WithWifi = withWifi;
	}

	public int getWithUsb() {
		return WithUsb;
	}

	public void setWithUsb(int withUsb) {
		WithUsb = withUsb;
	}

	public int getWithMusic() {
		return WithMusic;
	}

	public void setWithMusic(int withMusic) {
		WithMusic = withMusic;
	}

	public TripStatus getStatus() {
		return Status;
	}

	public void setStatus(TripStatus status) {
		Status = status;
	}

	public Date getCreatedTime() {
		return CreatedTime;
	}

	public void setCreatedTime(Date createdTime) {
		CreatedTime = createdTime;
	}

	public Date getUpdatedTime() {
		return UpdatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		UpdatedTime = updatedTime;
	}

	public String getStartTimeText() {
		return StartTimeText;
	}

	public void setStartTimeText(String startTimeText) {
		StartTimeText = startTimeText;
	}

	public Double getEndLatitude() {
		return EndLatitude;
	}

	public void setEndLatitude(Double endLatitude) {
		EndLatitude = endLatitude;
	}

	public Double getStartLongitude() {
		return StartLongitude;
	}

	public void setStartLongitude(Double startLongitude) {
		StartLongitude = startLongitude;
	}

	public Double getStartLatitude() {
		return StartLatitude;
	}

	public void setStartLatitude(Double startLatitude) {
		StartLatitude = startLatitude;
	}

	public Double getEndLongitude() {
		return EndLongitude;
	}

	public void setEndLongitude(Double endLongitude) {
		EndLongitude = endLongitude;
	}

	public ArrayList<Person> getTripRequesters() {
		return TripRequesters;
	}

	public void setTripRequesters(ArrayList<Person> tripRequesters) {
		TripRequesters = tripRequesters;
	}

	public ArrayList<Person> getTripTalkers() {
		return TripTalkers;
	}

	public void setTripTalkers(ArrayList<Person> tripTalkers) {
		TripTalkers = tripTalkers;
	}

	public String getOverLimitDays() {
		return OverLimitDays;
	}

	public void setOverLimitDays(String overLimitDays) {
		OverLimitDays = overLimitDays;
	}

	public int getGrade() {
		return Grade;
	}

	public void setGrade(int grade) {
		Grade = grade;
	}

	public String getDismissComment() {
		return DismissComment;
	}

	public void setDismissComment(String dismissComment) {
		DismissComment = dismissComment;
	}
	
	public ArrayList<String> getStartTimes() {
		return StartTimes;
	}

	public void setStartTimes(ArrayList<String> startTimes) {
		StartTimes = startTimes;
	}

	public TripRequestStatus getTripRequestStatus() {
		return requestStatus;
	}

	public void setTripRequestStatus(TripRequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}
	
	public Guid getDisplayUserImageId() {
		return DisplayUserImageId;
	}

	public void setDisplayUserImageId(Guid displayUserImageId) {
		DisplayUserImageId = displayUserImageId;
	}
	
	public int getRequestUserCount() {
		return RequestUserCount;
	}

	public void setRequestUserCount(int requestUserCount) {
		RequestUserCount = requestUserCount;
	}

	public enum TripStatus {
		Empty(0), Full(1), InTheCar(2), Cancel(4), Expired(5), Arrived(6), Dismissed(7), Success(
				10);

		private int _value;

		TripStatus(int value) {
			_value = value;
		}

		public int value() {
			return _value;
		}

		/**
		 * Overloads the enum's built-in valueOf(String) with a lookup by numeric code. Codes 3, 8
		 * and 9 are unused, so valueOf(3) or any other unlisted code returns Empty rather than
		 * throwing.
		 */
		public static TripStatus valueOf(int value) {
			switch (value) {
			case 0:
				return Empty;
			case 1:
				return Full;
			case 2:
				return InTheCar;
			case 4:
				return Cancel;
			case 5:
				return Expired;
			case 6:
				return Arrived;
			case 7:
				return Dismissed;
			case 10:
				return Success;
			default:
				return Empty;
			}
		}
	}
	
	public enum TripRequestStatus {
		/**
		 * Same names and codes as TripRequestStatus.Status in this package; deserialize and the
		 * request-status accessors use this nested copy.
		 */
		Canceled(-3), Rejected(-2), Default(0), Applyed(1), Accepted(2);

		private int _value;

		TripRequestStatus(int value) {
			_value = value;
		}

		public int value() {
			return _value;
		}
		/**
		 * Unlisted codes fall back to Default, e.g. -1 or 3 both give Default.
		 */
		public static TripRequestStatus valueOf(int value) {
			switch (value) {
			case -3:
				return Canceled;
			case -2:
				return Rejected;
			case 0:
				return Default;
			case 1:
				return Applyed;
			case 2:
				return Accepted;
			default:
				return Default;
			}
		}
	}

	/**
	 * Builds a Trip from one JSON object without throwing on missing keys. Person.deserialize
	 * receives optJSONArray's result, which is null when the key is absent or not an array.
	 */
	public static Trip deserialize(JSONObject jsonObject) {
		Trip trip = new Trip();
		trip.setId(JsonUtility.optGuid(jsonObject, "Id"));
		trip.setStartTimeText(jsonObject.optString("StartTimeText"));
		trip.setCost(jsonObject.optInt("Cost"));
		trip.setStartPlace(jsonObject.optString("StartPlace"));
		trip.setEndPlace(jsonObject.optString("EndPlace"));
		trip.setNegotiable(jsonObject.optInt("Negotiable"));
		trip.setCreatorUserId(JsonUtility.optGuid(jsonObject, "CreatorUserId"));
		trip.setNoSmoke(jsonObject.optInt("NoSmoke"));
		trip.setNoPet(jsonObject.optInt("NoPet"));
		trip.setNoSnack(jsonObject.optInt("NoSnack"));
		trip.setNoLoudly(jsonObject.optInt("NoLoudly"));
		trip.setWithWifi(jsonObject.optInt("WithWifi"));
		trip.setWithUsb(jsonObject.optInt("WithUsb"));
		trip.setWithMusic(jsonObject.optInt("WithMusic"));
		// A missing Status key gives optInt 0, which valueOf maps to Empty, the same as an
		// explicit 0.
		trip.setStatus(TripStatus.valueOf(jsonObject.optInt("Status")));
		trip.setStartLongitude(jsonObject.optDouble("StartLongitude"));
		trip.setStartLatitude(jsonObject.optDouble("StartLatitude"));
		trip.setEndLongitude(jsonObject.optDouble("EndLongitude"));
		trip.setEndLatitude(jsonObject.optDouble("EndLatitude"));
		trip.setOverLimitDays(jsonObject.optString("OverLimitDays"));
		trip.setGrade(jsonObject.optInt("Grade"));
		trip.setDismissComment(jsonObject.optString("DismissComment"));
		trip.setTripRequesters(Person.deserialize(jsonObject.optJSONArray("TripRequesters")));
		trip.setTripTalkers(Person.deserialize(jsonObject.optJSONArray("TripTalkers")));
		// The has() guard keeps requestStatus null when the key is missing, instead of Default,
		// which optInt's 0 would produce.
		if (jsonObject.has("TripRequestStatus")) {
			trip.setTripRequestStatus(TripRequestStatus.valueOf(jsonObject.optInt("TripRequestStatus")));
		}
		// Without the key, DisplayUserImageId stays null rather than taking whatever optGuid
		// returns for a missing key.
		if (jsonObject.has("DisplayUserImageId")){
			trip.setDisplayUserImageId(JsonUtility.optGuid(jsonObject, "DisplayUserImageId"));
		}
		if (jsonObject.has("RequestUserCount")){
			trip.setRequestUserCount(jsonObject.optInt("RequestUserCount"));
		}
		// OtherJson arrives as a JSON string, not a nested object. optString gives "" when it is
		// absent; the string is parsed once for the null check and again for deserialization.
		if (JsonUtility.parseJsonObject(jsonObject.optString("OtherJson"))!=null){
			trip.setOtherJson(OtherJson.deserialize(JsonUtility.parseJsonObject(jsonObject.optString("OtherJson"))));
		}
		trip.setIsOneCity(jsonObject.optInt("IsOneCity"));
		return trip;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel format. Trip(Parcel) reads the same types in the same
		// order, so a new field must go at the same position in both. Fields not written here,
		// such as CreatorUserId, the flag fields and the person lists, come back as defaults after
		// unparceling.
		dest.writeSerializable(this.Id);
		// Status travels as its numeric code and is rebuilt by TripStatus.valueOf(int) on the
		// reading side.
		dest.writeInt(this.Status.value());
		dest.writeString(this.StartTimeText);
		dest.writeString(this.StartPlace);
		dest.writeString(this.EndPlace);
		dest.writeInt(this.Cost);
		dest.writeInt(this.Negotiable);
		// CreatedTime is not filled by deserialize, so it is parceled only if a caller set it.
		dest.writeSerializable(this.CreatedTime);
		dest.writeDouble(this.StartLongitude);
		dest.writeDouble(this.StartLatitude);
		dest.writeDouble(this.EndLongitude);
		dest.writeDouble(this.EndLatitude);
		dest.writeInt(this.IsOneCity);
		dest.writeParcelable(this.otherJson, 1);
	}

	public Trip() {
	}

	/**
	 * Android looks up this public static CREATOR field to rebuild Trip objects; createFromParcel
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<Trip> CREATOR = new Creator<Trip>() {
		public Trip createFromParcel(Parcel source) {
			return new Trip(source);
		}

		public Trip[] newArray(int size) {
			return new Trip[size];
		}
	};

	/**
	 * Each read mirrors the matching write in writeToParcel; reading out of order would assign
	 * bytes to the wrong fields.
	 */
	public Trip(Parcel in) {
		this.Id = (Guid) in.readSerializable();
		this.Status = TripStatus.valueOf(in.readInt());
		this.StartTimeText = in.readString();
		this.StartPlace = in.readString();
		this.EndPlace = in.readString();
		this.Cost = in.readInt();
		this.Negotiable = in.readInt();
		this.CreatedTime = (Date) in.readSerializable();
		this.StartLongitude = in.readDouble();
		this.StartLatitude = in.readDouble();
		this.EndLongitude = in.readDouble();
		this.EndLatitude = in.readDouble();
		this.IsOneCity = in.readInt();
		// OtherJson's class loader is passed so readParcelable can locate and instantiate that
		// class.
		this.otherJson = in.readParcelable(OtherJson.class.getClassLoader());
	}

}
