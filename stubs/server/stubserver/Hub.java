// Part of the server stand-in for the app's backend: the collaboration notification hub. It holds notifications per
// client installation until the app acknowledges them, and sends each new one to the installation's open hub socket.
package stubserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Hub {
    private final StubServer s;
    /** Per client installation, its notifications not yet acknowledged: {Id, Content, CreatedDate}. */
    final Map<UUID, List<JSONObject>> pending = new LinkedHashMap<>();

    Hub(StubServer s) {
        this.s = s;
    }

    /** A notification of a task (s1) for an installation; Content is JSON text as the hub sends it. */
    UUID add(UUID installation, String ticketText, int number, UUID task) {
        UUID id = UUID.randomUUID();
        String content = J.o("TicketText", ticketText, "NotificationTitle", ticketText, "NotificationText", ticketText,
                "NotificationNumber", number, "S1", task).toString();
        JSONObject note = J.o("Id", id, "Content", content, "CreatedDate", J.utc(Instant.now()));
        pending.computeIfAbsent(installation, k -> new ArrayList<>()).add(note);
        s.push.sendHub(installation, note);
        return id;
    }

    /** GET ClientInstallations/{id}/Notifications: the pending ones, oldest first. */
    Object list(Req r) {
        return new JSONArray(pending.getOrDefault(r.id(0), List.of()));
    }

    /** POST ClientInstallations/Notifications/Acknowledge ["id",…]: those are delivered and leave the list. */
    Object acknowledge(Req r) throws JSONException {
        JSONArray ids = r.jsonArray();
        List<String> done = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++)
            done.add(String.valueOf(J.uuid(ids.optString(i))));
        pending.values().forEach(list -> list.removeIf(n -> done.contains(n.optString("Id"))));
        return J.code(0, "");
    }
}
