/*
 * Builds a GET request for the brand list and turns the response's "brands" array into a list of
 * strings. An empty response produces no result object at all.
 */
package com.solrorix.tupinche.myself.invokeitem;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBrands extends HttpInvokeItem{

	public GetBrands() {
		String url = "Brands";
		setMethod("GET");
		setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception {
		// An empty or null body yields null instead of a BrandsResponse, so getOutput
		// returns null for it.
		if (!TextUtils.isEmpty(responseBody) && responseBody != null){
			BrandsResponse response = new BrandsResponse();
			JSONObject json = JsonUtility.parseJsonObject(responseBody);
			// org.json's getJSONArray throws when "brands" is missing or is not an array. That
			// failure propagates out of this method instead of yielding an empty list.
			JSONArray array = json.getJSONArray("brands");
			ArrayList<String> brandsArray = new ArrayList<String>();
			if (array != null){
				for (int i = 0;i<array.length();i++){
					// Each entry is taken as text, so ["A","B"] becomes the list A, B.
					brandsArray.add(array.optString(i));
				}
			}
			response.setBrandsDate(brandsArray);
			return response;
		} else {

			return null;
		}
	}

	public BrandsResponse getOutput(){
		return (BrandsResponse) getResultObject();
	}

	public class BrandsResponse {

		/**
		 * Holds the brand names in the order the server sent them.
		 */
		private ArrayList<String> brandsDate;

		public ArrayList<String> getBrandsDate() {
			return brandsDate;
		}

		public void setBrandsDate(ArrayList<String> brandsDate) {
			this.brandsDate = brandsDate;
		}
	}

}
