/*
 * Builds a POST request that creates an address for a user. The user id goes into the URL path,
 * the body is the address written by Address.serialize, and the response's "Code" integer becomes
 * the result.
 */
package com.solrorix.tupinche.myself.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.myself.datamodel.Address;

import org.json.JSONObject;

public class AddAddress extends HttpInvokeItem {
	public AddAddressResult getOutput(){
		return (AddAddressResult) getResultObject();
	}


	public AddAddress(Guid userId,Address address){
		String patten="Users/{0}/Addresses/Create";
		// The {0} placeholder is filled with the user id.
		String url= UrlUtility.format(patten,userId);
		setRelativeUrl(url);
		JsonWriter jsonWriter = new JsonWriter();
		Address.serialize(jsonWriter,address);
		setRequestBody(jsonWriter.close());
		setMethod("POST");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception{

		JSONObject json=new JSONObject(responseBody);

		AddAddressResult result=new AddAddressResult();

		// optInt gives 0 when "Code" is absent.
		result.code=json.optInt("Code");

		return result;
	}

	public class AddAddressResult{
		public int code;
	}
}
