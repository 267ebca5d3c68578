/*
 * Saves a driver's details by POSTing the serialized DriverUser to Driver/{id}; only the integer
 * Code of the response is kept.
 */
package collaboration.infrastructure.invokeitems;

import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import collaboration.infrastructure.directory.models.DriverUser;

import org.json.JSONObject;

public class UpdateDriverDetail extends HttpInvokeItem {
	public UpdateDriverDetailResult getOutput(){
		return (UpdateDriverDetailResult)this.getResultObject();
	}

	/**
	 * Shared by every instance and set by the static block before any constructor runs. It is the
	 * format passed to DriverUser.serialize, so changing it alters all later request bodies.
	 */
	public static DriverUser.Format _userFormat;
	public UpdateDriverDetail(DriverUser driver){
		final String patten = "Driver/{0}";
		final String url = UrlUtility.format(patten, driver.id);

		setMethod("POST");
		setRelativeUrl(url);

		JsonWriter json = new JsonWriter();
		DriverUser.serialize(json, driver, _userFormat);
		setRequestBody(json.close());
	}
	
	@Override
	protected Object deserializeResult(String body) throws Exception {
		JSONObject jo = new JSONObject(body);
		UpdateDriverDetailResult result = new UpdateDriverDetailResult();
		// optInt gives 0 when Code is absent.
		result.code = jo.optInt("Code");
		return result;
	}

	@SuppressWarnings("unused")
	public class UpdateDriverDetailResult{
		public int code;
	}
	
	static {
		// Turns on the id, vehicle, licence, image and timestamp flags of the format.
		_userFormat = new DriverUser.Format();
		_userFormat.id = true;
		_userFormat.carModel = true;
		_userFormat.brandName = true;
		_userFormat.plateNumber = true;
		_userFormat.driveLicence = true;
		_userFormat.vehicleLicence = true;
		_userFormat.images = true;
		_userFormat.createdTime = true;
		_userFormat.updatedTime = true;
	}
}
