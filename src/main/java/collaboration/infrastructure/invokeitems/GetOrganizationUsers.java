/*
 * Describes a GET request for an organization's users and parses the reply, a JSON array, into a
 * list of DirectoryUser that getOutput hands back.
 */
package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The users who belong to one organization.
 */
public class GetOrganizationUsers extends HttpInvokeItem {
	public GetOrganizationUsers(Guid organizationId) {
		setRelativeUrl(UrlUtility.format("Organizations/{0}/Users", organizationId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
		// The list is created first, so a null or empty body still gives an empty list rather than
		// a parse error or null.
		if (!TextUtils.isEmpty(body))
			users.addAll(DirectoryUser.deserialize(new JSONArray(body)));
		return users;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<DirectoryUser> getOutput() {
		return (ArrayList<DirectoryUser>) getResultObject();
	}
}
