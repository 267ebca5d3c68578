/*
 * Builds a POST request that updates an existing address. The user and address ids go in the path,
 * the full address is serialized into the body, and the response's "Code" integer becomes the
 * result.
 */
package com.solrorix.tupinche.myself.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.myself.datamodel.Address;

import org.json.JSONObject;

public class UpdataAddress extends HttpInvokeItem {
	public UpdataAddressResult getOutput(){
		return (UpdataAddressResult) getResultObject();
	}

	public UpdataAddress(Guid userId,Address address){
		String patten="Users/{0}/Addresses/{1}";
		// The address's Id fills {1}, so it must be set before this is built. The same Id is also
		// written into the body by serialize.
		String url= UrlUtility.format(patten,userId,address.getId());
		setRelativeUrl(url);
		JsonWriter jsonWriter = new JsonWriter();
		Address.serialize(jsonWriter,address);
		setRequestBody(jsonWriter.close());
		setMethod("POST");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception{

		JSONObject json=new JSONObject(responseBody);

		UpdataAddressResult result=new UpdataAddressResult();

		// optInt gives 0 when "Code" is absent.
		result.code=json.optInt("Code");
		return result;
	}

	public class UpdataAddressResult{
		public int code;
	}

}
