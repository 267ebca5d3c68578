// Part of the server stand-in for the app's backend: the push socket Users/{id}/CreateConnection (Java-WebSocket's server).
package stubserver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

final class Push extends WebSocketServer {
    /** The tags that start each trigger, as CoreService compares them. */
    static final String TALK = "35122c10-7535-486f-9eab-ca609a56621b";
    static final String TRIP = "307feb79-0591-45c6-a61d-858dbc52e471";
    static final String KICK_OUT = "f93edbbe-4592-4c22-9759-8eae1f78d81b";
    /** A user's push socket, or a client installation's notification hub socket (keyed by the installation id). */
    private static final Pattern PATH = Pattern.compile("(?i)/(?:users|clientinstallations)/([^/?]+)/createconnection");

    private final Map<UUID, List<WebSocket>> sockets = new ConcurrentHashMap<>();
    /** Users whose sockets echo nothing, like a connection that stopped answering. */
    final Set<UUID> silent = ConcurrentHashMap.newKeySet();

    Push(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        Matcher m = PATH.matcher(handshake.getResourceDescriptor());
        UUID user = m.find() ? J.uuid(Req.decode(m.group(1), false)) : null;
        if (user == null)
            socket.close(1008, "unknown user");
        else
            sockets.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(socket);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sockets.values().forEach(list -> list.remove(socket));
    }

    /** The app pings with {"action":"ping"} and waits for a frame starting "Echo:". */
    @Override
    public void onMessage(WebSocket socket, String message) {
        if (sockets.entrySet().stream().noneMatch(e -> silent.contains(e.getKey()) && e.getValue().contains(socket)))
            socket.send("Echo:" + message);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.err.println("push socket: " + e);
    }

    boolean online(UUID user) {
        return sockets.getOrDefault(user, List.of()).stream().anyMatch(WebSocket::isOpen);
    }

    /** Sends a notification hub message, "Notification:{Id, Content, CreatedDate}", to an installation's sockets. */
    void sendHub(UUID installation, JSONObject note) {
        for (WebSocket socket : sockets.getOrDefault(installation, List.of()))
            if (socket.isOpen())
                socket.send("Notification:" + note);
    }

    /** Sends "tag:Type:payload" to every open socket of the user. */
    void send(UUID user, String tag, String type, JSONObject payload) {
        String frame = tag + ":" + type + ":" + payload;
        for (WebSocket socket : sockets.getOrDefault(user, List.of()))
            if (socket.isOpen())
                socket.send(frame);
    }
}
