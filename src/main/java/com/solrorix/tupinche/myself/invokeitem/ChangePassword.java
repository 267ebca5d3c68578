/*
 * Builds a POST request that changes an account password. The body carries the phone number, user
 * id and role together with the new and old passwords. Only the integer "Code" is read back from
 * the response.
 */
package com.solrorix.tupinche.myself.invokeitem;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import com.solrorix.tupinche.myself.datamodel.ChangePasswordItem;

import org.json.JSONObject;

public class ChangePassword extends HttpInvokeItem {
	public ChangePasswordResult getOutput(){
		return (ChangePasswordResult) getResultObject();
	}

	public ChangePassword(ChangePasswordItem item) {
		String url = "Account/ChangePassword";
		setRelativeUrl(url);
		setMethod("POST");
		JsonWriter writer = new JsonWriter();
		writer.beginObject();
		writer.name("PhoneNumber").value(item.getPhoneNumber());
		writer.name("Password").value(item.getPassword());
		writer.name("UserId").value(item.getUserId());
		writer.name("Role").value(item.getRole());
		writer.name("OldPassword").value(item.getOldPassword());
		writer.endObject();
		setRequestBody(writer.close());

	}
	@Override

	protected Object deserializeResult(String responseBody) throws Exception{
		// org.json throws JSONException when the body is not a JSON object, and that exception
		// leaves through the declared throws clause.
		JSONObject json= new JSONObject(responseBody);
		ChangePasswordResult result=new ChangePasswordResult();
		// If "Code" is absent, optInt leaves it at 0.
		result.code=json.optInt("Code");
		return result;
	}

	public class ChangePasswordResult{
		public int code;
	}
}
