// Part of the server stand-in for the app's backend: points, the points log and the exchange cards that points buy.
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Points {
    static final class Card {
        final String code, name, description, image;
        final int points;

        Card(String code, String name, int points, String description, String image) {
            this.code = code;
            this.name = name;
            this.points = points;
            this.description = description;
            this.image = image;
        }
    }

    /** A points log entry; Type 1 red packet, 2 income, 3 spending, 4 a card bought. */
    static final class Entry {
        int type, change;
        String description, created, cardNumber = "", cardCode = "";
    }

    /** Points a new account gets as a red packet. */
    static final int WELCOME = 100;
    private final StubServer s;
    private final SecureRandom random = new SecureRandom();
    final List<Card> cards = new ArrayList<>();
    final Map<UUID, List<Entry>> logs = new HashMap<>();
    private int cardsSold;

    Points(StubServer s) {
        this.s = s;
        cards.add(card("phone-10", "话费充值卡10元", 80, "全国通用的手机话费充值卡，面值10元。", 0xe8a33d));
        cards.add(card("fuel-50", "加油卡50元", 400, "可在合作加油站使用的加油卡，面值50元。", 0xd9534f));
        cards.add(card("wash-1", "洗车券", 30, "合作洗车店普通洗车一次。", 0x5bc0de));
    }

    private Card card(String code, String name, int points, String description, int colour) {
        return new Card(code, name, points, description, s.files.seed("card-" + code, colour, 240, 150));
    }

    /** Changes a user's points and logs why (newest entry first). */
    Entry change(Accounts.User u, int delta, int type, String description) {
        Entry e = new Entry();
        e.type = type;
        e.change = delta;
        e.description = description;
        e.created = J.local(J.now());
        u.point += delta;
        logs.computeIfAbsent(u.id, k -> new ArrayList<>()).add(0, e);
        return e;
    }

    /** GET Cards: {"Items":[card]}. */
    Object cards(Req r) {
        JSONArray items = new JSONArray();
        for (Card c : cards)
            items.put(J.o("RedeemCode", c.code, "RedeemName", c.name, "RedeemPoints", c.points, "Description",
                    c.description, "ImageURL", c.image));
        return J.o("Items", items);
    }

    /** POST Users/Cards/{code}/Points/Point?userId=&point=: the card's own price is taken; -3 too few points. */
    Object redeem(Req r) {
        Accounts.User u = s.accounts.user(J.uuid(r.q("userId")));
        if (u == null)
            u = s.accounts.user(r.user);
        Card card = null;
        for (Card c : cards)
            if (c.code.equals(r.arg(0)))
                card = c;
        if (u == null || card == null)
            return J.code(-2, "兑换已关闭");
        if (u.point < card.points)
            return J.code(-3, "积分不足");
        Entry e = change(u, -card.points, 4, "兑换" + card.name);
        e.cardNumber = String.format("8800%08d", ++cardsSold);
        e.cardCode = String.format("%06d", random.nextInt(1000000));
        return J.o("Code", 0, "Description", "", "CardNumber", e.cardNumber, "CardCode", e.cardCode);
    }

    /** GET Users/{id}/PointLog: a bare array, newest first. */
    Object log(Req r) {
        JSONArray list = new JSONArray();
        for (Entry e : logs.getOrDefault(r.id(0), List.of()))
            list.put(J.o("Type", e.type, "Description", e.description, "CreatedTimeText", e.created, "PointChange",
                    e.change, "CardNumber", e.cardNumber, "CardCode", e.cardCode));
        return list;
    }
}
