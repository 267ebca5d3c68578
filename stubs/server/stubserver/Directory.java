// Part of the server stand-in for the app's backend: the directory's users (GetUsers, as the app's GetUsers item calls it), and
// the organization a car pool makes: one corporation whose top organization (same id, the empty GUID) holds the
// users without a role and two departments, drivers and passengers, holding the users of that role; a driver's
// team is the passengers whose seat request the driver accepted.
package stubserver;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Directory {
    private final StubServer s;

    Directory(StubServer s) {
        this.s = s;
    }

    /** GET Users/{me}/Users: every other user, as a bare array of User. */
    Object all(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (Accounts.User u : s.accounts.users.values())
            if (!u.id.equals(r.id(0)))
                list.put(s.accounts.json(u));
        return list;
    }

    /** POST Users/{me}/Users ["id",...]: those users, in that order. */
    Object some(Req r) throws JSONException {
        JSONArray ids = r.jsonArray(), list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Accounts.User u = s.accounts.user(J.uuid(ids.optString(i)));
            if (u != null)
                list.put(s.accounts.json(u));
        }
        return list;
    }

    static final UUID DRIVERS = UUID.fromString("d1e2f3a4-0000-4000-8000-000000000001");
    static final UUID PASSENGERS = UUID.fromString("d1e2f3a4-0000-4000-8000-000000000002");

    /** GET Corporations/{id}: the one corporation (the empty GUID). */
    Object corporation(Req r) throws JSONException {
        if (!J.EMPTY.equals(r.id(0)))
            return J.code(-1, "没有这个公司");
        return J.o("Id", J.EMPTY, "Name", "兔拼车", "OfficeTel", "", "Email", "", "Address", "", "Fax", "", "Posters", "");
    }

    /** The role of an organization's users: 0 the top one, 1 drivers, 2 passengers; -1 for an unknown id. */
    private static int role(UUID organization) {
        return J.EMPTY.equals(organization) ? 0 : DRIVERS.equals(organization) ? 1 : PASSENGERS.equals(organization) ? 2 : -1;
    }

    private static JSONObject organization(UUID id) throws JSONException {
        int role = role(id);
        return J.o("Id", id, "CorporationId", J.EMPTY, "ParentId", J.EMPTY, "Name", role == 0 ? "兔拼车" : role == 1 ? "车主" : "乘客",
                "FixedPhone", "", "Email", "", "Address", "");
    }

    /** GET Organizations/{id}. */
    Object organization(Req r) throws JSONException {
        return role(r.id(0)) < 0 ? J.code(-1, "没有这个部门") : organization(r.id(0));
    }

    private JSONArray usersOf(UUID organization) throws JSONException {
        JSONArray list = new JSONArray();
        for (Accounts.User u : s.accounts.users.values())
            if (u.role == role(organization))
                list.put(s.accounts.json(u));
        return list;
    }

    /** GET Organizations/{id}/Users. */
    Object organizationUsers(Req r) throws JSONException {
        return usersOf(r.id(0));
    }

    /** GET Organizations/{id}/SubOrganizations: the two departments below the top organization. */
    Object subOrganizations(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        if (J.EMPTY.equals(r.id(0))) {
            list.put(organization(DRIVERS));
            list.put(organization(PASSENGERS));
        }
        return list;
    }

    /** GET Organizations/{id}/SubOrganizations/Statistics. */
    Object statistics(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        if (J.EMPTY.equals(r.id(0)))
            for (UUID id : new UUID[] {DRIVERS, PASSENGERS})
                list.put(J.o("OrganizationId", id, "SubOrganizationCount", 0, "UserCount", usersOf(id).length()));
        return list;
    }

    /** GET Users/{id}/Subordinates: the passengers whose seat request on one of this driver's trips was accepted. */
    Object subordinates(Req r) throws JSONException {
        Set<UUID> team = new LinkedHashSet<>();
        for (DriverTrips.Trip t : s.driverTrips.trips.values())
            if (t.driver.equals(r.id(0)))
                for (DriverTrips.Request q : t.requests.values())
                    if (q.status == 2)
                        team.add(q.user);
        JSONArray list = new JSONArray();
        for (UUID id : team)
            if (s.accounts.user(id) != null)
                list.put(s.accounts.json(s.accounts.user(id)));
        return list;
    }
}
