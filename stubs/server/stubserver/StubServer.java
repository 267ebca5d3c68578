// Part of the server stand-in for the app's backend (the real one can't be had): the program. One loopback port takes
// the app's HTTP calls (served by the JDK's HTTP server) and its push socket (served by Java-WebSocket's server); the
// replies are computed from the state that earlier calls stored, held by one object per area.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
    private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket");
    private static StubServer shared;

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket front;
    private final HttpServer http;
    final Push push;
    private final List<Route> routes = new ArrayList<>();

    Accounts accounts;
    Files files;
    Points points;
    Notices notices;
    Profiles profiles;
    DriverTrips driverTrips;
    PassengerTrips passengerTrips;
    Talks talks;
    Directory directory;
    Hub hub;

    /**
     * Starts one server for the whole JVM (once) on the port of the app's setting when the build has set it
     * (so that the app reads it before its first class loads), else on a free loopback port; points the setting at it.
     */
    public static synchronized StubServer shared() {
        if (shared == null)
            shared = new StubServer(java.net.URI.create(System.getProperty("tupinche.server", "http://127.0.0.1:0/")).getPort());
        System.setProperty("tupinche.server", shared.root());
        return shared;
    }

    /** Runs the stand-in alone on the given port (default 8081) until killed. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("服务器替身已启动: " + server.root());
        Thread.currentThread().join();
    }

    private StubServer(int port) {
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            front = new ServerSocket(port, 50, loopback);
            http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
            http.createContext("/", this::serve);
            http.setExecutor(pool);
            try (ServerSocket free = new ServerSocket(0, 1, loopback)) {
                push = new Push(free.getLocalPort());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        reset();
        routes();
        // Started from daemon threads, so the servers' own threads are daemons too and never hold the JVM.
        pool.execute(() -> {
            http.start();
            push.run();
        });
        pool.execute(this::accept);
    }

    /** The root that the app's setting takes, e.g. http://127.0.0.1:8081/. */
    public String root() {
        return "http://127.0.0.1:" + front.getLocalPort() + "/";
    }

    // ---- state for the tests to arrange and check ----

    /** Drops all state and seeds it again (open push sockets stay). */
    public synchronized void reset() {
        files = new Files(this);
        points = new Points(this);
        notices = new Notices(this);
        accounts = new Accounts(this);
        profiles = new Profiles();
        driverTrips = new DriverTrips(this);
        passengerTrips = new PassengerTrips(this);
        talks = new Talks(this);
        directory = new Directory(this);
        hub = new Hub(this);
    }

    /** A signed-up user with a password, a role (1 driver, 2 passenger), a name and an avatar; returns the id. */
    public synchronized UUID signUp(String phone, String password, int role, String name) {
        Accounts.User u = accounts.add(phone, password);
        u.role = role;
        u.name = name;
        u.gender = 1;
        u.image = UUID.randomUUID();
        files.seed(u.image.toString(), 0x3f7fbf, 96, 96);
        return u.id;
    }

    /** The captcha last sent to a phone (type 0 sign-up, 1 forgotten password), or null. */
    public synchronized String captcha(String phone, int type) {
        return accounts.captchas.get(phone + "/" + type);
    }

    /** The stored password of a phone's account, or null. */
    public synchronized String password(String phone) {
        Accounts.User u = accounts.byPhone(phone);
        return u == null ? null : u.password;
    }

    /**
     * Calls a route as the app does, as the given user (or none), and returns its JSON reply, e.g.
     * call("GET", "Users/" + id + "/Addresses", null, id).
     */
    public synchronized Object call(String method, String pathAndQuery, String body, UUID asUser) {
        int q = pathAndQuery.indexOf('?');
        Req r = new Req(method, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                q < 0 ? null : pathAndQuery.substring(q + 1), (body == null ? "" : body).getBytes(StandardCharsets.UTF_8), "", "");
        Route route = find(r.method, r.path);
        if (route == null)
            return null;
        r.user = asUser;
        r.args = route.args(r.path);
        try {
            Object out = route.handler.handle(r);
            return out instanceof Req.Reply ? null : out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a user's points (the change is logged as type 1). */
    public synchronized void setPoints(UUID user, int points) {
        Accounts.User u = accounts.user(user);
        this.points.change(u, points - u.point, 1, "积分调整");
    }

    /**
     * A driver's trip from start to end (places near 北京 Tiananmen and 北京西站, about 8 km apart) at a local time
     * "yyyy-MM-dd HH:mm[:ss]"; returns its id.
     */
    public synchronized UUID addTrip(UUID driver, String startTime, int cost) {
        JSONObject b = J.o("Cost", cost, "StartPlace", "天安门", "EndPlace", "北京西站", "StartLongitude", 116.3975,
                "StartLatitude", 39.9087, "EndLongitude", 116.3216, "EndLatitude", 39.8949, "IsOneCity", 1, "OtherJson",
                J.o("startCity", "北京市", "endCity", "北京市", "distance", 8, "startProvince", "北京市", "endProvince", "北京市")
                        .toString());
        return driverTrips.add(driver, b, J.time(startTime)).id;
    }

    /** The suggested version and upgrade URL that the app config call returns. */
    public synchronized void setConfig(String suggestedVersion, String upgradeUrl) {
        notices.suggestedVersion = suggestedVersion;
        notices.upgradeUrl = upgradeUrl;
    }

    /** The image base that the image token hands out, as the app stores it (QiniuBaseUrl). */
    public String imageBaseUrl() {
        return files.baseUrl();
    }

    /** The bytes of an uploaded image (a Qiniu key), or null. */
    public synchronized byte[] image(String key) {
        Files.Blob blob = files.images.get(key);
        return blob == null ? null : blob.data;
    }

    /** A notification hub message for a client installation (ticket text, unread number, task id); returns its id. */
    public synchronized UUID hubNotify(UUID installation, String ticketText, int number, UUID task) {
        return hub.add(installation, ticketText, number, task);
    }

    /** The number of an installation's notifications not yet acknowledged. */
    public synchronized int hubPending(UUID installation) {
        return hub.pending.getOrDefault(installation, List.of()).size();
    }

    /** Whether a user (or a client installation) has an open push socket. */
    public boolean online(UUID id) {
        return push.online(id);
    }

    /** Whether the user's push sockets answer the app's ping (they do unless silenced). */
    public void silence(UUID user, boolean silent) {
        if (silent)
            push.silent.add(user);
        else
            push.silent.remove(user);
    }

    // ---- routes ----

    private interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final int wildcards;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
            int n = 0;
            for (String s : segments)
                n += s.equals("{}") ? 1 : 0;
            wildcards = n;
        }

        boolean matches(String method, String path) {
            String[] parts = path.split("/");
            if (!this.method.equalsIgnoreCase(method) || parts.length != segments.length)
                return false;
            for (int i = 0; i < parts.length; i++)
                if (!segments[i].equals("{}") && !segments[i].equalsIgnoreCase(parts[i]))
                    return false;
            return true;
        }

        List<String> args(String path) {
            String[] parts = path.split("/");
            List<String> args = new ArrayList<>();
            for (int i = 0; i < parts.length; i++)
                if (segments[i].equals("{}"))
                    args.add(parts[i]);
            return args;
        }
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** The routes that the app calls, matched in any case; a literal segment wins over "{}". Paths may start with "api/". */
    private void routes() {
        route("GET", "Account/Captcha", r -> accounts.captcha(r));
        route("POST", "Account/Create", r -> accounts.create(r));
        route("POST", "Account/SignIn", r -> accounts.signIn(r));
        route("POST", "Account/ResetPassword", r -> accounts.resetPassword(r));
        route("POST", "Account/ChangePassword", r -> accounts.changePassword(r));
        route("GET", "Users/{}", r -> accounts.detail(r));
        route("POST", "Users/{}", r -> accounts.update(r));
        route("GET", "Users/{}/Users", r -> directory.all(r));
        route("POST", "Users/{}/Users", r -> directory.some(r));
        route("GET", "Users/{}/Subordinates", r -> directory.subordinates(r));
        route("GET", "Corporations/{}", r -> directory.corporation(r));
        route("GET", "Organizations/{}", r -> directory.organization(r));
        route("GET", "Organizations/{}/Users", r -> directory.organizationUsers(r));
        route("GET", "Organizations/{}/SubOrganizations", r -> directory.subOrganizations(r));
        route("GET", "Organizations/{}/SubOrganizations/Statistics", r -> directory.statistics(r));
        route("GET", "Brands", r -> profiles.brands(r));
        route("GET", "Driver/{}", r -> profiles.getDriver(r));
        route("POST", "Driver/{}", r -> profiles.updateDriver(r));
        route("GET", "Users/{}/Addresses", r -> profiles.addresses(r));
        route("POST", "Users/{}/Addresses/Create", r -> profiles.createAddress(r));
        route("POST", "Users/{}/Addresses/{}", r -> profiles.updateAddress(r));
        route("POST", "Users/{}/Addresses/{}/Delete", r -> profiles.deleteAddress(r));
        route("POST", "Drivers/{}/Trips/Create", r -> driverTrips.create(r));
        route("GET", "Trips/Point", r -> driverTrips.point(r));
        route("GET", "Drivers/{}/Trips", r -> driverTrips.current(r));
        route("GET", "Drivers/{}/Trips/Status", r -> driverTrips.byStatus(r));
        route("GET", "Drivers/{}/Trips/History", r -> driverTrips.history(r));
        route("GET", "Drivers/{}/Trips/{}", r -> driverTrips.detail(r));
        route("POST", "Drivers/{}/Trips/{}", r -> driverTrips.setStatus(r));
        route("POST", "Drivers/{}/Trips/{}/TripRequest/{}", r -> driverTrips.setRequest(r));
        route("GET", "Passengers/{}/Trips/Confirm", r -> passengerTrips.confirm(r));
        route("GET", "Passengers/{}/Trips/Other", r -> passengerTrips.other(r));
        route("GET", "Passengers/{}/TripsHistory", r -> passengerTrips.history(r));
        route("POST", "Passengers/{}/Trips/Search", r -> passengerTrips.search(r));
        route("POST", "Passengers/{}/Trips/{}/Request", r -> passengerTrips.request(r));
        route("POST", "Passengers/{}/Trips/{}/Request/Cancel", r -> passengerTrips.cancel(r));
        route("POST", "Passengers/{}/Trips/{}/Status", r -> passengerTrips.status(r));
        route("GET", "Cards", r -> points.cards(r));
        route("POST", "Users/Cards/{}/Points/Point", r -> points.redeem(r));
        route("GET", "Users/{}/PointLog", r -> points.log(r));
        route("GET", "campaign", r -> notices.campaigns(r));
        route("GET", "users/{}/system/message", r -> notices.popup(r));
        route("GET", "Config/RideSharing", r -> notices.config(r));
        route("GET", "ClientInstallations/{}/Notifications", r -> hub.list(r));
        route("POST", "ClientInstallations/Notifications/Acknowledge", r -> hub.acknowledge(r));
        route("POST", "Drivers/Talks/Create", r -> talks.create(r, true));
        route("POST", "Talks/UserRequest/Create", r -> talks.create(r, false));
        route("GET", "Talks/{}", r -> talks.get(r));
        route("POST", "Talks/{}/Participants/Update", r -> talks.updateParticipants(r));
        route("POST", "Talks/{}/Update", r -> talks.update(r));
        route("GET", "Users/{}/Talks/NewMessageTalks", r -> talks.newMessageTalks(r));
        route("GET", "Users/{}/Talks/{}/NewMessages", r -> talks.newMessages(r));
        route("GET", "Users/{}/Talks/{}/Messages/MarkRead", r -> talks.markRead(r));
        route("POST", "Talks/{}/Messages/Create", r -> talks.createMessage(r));
        route("GET", "Users/{}/Talks/{}/Messages/Count", r -> talks.count(r));
        route("GET", "Users/{}/Talks/{}/Messages", r -> talks.history(r));
        route("GET", "Image/ImageToken", r -> files.imageToken(r));
        route("POST", "", r -> files.upload(r));
        route("GET", "images/{}", r -> files.image(r));
        route("POST", "Talks/{}/Messages/Attachments/Add", r -> files.addAttachment(r));
        route("GET", "Talks/{}/Messages/Attachments/{}", r -> files.attachment(r));
        route("GET", "Talks/{}/Messages/Attachments/{}/Preview", r -> files.preview(r));
    }

    private Route find(String method, String path) {
        Route best = null;
        for (Route route : routes)
            if (route.matches(method, path) && (best == null || route.wildcards < best.wildcards))
                best = route;
        return best;
    }

    private void serve(HttpExchange ex) throws IOException {
        Req.Reply reply;
        try {
            reply = dispatch(new Req(ex));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Req.Reply.json(200, J.code(-1, "服务器出错: " + e));
        }
        reply.send(ex);
    }

    private synchronized Req.Reply dispatch(Req r) throws Exception {
        Route route = find(r.method, r.path);
        if (route == null)
            return Req.Reply.json(200, J.code(-1, "没有这个接口: " + r.method + " " + r.path));
        // 401 only for a non-empty token that no sign-in gave, and never on Account/*.
        r.user = accounts.tokens.get(r.token);
        if (!r.token.isEmpty() && r.user == null && !r.path.regionMatches(true, 0, "Account/", 0, 8))
            return Req.Reply.json(401, J.code(-401, "登录已失效"));
        r.args = route.args(r.path);
        Object out = route.handler.handle(r);
        return out instanceof Req.Reply ? (Req.Reply) out : Req.Reply.json(200, out);
    }

    // ---- one port: the front listener hands each connection to the HTTP or the websocket server ----

    private void accept() {
        while (true) {
            try {
                Socket client = front.accept();
                pool.execute(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connect(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, ends = 0;
            while (ends < 4 && (b = in.read()) >= 0) {
                head.write(b);
                ends = b == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : b == '\r' ? 1 : 0;
            }
            boolean socket = UPGRADE.matcher(head.toString(StandardCharsets.ISO_8859_1)).find();
            try (Socket inner = open(socket ? push.getPort() : http.getAddress().getPort())) {
                inner.getOutputStream().write(head.toByteArray());
                pool.execute(() -> pump(in, inner));
                pump(inner.getInputStream(), client);
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    private static Socket open(int port) throws IOException {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i == 40)
                    throw e;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException x) {
                    throw e;
                }
            }
        }
    }

    /** Copies one direction until its end. */
    private static void pump(InputStream from, Socket to) {
        byte[] buf = new byte[65536];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = from.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed on the other side
        }
    }
}
