// Part of the server stand-in for the app's backend: common addresses, car brands and the drivers' car details.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Profiles {
    static final class Address {
        UUID id = UUID.randomUUID(), user;
        String type, text, otherJson, created, updated;
        double longitude, latitude;
    }

    static final class Driver {
        UUID user;
        String brand = "", model = "", plate = "", driveLicence = "", vehicleLicence = "", images = "[]", created = "", updated = "";
        /** The service grades that passengers gave on arrival (1..5). */
        final List<Integer> grades = new ArrayList<>();
    }

    static final String[] BRANDS = {"奥迪", "宝马", "奔驰", "本田", "比亚迪", "别克", "大众", "丰田", "福特", "哈弗", "吉利",
            "长安", "日产", "现代", "雪佛兰"};
    private final Map<UUID, Address> addresses = new LinkedHashMap<>();
    final Map<UUID, Driver> drivers = new HashMap<>();

    // ---- addresses ----

    /** The Address object; OtherJson is always a JSON object text, as the app parses it. */
    private static JSONObject json(Address a) {
        return J.o("Id", a.id, "UserId", a.user, "Type", a.type, "Address", a.text, "CreatedTimeText", a.created,
                "UpdatedTimeText", a.updated, "Longitude", a.longitude, "Latitude", a.latitude, "OtherJson", a.otherJson);
    }

    /** GET Users/{id}/Addresses: a bare array, oldest first. */
    Object addresses(Req r) {
        JSONArray list = new JSONArray();
        for (Address a : addresses.values())
            if (a.user.equals(r.id(0)))
                list.put(json(a));
        return list;
    }

    /** POST Users/{id}/Addresses/Create: the body's Id and UserId are ignored. */
    Object createAddress(Req r) throws JSONException {
        if (r.id(0) == null)
            return J.code(-1, "用户不存在");
        Address a = new Address();
        a.user = r.id(0);
        a.created = J.local(J.now());
        fill(a, r.json());
        addresses.put(a.id, a);
        return J.code(0, "");
    }

    /** POST Users/{id}/Addresses/{aid}: the same body as Create. */
    Object updateAddress(Req r) throws JSONException {
        Address a = addresses.get(r.id(1));
        if (a == null || !a.user.equals(r.id(0)))
            return J.code(-1, "地址不存在");
        fill(a, r.json());
        return J.code(0, "");
    }

    /** POST Users/{id}/Addresses/{aid}/Delete. */
    Object deleteAddress(Req r) {
        Address a = addresses.get(r.id(1));
        if (a == null || !a.user.equals(r.id(0)))
            return J.code(-1, "地址不存在");
        addresses.remove(a.id);
        return J.code(0, "");
    }

    private static void fill(Address a, JSONObject b) throws JSONException {
        a.type = b.optString("Type");
        a.text = b.optString("Address");
        a.longitude = b.optDouble("Longitude");
        a.latitude = b.optDouble("Latitude");
        a.updated = J.local(J.now());
        JSONObject other = new JSONObject();
        try {
            other = new JSONObject(b.optString("OtherJson"));
        } catch (JSONException e) {
            // none sent: city and province stay empty
        }
        for (String key : new String[] {"city", "province"})
            if (other.isNull(key))
                other.put(key, "");
        a.otherJson = other.toString();
    }

    // ---- brands and car details ----

    /** GET Brands: {"brands":[...]}. */
    Object brands(Req r) throws JSONException {
        return J.o("brands", new JSONArray(BRANDS));
    }

    Driver driver(UUID user) {
        Driver d = drivers.get(user);
        if (d == null) {
            d = new Driver();
            d.user = user;
        }
        return d;
    }

    static int grade(List<Integer> grades) {
        return grades.isEmpty() ? 0 : (int) Math.round(grades.stream().mapToInt(Integer::intValue).average().getAsDouble());
    }

    /** GET Driver/{id}: the bare Driver object; empty fields for a user without car details. */
    Object getDriver(Req r) {
        Driver d = driver(r.id(0));
        return J.o("UserId", d.user, "BrandName", d.brand, "CarModel", d.model, "PlateNumber", d.plate,
                "DriveLicence", d.driveLicence, "VehicleLicence", d.vehicleLicence, "Images", d.images,
                "CreatedTime", d.created, "UpdatedTime", d.updated, "AverageDriverGrade", grade(d.grades),
                "AverageVehicleGrade", 0);
    }

    /** POST Driver/{id}: creates or updates the car details; the grades stay. */
    Object updateDriver(Req r) throws JSONException {
        if (r.id(0) == null)
            return J.code(-1, "用户不存在");
        JSONObject b = r.json();
        Driver d = driver(r.id(0));
        d.brand = b.optString("BrandName");
        d.model = b.optString("CarModel");
        d.plate = b.optString("PlateNumber");
        d.driveLicence = b.optString("DriveLicence");
        d.vehicleLicence = b.optString("VehicleLicence");
        JSONArray images = new JSONArray();
        try {
            JSONArray sent = new JSONArray(b.optString("Images"));
            for (int i = 0; i < sent.length(); i++)
                if (J.uuid(sent.optString(i)) != null)
                    images.put(J.uuid(sent.optString(i)).toString());
        } catch (JSONException e) {
            // no images
        }
        d.images = images.toString();
        d.updated = J.local(J.now());
        if (d.created.isEmpty())
            d.created = d.updated;
        drivers.put(d.user, d);
        return J.code(0, "");
    }
}
