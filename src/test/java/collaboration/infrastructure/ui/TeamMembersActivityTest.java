/*
 * Checks that TeamMembersActivity lists the passengers whose seat request a driver accepted, using
 * StubServer and the Trips helpers to create the trip, one request and the driver's answer. A
 * first activity is torn down before its load can finish. A second one is then opened and must
 * show one member.
 */
package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;

import android.common.Guid;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import stubserver.StubServer;
import testsupport.Trips;
import testsupport.Wait;

/** A driver's team, the passengers whose seat request the driver accepted. */
@RunWith(RobolectricTestRunner.class)
public class TeamMembersActivityTest {
    @Test
    public void showsTheAcceptedPassengers() {
        StubServer server = StubServer.shared();
        server.reset();
        Guid driver = Colleagues.signIn(1, "张三");
        Guid rider = Colleagues.add("13400000002", 2, "李四");
        // This colleague never requests a seat, so a count of one shows that only the rider with a
        // request and an answer is counted.
        Colleagues.add("13400000003", 2, "赵六");
        // The server helpers take java.util.UUID while the app uses Guid, so the ids are converted
        // through their string form.
        UUID d = UUID.fromString(driver.toString()), p = UUID.fromString(rider.toString());
        UUID trip = server.addTrip(d, "2099-01-01 08:00", 10);
        Trips.request(p, trip);
        Trips.answer(d, trip, p, 2);

        // left before the members come: their reply changes nothing
        Robolectric.buildActivity(TeamMembersActivity.class,
                CollaborationIntentCenter.createTeamMembersIntent(RuntimeEnvironment.getApplication(), driver)).setup().pause().stop().destroy();
        // Gives the destroyed activity's load time to return before the second activity is built.
        Wait.idleFor(500);

        TeamMembersActivity activity = Robolectric.buildActivity(TeamMembersActivity.class,
                CollaborationIntentCenter.createTeamMembersIntent(RuntimeEnvironment.getApplication(), driver)).setup().get();
        GridView members = (GridView) activity.findViewById(R.id.subordinates);
        Wait.until(() -> members.getCount() == 1);
        // The count label is built from the member count, 1 here.
        assertEquals("共1位成员", ((TextView) activity.findViewById(R.id.count)).getText().toString());
    }
}
