// Part of the server stand-in for the app's backend: accounts (captchas, sign-up, sign-in, passwords) and users.
package stubserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps users, sign-in tokens and captchas only in in-memory maps, so all of them are gone when
 * the process ends. A captcha is removed only by a successful sign-up or password reset. Each
 * sign-in adds a fresh token without dropping the user's older ones.
 */
final class Accounts {
    static final class User {
        UUID id = UUID.randomUUID();
        String phone, password, name = "";
        int role, gender, point;
        UUID image = J.EMPTY;
    }

    private final StubServer s;
    private final Random random = new SecureRandom();
    final Map<UUID, User> users = new LinkedHashMap<>();
    /** Sign-in token to user id. */
    final Map<String, UUID> tokens = new HashMap<>();
    /** "phone/type" to the code last sent. */
    final Map<String, String> captchas = new HashMap<>();

    Accounts(StubServer s) {
        this.s = s;
    }

    User user(UUID id) {
        return id == null ? null : users.get(id);
    }

    User byPhone(String phone) {
        for (User u : users.values())
            if (u.phone.equals(phone.trim()))
                return u;
        return null;
    }

    User add(String phone, String password) {
        User u = new User();
        u.phone = phone.trim();
        u.password = password;
        users.put(u.id, u);
        s.points.change(u, Points.WELCOME, 1, "注册红包");
        return u;
    }

    /** The User object of the app's DirectoryUser. */
    JSONObject json(User u) throws JSONException {
        return J.o("Id", u.id, "UserName", u.name, "Role", u.role, "ImageId", u.image, "Gender", u.gender, "Point", u.point);
    }

    /** GET Account/Captcha?phoneNumber=&captchaType=0|1: no SMS here, the code is printed (and kept for the tests). */
    Object captcha(Req r) throws JSONException {
        String phone = r.q("phoneNumber").trim();
        int type = J.i(r.q("captchaType"), 0);
        if (phone.isEmpty())
            return J.code(-1, "请输入手机号");
        if (type == 0 && byPhone(phone) != null)
            return J.code(-1, "该手机号已注册");
        if (type == 1 && byPhone(phone) == null)
            return J.code(-1, "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        captchas.put(phone + "/" + type, code);
        System.out.println("验证码 " + phone + ": " + code);
        return J.code(0, "");
    }

    private boolean captchaMatches(String phone, int type, String code) {
        return !code.trim().isEmpty() && code.trim().equals(captchas.get(phone + "/" + type));
    }

    /** POST Account/Create {PhoneNumber, Password, Captcha}. */
    Object create(Req r) throws JSONException {
        JSONObject b = r.json();
        String phone = b.optString("PhoneNumber").trim();
        if (!captchaMatches(phone, 0, b.optString("Captcha")))
            return J.code(-5, "验证码错误");
        if (byPhone(phone) != null)
            return J.code(-1, "用户已存在");
        captchas.remove(phone + "/0");
        User u = add(phone, b.optString("Password"));
        return J.code(0, "").put("UserId", u.id.toString());
    }

    /** POST Account/SignIn {PhoneNumber, Password}: a new token; the user's sockets already open hear of it. */
    Object signIn(Req r) throws JSONException {
        JSONObject b = r.json();
        User u = byPhone(b.optString("PhoneNumber"));
        if (u == null)
            return J.code(-1, "用户不存在");
        if (!u.password.equals(b.optString("Password")))
            return J.code(-2, "用户名或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        if (s.push.online(u.id))
            s.push.send(u.id, Push.KICK_OUT, "SignInOnOtherClientInstallation", J.o("DeviceDisplayName", "另一台设备"));
        return J.code(0, "").put("UserId", u.id.toString()).put("AccessToken", token);
    }

    /** POST Account/ResetPassword {PhoneNumber, Password, Captcha} with a type 1 captcha. */
    Object resetPassword(Req r) throws JSONException {
        JSONObject b = r.json();
        String phone = b.optString("PhoneNumber").trim();
        User u = byPhone(phone);
        if (u == null)
            return J.code(-1, "该手机号未注册");
        if (!captchaMatches(phone, 1, b.optString("Captcha")))
            return J.code(-1, "验证码错误");
        captchas.remove(phone + "/1");
        u.password = b.optString("Password");
        return J.code(0, "");
    }

    /** POST Account/ChangePassword {PhoneNumber, Password, UserId, Role, OldPassword}; tokens stay valid. */
    Object changePassword(Req r) throws JSONException {
        JSONObject b = r.json();
        User u = user(J.uuid(b.optString("UserId")));
        if (u == null)
            u = byPhone(b.optString("PhoneNumber"));
        if (u == null)
            return J.code(-1, "用户不存在");
        if (!u.password.equals(b.optString("OldPassword")))
            return J.code(-2, "原密码错误");
        u.password = b.optString("Password");
        return J.code(0, "");
    }

    /** GET Users/{id}: the bare User object. */
    Object detail(Req r) throws JSONException {
        User u = user(r.id(0));
        return u == null ? J.code(-1, "用户不存在") : json(u);
    }

    /** POST Users/{id} {Id, UserName, Role, ImageId, Gender}: never the points. */
    Object update(Req r) throws JSONException {
        User u = user(r.id(0));
        if (u == null)
            return J.code(-1, "用户不存在");
        JSONObject b = r.json();
        if (b.has("UserName") && !b.isNull("UserName"))
            u.name = b.optString("UserName");
        if (b.has("Role"))
            u.role = b.optInt("Role", u.role);
        if (b.has("Gender"))
            u.gender = b.optInt("Gender", u.gender);
        UUID image = J.uuid(b.optString("ImageId"));
        if (image != null)
            u.image = image;
        return J.code(0, "");
    }
}
