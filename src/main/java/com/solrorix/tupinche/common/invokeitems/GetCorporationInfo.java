/*
 * Looks up one corporation by account name and corporation name and parses the reply into a
 * CorporationInfoEntity.
 */
package com.solrorix.tupinche.common.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.solrorix.tupinche.common.entity.CorporationEntity;
import com.solrorix.tupinche.common.entity.CorporationInfoEntity;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCorporationInfo extends HttpInvokeItem {
	public CorporationInfoEntity getOutput() {
		return (CorporationInfoEntity) getResultObject();
	}

	public GetCorporationInfo(String accountName, String corporationName) {
		// {0} takes accountName and {1} takes corporationName, both as query parameters.
		String patten = "Corporations/Find?accountName={0}&corporationName={1}";
		String url = UrlUtility.format(patten, accountName, corporationName);
		setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String body) throws ParseException, JSONException {
		JSONObject jsonObject = new JSONObject(body);
		CorporationInfoEntity entity = new CorporationInfoEntity();
		entity.code = jsonObject.optInt("Code");
		entity.description = jsonObject.optString("Description");

		// Created before the null check, so entity.corporation is never null. When the reply has
		// no Corporation object, its strings stay null and its status stays 0.
		CorporationEntity corporation = new CorporationEntity();
		JSONObject json = jsonObject.optJSONObject("Corporation");
		if (json != null) {
			// Uses the same key mapping as GetCorporationsInfo.deserializeCorporations, so a
			// change to one should be mirrored in the other.
			corporation.id = JsonUtility.optGuid(json, "Id");
			corporation.name = json.optString("Name");
			corporation.alias = json.optString("Alias");
			corporation.scope = json.optString("Scope");
			corporation.industry = json.optString("Industry");
			corporation.website = json.optString("Website");
			corporation.contacts = json.optString("Contacts");
			corporation.phoneNumber = json.optString("PhoneNumber");
			corporation.status = json.optInt("Status");
		}
		entity.corporation = corporation;
		return entity;
	}
}
