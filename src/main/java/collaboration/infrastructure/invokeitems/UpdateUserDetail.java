/*
 * Saves a directory user's details by POSTing the serialized DirectoryUser to Users/{id}; only the
 * integer Code of the reply is kept.
 */
package collaboration.infrastructure.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONObject;

public class UpdateUserDetail extends HttpInvokeItem 
{	
	public UpdateUserDetailResult getOutput(){
		return (UpdateUserDetailResult)this.getResultObject();
	}
	
	/**
	 * Public and static, and filled in by the static block at class load. Every instance passes it
	 * to DirectoryUser.serialize, so changing it alters all later request bodies.
	 */
	public static DirectoryUser.Format _userFormat;
	public UpdateUserDetail(DirectoryUser user){
		final String patten = "Users/{0}";
		String url = UrlUtility.format(patten, user.id);
		
		setRelativeUrl(url);
		JsonWriter json = new JsonWriter();
		
		DirectoryUser.serialize(json, user, _userFormat);
		setRequestBody(json.close());

		setMethod("POST");
	}
	
	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jo = new JSONObject(body);
		UpdateUserDetailResult result = new UpdateUserDetailResult();
		// A missing Code becomes 0.
		result.code = jo.optInt("Code");
		return result;
	}
	
	@SuppressWarnings("unused")
	public class UpdateUserDetailResult{
		public int code;
	}
	
	static{
		_userFormat = new DirectoryUser.Format();
		_userFormat.id = true;
		_userFormat.name = true;
		_userFormat.gender = true;
		_userFormat.role = true;
		_userFormat.imageId = true;
	}
}
