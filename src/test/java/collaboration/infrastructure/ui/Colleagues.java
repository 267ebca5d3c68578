package collaboration.infrastructure.ui;

import android.common.Guid;

import stubserver.StubServer;
import testsupport.SignedIn;

/** The directory's people for the screen tests: the signed-in user (with the user objects MainActivity builds) and colleagues. */
final class Colleagues {
    private Colleagues() {
    }

    /** Signs in a new user through the app's login and builds the user's directory store, as MainActivity does. */
    static Guid signIn(int role, String name) {
        return Guid.parse(SignedIn.withStorage(role, name).id.toString());
    }

    /** A colleague signed up on the server stand-in. */
    static Guid add(String phone, int role, String name) {
        return Guid.parse(StubServer.shared().signUp(phone, "secret1", role, name).toString());
    }
}
