/*
 * Builds a GET request for all addresses of one user. Each element of the returned JSON array is
 * turned into an Address through Address.deserialize.
 */
package com.solrorix.tupinche.myself.invokeitem;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.myself.datamodel.Address;

import java.util.ArrayList;

import org.json.JSONArray;

public class GetUseAddress extends HttpInvokeItem {
	public GetUseAddress(Guid userId){
		String pattern="Users/{0}/Addresses";
		String url= UrlUtility.format(pattern,userId);
		setMethod("GET");
		setRelativeUrl(url);
	}

	@Override
	protected Object deserializeResult(String responseBody) throws Exception{
		String body=responseBody;

		// A response object is always returned, even for an empty body. In that case its address
		// list stays null, while a body of "[]" gives an empty list.
		AddressesResponse response=new AddressesResponse();
		if(!TextUtils.isEmpty(body)){

			// The response body is a JSON array of addresses
			JSONArray array= JsonUtility.parseJsonArray(body);

			ArrayList<Address> addresses=new ArrayList<>();

			if(array!=null){
				for(int i=0;i<array.length();i++){
					// optJSONObject returns the element at i as a JSON object for
					// Address.deserialize to read.
					addresses.add(Address.deserialize(array.optJSONObject(i)));
				}
			}
			response.setAddresses(addresses);
		}
		return response;
	}
	public AddressesResponse getOutput(){
		return (AddressesResponse) getResultObject();
	}

	public class AddressesResponse{

		/**
		 * Stays null when the response body was empty.
		 */
		private ArrayList<Address> addresses;

		public ArrayList<Address> getAddresses() {
			return addresses;
		}

		public void setAddresses(ArrayList<Address> addresses) {
			this.addresses = addresses;
		}
	}
}
