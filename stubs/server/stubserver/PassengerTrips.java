// Part of the server stand-in for the app's backend: the passenger's side of trips (lists, search, seat requests,
// ride progress); each change a driver must see is pushed to the driver's socket.
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class PassengerTrips {
    /** How far from the asked start and end a found trip may start and end, in km. */
    static final double RADIUS = 20;
    /** Open (applied or accepted) requests a passenger may hold at once. */
    static final int OPEN_LIMIT = 3;

    private final StubServer s;

    PassengerTrips(StubServer s) {
        this.s = s;
    }

    private static boolean open(DriverTrips.Trip t, UUID user) {
        return DriverTrips.CURRENT.contains(t.status)
                && (DriverTrips.status(t, user) == 1 || DriverTrips.status(t, user) == 2);
    }

    /** GET Passengers/{id}/Trips/Confirm: trips not over where the passenger applied or was accepted. */
    Object confirm(Req r) throws JSONException {
        UUID user = r.id(0);
        return s.driverTrips.json(s.driverTrips.find(t -> open(t, user), false), user);
    }

    /** GET Passengers/{id}/Trips/Other: trips not over that the passenger talked about, or was rejected or canceled on. */
    Object other(Req r) throws JSONException {
        UUID user = r.id(0);
        return s.driverTrips.json(s.driverTrips.find(t -> DriverTrips.CURRENT.contains(t.status) && !open(t, user)
                && (t.talkers.contains(user) || t.requests.containsKey(user)), false), user);
    }

    /** GET Passengers/{id}/TripsHistory: trips that are over and that the passenger asked for a seat on. */
    Object history(Req r) throws JSONException {
        UUID user = r.id(0);
        return s.driverTrips.json(s.driverTrips.find(t -> !DriverTrips.CURRENT.contains(t.status)
                && t.requests.containsKey(user), true), user);
    }

    /** POST Passengers/{id}/Trips/Search: other drivers' open trips of that day, near both ends, nearest first. */
    Object search(Req r) throws JSONException {
        UUID user = r.id(0);
        JSONObject b = r.json();
        LocalDateTime day = J.time(b.optString("StartDate"));
        if (day == null)
            return J.code(-1, "日期无效");
        LocalDate date = day.toLocalDate();
        double[] at = new double[4];
        for (int i = 0; i < at.length; i++)
            at[i] = b.optDouble(DriverTrips.COORDS[i]);
        int oneCity = b.optInt("IsOneCity");
        List<DriverTrips.Trip> found = s.driverTrips.find(t -> !t.driver.equals(user) && (t.status == 0 || t.status == 1)
                && t.start.toLocalDate().equals(date) && !t.start.isBefore(J.now())
                && t.flags.getOrDefault("IsOneCity", 0) == oneCity
                && !(distance(at, t, 0) > RADIUS) && !(distance(at, t, 2) > RADIUS), false);
        found.sort(Comparator.comparingDouble(t -> {
            double d = distance(at, t, 0) + distance(at, t, 2);
            return Double.isNaN(d) ? Double.MAX_VALUE : d;
        }));
        return s.driverTrips.json(found, user);
    }

    /** Distance of one end (0 start, 2 end); NaN when a position is unknown, which does not exclude the trip. */
    private static double distance(double[] at, DriverTrips.Trip t, int end) {
        return J.km(at[end], at[end + 1], t.coords[end], t.coords[end + 1]);
    }

    private void tell(DriverTrips.Trip t, UUID user, String type) {
        s.push.send(t.driver, Push.TRIP, type, J.o("TripId", t.id, "UserId", user));
    }

    /** POST Passengers/{id}/Trips/{tid}/Request: -4 for an own, closed or too dear trip, -3 past the open limit. */
    Object request(Req r) {
        UUID user = r.id(0);
        DriverTrips.Trip t = s.driverTrips.trip(r.id(1));
        Accounts.User u = s.accounts.user(user);
        if (t == null || u == null)
            return J.code(-1, "行程不存在");
        if (open(t, user))
            return J.code(0, "");
        if (t.driver.equals(user) || t.status != 0 || u.point < t.cost)
            return J.code(-4, "不能申请这个行程");
        if (s.driverTrips.find(x -> open(x, user), false).size() >= OPEN_LIMIT)
            return J.code(-3, "申请的行程太多了");
        DriverTrips.Request q = new DriverTrips.Request();
        q.user = user;
        t.requests.remove(user);
        t.requests.put(user, q);
        tell(t, user, "TripPassengerRequest");
        return J.code(0, "");
    }

    /** POST Passengers/{id}/Trips/{tid}/Request/Cancel: an accepted seat frees the trip again. */
    Object cancel(Req r) {
        UUID user = r.id(0);
        DriverTrips.Trip t = s.driverTrips.trip(r.id(1));
        if (t == null || !open(t, user))
            return J.code(-1, "没有可以取消的申请");
        DriverTrips.Request q = t.requests.get(user);
        if (q.status == 2 && t.status == 1)
            t.status = 0;
        q.status = -3;
        tell(t, user, "TripPassengerCancel");
        return J.code(0, "");
    }

    /**
     * POST Passengers/{id}/Trips/{tid}/Status {Grade, Comment, Status}: 2 in the car, 6 arrived (the passenger pays
     * the cost to the driver and grades the service), 7 dismissed with a reason.
     */
    Object status(Req r) throws JSONException {
        UUID user = r.id(0);
        DriverTrips.Trip t = s.driverTrips.trip(r.id(1));
        DriverTrips.Request q = t == null ? null : t.requests.get(user);
        if (q == null || q.status != 2)
            return J.code(-1, "没有已接受的申请");
        JSONObject b = r.json();
        int status = b.optInt("Status");
        if (status == 2 && t.status == 1) {
            t.status = 2;
            tell(t, user, "TripPasengerInTheCar");
        } else if (status == 6 && (t.status == 1 || t.status == 2)) {
            t.status = 6;
            q.grade = b.optInt("Grade");
            s.points.change(s.accounts.user(user), -t.cost, 3, "拼车支付");
            s.points.change(s.accounts.user(t.driver), t.cost, 2, "拼车收入");
            if (q.grade >= 1 && q.grade <= 5) {
                Profiles.Driver d = s.profiles.driver(t.driver);
                d.grades.add(q.grade);
                s.profiles.drivers.put(d.user, d);
            }
            tell(t, user, "TripPasengerArrive");
        } else if (status == 7 && (t.status == 1 || t.status == 2)) {
            t.status = 7;
            q.comment = b.optString("Comment");
        } else
            return J.code(-1, "状态无效");
        return J.code(0, "");
    }
}
