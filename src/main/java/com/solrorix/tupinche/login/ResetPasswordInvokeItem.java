/*
 * Sends the phone number, new password and captcha as a JSON POST to Account/ResetPassword. The
 * reply is parsed into a code and an optional description. The base class stores the object
 * returned by deserializeResult, and getOutput casts it back to the result type.
 */
package com.solrorix.tupinche.login;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class ResetPasswordInvokeItem extends HttpInvokeItem {

	/**
	 * The result for ResetPassword
	 */
	public class ResetPasswordInvokeItemResult {

		public int code;
		public String description;
	}
	
	/**
	 * Get the output
	 */
	public ResetPasswordInvokeItemResult getOutput() {
		return (ResetPasswordInvokeItemResult)this.getResultObject();
	}
	
	/**
	 * The constructor of ResetPassword
	 * 
	 * @param PhoneNumber: user's PhoneNumber
	 * @param Password: user's Password
	 * @param Captcha: the number of Captcha
	 */
	public ResetPasswordInvokeItem(
			String PhoneNumber, String Password,String Captcha
	) {
		String relativeUrl = "Account/ResetPassword";
		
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
	    // Malformed JSON throws here and propagates to the base class, so no result object is
	    // built.
	    JSONObject json = new JSONObject(responseBody);
	    
	    ResetPasswordInvokeItemResult result = new ResetPasswordInvokeItemResult();
	    // optInt gives 0 when Code is missing, so a missing code cannot be told apart from a real
	    // 0.
	    result.code = json.optInt("Code");
	    
	    // Only Description is optional. If reading it fails, the exception is ignored and
	    // description stays null while code is kept.
	    try
	    {
	        if(json.has("Description"))
	            result.description = json.optString("Description");
	    }    
        
	    catch(Exception e)
	    {
	    }
        
        return result;
    }
}
