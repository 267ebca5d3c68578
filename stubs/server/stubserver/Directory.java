// Part of the server stand-in for the app's backend: the directory's users (GetUsers, as gaps/api.md proposes it).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;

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
}
