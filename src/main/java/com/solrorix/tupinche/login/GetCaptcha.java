/*
 * Builds a GET request that asks the server to send a captcha for a phone number, tagged as either
 * sign-in or password recovery. After the base class runs the request, deserializeResult turns the
 * JSON reply into a code and a description, and callers read them through getOutput.
 */
package com.solrorix.tupinche.login;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class GetCaptcha extends HttpInvokeItem {

	public class GetCaptchaResult {

		public int code;
		public String description;
	}
	
	/**
	 * Get the output
	 */
	public GetCaptchaResult getOutput() {
		return (GetCaptchaResult)this.getResultObject();
	}
	
	/**
	 * The constructor
	 * 
	 * @param phoneNumber: user phoneNumber
	 * @param captchaType: SignIn/ForgotPassword
	 */
	public GetCaptcha(String phoneNumber, Captcha.CaptchaType captchaType) {
		
		String pattern = "Account/Captcha?phoneNumber={0}&captchaType={1}";
		String relativeUrl = "";
		// Both enum constants are covered, so one branch always builds the URL. For example,
		// ForgotPassword produces captchaType=1 in the query.
		if (Captcha.CaptchaType.SignIn.value() == captchaType.value())
			relativeUrl = UrlUtility.format(pattern, phoneNumber, Captcha.CaptchaType.SignIn.value());
		else if (Captcha.CaptchaType.ForgotPassword.value() == captchaType.value())
			relativeUrl = UrlUtility.format(pattern, phoneNumber, Captcha.CaptchaType.ForgotPassword.value());
		
		this.setMethod("GET");
		this.setRelativeUrl(relativeUrl);
		
		JsonWriter jsonWriter = new JsonWriter();
		this.setRequestBody(jsonWriter.close());
	}
	@Override
	protected Object deserializeResult(String responseBody) throws Exception
    {
	    JSONObject json = new JSONObject(responseBody);
	    
	    GetCaptchaResult result = new GetCaptchaResult();
	    // optInt and optString return defaults instead of throwing when a key is missing, so a
	    // reply without Code gives 0.
	    result.code = json.optInt("Code");
        result.description = json.optString("Description");
        
        return result;
    }	
}
