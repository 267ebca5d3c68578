/*
 * Registers this app installation with a corporation. The constructor gathers device, OS,
 * app-client, channel and version details into a JSON POST body, and the response yields the
 * server-assigned device id and client installation id.
 */
package collaboration.infrastructure.invokeitems;

import android.app.Application;
import android.common.DeviceUtility;
import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.common.json.JsonWriter;
import android.common.log.Logger;
import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

public class Install extends HttpInvokeItem {

	/**
	 * Holds the two ids read from the install response.
	 */
	public static class Result {
		public Guid deviceId;
		public Guid clientInstallationId;
	}

	public Install(Application app, Guid corporationId, Guid appId, Guid appClientId, int resVendorId) {
		_context = app.getApplicationContext();

		final String patten = "Corporations/{0}/Apps/{1}/Install";
		String url = UrlUtility.format(patten, corporationId, appId);
		setRelativeUrl(url);
		setMethod("POST");

		JsonWriter json = new JsonWriter();
		json.beginObject();
		json.name("Platform").value(9L);
		String deviceId = DeviceUtility.getDeviceId(app);
		json.name("DeviceNativeId").value(deviceId);
		String deviceInfo = DeviceUtility.getDeviceInfo();
		json.name("HardwareInfo").value(deviceInfo);
		String osInfo = DeviceUtility.getDeviceOsInfo();
		json.name("OsInfo").value(osInfo);
		json.name("AppClientId").value(appClientId);

		// A failure to load the channel id does not stop installation; the request is sent with
		// Guid.empty and the error is logged.
		Guid channelId;
		try {
			channelId = DeviceUtility.loadChannelId(app.getApplicationContext(), resVendorId);
		} catch (IOException e) {
			channelId = Guid.empty;
			Logger.error("Install", "Load vendor id failed", e);
		}
		json.name("ChannelId").value(channelId);

		json.name("ClientVersion").value(DeviceUtility.getVersionName(app));
		json.endObject();
		// close returns the JSON text that becomes the request body.
		String body = json.close();
		setRequestBody(body);
	}
	
	@Override
	protected Object deserializeResult(String body) throws Exception {
		Result result = new Result();
		// Only DeviceId and ClientInstallationId are read; any other response fields are ignored.
		JSONObject jo = new JSONObject(body);
		result.deviceId = JsonUtility.optGuid(jo, "DeviceId");
		result.clientInstallationId = JsonUtility.optGuid(jo, "ClientInstallationId");
		return result;
	}

	public Result getOutput() {
		return (Result) getResultObject();
	}

	private Context _context;
}
