/*
 * Describes a GET request for the users below one user, addressed under that user's id, and parses
 * the JSON array reply into a DirectoryUser list returned by getOutput.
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
 * The users who report to one user.
 */
public class GetUserSubordinates extends HttpInvokeItem {
	public GetUserSubordinates(Guid userId) {
		setRelativeUrl(UrlUtility.format("Users/{0}/Subordinates", userId));
		setMethod("GET");
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
		// A null or empty body leaves the list empty instead of reaching JSONArray, which rejects
		// empty text.
		if (!TextUtils.isEmpty(body))
			users.addAll(DirectoryUser.deserialize(new JSONArray(body)));
		return users;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<DirectoryUser> getOutput() {
		return (ArrayList<DirectoryUser>) getResultObject();
	}
}
