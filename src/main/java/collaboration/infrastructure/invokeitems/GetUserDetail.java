/*
 * GET request for one directory user by id; getOutput returns the DirectoryUser built from the
 * response.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONObject;

public class GetUserDetail extends HttpInvokeItem{
	public DirectoryUser getOutput(){
		return (DirectoryUser)getResultObject();
	}
	
	public GetUserDetail(Guid userId){
		final String pattern = "Users/{0}";
		String url = UrlUtility.format(pattern, userId);
		setRelativeUrl(url);
		setMethod("GET");
	}
	
	@Override
	public Object deserializeResult(String body) throws Exception {
		DirectoryUser user;
		// TextUtils.isEmpty is true for both null and empty, so a missing body yields a blank
		// DirectoryUser instead of a parse error. Malformed JSON still throws.
		if(TextUtils.isEmpty(body))
			user = new DirectoryUser();
		else{
			JSONObject jo = new JSONObject(body);
			user = DirectoryUser.deserialize(jo);
		}
		return user;
	}
}
