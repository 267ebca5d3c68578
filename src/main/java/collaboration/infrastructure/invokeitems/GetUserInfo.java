/*
 * Fetches a directory user from the same Users/{id} path as GetUserDetail, but never fails on the
 * response body.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONObject;

public class GetUserInfo extends HttpInvokeItem {
	public GetUserInfo(Guid userId){
		final String pattern = "Users/{0}";
		String url = UrlUtility.format(pattern, userId);
		setMethod("GET");
		setRelativeUrl(url);
	}
	
	@Override
	protected Object deserializeResult(String body) throws Exception {
		// Starts as a blank user, which is returned for a null or empty body and whenever parsing
		// or deserializing throws, because the catch discards the exception.
		DirectoryUser response = new DirectoryUser();
		if(!TextUtils.isEmpty(body) && body !=null){
			try{
				JSONObject jo = JsonUtility.parseJsonObject(body);
				response = DirectoryUser.deserialize(jo);
			}catch(Exception e){}
		}
		
		return response;
	}
	
	public DirectoryUser getOutput(){
		return (DirectoryUser)this.getResultObject();
    }
}
