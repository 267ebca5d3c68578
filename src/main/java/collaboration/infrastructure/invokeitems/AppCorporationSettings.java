/*
 * Describes a GET of the corporation-specific app settings, with the app, client and corporation
 * ids in the relative path. The response body becomes an AppCorporationSettingsResult, which
 * getOutput returns.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The app's settings for a corporation: the latest version published and where to get it.
 */
public class AppCorporationSettings extends HttpInvokeItem {
	public AppCorporationSettings(Guid appId, Guid appClientId, Guid corporationId) {
		setRelativeUrl(UrlUtility.format("Apps/{0}/AppClients/{1}/Corporations/{2}/Settings", appId, appClientId, corporationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		AppCorporationSettingsResult result = new AppCorporationSettingsResult();
		// An empty body still yields a result with both fields left as empty strings; missing keys
		// also read as empty through optString.
		if (!TextUtils.isEmpty(body)) {
			JSONObject jo = new JSONObject(body);
			result.latestVersion = jo.optString("LatestVersion");
			result.upgradeUrl = jo.optString("UpgradeUrl");
		}
		return result;
	}

	public AppCorporationSettingsResult getOutput() {
		return (AppCorporationSettingsResult) getResultObject();
	}

	public static class AppCorporationSettingsResult {
		public String latestVersion = "";
		public String upgradeUrl = "";
	}
}
