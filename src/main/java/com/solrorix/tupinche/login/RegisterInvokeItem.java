/*
 * Builds a POST to Account/Create that carries the phone number, password and captcha as one JSON
 * object. The reply is parsed into a code, a description and a user id. The base class sends the
 * request and stores what deserializeResult returns, and getOutput casts it back.
 */
package com.solrorix.tupinche.login;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class RegisterInvokeItem extends HttpInvokeItem {

	/**
	 * The result for register
	 */
	public class RegisterInvokeItemResult {

		public int code;
		public String description;
		/**
		 * Holds the response's UserId and stays null when the key is absent.
		 */
		public String uerId;
	}
	
	/**
	 * Get the output
	 */
	public RegisterInvokeItemResult getOutput() {
		return (RegisterInvokeItemResult)this.getResultObject();
	}
	
	/**
	 * The constructor of register
	 * 
	 * @param PhoneNumber: user's PhoneNumber
	 * @param Password: user's Password
	 * @param Captcha: the number of Captcha
	 */
	public RegisterInvokeItem(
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
	    // Malformed JSON throws here, and the exception propagates out of deserializeResult to the
	    // base class.
	    JSONObject json = new JSONObject(responseBody);
	    
	    RegisterInvokeItemResult result = new RegisterInvokeItemResult();
	    // Defaults to 0 when Code is missing.
	    result.code = json.optInt("Code");
	    
	    // The try covers only the optional fields. An exception here leaves them null while the
	    // code already read is kept.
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
