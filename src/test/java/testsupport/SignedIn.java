package testsupport;

import android.common.Guid;
import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.util.LoginConfiguration;

import com.solrorix.tupinche.login.LoginHandler;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/**
 * A user signed up on the server stand-in and signed in through the app's own LoginHandler, with the role and
 * points stored as the login screen stores them (a driver counts as having driver info).
 */
public final class SignedIn {
    private static final AtomicInteger next = new AtomicInteger();

    public final UUID id;
    public final String phone;
    public final String password = "secret1";

    private SignedIn(UUID id, String phone) {
        this.id = id;
        this.phone = phone;
    }

    /** A made-up phone number, not yet taken on the server stand-in: one counter for every user the tests make. */
    public static String phone() {
        return String.format("137%08d", 10000000 + next.incrementAndGet());
    }

    /** A user (1 driver, 2 passenger) signed up on the server stand-in, not signed in to the app; returns the id. */
    public static UUID signUp(int role, String name) {
        return StubServer.shared().signUp(phone(), "secret1", role, name);
    }

    /** Role 1 is a driver, 2 a passenger. */
    public static SignedIn as(int role, String name) {
        StubServer server = StubServer.shared();
        String phone = phone();
        SignedIn user = new SignedIn(server.signUp(phone, "secret1", role, name), phone);
        final Context context = RuntimeEnvironment.getApplication();
        final boolean[] done = new boolean[2];
        new LoginHandler(context).login(phone, user.password, new LoginHandler.LoginCallback() {
            @Override
            public void onSuccess() {
                done[0] = done[1] = true;
            }

            @Override
            public void onFailure(int error) {
                done[0] = true;
            }
        });
        Wait.until(() -> done[0]);
        if (!done[1])
            throw new AssertionError("sign-in failed for " + phone);
        LoginConfiguration.setUserRole(context, role + "");
        JSONObject detail = (JSONObject) server.call("GET", "Users/" + user.id, null, user.id);
        LoginConfiguration.setUserPoint(context, detail.optInt("Point") + "");
        LoginConfiguration.setIsHasDriverInfo(context, role == 1);
        return user;
    }

    /**
     * A user signed in as by as(), with the user's stores built as MainActivity builds them. The last user's objects
     * are dropped first, as signing out drops them: initializeUser alone keeps the directory's engine and repository.
     */
    public static SignedIn withStorage(int role, String name) {
        SignedIn user = as(role, name);
        Context context = RuntimeEnvironment.getApplication();
        CollaborationHeart.resetCollaborationHeart(context);
        CollaborationHeart.initializeUser(context, Guid.parse(user.id.toString()));
        return user;
    }
}
