/*
 * Signs in by posting a phone number and password as JSON to Account/SignIn. The reply supplies
 * the user id and access token along with the standard code and description.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;

import org.json.JSONObject;

public class Login extends HttpInvokeItem {
	public class Result extends HttpInvokeItemStandardOutput{
		public Guid userId;
		public String accessToken;
	}

	public Login(String phoneNumber, String password) {
		final String url = "Account/SignIn";

		setRelativeUrl(url);
		setMethod("POST");
		JsonWriter json = new JsonWriter();
		json.beginObject();

		json.name("PhoneNumber").value(phoneNumber);
		json.name("Password").value(password);

		json.endObject();

		setRequestBody(json.close());
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jo = new JSONObject(body);
		Result result = new Result();
		// Code and Description are copied only when present, so an absent key leaves the inherited
		// default.
		if (jo.has("Code"))
			result.code = jo.optLong("Code");
		if (jo.has("Description"))
			result.description = jo.optString("Description");
		result.userId = JsonUtility.optGuid(jo, "UserId");
		// optString gives an empty string when AccessToken is absent.
		result.accessToken = jo.optString("AccessToken");
		return result;
	}

	public Result getOutput() {
		return (Result) this.getResultObject();
	}
}
