package com.solrorix.tupinche.passenger;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrorix.tupinche.utils.TimeUtility;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import stubserver.StubServer;
import testsupport.SignedIn;

/** Users and times arranged on the server stand-in for the passenger's tests, and what their screens show. */
public final class Rides {
    public static final StubServer server = StubServer.shared();

    private Rides() {
    }

    /** A driver signed up on the stand-in, not signed in to the app. */
    public static UUID driver(String name) {
        return SignedIn.signUp(1, name);
    }

    /** A passenger signed in, with the user's storage and the date labels set up as the main screen sets them up. */
    public static SignedIn passenger(String name) {
        SignedIn me = SignedIn.withStorage(2, name);
        TimeUtility.initialize(RuntimeEnvironment.getApplication());
        return me;
    }

    /** Local time "yyyy-MM-dd HH:mm:ss" that many minutes from now. */
    public static String at(long minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000));
    }

    /** A row of the list as its adapter makes it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
