package collaboration.infrastructure.invokeitems;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryUser;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The directory's users seen by the signed-in user: all of them (GET) when userIds is null, else
 * only those ids (POST with the ids as a JSON array).
 */
public class GetUsers extends HttpInvokeItem {
	public GetUsers(Guid currentUserId, ArrayList<Guid> userIds) {
		setRelativeUrl(UrlUtility.format("Users/{0}/Users", currentUserId));
		if (userIds == null) {
			setMethod("GET");
		} else {
			JsonWriter writer = new JsonWriter();
			writer.beginArray();
			for (Guid id : userIds)
				writer.value(id);
			writer.endArray();
			setRequestBody(writer.close());
			setMethod("POST");
		}
	}

	@Override
	protected Object deserializeResult(String body) throws Exception {
		ArrayList<DirectoryUser> users = new ArrayList<DirectoryUser>();
		if (!TextUtils.isEmpty(body))
			users.addAll(DirectoryUser.deserialize(new JSONArray(body)));
		return users;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<DirectoryUser> getOutput() {
		return (ArrayList<DirectoryUser>) getResultObject();
	}
}
