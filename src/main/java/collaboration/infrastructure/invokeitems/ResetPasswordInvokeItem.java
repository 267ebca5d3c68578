/*
 * Requests a password reset for an account in a corporation with an empty-bodied POST. The reply
 * carries a status code and description, a user id and an access token.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;

import org.json.JSONObject;

public class ResetPasswordInvokeItem extends HttpInvokeItem {
	public class Result extends HttpInvokeItemStandardOutput{
		public Guid userId;
		public String accessToken;
	}

	public ResetPasswordInvokeItem(Guid corporationId, String accountName){
		// The account segment is fixed in the pattern; only the corporation id and the account
		// name, sent as a query value, vary.
		final String patten = "Corporations/{0}/Accounts/1/ResetPassword?accountName={1}";

		String url = UrlUtility.format(patten, corporationId, accountName);
		setRelativeUrl(url);
		setMethod("POST");
		setRequestBody("");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jo = new JSONObject(body);
		Result result = new Result();
		result.code = jo.optLong("Code");
		result.description = jo.optString("Description");
		result.userId = JsonUtility.optGuid(jo, "UserId");
		result.accessToken = jo.optString("AccessToken");
		return result;
	}

	public Result getOutput(){
		return (Result)this.getResultObject();
	}
}
