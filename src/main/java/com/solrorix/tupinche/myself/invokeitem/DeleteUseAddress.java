/*
 * Builds a POST request that deletes one of a user's addresses. Both ids are carried only in the
 * URL path, and the response's "Code" is read into the result.
 */
package com.solrorix.tupinche.myself.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import com.solrorix.tupinche.myself.datamodel.Address;

import org.json.JSONObject;

public class DeleteUseAddress extends HttpInvokeItem {
	public DeleteUseAddressResult getOutput(){
		return (DeleteUseAddressResult) getResultObject();
	}

	public DeleteUseAddress(Guid userId,Address address){
		String patten="Users/{0}/Addresses/{1}/Delete";
		// {0} takes the user id and {1} takes the address id, so the address must already have its
		// Id set.
		String url= UrlUtility.format(patten,userId,address.getId());
		setRelativeUrl(url);
		// No request body is set; the URL alone identifies what to delete.
		setMethod("POST");
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception{

		JSONObject json=new JSONObject(responseBody);

		DeleteUseAddressResult result=new DeleteUseAddressResult();

		// optInt gives 0 when "Code" is absent.
		result.code=json.optInt("Code");

		return result;
	}

	public class DeleteUseAddressResult{
		public int code;
	}
}
