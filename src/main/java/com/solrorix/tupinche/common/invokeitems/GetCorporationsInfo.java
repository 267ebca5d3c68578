/*
 * Searches corporations by name or alias and parses the reply into a CorporationsInfoEntity
 * holding a code, a description and the list of matches.
 */
package com.solrorix.tupinche.common.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import com.solrorix.tupinche.common.entity.CorporationEntity;
import com.solrorix.tupinche.common.entity.CorporationsInfoEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCorporationsInfo extends HttpInvokeItem {
	public CorporationsInfoEntity getOutput() {
		return (CorporationsInfoEntity) getResultObject();
	}

	public GetCorporationsInfo(String nameOrAlias) {
		String patten = "Corporations/Search?nameOrAlias={0}";
		// The search term fills {0} in the nameOrAlias query parameter.
		String url = UrlUtility.format(patten, nameOrAlias);
		setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String body) throws ParseException, JSONException {
		JSONObject jsonObject = new JSONObject(body);
		CorporationsInfoEntity entity = new CorporationsInfoEntity();
		entity.code = jsonObject.optInt("Code");
		entity.description = jsonObject.optString("Description");

		JSONArray jsonArray = jsonObject.optJSONArray("Corporations");
		List<CorporationEntity> corporationlist = new ArrayList<CorporationEntity>();
		// A missing Corporations array yields an empty list rather than null, and the elements
		// keep the reply's order.
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			// Elements are expected to be JSON objects, because deserializeCorporations reads
			// straight from the value returned here.
			JSONObject json = jsonArray.optJSONObject(i);
			corporationlist.add(deserializeCorporations(json));
		}
		entity.corporations = corporationlist;

		return entity;
	}

	/**
	 * Uses the same mapping as the one inlined in GetCorporationInfo.deserializeResult. Absent
	 * string keys become empty strings and a missing Status reads as 0.
	 */
	private CorporationEntity deserializeCorporations(JSONObject json) {
		CorporationEntity corporation = new CorporationEntity();
		corporation.id = JsonUtility.optGuid(json, "Id");
		corporation.name = json.optString("Name");
		corporation.alias = json.optString("Alias");
		corporation.scope = json.optString("Scope");
		corporation.industry = json.optString("Industry");
		corporation.website = json.optString("Website");
		corporation.contacts = json.optString("Contacts");
		corporation.phoneNumber = json.optString("PhoneNumber");
		corporation.status = json.optInt("Status");
		return corporation;
	}
}
