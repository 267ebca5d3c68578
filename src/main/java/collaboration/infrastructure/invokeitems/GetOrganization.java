/*
 * Describes a GET request for one organization, addressed by its id under Organizations, and turns
 * the reply body into a DirectoryOrganization that getOutput hands back.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryOrganization;

import org.json.JSONObject;

public class GetOrganization extends HttpInvokeItem {
	public GetOrganization(Guid organizationId) {
		setRelativeUrl(UrlUtility.format("Organizations/{0}", organizationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		// A null or empty body yields a blank organization instead of reaching JSONObject, which
		// rejects empty text.
		return TextUtils.isEmpty(body) ? new DirectoryOrganization() : DirectoryOrganization.deserialize(new JSONObject(body));
	}

	public DirectoryOrganization getOutput() {
		return (DirectoryOrganization) getResultObject();
	}
}
