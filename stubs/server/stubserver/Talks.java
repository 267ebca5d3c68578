// Part of the server stand-in for the app's backend: talks, their participants, and messages with read marks and
// history; a new message is pushed to the talk's other participants.
package stubserver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Talks {
    static final class Talk {
        UUID id = UUID.randomUUID(), driver = J.EMPTY, passenger = J.EMPTY;
        String name = "";
        /** TalkType: 0 one to one, 16 group. */
        int type;
        Instant created = Instant.now();
        /** Participants and their TalkParticipantRole: 0 creator, 16 attendee. */
        Map<UUID, Integer> members = new LinkedHashMap<>();
        /** Per user: the last message read (a message number) and when. */
        final Map<UUID, Long> read = new HashMap<>();
        final Map<UUID, Instant> readAt = new HashMap<>();
    }

    static final class Message {
        UUID id = UUID.randomUUID(), talk, creator;
        int type;
        String text, attachments;
        Instant created = Instant.now();
        /** The message number, which is the cursor ("Timestamp") the app echoes back. */
        long number;
    }

    private final StubServer s;
    final Map<UUID, Talk> talks = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();

    Talks(StubServer s) {
        this.s = s;
    }

    private JSONObject json(Talk t, UUID viewer) throws JSONException {
        JSONArray members = new JSONArray();
        for (Map.Entry<UUID, Integer> m : t.members.entrySet())
            members.put(J.o("TalkId", t.id, "UserId", m.getKey(), "Role", m.getValue()));
        JSONObject userTalk = J.o("TalkId", t.id, "UserId", viewer, "NeedNotification", true, "Image", J.EMPTY,
                "Timestamp", J.utc(t.readAt.getOrDefault(viewer, t.created)));
        return J.o("Id", t.id, "Name", t.name, "Type", t.type, "DriverId", t.driver, "PassengerId", t.passenger,
                "CreatedDate", J.utc(t.created)).put("Participants", members).put("UserTalk", userTalk);
    }

    static JSONObject json(Message m) {
        return J.o("Id", m.id, "TalkId", m.talk, "CreatorUserId", m.creator, "Type", m.type, "Text", m.text,
                "AttachmentsJson", m.attachments, "CreatedDate", J.utc(m.created));
    }

    private long last() {
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).number;
    }

    /** A cursor from the app: a message number, or its own local "yyyy-MM-dd HH:mm:ss"; empty or "null" is now. */
    private long cursor(String text) {
        if (text.trim().matches("\\d+"))
            return Long.parseLong(text.trim());
        LocalDateTime time = J.time(text);
        if (time == null)
            return last();
        Instant at = time.atZone(ZoneId.systemDefault()).toInstant();
        long c = 0;
        for (Message m : messages)
            if (!m.created.truncatedTo(ChronoUnit.SECONDS).isAfter(at))
                c = m.number;
        return c;
    }

    /** The talk's messages up to a cursor, newest first. */
    private List<Message> upTo(UUID talk, long cursor) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages)
            if (m.talk.equals(talk) && m.number <= cursor)
                list.add(0, m);
        return list;
    }

    /** Messages of others that the user has not read, newest first. */
    private List<Message> unread(Talk t, UUID user) {
        List<Message> list = new ArrayList<>();
        for (Message m : upTo(t.id, last()))
            if (!m.creator.equals(user) && m.number > t.read.getOrDefault(user, 0L))
                list.add(m);
        return list;
    }

    /** POST Drivers/Talks/Create or Talks/UserRequest/Create {TripId, DriverId, PassengerId}: finds or makes the pair's talk. */
    Object create(Req r, boolean byDriver) throws JSONException {
        JSONObject b = r.json();
        UUID driver = J.uuid(b.optString("DriverId")), passenger = J.uuid(b.optString("PassengerId"));
        if (s.accounts.user(driver) == null || s.accounts.user(passenger) == null || driver.equals(passenger))
            return J.code(-1, "无法创建会话");
        Talk talk = null;
        for (Talk t : talks.values())
            if (t.type == 0 && t.members.keySet().equals(Set.of(driver, passenger)))
                talk = t;
        if (talk == null) {
            talk = new Talk();
            talk.driver = driver;
            talk.passenger = passenger;
            talk.members.put(byDriver ? driver : passenger, 0);
            talk.members.put(byDriver ? passenger : driver, 16);
            talks.put(talk.id, talk);
        }
        DriverTrips.Trip trip = s.driverTrips.trip(J.uuid(b.optString("TripId")));
        if (trip != null)
            trip.talkers.add(passenger);
        return J.code(0, "").put("TalkId", talk.id.toString());
    }

    /** GET Talks/{id}: the Talk with the caller's UserTalk. */
    Object get(Req r) throws JSONException {
        Talk t = talks.get(r.id(0));
        if (t == null)
            return J.code(-1, "会话不存在");
        return json(t, r.user != null ? r.user : t.members.keySet().iterator().next());
    }

    /** POST Talks/{id}/Participants/Update [{UserId, Role}]: the whole new member list; more than a pair makes a group. */
    Object updateParticipants(Req r) throws JSONException {
        Talk t = talks.get(r.id(0));
        JSONArray list = r.jsonArray();
        if (t == null || list.length() == 0 || (r.user != null && !t.members.containsKey(r.user)))
            return J.code(-60, "不能修改会话成员");
        Map<UUID, Integer> members = new LinkedHashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            UUID user = m == null ? null : J.uuid(m.optString("UserId"));
            if (s.accounts.user(user) == null)
                return J.code(-50, "对方不是你的好友");
            members.put(user, m.optInt("Role", 16));
        }
        t.members = members;
        if (members.size() > 2 || !Set.of(t.driver, t.passenger).containsAll(members.keySet()))
            t.type = 16;
        return J.code(0, "").put("TalkImageId", J.EMPTY.toString());
    }

    /** POST Talks/{id}/Update {Name, Type}. */
    Object update(Req r) throws JSONException {
        Talk t = talks.get(r.id(0));
        if (t == null)
            return J.code(-1, "会话不存在");
        JSONObject b = r.json();
        t.name = b.optString("Name", t.name);
        t.type = b.optInt("Type", t.type);
        return J.code(0, "");
    }

    /** GET Users/{id}/Talks/NewMessageTalks: ids of the user's talks with unread messages of others. */
    Object newMessageTalks(Req r) {
        JSONArray ids = new JSONArray();
        for (Talk t : talks.values())
            if (t.members.containsKey(r.id(0)) && !unread(t, r.id(0)).isEmpty())
                ids.put(t.id.toString());
        return ids;
    }

    /** GET Users/{id}/Talks/{t}/NewMessages: {"NewMessages":[newest first], "Timestamp": cursor of the newest}. */
    Object newMessages(Req r) {
        Talk t = talks.get(r.id(1));
        JSONArray list = new JSONArray();
        if (t != null)
            for (Message m : unread(t, r.id(0)))
                list.put(json(m));
        return J.o("Code", 0, "NewMessages", list, "Timestamp", String.valueOf(last()));
    }

    /** GET Users/{id}/Talks/{t}/Messages/MarkRead?timestamp=: moves the user's read mark forward. */
    Object markRead(Req r) {
        Talk t = talks.get(r.id(1));
        if (t == null)
            return J.code(-1, "会话不存在");
        t.read.merge(r.id(0), cursor(r.q("timestamp")), Math::max);
        t.readAt.put(r.id(0), Instant.now());
        return J.code(0, "");
    }

    /** POST Talks/{t}/Messages/Create: -30 no such talk, -31 the sender is no participant, -32 an empty message. */
    Object createMessage(Req r) throws JSONException {
        Talk t = talks.get(r.id(0));
        if (t == null)
            return J.code(-30, "会话不存在");
        JSONObject b = r.json();
        UUID creator = J.uuid(b.optString("CreatorUserId"));
        if (creator == null)
            creator = r.user;
        if (creator == null || !t.members.containsKey(creator))
            return J.code(-31, "你不在这个会话中");
        Message m = new Message();
        m.talk = t.id;
        m.creator = creator;
        m.type = b.optInt("Type");
        m.text = b.isNull("Text") ? "" : b.optString("Text");
        m.attachments = b.isNull("AttachmentsJson") ? "" : b.optString("AttachmentsJson");
        if (m.text.isEmpty() && m.attachments.isEmpty())
            return J.code(-32, "消息为空");
        m.number = last() + 1;
        messages.add(m);
        t.read.put(creator, m.number);
        for (UUID member : t.members.keySet())
            if (!member.equals(creator))
                s.push.send(member, Push.TALK, "NewMessage", J.o("TalkId", t.id));
        return J.code(0, "").put("MessageId", m.id.toString()).put("CreatedDate", J.utc(m.created));
    }

    /** GET Users/{id}/Talks/{t}/Messages/Count?timestamp=: {"Count", "Timestamp": the cursor to page with}. */
    Object count(Req r) {
        long cursor = cursor(r.q("timestamp"));
        return J.o("Code", 0, "Count", upTo(r.id(1), cursor).size(), "Timestamp", String.valueOf(cursor));
    }

    /** GET Users/{id}/Talks/{t}/Messages?start=&count=&timestamp=: one page, newest first. */
    Object history(Req r) {
        long cursor = cursor(r.q("timestamp"));
        List<Message> all = upTo(r.id(1), cursor);
        int start = Math.max(0, J.i(r.q("start"), 0)), count = J.i(r.q("count"), all.size());
        JSONArray page = new JSONArray();
        for (Message m : all.subList(Math.min(start, all.size()), Math.min(all.size(), start + Math.max(0, count))))
            page.put(json(m));
        return J.o("Code", 0, "Description", "", "Messages", page, "Timestamp", String.valueOf(cursor));
    }
}
