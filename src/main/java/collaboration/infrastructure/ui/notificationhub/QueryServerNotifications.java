/*
 * Builds a GET request for a client installation's pending notifications. deserializeResult turns
 * the response array into NotificationInfo objects: it keeps each item's id, raw Content text and
 * creation date, then parses Content as a second JSON object for the display fields. getOutput
 * hands that list to the caller.
 */
package collaboration.infrastructure.ui.notificationhub;

import android.common.Guid;
import android.common.UrlUtility;
import android.common.http.HttpInvokeItem;
import android.common.json.JsonUtility;
import android.text.TextUtils;

import com.solrorix.tupinche.talktime.entity.NotificationInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notifications that the hub holds for a client installation: [{"Id","Content","CreatedDate"}], where Content is
 * JSON text with TicketText, NotificationTitle, NotificationText, NotificationNumber and S1.
 */
public class QueryServerNotifications extends HttpInvokeItem {
    public QueryServerNotifications(Guid clientInstallationId) {
        setRelativeUrl(UrlUtility.format("ClientInstallations/{0}/Notifications", clientInstallationId));
        setMethod("GET");
    }

    @Override
    protected Object deserializeResult(String body) throws Exception {
        ArrayList<NotificationInfo> output = new ArrayList<NotificationInfo>();
        // An empty body is read as no notifications rather than as a parse error.
        JSONArray items = TextUtils.isEmpty(body) ? new JSONArray() : new JSONArray(body);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            NotificationInfo info = new NotificationInfo();
            info.id = JsonUtility.optGuid(item, "Id");
            info.content = item.optString("Content");
            info.createdDate = item.optString("CreatedDate");
            // When Content is empty, the display fields keep their defaults; Content that is not
            // valid JSON throws and fails the whole result.
            if (!TextUtils.isEmpty(info.content)) {
                JSONObject content = new JSONObject(info.content);
                info.ticketText = content.optString("TicketText");
                info.notificationTitle = content.optString("NotificationTitle");
                info.notificationText = content.optString("NotificationText");
                // optInt gives 0 when the number is missing or cannot be read as an int.
                info.notificationNumber = content.optInt("NotificationNumber");
                info.s1 = content.optString("S1");
            }
            output.add(info);
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<NotificationInfo> getOutput() {
        return (ArrayList<NotificationInfo>) getResultObject();
    }
}
