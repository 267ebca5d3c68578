/*
 * Describes a GET request for counts about the organizations under one organization and parses the
 * JSON array reply into DirectoryOrganizationsStatistics entries. GroupAdapter matches each entry
 * to its organization by organizationId.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryOrganizationsStatistics;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * For each organization directly below one organization: how many sub-organizations and users it has.
 */
public class GetSubOrganizationsStatistics extends HttpInvokeItem {
	public GetSubOrganizationsStatistics(Guid organizationId) {
		setRelativeUrl(UrlUtility.format("Organizations/{0}/SubOrganizations/Statistics", organizationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		// A null or empty body gives an empty list, and GroupAdapter then falls back to its
		// default counts for the rows.
		return TextUtils.isEmpty(body) ? new ArrayList<DirectoryOrganizationsStatistics>()
				: DirectoryOrganizationsStatistics.deserialize(new JSONArray(body));
	}

	@SuppressWarnings("unchecked")
	public ArrayList<DirectoryOrganizationsStatistics> getOutput() {
		return (ArrayList<DirectoryOrganizationsStatistics>) getResultObject();
	}
}
