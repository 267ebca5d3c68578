/*
 * Describes a GET request for one corporation, addressed by its id under Corporations, and turns
 * the reply body into a DirectoryCorporation that getOutput hands back.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryCorporation;

import org.json.JSONObject;

public class GetCorporation extends HttpInvokeItem {
	public GetCorporation(Guid corporationId) {
		setRelativeUrl(UrlUtility.format("Corporations/{0}", corporationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		// A null or empty body yields a blank object instead of reaching JSONObject, which rejects
		// empty text.
		return TextUtils.isEmpty(body) ? new DirectoryCorporation() : DirectoryCorporation.deserialize(new JSONObject(body));
	}

	public DirectoryCorporation getOutput() {
		return (DirectoryCorporation) getResultObject();
	}
}
