package testsupport;

import org.json.JSONObject;

import java.util.UUID;

import stubserver.StubServer;

/** Seat requests and their answers made on the server stand-in as the users would make them, and trips read from it. */
public final class Trips {
    private Trips() {
    }

    public static Object call(String method, String path, UUID as) {
        return StubServer.shared().call(method, path, "{}", as);
    }

    public static void request(UUID passenger, UUID trip) {
        call("POST", "Passengers/" + passenger + "/Trips/" + trip + "/Request", passenger);
    }

    /** The driver accepts (2) or rejects (-2) a seat request. */
    public static void answer(UUID driver, UUID trip, UUID passenger, int status) {
        call("POST", "Drivers/" + driver + "/Trips/" + trip + "/TripRequest/" + passenger + "?tripStatus=" + status, driver);
    }

    /** The trip as the viewer reads it from the server. */
    public static JSONObject trip(UUID viewer, UUID trip) {
        return (JSONObject) call("GET", "Drivers/" + viewer + "/Trips/" + trip, viewer);
    }
}
