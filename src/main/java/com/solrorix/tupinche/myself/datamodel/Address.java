/*
 * Holds one saved user address with its coordinates and a nested city/province record, and
 * converts it two ways: to and from the server's JSON, and to and from an Android Parcel.
 * deserialize reads a flat JSON object whose "OtherJson" entry is itself a string of JSON, and
 * serialize writes the nested record back in that same string form using a second writer. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them, because
 * a Parcel carries no field names.
 */
package com.solrorix.tupinche.myself.datamodel;

import android.common.Guid;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Address implements Parcelable{
	private Guid Id;
	private Guid UserId;
	private String Type;
	private String Address;	//地址
	private String CreatedTimeText;
	private String UpdatedTimeText;
	private Double Longitude;
	private Double Latitude;

	public OtherJson getOtherJson() {
		return otherJson;
	}

	public void setOtherJson(OtherJson otherJson) {
		this.otherJson = otherJson;
	}

	private OtherJson otherJson;

	public Guid getId() {
		return Id;
	}
	public void setId(Guid id) {
		Id = id;
	}
	public Guid getUserId() {
		return UserId;
	}
	public void setUserId(Guid userId) {
		UserId = userId;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String address) {
		Address = address;
	}
	public String getCreatedTimeText() {
		return CreatedTimeText;
	}
	public void setCreatedTimeText(String createdTimeText) {
		CreatedTimeText = createdTimeText;
	}
	public String getUpdatedTimeText() {
		return UpdatedTimeText;
	}
	public void setUpdatedTimeText(String updatedTimeText) {
		UpdatedTimeText = updatedTimeText;
	}
	public Double getLongitude() {
		return Longitude;
	}
	public void setLongitude(Double longitude) {
		Longitude = longitude;
	}
	public Double getLatitude() {
		return Latitude;
	}
	public void setLatitude(Double latitude) {
		Latitude = latitude;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public static Address deserialize(JSONObject json){
		Address address = new Address();
		address.setId(JsonUtility.optGuid(json,"Id"));
		address.setUserId(JsonUtility.optGuid(json,"UserId"));
		// org.json optString returns an empty string, not null, when the key is absent, so a
		// missing "Type" gives "".
		address.setType(json.optString("Type"));
		address.setAddress(json.optString("Address"));
		address.setCreatedTimeText(json.optString("CreatedTimeText"));
		address.setUpdatedTimeText(json.optString("UpdatedTimeText"));
		// org.json optDouble returns NaN when the key is absent, so a missing "Longitude" gives
		// Double.NaN rather than null.
		address.setLongitude(json.optDouble("Longitude"));
		address.setLatitude(json.optDouble("Latitude"));
		OtherJson ojson=new OtherJson();
		// "OtherJson" arrives as text holding a JSON object, for example
		// "{\"city\":\"X\",\"province\":\"Y\"}". It is parsed once for the city and again for the
		// province.
		ojson.setCity(JsonUtility.parseJsonObject(json.optString("OtherJson")).optString("city"));
		ojson.setProvince(JsonUtility.parseJsonObject(json.optString("OtherJson")).optString("province"));
		address.setOtherJson(ojson);
		return address;
	}

	/**
	 * getOtherJson() is dereferenced below, so the address passed in must have an OtherJson set.
	 */
	public static void serialize(JsonWriter writer,Address address) {

		writer.beginObject();
		writer.name("Id").value(address.getId());
		writer.name("UserId").value(address.getUserId());
		writer.name("Type").value(address.getType());
		writer.name("Address").value(address.getAddress());
		writer.name("Longitude").value(address.getLongitude());
		writer.name("Latitude").value(address.getLatitude());

		// The nested record goes into its own writer, and close() returns its text. That text is
		// stored as a plain string value, which is the shape deserialize expects to read back.
		JsonWriter oWriter=new JsonWriter();
		oWriter.beginObject();
		oWriter.name("city").value(address.getOtherJson().getCity());
		oWriter.name("province").value(address.getOtherJson().getProvince());
		oWriter.endObject();
		writer.name("OtherJson").value(oWriter.close());

		writer.endObject();
	}

	public Address(){}

	/**
	 * Reads the fields in the same order writeToParcel writes them. Adding or reordering a field
	 * means changing both methods together.
	 */
	public Address(Parcel in){
		Id= (Guid) in.readSerializable();
		UserId= (Guid) in.readSerializable();
		Type=in.readString();
		Address=in.readString();
		CreatedTimeText=in.readString();
		UpdatedTimeText=in.readString();
		Longitude=in.readDouble();
		Latitude = in.readDouble();
		otherJson=in.readParcelable(OtherJson.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
			dest.writeSerializable(Id);
			dest.writeSerializable(UserId);
			dest.writeString(Type);
			dest.writeString(Address);
			dest.writeString(CreatedTimeText);
			dest.writeString(UpdatedTimeText);
			// Both coordinates are unboxed to primitives here, so they must be set before the
			// address is parceled.
			dest.writeDouble(Longitude);
			dest.writeDouble(Latitude);
			// The nested record is written through its own writeToParcel and read back with
			// OtherJson's class loader.
			dest.writeParcelable(otherJson, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

	}

	/**
	 * Android uses this CREATOR to rebuild an Address from a Parcel, for example when it is passed
	 * between activities.
	 */
	public static final Creator<Address> CREATOR = new Creator<Address>() {
		@Override
		public Address createFromParcel(Parcel source) {
			return new Address(source);
		}

		@Override
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};

	/**
	 * City and province are kept as a separate record because the server sends them as one
	 * embedded JSON string. In a Parcel they are written city first, then province.
	 */
	public static class OtherJson implements Parcelable{
		private String city;
		private String province;

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Must read in the same order as writeToParcel: city first, then province.
		 */
		public OtherJson(Parcel in){
			city=in.readString();
			province=in.readString();
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			parcel.writeString(city);
			parcel.writeString(province);
		}

		public static final Creator<OtherJson> CREATOR=new Creator<OtherJson>() {
			@Override
			public OtherJson createFromParcel(Parcel source) {
				return new OtherJson(source);
			}

			@Override
			public OtherJson[] newArray(int size) {
				return new OtherJson[size];
			}
		};

		public OtherJson(){}
	}

}
