/*
 * Checks that JourneyHistoryActivity, opened with isFromDriver as the trip tab sends it, lists the
 * driver's trip whose status was changed. It also checks that clicking that trip opens
 * DriverJourneyDetailActivity read-only. Two trips are seeded on the stub server, and only the
 * 17:45 one is posted with tripStatus=4. The list must end with that single row. The detail intent
 * must carry isHistoryActivity and that trip's id under "trip".
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.solrorix.tupinche.journey.datamodel.Trip;

import java.time.LocalDate;
import java.util.UUID;

import stubserver.StubServer;
import testsupport.SignedIn;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JourneyHistoryActivityTest {

    @Test
    public void listsMyPastTripsAndOpensOneReadOnly() {
        StubServer server = StubServer.shared();
        SignedIn driver = SignedIn.as(1, "王师傅");
        server.addTrip(driver.id, LocalDate.now().plusDays(1) + " 08:00", 10);
        UUID cancelled = server.addTrip(driver.id, LocalDate.now().plusDays(2) + " 17:45", 6);
        // Only this trip's status changes. The one-row list must therefore show its 17:45 time,
        // not the untouched 08:00 trip.
        server.call("POST", "Drivers/" + driver.id + "/Trips/" + cancelled + "?tripStatus=4", "", driver.id);

        // as the trip tab's left button sends it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JourneyHistoryActivity.class).putExtra("isFromDriver", true);
        Activity screen = Robolectric.buildActivity(JourneyHistoryActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.journey_list);
        // The list fills asynchronously, so the test waits for one child before reading the row
        // and the title.
        Wait.until(() -> list.getChildCount() == 1);
        assertEquals("历史行程", ((TextView) screen.findViewById(R.id.activity_title)).getText().toString());
        assertEquals("17:45", ((TextView) list.getChildAt(0).findViewById(R.id.journey_date_hour)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DriverJourneyDetailActivity.class.getName(), detail.getComponent().getClassName());
        // History mode is signalled to the detail screen by the isHistoryActivity extra,
        // defaulting to false when absent.
        assertTrue(detail.getBooleanExtra("isHistoryActivity", false));
        assertEquals(cancelled.toString(), ((Trip) detail.getParcelableExtra("trip")).getId().toString());
    }
}
