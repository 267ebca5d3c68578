package testsupport;

import android.common.Guid;
import android.common.Heart;
import android.common.UrlUtility;
import android.common.http.HttpCacheDb;
import android.common.http.HttpEngine;
import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.DirectoryApplication;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import collaboration.infrastructure.utilities.DirectoryConfiguration;
import com.solrorix.tupinche.common.HostApplication;
import stubserver.StubServer;

/**
 * A signed-in user for screen tests: signs the user up on the server stand-in (password "123456"), stores the
 * credentials as the app's login leaves them, and builds the shared engines and stores as MainApplication.onCreate
 * does (which tests can't run yet), all pointed at the stand-in.
 */
public final class SignedIn {
    private SignedIn() {
    }

    /** Signs up a user (role 1 driver, 2 passenger) on the stand-in without signing in; returns the id. */
    public static Guid other(String phone, int role, String name) {
        return Guid.parse(StubServer.shared().signUp(phone, "123456", role, name).toString());
    }

    /** Signs up and signs in a user as the app's login does; returns the id. */
    public static Guid user(String phone, int role, String name) {
        StubServer server = StubServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        UUID id = server.signUp(phone, "123456", role, name);
        JSONObject reply = (JSONObject) server.call("POST", "Account/SignIn",
                "{\"PhoneNumber\":\"" + phone + "\",\"Password\":\"123456\"}", null);
        Guid userId = Guid.parse(id.toString());
        DirectoryConfiguration.setAccessToken(context, reply.optString("AccessToken"));
        DirectoryConfiguration.setUserId(context, userId);
        LoginConfiguration.setCurrentUserId(context, userId);
        LoginConfiguration.setAccountName(context, phone);
        LoginConfiguration.setPassword(context, "123456");
        LoginConfiguration.setUserRole(context, String.valueOf(role));

        Heart.initialize(context, "ridesharing");
        CollaborationHeart.globalUrl = UrlUtility.combine(server.root(), "api/");
        CollaborationHeart.resetCollaborationHeart(context);
        CollaborationHeart.preInitialize(context);
        CollaborationHeart.initialize(context);
        HttpCacheDb.init(context);
        HostApplication.loginEngine = new HttpEngine(CollaborationHeart.globalUrl, null, null);
        DirectoryApplication.directoryHttpEngine = null;
        return userId;
    }
}
