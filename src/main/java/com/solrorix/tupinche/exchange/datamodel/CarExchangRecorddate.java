package com.solrorix.tupinche.exchange.datamodel;

import org.json.JSONObject;

/**
 * One entry of a user's points log ("Users/{id}/PointLog"). Type: 1 red packet, 2 income,
 * 3 spending, 4 a card bought (with its number and code), 5 subsidy.
 */
public class CarExchangRecorddate {
	private String Description = "";
	private String CreatedTimeText = "";
	private int PointChange;
	private String CardNumber = "";
	private String CardCode = "";
	private int Type;

	public String getDescription() {
		return Description;
	}
	public String getCreatedTimeText() {
		return CreatedTimeText;
	}
	public int getPointChange() {
		return PointChange;
	}
	public String getCardNumber() {
		return CardNumber;
	}
	public String getCardCode() {
		return CardCode;
	}
	public int getType() {
		return Type;
	}

	/**
	 * A null entry (not an object in the array) gives an empty record of type 0, which the list
	 * shows blank.
	 */
	public static CarExchangRecorddate deserialize(JSONObject json){
		CarExchangRecorddate record = new CarExchangRecorddate();
		if (json == null) {
			return record;
		}
		record.Description = json.optString("Description");
		record.CreatedTimeText = json.optString("CreatedTimeText");
		record.PointChange = json.optInt("PointChange");
		record.CardNumber = json.optString("CardNumber");
		record.CardCode = json.optString("CardCode");
		record.Type = json.optInt("Type");
		return record;
	}
}
