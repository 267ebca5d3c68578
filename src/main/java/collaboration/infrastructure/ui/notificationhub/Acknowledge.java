package collaboration.infrastructure.ui.notificationhub;

import android.common.http.HttpInvokeItem;
import android.common.json.JsonWriter;

import java.util.ArrayList;

/**
 * Tells the hub that these notifications reached the client: their ids as a JSON array.
 */
public class Acknowledge extends HttpInvokeItem {
    public Acknowledge(ArrayList<String> notificationIds) {
        setRelativeUrl("ClientInstallations/Notifications/Acknowledge");
        setMethod("POST");
        JsonWriter writer = new JsonWriter();
        writer.beginArray();
        for (String id : notificationIds)
            writer.value(id);
        writer.endArray();
        setRequestBody(writer.close());
    }
}
