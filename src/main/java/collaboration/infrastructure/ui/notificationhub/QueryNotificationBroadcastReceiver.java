/*
 * Handles the periodic alarm broadcast. When this receiver instance holds no connection, it opens
 * a WebSocket to the notification service for this device's client installation. Each incoming
 * message is parsed into a NotificationInfo, and the inner Content string is parsed again as JSON
 * for the ticket, title, text, count and S1 fields. The onClose and onError callbacks clear the
 * connection field so that a later broadcast can reconnect.
 */
package collaboration.infrastructure.ui.notificationhub;

import android.common.Guid;
import android.common.log.Logger;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import collaboration.infrastructure.utilities.DirectoryConfiguration;

import com.solrorix.tupinche.talktime.entity.NotificationInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryNotificationBroadcastReceiver extends
        BroadcastReceiver {
    private Context _context;
    private Draft draft;
    WebSocketClient cc;
    String url;
    private String parrten;

    @Override
    public void onReceive(Context context, Intent intent) {
        _context = context;
        Logger.info("-->>", "hi I receive message every 30 minutes..");
        if (cc == null) {
            connection(context);
        }

    }

    private void connection(final Context context) {
        try {

            draft = new Draft_17();
            parrten = "ws://{0}/ClientInstallations/{1}/CreateConnection";
            String rootUrl = DirectoryConfiguration.getDefaultAndroidApnService(_context);
            if (rootUrl.toLowerCase().startsWith("http://"))
                rootUrl = rootUrl.substring(7);
            url = MessageFormat.format(parrten, rootUrl,
                    DirectoryConfiguration.getClientInstallationId(_context));

            // The anonymous client overrides the library callbacks. The library invokes them on
            // its own connection thread, not on the broadcast's thread.
            cc = new WebSocketClient(new URI(url), draft) {
                @Override
                public void onMessage(final String message) {
                    ArrayList<NotificationInfo> output = new ArrayList<NotificationInfo>();
                    // Everything after the first colon is treated as JSON, so Msg:{...} yields
                    // {...}. With no colon, indexOf returns -1 and substring(0) parses the whole
                    // message.
                    String temp =
                            message.substring(message.indexOf(":") + 1);
                    try {
                        JSONObject job = new JSONObject(temp);
                        String id = job.optString("Id");
                        String content = job.optString("Content");
                        String createdDate = job.optString("CreatedDate");
                        NotificationInfo notificationInfo = new NotificationInfo();
                        notificationInfo.id = Guid.parse(id);
                        notificationInfo.content = content;
                        notificationInfo.createdDate = createdDate;
                        // Content carries its own JSON text. When it is empty, the detail fields
                        // are left unset.
                        if (!TextUtils.isEmpty(content)) {
                            JSONObject jcontent = new JSONObject(content);
                            notificationInfo.ticketText = jcontent.optString("TicketText");
                            notificationInfo.notificationTitle = jcontent.optString("NotificationTitle");
                            notificationInfo.notificationText = jcontent.optString("NotificationText");
                            notificationInfo.notificationNumber = jcontent.optInt("NotificationNumber");
                            notificationInfo.s1 = jcontent.optString("S1");
                        }
                        output.add(notificationInfo);

                    } catch (JSONException e) {
                        // A malformed payload is logged and skipped, leaving output empty.
                        e.printStackTrace();
                        Logger.error("WebSocketClient", "Parse json error.", e);
                    }

                    if (output.size() > 0) {
                    }
                }

                @Override
                public void onOpen(ServerHandshake handshake) {
                    Logger.error("WebSocketClient", "You are connected to ChatServer: " + getURI());
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    cc = null;
                    Logger.error("WebSocketClient",
                            "You have been disconnected from: " + getURI() + "; Code: " + code + " " + reason);
                }

                @Override
                public void onError(Exception ex) {
                    cc = null;
                    Logger.error("WebSocketClient", "onError", ex);
                }


            };
            // connect returns at once, and the handshake and callbacks run asynchronously. cc is
            // therefore non-null while the connection is still pending, so a repeated broadcast
            // will not open a second socket during that time.
            cc.connect();
        } catch (URISyntaxException ex) {
            Logger.error("WebSocketClient", url + " is not a valid WebSocket URI", ex);
        }

    }
}
