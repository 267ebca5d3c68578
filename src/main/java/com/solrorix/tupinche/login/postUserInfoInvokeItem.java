/*
 * Sends the phone number, password and captcha as a JSON POST to Account/Create. The URL, body and
 * parsing match RegisterInvokeItem field for field. The reply becomes a result holding a code, a
 * description and a user id, and getOutput casts the stored result object back to that type.
 */
package com.solrorix.tupinche.login;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class postUserInfoInvokeItem extends HttpInvokeItem {

	/**
	 * The result for Register
	 */
	public class PostUserInfoInvokeItemResult {

		public int code;
		public String description;
		/**
		 * Set from UserId only when the response contains that key; otherwise null.
		 */
		public String uerId;
	}
	
	/**
	 * Get the output
	 */
	public PostUserInfoInvokeItemResult getOutput() {
		return (PostUserInfoInvokeItemResult)this.getResultObject();
	}
	
	/**
	 * The constructor of Register
	 * 
	 * @param PhoneNumber: user's PhoneNumber
	 * @param Password: user's Password
	 * @param Captcha: the number of Captcha
	 */
	public postUserInfoInvokeItem(
			String PhoneNumber, String Password,String Captcha
	) {
		String relativeUrl = "Account/Create";
		
		this.setMethod("POST");
		this.setRelativeUrl(relativeUrl);

		JsonWriter jsonWriter = new JsonWriter();
		jsonWriter.beginObject();
		jsonWriter.name("PhoneNumber").value(PhoneNumber);
		jsonWriter.name("Password").value(Password);
		jsonWriter.name("Captcha").value(Captcha);
		jsonWriter.endObject();
		this.setRequestBody(jsonWriter.close());
	}
	
    @Override
    protected Object deserializeResult(String responseBody) throws Exception
    {
	    // Malformed JSON throws here and propagates to the base class.
	    JSONObject json = new JSONObject(responseBody);
	    
	    PostUserInfoInvokeItemResult result = new PostUserInfoInvokeItemResult();
	    // Defaults to 0 when Code is missing.
	    result.code = json.optInt("Code");
	    
	    // Both optional fields are read inside this try. An exception leaves them null while the
	    // already parsed code is returned.
	    try
	    {
	    	if(json.has("UserId"))
	    		result.uerId = json.optString("UserId");
	        if(json.has("Description"))
	            result.description = json.optString("Description");
	    }    
        
	    catch(Exception e)
	    {
	    }
        
        return result;
    }
}
