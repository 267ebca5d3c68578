/*
 * GET request for one driver by id; the JSON response is turned into a DriverUser, which getOutput
 * returns.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;

import collaboration.infrastructure.directory.models.DriverUser;

import org.json.JSONObject;

public class GetDriverDetail extends HttpInvokeItem{
	public DriverUser getOutput(){
		return (DriverUser)getResultObject();
	}
	
	public GetDriverDetail(Guid driverId){
		final String pattern = "Driver/{0}";
		final String url = UrlUtility.format(pattern, driverId);
		setRelativeUrl(url);
		setMethod("GET");
	}
	
	@Override
	public Object deserializeResult(String body) throws Exception {
		// The body must be a JSON object; an empty or non-object body makes JSONObject throw.
		JSONObject jo = new JSONObject(body);
		return DriverUser.deserialize(jo);
	}
}
