/*
 * Describes a GET request for the organizations under one organization and parses the JSON array
 * reply into a list of DirectoryOrganization, which getOutput returns.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryOrganization;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The organizations directly below one organization.
 */
public class GetSubOrganizations extends HttpInvokeItem {
	public GetSubOrganizations(Guid organizationId) {
		setRelativeUrl(UrlUtility.format("Organizations/{0}/SubOrganizations", organizationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		// A null or empty body gives an empty list rather than reaching JSONArray, which rejects
		// empty text.
		return TextUtils.isEmpty(body) ? new ArrayList<DirectoryOrganization>() : DirectoryOrganization.deserialize(new JSONArray(body));
	}

	@SuppressWarnings("unchecked")
	public ArrayList<DirectoryOrganization> getOutput() {
		return (ArrayList<DirectoryOrganization>) getResultObject();
	}
}
