/*
 * Holds one redeemable card or campaign entry read from JSON and carries it between Android
 * components as a Parcelable. deserialize uses optString and optInt, so a missing key gives an
 * empty string or 0 rather than an exception. The Parcel constructor and writeToParcel must handle
 * the five fields in the same order and with the same types, or values land in the wrong fields.
 */
package com.solrorix.tupinche.exchange.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One redeemable card from "Cards", or one campaign from "campaign" (which fills only Description
 * and ImageURL). It travels to ExchangeDetailActivity as a Parcelable.
 */
public class CarExchangdate implements Parcelable{
	private String RedeemCode;
	private String RedeemName;
	private int RedeemPoints;
	private String Description;
	private String ImageURL;

	public String getRedeemCode() {
		return RedeemCode;
	}
	public String getRedeemName() {
		return RedeemName;
	}
	public int getRedeemPoints() {
		return RedeemPoints;
	}
	public String getDescription() {
		return Description;
	}
	public String getImageURL() {
		return ImageURL;
	}

	/**
	 * Unlike the points-log record's deserialize, json must not be null here: a null argument
	 * throws NullPointerException at the first optString.
	 */
	public static CarExchangdate deserialize(JSONObject json){
		CarExchangdate item = new CarExchangdate();
		item.RedeemCode = json.optString("RedeemCode");
		item.RedeemName = json.optString("RedeemName");
		item.RedeemPoints = json.optInt("RedeemPoints");
		item.Description = json.optString("Description");
		item.ImageURL = json.optString("ImageURL");
		return item;
	}

	public CarExchangdate(){}

	/**
	 * Reads in exactly the order writeToParcel writes: code, name, points, description, image URL.
	 */
	public CarExchangdate(Parcel in){
		RedeemCode = in.readString();
		RedeemName = in.readString();
		RedeemPoints = in.readInt();
		Description = in.readString();
		ImageURL = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(RedeemCode);
		dest.writeString(RedeemName);
		dest.writeInt(RedeemPoints);
		dest.writeString(Description);
		dest.writeString(ImageURL);
	}

	/**
	 * Parcelable requires this static CREATOR so the framework can rebuild an instance from a
	 * Parcel, for example when the item arrives in an Intent extra.
	 */
	public static final Creator<CarExchangdate> CREATOR = new Creator<CarExchangdate>() {
		@Override
		public CarExchangdate createFromParcel(Parcel source) {
			return new CarExchangdate(source);
		}

		@Override
		public CarExchangdate[] newArray(int size) {
			return new CarExchangdate[size];
		}
	};
}
