// Part of the server stand-in for the app's backend: trips with their days, seat requests and statuses, as the
// driver publishes and manages them, and the Trip object that both sides read.
package stubserver;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriverTrips {
    static final class Trip {
        UUID id = UUID.randomUUID(), driver;
        LocalDateTime start;
        int cost, status;
        String startPlace = "", endPlace = "", otherJson;
        final Map<String, Integer> flags = new LinkedHashMap<>();
        final double[] coords = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        /** Seat requests by passenger, in the order they came. */
        final Map<UUID, Request> requests = new LinkedHashMap<>();
        /** Passengers who started a talk about the trip. */
        final Set<UUID> talkers = new LinkedHashSet<>();
    }

    static final class Request {
        UUID user;
        /** TripRequestStatus: 1 applied, 2 accepted, -2 rejected, -3 canceled. */
        int status = 1, grade;
        String comment = "";
    }

    static final String[] FLAGS = {"Negotiable", "NoSmoke", "NoPet", "NoSnack", "NoLoudly", "WithWifi", "WithUsb",
            "WithMusic", "IsOneCity"};
    static final String[] COORDS = {"StartLongitude", "StartLatitude", "EndLongitude", "EndLatitude"};
    /** Statuses of trips not yet over (Empty, Full, InTheCar); the others are history. */
    static final Set<Integer> CURRENT = Set.of(0, 1, 2);
    /** Trips a driver may publish for one day. */
    static final int DAY_LIMIT = 3;

    private final StubServer s;
    final Map<UUID, Trip> trips = new LinkedHashMap<>();

    DriverTrips(StubServer s) {
        this.s = s;
    }

    /** The trip, marked Expired once its start has passed while no seat was taken. */
    Trip trip(UUID id) {
        Trip t = id == null ? null : trips.get(id);
        if (t != null && t.status == 0 && t.start.isBefore(J.now()))
            t.status = 5;
        return t;
    }

    List<Trip> find(Predicate<Trip> which, boolean newestFirst) {
        List<Trip> list = new ArrayList<>();
        for (UUID id : trips.keySet())
            if (which.test(trip(id)))
                list.add(trips.get(id));
        Comparator<Trip> byStart = Comparator.comparing(t -> t.start);
        list.sort(newestFirst ? byStart.reversed() : byStart);
        return list;
    }

    JSONArray json(List<Trip> list, UUID viewer) throws JSONException {
        JSONArray array = new JSONArray();
        for (Trip t : list)
            array.put(json(t, viewer));
        return array;
    }

    static Request accepted(Trip t) {
        for (Request q : t.requests.values())
            if (q.status == 2)
                return q;
        return null;
    }

    /** The user's TripRequestStatus on the trip, 0 without a request. */
    static int status(Trip t, UUID user) {
        Request q = t.requests.get(user);
        return q == null ? 0 : q.status;
    }

    /** The Trip object; TripRequestStatus, Grade and DismissComment are the viewer's (or the accepted passenger's). */
    JSONObject json(Trip t, UUID viewer) throws JSONException {
        JSONObject o = J.o("Id", t.id, "StartTimeText", J.local(t.start), "Cost", t.cost, "StartPlace", t.startPlace,
                "EndPlace", t.endPlace, "CreatorUserId", t.driver, "Status", t.status, "OverLimitDays", "",
                "OtherJson", t.otherJson);
        for (String flag : FLAGS)
            o.put(flag, t.flags.getOrDefault(flag, 0));
        for (int i = 0; i < COORDS.length; i++)
            J.put(o, COORDS[i], t.coords[i]);
        Request taken = accepted(t), own = viewer == null ? null : t.requests.get(viewer), shown = own != null ? own : taken;
        o.put("TripRequestStatus", own == null ? 0 : own.status);
        o.put("Grade", shown == null ? 0 : shown.grade);
        o.put("DismissComment", shown == null ? "" : shown.comment);
        JSONArray requesters = new JSONArray(), talkers = new JSONArray();
        int pending = 0;
        UUID display = J.EMPTY;
        for (Request q : t.requests.values()) {
            requesters.put(person(q.user, q.status));
            pending += q.status == 1 ? 1 : 0;
            if (q.status == 1 && taken == null)
                display = s.accounts.user(q.user).image;
        }
        if (taken != null)
            display = s.accounts.user(taken.user).image;
        for (UUID u : t.talkers)
            talkers.put(person(u, status(t, u)));
        o.put("TripRequesters", requesters).put("TripTalkers", talkers);
        o.put("RequestUserCount", pending).put("DisplayUserImageId", display.toString());
        return o;
    }

    private JSONObject person(UUID user, int status) throws JSONException {
        return s.accounts.json(s.accounts.user(user)).put("TripRequestStatus", status);
    }

    /** A trip from PostDriverTrip's body, for one start time. */
    Trip add(UUID driver, JSONObject b, LocalDateTime start) {
        Trip t = new Trip();
        t.driver = driver;
        t.start = start;
        t.cost = b.optInt("Cost");
        t.startPlace = b.optString("StartPlace");
        t.endPlace = b.optString("EndPlace");
        for (String flag : FLAGS)
            t.flags.put(flag, b.optInt(flag));
        for (int i = 0; i < COORDS.length; i++)
            t.coords[i] = b.optDouble(COORDS[i]);
        try {
            t.otherJson = new JSONObject(b.optString("OtherJson")).toString();
        } catch (JSONException e) {
            t.otherJson = null;
        }
        trips.put(t.id, t);
        return t;
    }

    /** POST Drivers/{id}/Trips/Create: one trip per StartTimes entry; -3 with "[d,...]" past the per-day limit. */
    Object create(Req r) throws JSONException {
        UUID driver = r.id(0);
        if (s.accounts.user(driver) == null)
            return J.code(-1, "用户不存在");
        JSONObject b = r.json();
        JSONArray times = b.optJSONArray("StartTimes");
        List<LocalDateTime> starts = new ArrayList<>();
        for (int i = 0; times != null && i < times.length(); i++) {
            LocalDateTime start = J.time(times.optString(i));
            if (start == null)
                return J.code(-1, "出发时间有误");
            starts.add(start);
        }
        if (starts.isEmpty())
            return J.code(-1, "请选择出发日期");
        Set<Integer> over = new TreeSet<>();
        for (LocalDateTime start : starts) {
            long sameDay = starts.stream().filter(x -> x.toLocalDate().equals(start.toLocalDate())).count()
                    + find(t -> t.driver.equals(driver) && t.status != 4
                            && t.start.toLocalDate().equals(start.toLocalDate()), false).size();
            if (sameDay > DAY_LIMIT)
                over.add(start.getDayOfMonth());
        }
        if (!over.isEmpty())
            return J.code(-3, "超过每天的行程数").put("days", over.toString().replace(" ", ""));
        for (LocalDateTime start : starts)
            add(driver, b, start);
        return J.code(0, "").put("days", "[]");
    }

    /** GET Trips/Point?startLongitude=&startLatitude=&endLongitude=&endLatitude=: distance in km and a price (one point
     *  per 2 km, unbounded: the app keeps it within 5..30). */
    Object point(Req r) {
        double km = J.km(J.d(r.q("startLongitude")), J.d(r.q("startLatitude")), J.d(r.q("endLongitude")),
                J.d(r.q("endLatitude")));
        if (Double.isNaN(km))
            return J.code(-1, "位置无效");
        int distance = (int) Math.round(km);
        return J.o("Code", 0, "Description", "", "Point", (distance + 1) / 2, "Distance", distance);
    }

    /** GET Drivers/{id}/Trips: the driver's trips not yet over, soonest first. */
    Object current(Req r) throws JSONException {
        UUID driver = r.id(0);
        return json(find(t -> t.driver.equals(driver) && CURRENT.contains(t.status), false), driver);
    }

    /** GET Drivers/{id}/Trips/Status?TripStatusText=0,1,...: the driver's trips in those statuses. */
    Object byStatus(Req r) throws JSONException {
        UUID driver = r.id(0);
        Set<Integer> statuses = new LinkedHashSet<>();
        for (String part : r.q("TripStatusText").split(","))
            statuses.add(J.i(part, Integer.MIN_VALUE));
        return json(find(t -> t.driver.equals(driver) && statuses.contains(t.status), false), r.user);
    }

    /** GET Drivers/{id}/Trips/History: the driver's trips that are over, latest first. */
    Object history(Req r) throws JSONException {
        UUID driver = r.id(0);
        return json(find(t -> t.driver.equals(driver) && !CURRENT.contains(t.status), true), driver);
    }

    /** GET Drivers/{id}/Trips/{tid}: the trip by id, seen by the user of the path (a passenger looks it up too). */
    Object detail(Req r) throws JSONException {
        Trip t = trip(r.id(1));
        return t == null ? J.code(-1, "行程不存在") : json(t, r.id(0));
    }

    /** POST Drivers/{id}/Trips/{tid}?tripStatus=4: the driver cancels; open requests become Canceled. */
    Object setStatus(Req r) {
        Trip t = trip(r.id(1));
        int status = J.i(r.q("tripStatus"), -1);
        if (t == null || !t.driver.equals(r.id(0)))
            return J.code(-1, "行程不存在");
        if (!Set.of(0, 1, 2, 4, 5, 6, 7, 10).contains(status) || (status == 4 && !CURRENT.contains(t.status)))
            return J.code(-1, "行程已结束");
        t.status = status;
        if (status == 4)
            for (Request q : t.requests.values())
                if (q.status == 1 || q.status == 2)
                    q.status = -3;
        return J.code(0, "");
    }

    /** POST Drivers/{id}/Trips/{tid}/TripRequest/{uid}?tripStatus=2|-2: accept (the trip is then Full) or reject. */
    Object setRequest(Req r) {
        Trip t = trip(r.id(1));
        if (t == null || !t.driver.equals(r.id(0)))
            return J.code(-1, "行程不存在");
        Request q = t.requests.get(r.id(2));
        int status = J.i(r.q("tripStatus"), 0);
        if (q == null)
            return J.code(-1, "没有这个申请");
        if (status == 2) {
            if (q.status != 1 || t.status != 0)
                return J.code(-1, "不能接受这个申请");
            q.status = 2;
            t.status = 1;
        } else if (status == -2) {
            if (q.status != 1 && q.status != 2)
                return J.code(-1, "不能拒绝这个申请");
            if (q.status == 2 && t.status == 1)
                t.status = 0;
            q.status = -2;
        } else
            return J.code(-1, "状态无效");
        return J.code(0, "");
    }
}
